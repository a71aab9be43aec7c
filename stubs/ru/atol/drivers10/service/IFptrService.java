// Stand-in: the AIDL interface of the ATOL driver app, which runs beside this app on the device
// and drives the fiscal register. Only the members this app calls, for a local binder.
package ru.atol.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFptrService extends IInterface {
    String processJson(String json) throws RemoteException;

    String getServiceVersion() throws RemoteException;

    String getDriverVersion() throws RemoteException;

    abstract class Stub extends Binder implements IFptrService {
        private static final String DESCRIPTOR = "ru.atol.drivers10.service.IFptrService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFptrService asInterface(IBinder obj) {
            return obj == null ? null : (IFptrService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
