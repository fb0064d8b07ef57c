/*
 * Swaps the device camera for a shadow whose shutter hands back a stored JPEG. It drives
 * CameraActivity through a GPS fix, a surface change and a shutter press. It then checks that the
 * result screen starts and that the picture left in PublicDataContainer.tempCameraShotData carries
 * the fix in its EXIF. The GPS requirement and the enabled provider are set before the activity is
 * built, and the fix is delivered before the shot.
 */
package net.fenvedex.eform.fillform.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import net.fenvedex.eform.OnlineServerTest;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;

/** A photo taken on the camera screen of a form that requires GPS, with GPS on and a fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowPhotoCamera.class)
public class CameraActivityTest {

    /** The device's camera: the shutter gives a real JPEG, as a camera does. */
    @Implements(Camera.class)
    public static class ShadowPhotoCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, at once on the calling thread and with a null
            // Camera; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(OnlineServerTest.photo(), null);
        }
    }

    @Test
    public void photoCarriesTheFixInItsExif() throws Exception {
        EFormApplication app = (EFormApplication) RuntimeEnvironment.getApplication();
        app.formBean = new FormBean();
        // Set on the application's form bean before the activity is built, together with the
        // enabled GPS provider below, so the screen starts with GPS both required and available.
        app.formBean.requiredGPS = true;
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setTime(1700000000000L);
        shadowOf(locations).simulateLocation(fix);
        // Runs the main looper so the simulated location reaches the activity's listeners before
        // the picture is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Reports a 640 by 480 preview surface to the holder's callbacks before the shutter button
        // is pressed.
        shadowOf((SurfaceView) camera.findViewById(R.id.cameraPreviewSurfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        camera.findViewById(R.id.cameraShotButton).performClick();

        // The shadow's callback runs synchronously inside the click, so the result screen has
        // already been started without any idling.
        assertEquals(CameraResultActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // The saved bytes are parsed back with ExifInterface and checked against the fix by the
        // shared assertion in OnlineServerTest.
        OnlineServerTest.assertHoldsTheFix(new ExifInterface(new ByteArrayInputStream(PublicDataContainer.tempCameraShotData)));
    }
}
