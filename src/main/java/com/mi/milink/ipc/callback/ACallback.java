/*
 * Carries the result of an asynchronous send from one process to another over Binder. The sender
 * holds a Proxy, which writes the interface token and both arguments into a Parcel and makes a
 * blocking transaction. The Stub in the receiving process reads the arguments back in the same
 * order and calls onResponse or onFailure on its subclass. Both ends must agree on the descriptor,
 * on codes 1 and 2, and on the order of the arguments.
 */
package com.mi.milink.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * sendAsync result callback
 */

public interface ACallback extends IInterface {

    /**
     * Attaching itself under the descriptor lets queryLocalInterface find this object, so callers
     * in the same process get it directly and skip marshalling.
     */
    abstract class Stub extends Binder implements ACallback {
        private static final String DESCRIPTOR = "com.mi.milink.ipc.callback.ACallback";
        static final int TRANSACTION_onResponse = 1;
        static final int TRANSACTION_onFailure = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is a Stub in this
         * process, and otherwise a Proxy.
         */
        public static ACallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so the query returns null and
            // the binder is wrapped in a Proxy.
            return iIn instanceof ACallback ? (ACallback) iIn : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            PacketData request;
            switch (code) {
                case TRANSACTION_onResponse:
                    // Throws SecurityException when the token at the head of the parcel is not
                    // this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Each nullable parcelable is preceded by a flag, 0 for null.
                    request = 0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null;
                    // Read after the request because the Proxy writes the request first; reading
                    // them in the other order would misread the parcel.
                    PacketData response = 0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null;
                    this.onResponse(request, response);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    data.enforceInterface(DESCRIPTOR);
                    request = 0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null;
                    ResponseException e = 0 != data.readInt() ? ResponseException.CREATOR.createFromParcel(data) : null;
                    this.onFailure(request, e);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ACallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onResponse(PacketData request, PacketData response) throws RemoteException {
                transact(TRANSACTION_onResponse, request, response);
            }

            public void onFailure(PacketData request, ResponseException e) throws RemoteException {
                transact(TRANSACTION_onFailure, request, e);
            }

            /**
             * Both calls send the request, then a second parcelable, each behind its flag.
             */
            private void transact(int code, PacketData request, Parcelable second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The array fixes the order as request, then second, which is the order
                    // onTransact reads. For onFailure(request, null) the parcel holds the token,
                    // 1, the request's fields and then 0.
                    for (Parcelable p : new Parcelable[]{request, second}) {
                        if (null != p) {
                            data.writeInt(1);
                            p.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // Flag 0 makes this a two-way call that blocks until the Stub has run and
                    // filled the reply.
                    this.mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception recorded by the remote side; nothing else is read from
                    // the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws, and must not be
                    // touched after this.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onResponse(PacketData request, PacketData response) throws RemoteException;

    void onFailure(PacketData request, ResponseException e) throws RemoteException;
}
