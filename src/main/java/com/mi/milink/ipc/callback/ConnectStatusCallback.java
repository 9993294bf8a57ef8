/*
 * Binder interface through which connection state changes (connecting, connected, disconnected)
 * are reported to another process. Stub is the receiving side: it decodes each transaction code
 * from the Parcel and calls the matching method on the implementation. Proxy is the sending side:
 * it writes the interface token and the arguments in the same order and waits for the reply.
 * asInterface chooses between the local object and a Proxy, and a process-wide default
 * implementation, set once, takes over when the remote side does not handle a transaction. Default
 * supplies empty methods.
 */
package com.mi.milink.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Connect status callback
 */

public interface ConnectStatusCallback extends IInterface {
    /**
     * Subclass and implement the three methods to receive callbacks. The constructor registers
     * this object under DESCRIPTOR so that queryLocalInterface in the same process returns it
     * directly.
     */
    abstract class Stub extends Binder implements ConnectStatusCallback {
        private static final String DESCRIPTOR = "com.mi.milink.ipc.callback.ConnectStatusCallback";
        /**
         * Transaction codes shared by Stub and Proxy; both sides must agree on each number,
         * because onTransact dispatches on it.
         */
        static final int TRANSACTION_onConnecting = 1;
        static final int TRANSACTION_onConnected = 2;
        static final int TRANSACTION_onDisconnected = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. If the binder lives in this process and was registered under
         * DESCRIPTOR, the object itself is returned and calls are direct; otherwise each call goes
         * through a Proxy and is marshalled.
         */
        public static ConnectStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                return iIn instanceof ConnectStatusCallback ? (ConnectStatusCallback) iIn : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each branch first checks the interface token written by Proxy, then reads the arguments
         * in the order Proxy wrote them. Booleans travel as ints, and any non-zero value means
         * true. Unknown codes fall through to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean isActive;
            int type;
            int errno;
            String errorMsg;
            switch (code) {
                case TRANSACTION_onConnecting:
                    data.enforceInterface(DESCRIPTOR);
                    type = data.readInt();
                    isActive = 0 != data.readInt();
                    this.onConnecting(type, isActive);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnected:
                    data.enforceInterface(DESCRIPTOR);
                    type = data.readInt();
                    this.onConnected(type);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisconnected:
                    data.enforceInterface(DESCRIPTOR);
                    // The argument order differs from onConnecting: the flag first, then the error
                    // code, then the message string.
                    isActive = 0 != data.readInt();
                    errno = data.readInt();
                    errorMsg = data.readString();
                    this.onDisconnected(isActive, errno, errorMsg);
                    reply.writeNoException();
                    return true;
                // Answers with the descriptor and does not check an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ConnectStatusCallback {
            private IBinder mRemote;
            /**
             * Static, so the fallback set through setDefaultImpl is shared by every Proxy of this
             * interface in the process.
             */
            public static ConnectStatusCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onConnecting(int type, boolean isWaitingConnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeInt(isWaitingConnect ? 1 : 0);
                    // Flags 0 makes this a blocking two-way call. A false result means the remote
                    // side did not handle the code; the call then goes to the default
                    // implementation if one is set, and otherwise falls through to readException.
                    boolean status = this.mRemote.transact(Stub.TRANSACTION_onConnecting, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnecting(type, isWaitingConnect);
                        return;
                    }

                    // Rethrows here any exception that the remote onTransact reported in the
                    // reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // and any thrown exception.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onConnected(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    boolean status = this.mRemote.transact(Stub.TRANSACTION_onConnected, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnected(type);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onDisconnected(boolean isActive, int errno, String errorMsg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isActive ? 1 : 0);
                    data.writeInt(errno);
                    data.writeString(errorMsg);
                    boolean status = this.mRemote.transact(Stub.TRANSACTION_onDisconnected, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDisconnected(isActive, errno, errorMsg);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

        /**
         * Succeeds at most once per process. A call made while a default is already present throws
         * IllegalStateException, even with a null argument, and a null argument before that
         * returns false without storing anything.
         */
        public static boolean setDefaultImpl(ConnectStatusCallback impl) {
            if (ConnectStatusCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ConnectStatusCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ConnectStatusCallback getDefaultImpl() {
            return ConnectStatusCallback.Stub.Proxy.sDefaultImpl;
        }
    }

    void onConnecting(int connectType, boolean isWaitingConnect) throws RemoteException;

    void onConnected(int connectType) throws RemoteException;

    void onDisconnected(boolean isActive, int errorCode, String errorMessage) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, usable where an instance is required but
     * there is no remote peer.
     */
    class Default implements ConnectStatusCallback {
        public Default() {
        }

        public void onConnecting(int type, boolean isWaitingConnect) throws RemoteException {
        }

        public void onConnected(int type) throws RemoteException {
        }

        public void onDisconnected(boolean isActive, int errno, String errorMsg) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
