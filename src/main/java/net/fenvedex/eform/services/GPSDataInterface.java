/*
 * Defines a binder interface for reading a GPS fix, usable across processes. A service subclasses
 * Stub and implements the getters. Clients pass the IBinder they receive to Stub.asInterface and
 * get either the Stub itself when in the same process, or a Proxy that turns each call into a
 * Parcel transaction. Stub.onTransact decodes those transactions by code and calls the same
 * getters, so both sides rely on the shared descriptor and transaction codes.
 */
package net.fenvedex.eform.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GPSDataInterface extends android.os.IInterface {

    abstract class Stub extends Binder implements GPSDataInterface {

        /**
         * The interface token that Proxy writes and onTransact checks with enforceInterface; a
         * mismatch makes the call fail with a SecurityException.
         */
        private static final String DESCRIPTOR = "net.fenvedex.eform.services.GPSDataInterface";
        /**
         * Proxy and onTransact use these same constants, so each code selects one getter on both
         * sides; for example, FIRST_CALL_TRANSACTION + 3 is hasGPSData.
         */
        static final int
                TRANSACTION_getGPSTimeStamp = IBinder.FIRST_CALL_TRANSACTION + 0,
                TRANSACTION_getGPSLatitude = IBinder.FIRST_CALL_TRANSACTION + 1,
                TRANSACTION_getGPSLongitude = IBinder.FIRST_CALL_TRANSACTION + 2,
                TRANSACTION_hasGPSData = IBinder.FIRST_CALL_TRANSACTION + 3
        ;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on this
            // binder returns it, which asInterface relies on for same-process calls.
            attachInterface(this, DESCRIPTOR);
        }

        public static GPSDataInterface asInterface(IBinder iBinder) {
            if ( iBinder == null ) return null;

            // In the same process the local Stub is returned, and calls run directly without any
            // Parcel. Across processes queryLocalInterface gives null, and a Proxy wraps the
            // binder.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ( iInterface != null && iInterface instanceof GPSDataInterface ) {
                return (GPSDataInterface) iInterface;
            }

            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch ( code ) {
                case INTERFACE_TRANSACTION:{
                    // Answers the framework's descriptor query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getGPSTimeStamp: {
                    // Each case checks the token, runs the local getter, and writes a no-exception
                    // header followed by the value; the Proxy reads them back in the same order.
                    data.enforceInterface(DESCRIPTOR);
                    long lResult = this.getGPSTimeStamp();
                    reply.writeNoException();
                    reply.writeLong(lResult);
                    return true;
                }

                case TRANSACTION_getGPSLatitude: {
                    data.enforceInterface(DESCRIPTOR);
                    double lResult = this.getGPSLatitude();
                    reply.writeNoException();
                    reply.writeDouble(lResult);
                    return true;
                }

                case TRANSACTION_getGPSLongitude: {
                    data.enforceInterface(DESCRIPTOR);
                    double lResult = this.getGPSLongitude();
                    reply.writeNoException();
                    reply.writeDouble(lResult);
                    return true;
                }

                case TRANSACTION_hasGPSData: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isResult = this.hasGPSData();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any nonzero value as true.
                    reply.writeInt( isResult ? 1 : 0 );
                    return true;
                }

            }

            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side that holds the remote binder. Each getter is a synchronous transaction with
         * flags 0, which blocks until the service replies.
         */
        private static class Proxy implements GPSDataInterface {

            private IBinder mRemote;
            Proxy(IBinder pRemoteBinder) {
                mRemote = pRemoteBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public long getGPSTimeStamp() throws RemoteException {
                Parcel oData = Parcel.obtain();
                Parcel oReply = Parcel.obtain();
                try {
                    oData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getGPSTimeStamp, oData, oReply, 0);
                    // readException rethrows an exception the remote side wrote into the reply,
                    // before the value is read.
                    oReply.readException();
                    return oReply.readLong();
                } finally {
                    // Both parcels come from Parcel.obtain() and are recycled in finally, even
                    // when the transaction throws.
                    oReply.recycle();
                    oData.recycle();
                }
            }

            @Override
            public double getGPSLatitude() throws RemoteException {
                Parcel oData = Parcel.obtain();
                Parcel oReply = Parcel.obtain();
                try {
                    oData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getGPSLatitude, oData, oReply, 0);
                    oReply.readException();
                    return oReply.readDouble();
                } finally {
                    oReply.recycle();
                    oData.recycle();
                }
            }

            @Override
            public double getGPSLongitude() throws RemoteException {
                Parcel oData = Parcel.obtain();
                Parcel oReply = Parcel.obtain();
                try {
                    oData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getGPSLongitude, oData, oReply, 0);
                    oReply.readException();
                    return oReply.readDouble();
                } finally {
                    oReply.recycle();
                    oData.recycle();
                }
            }

            @Override
            public boolean hasGPSData() throws RemoteException {
                Parcel oData = Parcel.obtain();
                Parcel oReply = Parcel.obtain();
                try {
                    oData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasGPSData, oData, oReply, 0);
                    oReply.readException();
                    return oReply.readInt() != 0;
                } finally {
                    oReply.recycle();
                    oData.recycle();
                }
            }
        }

    }


    /**
     * Each getter can throw RemoteException when called through a Proxy, for example if the
     * service process has died.
     */
    long getGPSTimeStamp() throws RemoteException;
    double getGPSLatitude() throws RemoteException;
    double getGPSLongitude() throws RemoteException;
    boolean hasGPSData() throws RemoteException;

}
