/*
 * Keeps the latest device location in one process-wide instance. start() takes the Context as the
 * Delegate and registers one listener with whichever of the network and GPS providers are enabled.
 * Each fix overwrites the shared GPSDataBean, while provider on/off events flip isRunning and are
 * forwarded to the Delegate. Callers poll hasGPSData() and getGPSDataBean(), end updates with
 * stop(), and finish() drops the bean until the next start(). Static helpers test whether any
 * location provider is on, write a position into JPEG EXIF GPS tags, and build a dialog that sends
 * the user to the location settings.
 */
package net.fenvedex.eform.util.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

public class GPSModule {

    private static final String TAG = "GPSModule";

    private Delegate mDelegate;
    private LocationManager locationManager;
    /**
     * One listener serves both providers, so the bean holds whichever fix arrived last, whatever
     * its source.
     */
    private final LocationListener locListener = new LocationListener() {
        @Override
        public void onProviderEnabled(String provider) {
            isRunning = true;
            mDelegate.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            isRunning = false;
            mDelegate.onProviderDisabled(provider);

        }

        @Override
        public void onLocationChanged(Location location) {
            // All three fields are written together from the same fix, so after the first fix
            // isEmpty() turns false and stays false while this bean is kept.
            gpsDataBean.timestamp = location.getTime();
            gpsDataBean.latitude = location.getLatitude();
            gpsDataBean.longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Set to null by finish() and recreated by start(); readers see null in between.
     */
    private GPSDataBean gpsDataBean = new GPSDataBean();
    private boolean isRunning = false;


    /**
     * Eager singleton: every caller shares the listener, the bean and the running flag.
     */
    private static final GPSModule ourInstance = new GPSModule();

    public static final GPSModule getInstance() {
        return ourInstance;
    }

    /**
     * True when either GPS or network location is switched on; it checks settings only and says
     * nothing about whether a fix exists yet.
     */
    public static final boolean isProviderEnabled(Context context) {
        final LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    public final boolean hasGPSData() {
        try {
            // After finish() the bean is null, isEmpty() throws, and the catch turns that into
            // false.
            return !gpsDataBean.isEmpty();
        } catch (NullPointerException e) {
            Log.e(TAG, "gpsDataBean is null. Return false");
            return false;
        }
    }

    public GPSDataBean getGPSDataBean() {
        try {
            // Hands out the live bean, not a copy, so later fixes change the fields the caller
            // holds; after finish() this returns null.
            return gpsDataBean;
        } catch (NullPointerException e) {
            Log.e(TAG, "gpsDataBean is null. Return new instance");
            return new GPSDataBean();
        }
    }

    public final void start (Context context) {

        if (gpsDataBean == null) {
            gpsDataBean = new GPSDataBean();
        }

        // The Context must implement Delegate or this cast throws ClassCastException; provider
        // on/off events are then sent to it.
        mDelegate = (Delegate)context;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.getBestProvider(new Criteria(), true);
        // isRunning turns true here even when neither provider below is enabled and nothing gets
        // registered.
        isRunning = true;

        // A zero minimum time and zero minimum distance ask for every update the provider
        // produces.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0L,
                    0.0f, locListener);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0L,
                    0.0f, locListener);
    }

    public final boolean stop() {

        try {
            try {
                // If start() never ran, locationManager is null; the resulting exception is caught
                // and the call returns false.
                locationManager.removeUpdates(locListener);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } finally {
            // The finally block clears isRunning on both the success and the failure return.
            isRunning = false;
        }
    }

    public final void finish() {
        // Only the data is dropped; the listener stays registered, and stop() is the call that
        // unregisters it.
        gpsDataBean = null;
    }

    public interface Delegate {
        void onProviderEnabled(String provider);
        void onProviderDisabled(String provider);
    }

    public static class GPSDataBean {
        /**
         * All null until the first fix; isEmpty() reports true while any one of them is null.
         */
        public Long timestamp = null;
        public Double latitude = null;
        public Double longitude = null;

        @Override
        public String toString() {
            return String.format("TIME STAMP : %s / LATITUDE : %.2f / LONGITUDE : %.2f", new Date(timestamp), latitude, longitude);
        }

        public final boolean isEmpty() {
            return timestamp == null || latitude == null || longitude == null;
        }
    }

    /**
     * Writes a location and its time into a JPEG's GPS tags in the forms ExifInterface takes:
     * degrees, minutes and seconds as rationals with their N/S and E/W refs, and the UTC time as
     * HH:mm:ss. saveAttributes() is left to the caller.
     */
    public static final void setExifLocation(ExifInterface exifInterface, double latitude, double longitude, long timestamp) {
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(latitude));
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(longitude));
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        // Only the UTC time of day is stored, so the date part of the timestamp is dropped;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        exifInterface.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, time.format(new Date(timestamp)));
    }

    /** 37.5665 gives "37/1,33/1,59400/1000". */
    private static String toExifDegrees(double value) {
        // The sign is dropped because setExifLocation carries it in the N/S and E/W refs. For
        // -122.4194: 122 degrees, 0.4194 × 60 = 25.164 gives 25 minutes, and (0.4194 − 25/60) ×
        // 3600000 rounds to 9840, so "122/1,25/1,9840/1000", with seconds kept to the millisecond.
        double degrees = Math.abs(value);
        int wholeDegrees = (int) degrees;
        int minutes = (int) ((degrees - wholeDegrees) * 60);
        long milliSeconds = Math.round((degrees - wholeDegrees - minutes / 60.0) * 3600000);
        return wholeDegrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }

    public static final CustomAlertDialog getTurnOnGPSDlg(final Context context) {
        return getTurnOnGPSDlg(context, null);
    }

    public static final CustomAlertDialog getTurnOnGPSDlg(final Context context, final CustomAlertDialog.ButtonClickListener negativeBtnClickListener) {
        // The dialog is built but not shown, so the caller must call show(). The positive button
        // opens the system location settings screen, and the negative one runs the given listener,
        // which is null in the one-argument overload.
        return new CustomAlertDialog(context)
                .setTitle(R.string.location_information_unavailable)
                .setMessage(R.string.this_contract_need_gps_information)
                .setPositiveButton(R.string.setting, new CustomAlertDialog.ButtonClickListener() {
                    @Override
                    public void buttonClick() {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.no, negativeBtnClickListener);
    }

}
