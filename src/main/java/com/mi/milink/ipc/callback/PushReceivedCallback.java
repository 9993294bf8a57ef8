/*
 * Binder interface for handing a pushed PacketData to another process. Stub decodes the single
 * transaction and calls onPushReceived, and Proxy encodes and sends it. A default implementation,
 * settable once, is used when the remote side does not handle the call. Default does nothing.
 */
package com.mi.milink.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.milink.sdk.aidl.PacketData;

/**
 * Push data Callback
 */

public interface PushReceivedCallback extends IInterface {

    abstract class Stub extends Binder implements PushReceivedCallback {
        private static final String DESCRIPTOR = "com.mi.milink.ipc.callback.PushReceivedCallback";
        static final int TRANSACTION_onPushReceived = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when one is registered in this
         * process under DESCRIPTOR. Otherwise it returns a marshalling Proxy.
         */
        public static PushReceivedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                return iIn instanceof PushReceivedCallback ? (PushReceivedCallback) iIn : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPushReceived:
                    data.enforceInterface(DESCRIPTOR);
                    PacketData push;
                    // An int marker precedes the packet: non-zero means a PacketData follows and
                    // is built with its CREATOR, and zero means the sender passed null.
                    if (0 != data.readInt()) {
                        push = PacketData.CREATOR.createFromParcel(data);
                    } else {
                        push = null;
                    }

                    this.onPushReceived(push);
                    reply.writeNoException();
                    return true;
                // Replies with the descriptor without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PushReceivedCallback {
            private IBinder mRemote;
            /**
             * Static and shared by all Proxy instances; it is written only through
             * Stub.setDefaultImpl.
             */
            public static PushReceivedCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onPushReceived(PacketData push) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the packet's own fields, or only 0 for null, matching the
                    // marker check in onTransact.
                    if (null != push) {
                        data.writeInt(1);
                        push.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean status = this.mRemote.transact(Stub.TRANSACTION_onPushReceived, data, reply, 0);
                    // When transact reports the code as unhandled and a default exists, the push
                    // is delivered to that default locally instead of reading a reply.
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPushReceived(push);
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
         * Settable at most once: a later call throws, even with a null argument, and null on the
         * first call returns false without storing.
         */
        public static boolean setDefaultImpl(PushReceivedCallback impl) {
            if (PushReceivedCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                PushReceivedCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static PushReceivedCallback getDefaultImpl() {
            return PushReceivedCallback.Stub.Proxy.sDefaultImpl;
        }
    }

    void onPushReceived(PacketData push) throws RemoteException;

    /**
     * Empty implementation with no binder behind it.
     */
    class Default implements PushReceivedCallback {
        public Default() {
        }

        public void onPushReceived(PacketData push) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
