// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the EzVSP service, which owns the scanner link on behalf of several client
 * apps (written out by hand in the shape AIDL would generate). Used by KDCServiceConnection.
 */
interface IEzVSPService extends IInterface {

    /** Registers the client callback under its package name. */
    void registerCallback(String packageName, IEzVSPCallback callback) throws RemoteException;

    void unregisterCallback(IEzVSPCallback callback) throws RemoteException;

    /** Device of the service's current link, or null. */
    KDCDevice getDevice() throws RemoteException;

    /** Lets the service wait for an incoming connection. */
    void start() throws RemoteException;

    /** Starts connecting; true when started. */
    boolean connect(KDCDevice device) throws RemoteException;

    void stop(boolean releaseService) throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isSecureSocket() throws RemoteException;

    void enableSecureSocket(boolean enable) throws RemoteException;

    /** Sends bytes to the scanner; true when written. */
    boolean writeCommand(byte[] bytes, boolean appendEOT) throws RemoteException;

    void setCachedKDCDeviceInfo(KDCDeviceInfo info) throws RemoteException;

    KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException;

    /** Base class of the service-side implementation. */
    abstract class Stub extends Binder implements IEzVSPService {
        static final String DESCRIPTOR = "pelvatia.kdc.sdk.IEzVSPService";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDevice = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isSecureSocket = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_enableSecureSocket = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_writeCommand = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setCachedKDCDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getCachedKDCDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when in the same process, otherwise a proxy; null for null. */
        public static IEzVSPService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEzVSPService) return (IEzVSPService) local;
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
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(packageName, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IEzVSPCallback callback = IEzVSPCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    KDCDevice result = getDevice();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    KDCDevice device = data.readInt() != 0 ? KDCDevice.CREATOR.createFromParcel(data) : null;
                    boolean result = connect(device);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean releaseService = data.readInt() != 0;
                    stop(releaseService);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSecureSocket: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isSecureSocket();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableSecureSocket: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = data.readInt() != 0;
                    enableSecureSocket(enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] bytes = data.createByteArray();
                    boolean appendEOT = data.readInt() != 0;
                    boolean result = writeCommand(bytes, appendEOT);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setCachedKDCDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    KDCDeviceInfo info = data.readInt() != 0 ? KDCDeviceInfo.CREATOR.createFromParcel(data) : null;
                    setCachedKDCDeviceInfo(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCachedKDCDeviceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    KDCDeviceInfo result = getCachedKDCDeviceInfo();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Calls a service living in another process. */
        private static class Proxy implements IEzVSPService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(String packageName, IEzVSPCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IEzVSPCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public KDCDevice getDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDevice, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? KDCDevice.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean connect(KDCDevice device) throws RemoteException {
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
                    remote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop(boolean releaseService) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(releaseService ? 1 : 0);
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isSecureSocket() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isSecureSocket, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableSecureSocket(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    remote.transact(TRANSACTION_enableSecureSocket, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean writeCommand(byte[] bytes, boolean appendEOT) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(bytes);
                    data.writeInt(appendEOT ? 1 : 0);
                    remote.transact(TRANSACTION_writeCommand, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCachedKDCDeviceInfo(KDCDeviceInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setCachedKDCDeviceInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCachedKDCDeviceInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? KDCDeviceInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
