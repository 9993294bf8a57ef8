/*
 * Hands a received packet from one process to another over Binder. The Proxy writes a presence
 * flag and, when the packet is not null, the packet's fields. The Stub in the receiving process
 * rebuilds the packet with PacketData.CREATOR and passes it, or null, to onPacketReceived. The
 * call blocks until the Stub has run.
 */
package com.mi.milink.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.milink.sdk.aidl.PacketData;

/**
 * Received packet callback
 */

public interface PacketReceivedCallback extends IInterface {

    abstract class Stub extends Binder implements PacketReceivedCallback {
        private static final String DESCRIPTOR = "com.mi.milink.ipc.callback.PacketReceivedCallback";
        /**
         * The only call code, shared by the Proxy and onTransact.
         */
        static final int TRANSACTION_onPacketReceived = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is a Stub in this
         * process, and otherwise a Proxy.
         */
        public static PacketReceivedCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // Only a binder from another process yields a Proxy; a local Stub is returned as it
            // is, so its packets are never parcelled.
            return iIn instanceof PacketReceivedCallback ? (PacketReceivedCallback) iIn : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPacketReceived:
                    // Rejects a parcel whose token is not this descriptor by throwing
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 means null; any other value means a PacketData follows.
                    this.onPacketReceived(0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PacketReceivedCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onPacketReceived(PacketData packet) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != packet) {
                        // Writes 1 as the flag; the Stub treats any non-zero value as present.
                        data.writeInt(1);
                        packet.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A two-way call that returns once the Stub has written its reply.
                    this.mRemote.transact(TRANSACTION_onPacketReceived, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled whatever the transaction's outcome.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onPacketReceived(PacketData packet) throws RemoteException;
}
