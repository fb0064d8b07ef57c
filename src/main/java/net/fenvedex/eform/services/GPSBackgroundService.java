/*
 * Lets bound clients read the latest fix held by the shared GPSModule through GPSDataInterface,
 * and starts that module each time a start command arrives. Binding alone does not call start on
 * the module.
 */
package net.fenvedex.eform.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import net.fenvedex.eform.util.gps.GPSModule;

public class GPSBackgroundService extends Service {

    private GPSModule gpsModule;

    GPSDataInterface.Stub gpsDataInterface = new GPSDataInterface.Stub() {
        @Override
        public long getGPSTimeStamp() throws RemoteException {
            // Each getter checks hasGPSData() first and returns 0 or 0.0 when there is no data. A
            // caller therefore cannot tell a zero reading from no fix without calling
            // hasGPSData().
            return hasGPSData() ? gpsModule.getGPSDataBean().timestamp : 0l;
        }

        @Override
        public double getGPSLatitude() throws RemoteException {
            return hasGPSData() ? gpsModule.getGPSDataBean().latitude : 0.d;
        }

        @Override
        public double getGPSLongitude() throws RemoteException {
            return hasGPSData() ? gpsModule.getGPSDataBean().longitude : 0.d;
        }

        @Override
        public boolean hasGPSData() throws RemoteException {
            return gpsModule.hasGPSData();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        gpsModule = GPSModule.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        gpsModule.start(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return gpsDataInterface;
    }
}
