// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the EzVSP service calls in the client process (binder interface, written out by hand
 * in the shape AIDL would generate).
 */
interface IEzVSPCallback extends IInterface {

    /** Connection state of the service's scanner link (same numbers as KDCConnectionObserver). */
    void onConnectionChangedEx(KDCDevice device, int state) throws RemoteException;

    /** Bytes received from the scanner; the first length bytes of data are valid. */
    void onHandleReceivedData(byte[] data, int length) throws RemoteException;

    /** Base class of the client-side implementation; receives the service's calls. */
    abstract class Stub extends Binder implements IEzVSPCallback {
        static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPCallback";
        static final int TRANSACTION_onConnectionChangedEx = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onHandleReceivedData = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when in the same process, otherwise a proxy; null for null. */
        public static IEzVSPCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEzVSPCallback) return (IEzVSPCallback) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnectionChangedEx: {
                    data.enforceInterface(DESCRIPTOR);
                    KDCDevice device = data.readInt() != 0 ? KDCDevice.CREATOR.createFromParcel(data) : null;
                    int state = data.readInt();
                    onConnectionChangedEx(device, state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHandleReceivedData: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] bytes = data.createByteArray();
                    int length = data.readInt();
                    onHandleReceivedData(bytes, length);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Calls a callback living in another process. */
        private static class Proxy implements IEzVSPCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnectionChangedEx(KDCDevice device, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(state);
                    remote.transact(TRANSACTION_onConnectionChangedEx, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onHandleReceivedData(byte[] bytes, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(bytes);
                    data.writeInt(length);
                    remote.transact(TRANSACTION_onHandleReceivedData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
