/*
 * Delivers login status changes from one process to another over Binder. The Proxy sends the
 * status as a single int and blocks until the Stub in the receiving process has turned it back
 * into a LoginStatus and passed it to onLoginStatusChanged.
 */
package com.mi.milink.ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.milink.sdk.data.LoginStatus;

/**
 * Login status callback
 */

public interface LoginStatusCallback extends IInterface {

    abstract class Stub extends Binder implements LoginStatusCallback {
        private static final String DESCRIPTOR = "com.mi.milink.ipc.callback.LoginStatusCallback";
        /**
         * The only call code; the Proxy and onTransact must use the same number.
         */
        static final int TRANSACTION_onLoginStatusChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is a Stub in this
         * process, and otherwise a Proxy.
         */
        public static LoginStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A binder in the same process yields the Stub itself, so its calls skip parcelling.
            return iIn instanceof LoginStatusCallback ? (LoginStatusCallback) iIn : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onLoginStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The status travels as its ordinal, -1 for null.
                    int ordinal = data.readInt();
                    // The ordinal indexes this process's LoginStatus.values(), so both ends need
                    // the same constant order; a negative value maps to null, as the round-trip
                    // test checks.
                    this.onLoginStatusChanged(ordinal < 0 ? null : LoginStatus.values()[ordinal]);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements LoginStatusCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onLoginStatusChanged(LoginStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status == null ? -1 : status.ordinal());
                    // Flag 0 waits for the Stub to finish; readException then rethrows anything it
                    // reported.
                    this.mRemote.transact(TRANSACTION_onLoginStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even if the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onLoginStatusChanged(LoginStatus status) throws RemoteException;
}
