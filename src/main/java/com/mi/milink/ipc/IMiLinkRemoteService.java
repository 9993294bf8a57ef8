/*
 * Declares the calls one process makes on the connection service in another process, plus the
 * hand-written Binder code that carries them. A caller gets an implementation from
 * Stub.asInterface; across processes that is a Proxy, which flattens each call into a Parcel
 * tagged with a transaction code. On the service side a Stub subclass receives the Parcel in
 * onTransact, decodes it and invokes the matching abstract method. Proxy and onTransact must agree
 * on every code and on the exact order and encoding of arguments and results, because nothing in
 * the Parcel names the fields. Every Proxy call blocks until the reply arrives, and an exception
 * recorded in the reply is rethrown to the caller.
 */
package com.mi.milink.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mi.milink.ipc.aidl.SyncResponse;
import com.mi.milink.ipc.callback.ACallback;
import com.mi.milink.ipc.callback.ConnectStatusCallback;
import com.mi.milink.ipc.callback.LoginStatusCallback;
import com.mi.milink.ipc.callback.PacketReceivedCallback;
import com.mi.milink.ipc.callback.PushReceivedCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.ConnectStatus;

/**
 * 跨进程服务接口，{@link MiLinkIpcClient}通过它调用{@link MiLinkIpcClientService}中的MiLinkClient
 */
public interface IMiLinkRemoteService extends IInterface {

    /**
     * Receiving side. onTransact reads each call's arguments in the order its Proxy method writes
     * them: parcelables behind an int flag (0 for null), booleans as ints, enums as ordinals and
     * callbacks as strong binders.
     */
    abstract class Stub extends Binder implements IMiLinkRemoteService {
        /**
         * Interface token at the head of every request, checked by enforceInterface; both
         * processes must hold the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.mi.milink.ipc.IMiLinkRemoteService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * treats connect as the lowest and removeAllPacketReceivedCallbacks as the highest, so a
         * new code belongs after the last one and the bound must move with it. Renumbering breaks
         * calls between processes built with different tables.
         */
        static final int TRANSACTION_connect = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reconnect = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_login = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_logout = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_clearCache = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_clearLogFile = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setHeartInitInterval = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setHeartMaxInterval = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setHeartIncreaseInterval = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setHeartDecreaseInterval = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_sendAsync = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendSync = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getId = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getLogPath = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isConnectedCalled = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isConnected = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getConnectStatus = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getUserId = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_isLogin = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_hasLoginAction = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_addConnectStatusCallback = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_removeConnectStatusCallback = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_removeAllConnectStatusCallbacks = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_addLoginStatusChangedCallback = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_removeLoginStatusChangedCallback = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_removeAllLoginStatusChangedCallbacks = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_addPushReceivedCallback = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_removePushReceivedCallback = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_removeAllPushReceivedCallbacks = FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_addPacketReceivedCallback = FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_removePacketReceivedCallback = FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_removeAllPacketReceivedCallbacks = FIRST_CALL_TRANSACTION + 32;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, which lets
            // asInterface hand in-process callers the object itself with no marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is a Stub in this
         * process, and otherwise a Proxy that marshals every call.
         */
        public static IMiLinkRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only for a binder living in this process; for a
            // remote binder it yields null, the instanceof test fails, and a Proxy is built.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            return iIn instanceof IMiLinkRemoteService ? (IMiLinkRemoteService) iIn : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query carries no interface token and its code lies
            // outside the call range, so it is answered before either check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the table go to Binder's default handling, which covers framework
            // codes such as ping and returns false for unknown ones.
            if (code < TRANSACTION_connect || code > TRANSACTION_removeAllPacketReceivedCallbacks) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws, instead of dispatching, when the token the Proxy wrote differs from
            // DESCRIPTOR; no argument has been read at that point.
            data.enforceInterface(DESCRIPTOR);
            // Calls that return a value answer here; the others fall out of the switch to
            // writeNoException.
            switch (code) {
                case TRANSACTION_connect:
                    this.connect();
                    break;
                case TRANSACTION_disconnect:
                    this.disconnect();
                    break;
                case TRANSACTION_reconnect:
                    this.reconnect();
                    break;
                case TRANSACTION_login:
                    // Reads in the Proxy's write order: three strings, the byte array (null if
                    // null was written), then the boolean as an int where any non-zero value means
                    // true.
                    String userId = data.readString();
                    String serviceToken = data.readString();
                    String sSecurity = data.readString();
                    byte[] extra = data.createByteArray();
                    this.login(userId, serviceToken, sSecurity, extra, 0 != data.readInt());
                    break;
                case TRANSACTION_logout:
                    this.logout();
                    break;
                case TRANSACTION_clearCache:
                    this.clearCache();
                    break;
                case TRANSACTION_clearLogFile:
                    this.clearLogFile();
                    break;
                case TRANSACTION_setHeartInitInterval:
                    this.setHeartInitInterval(data.readInt());
                    break;
                case TRANSACTION_setHeartMaxInterval:
                    this.setHeartMaxInterval(data.readInt());
                    break;
                case TRANSACTION_setHeartIncreaseInterval:
                    this.setHeartIncreaseInterval(data.readInt());
                    break;
                case TRANSACTION_setHeartDecreaseInterval:
                    this.setHeartDecreaseInterval(data.readInt());
                    break;
                case TRANSACTION_sendAsync:
                    // A leading 0 means the caller passed null and no PacketData follows;
                    // otherwise the packet's fields come next, ahead of the timeout.
                    PacketData asyncRequest = 0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null;
                    int asyncTimeout = data.readInt();
                    // The callback binder is read last, matching the write order in
                    // Proxy.sendAsync.
                    this.sendAsync(asyncRequest, asyncTimeout, ACallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendSync:
                    PacketData syncRequest = 0 != data.readInt() ? PacketData.CREATOR.createFromParcel(data) : null;
                    // The timeout is read inline after the packet, in the order Proxy.sendSync
                    // wrote it.
                    SyncResponse syncResponse = this.sendSync(syncRequest, data.readInt());
                    // The no-exception header must come before the payload, since the Proxy's
                    // readException consumes it before reading the presence flag.
                    reply.writeNoException();
                    if (syncResponse != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, so the
                        // Parcelable may release what it holds once written.
                        syncResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // Returning here keeps the writeNoException at the end of the method from
                    // adding a second header after the payload.
                    return true;
                case TRANSACTION_getId:
                    int id = this.getId();
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                case TRANSACTION_getLogPath:
                    return writeString(reply, this.getLogPath());
                case TRANSACTION_isConnectedCalled:
                    return writeBoolean(reply, this.isConnectedCalled());
                case TRANSACTION_isConnected:
                    return writeBoolean(reply, this.isConnected());
                case TRANSACTION_getConnectStatus:
                    ConnectStatus status = this.getConnectStatus();
                    reply.writeNoException();
                    // Null becomes -1 and any other status its enum ordinal; the Proxy turns a
                    // negative number back into null. Both processes therefore need the same
                    // ConnectStatus constant order: the third constant travels as 2.
                    reply.writeInt(status == null ? -1 : status.ordinal());
                    return true;
                case TRANSACTION_getUserId:
                    return writeString(reply, this.getUserId());
                case TRANSACTION_isLogin:
                    return writeBoolean(reply, this.isLogin());
                case TRANSACTION_hasLoginAction:
                    return writeBoolean(reply, this.hasLoginAction());
                case TRANSACTION_addConnectStatusCallback:
                    // Each callback arrives as the strong binder written by
                    // Proxy.callWithCallback.
                    this.addConnectStatusCallback(ConnectStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeConnectStatusCallback:
                    this.removeConnectStatusCallback(ConnectStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeAllConnectStatusCallbacks:
                    this.removeAllConnectStatusCallbacks();
                    break;
                case TRANSACTION_addLoginStatusChangedCallback:
                    this.addLoginStatusChangedCallback(LoginStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeLoginStatusChangedCallback:
                    this.removeLoginStatusChangedCallback(LoginStatusCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeAllLoginStatusChangedCallbacks:
                    this.removeAllLoginStatusChangedCallbacks();
                    break;
                case TRANSACTION_addPushReceivedCallback:
                    this.addPushReceivedCallback(PushReceivedCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removePushReceivedCallback:
                    this.removePushReceivedCallback(PushReceivedCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeAllPushReceivedCallbacks:
                    this.removeAllPushReceivedCallbacks();
                    break;
                case TRANSACTION_addPacketReceivedCallback:
                    this.addPacketReceivedCallback(PacketReceivedCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removePacketReceivedCallback:
                    this.removePacketReceivedCallback(PacketReceivedCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeAllPacketReceivedCallbacks:
                    this.removeAllPacketReceivedCallbacks();
                    break;
            }
            // Reached only by void calls; their reply holds just the header that the Proxy's
            // readException consumes.
            reply.writeNoException();
            return true;
        }

        /**
         * Sends 1 or 0 after the header; the Proxy counts any non-zero int as true. Returns true
         * so a case can return this result directly.
         */
        private static boolean writeBoolean(Parcel reply, boolean value) {
            reply.writeNoException();
            reply.writeInt(value ? 1 : 0);
            return true;
        }

        /**
         * A null string is written as null and read back as null on the other side.
         */
        private static boolean writeString(Parcel reply, String value) {
            reply.writeNoException();
            reply.writeString(value);
            return true;
        }

        /**
         * Built by asInterface for binders from another process; its only state is the remote
         * binder, and each method encodes one call.
         */
        private static class Proxy implements IMiLinkRemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than itself, so passing this proxy back through
                // asInterface or into another call reaches the same remote object.
                return this.mRemote;
            }

            /**
             * A parcel for one call, the interface token already written.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Written first in every request so that enforceInterface on the receiving side
                // accepts it.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Makes a synchronous call and recycles data. Returns the reply past the exception
             * header for the caller to read and recycle; an exception the remote side wrote is
             * rethrown here.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous: the thread waits until the service's
                    // onTransact has filled the reply.
                    this.mRemote.transact(code, data, reply, 0);
                    // Consumes the header written by writeNoException, or throws the exception the
                    // service recorded there.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, since the caller never receives it;
                    // on success the caller owns it and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled on every path, so callers must not use it after
                    // transact.
                    data.recycle();
                }
            }

            private void call(int code) throws RemoteException {
                // For calls with no argument and no result; the reply carries only the exception
                // header.
                transact(code, obtain()).recycle();
            }

            /**
             * Single int argument, used by the four heartbeat setters and read with one readInt in
             * onTransact.
             */
            private void callWithInt(int code, int value) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(value);
                transact(code, data).recycle();
            }

            private void callWithCallback(int code, IInterface callback) throws RemoteException {
                Parcel data = obtain();
                // A null callback goes as a null binder; the service's add and remove methods then
                // do nothing.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(code, data).recycle();
            }

            private int callForInt(int code) throws RemoteException {
                // Reads one int after the header; boolean results and the ConnectStatus ordinal
                // are decoded from it by the callers.
                Parcel reply = transact(code, obtain());
                try {
                    return reply.readInt();
                } finally {
                    // The reply is recycled even if reading it throws.
                    reply.recycle();
                }
            }

            private String callForString(int code) throws RemoteException {
                Parcel reply = transact(code, obtain());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Same presence flag onTransact checks: 1 followed by the packet's fields, or a lone 0
             * for null. Flags 0 because this is an argument, not a return value.
             */
            private static void writePacket(Parcel data, PacketData packet) {
                if (packet != null) {
                    data.writeInt(1);
                    packet.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            public void connect() throws RemoteException {
                call(TRANSACTION_connect);
            }

            public void disconnect() throws RemoteException {
                call(TRANSACTION_disconnect);
            }

            public void reconnect() throws RemoteException {
                call(TRANSACTION_reconnect);
            }

            public void login(String userId, String serviceToken, String sSecurity, byte[] extra,
                              boolean isAccount) throws RemoteException {
                // Argument order here must match the reads in onTransact's login case; isAccount
                // goes as 1 or 0.
                Parcel data = obtain();
                data.writeString(userId);
                data.writeString(serviceToken);
                data.writeString(sSecurity);
                data.writeByteArray(extra);
                data.writeInt(isAccount ? 1 : 0);
                transact(TRANSACTION_login, data).recycle();
            }

            public void logout() throws RemoteException {
                call(TRANSACTION_logout);
            }

            public void clearCache() throws RemoteException {
                call(TRANSACTION_clearCache);
            }

            public void clearLogFile() throws RemoteException {
                call(TRANSACTION_clearLogFile);
            }

            public void setHeartInitInterval(int interval) throws RemoteException {
                callWithInt(TRANSACTION_setHeartInitInterval, interval);
            }

            public void setHeartMaxInterval(int interval) throws RemoteException {
                callWithInt(TRANSACTION_setHeartMaxInterval, interval);
            }

            public void setHeartIncreaseInterval(int interval) throws RemoteException {
                callWithInt(TRANSACTION_setHeartIncreaseInterval, interval);
            }

            public void setHeartDecreaseInterval(int interval) throws RemoteException {
                callWithInt(TRANSACTION_setHeartDecreaseInterval, interval);
            }

            public void sendAsync(PacketData request, int timeout, ACallback callback) throws RemoteException {
                // Packet, timeout, then callback binder. This call still waits, but only until the
                // service's sendAsync returns.
                Parcel data = obtain();
                writePacket(data, request);
                data.writeInt(timeout);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                transact(TRANSACTION_sendAsync, data).recycle();
            }

            public SyncResponse sendSync(PacketData request, int timeout) throws RemoteException {
                Parcel data = obtain();
                writePacket(data, request);
                data.writeInt(timeout);
                Parcel reply = transact(TRANSACTION_sendSync, data);
                try {
                    // A 0 flag means the service's sendSync returned null; otherwise the
                    // SyncResponse is rebuilt from the rest of the reply.
                    return 0 != reply.readInt() ? SyncResponse.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            public int getId() throws RemoteException {
                return callForInt(TRANSACTION_getId);
            }

            public String getLogPath() throws RemoteException {
                return callForString(TRANSACTION_getLogPath);
            }

            public boolean isConnectedCalled() throws RemoteException {
                // Any non-zero int counts as true, matching the 1 that writeBoolean sends.
                return 0 != callForInt(TRANSACTION_isConnectedCalled);
            }

            public boolean isConnected() throws RemoteException {
                return 0 != callForInt(TRANSACTION_isConnected);
            }

            public ConnectStatus getConnectStatus() throws RemoteException {
                int ordinal = callForInt(TRANSACTION_getConnectStatus);
                // A negative value means null; any other value indexes values(), so 2 gives the
                // third constant.
                return ordinal < 0 ? null : ConnectStatus.values()[ordinal];
            }

            public String getUserId() throws RemoteException {
                return callForString(TRANSACTION_getUserId);
            }

            public boolean isLogin() throws RemoteException {
                return 0 != callForInt(TRANSACTION_isLogin);
            }

            public boolean hasLoginAction() throws RemoteException {
                return 0 != callForInt(TRANSACTION_hasLoginAction);
            }

            public void addConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_addConnectStatusCallback, callback);
            }

            public void removeConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_removeConnectStatusCallback, callback);
            }

            public void removeAllConnectStatusCallbacks() throws RemoteException {
                call(TRANSACTION_removeAllConnectStatusCallbacks);
            }

            public void addLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_addLoginStatusChangedCallback, callback);
            }

            public void removeLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_removeLoginStatusChangedCallback, callback);
            }

            public void removeAllLoginStatusChangedCallbacks() throws RemoteException {
                call(TRANSACTION_removeAllLoginStatusChangedCallbacks);
            }

            public void addPushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_addPushReceivedCallback, callback);
            }

            public void removePushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_removePushReceivedCallback, callback);
            }

            public void removeAllPushReceivedCallbacks() throws RemoteException {
                call(TRANSACTION_removeAllPushReceivedCallbacks);
            }

            public void addPacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_addPacketReceivedCallback, callback);
            }

            public void removePacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
                callWithCallback(TRANSACTION_removePacketReceivedCallback, callback);
            }

            public void removeAllPacketReceivedCallbacks() throws RemoteException {
                call(TRANSACTION_removeAllPacketReceivedCallbacks);
            }
        }
    }

    /**
     * Each method below is implemented by a Stub subclass and forwarded by the Proxy; across
     * processes any of them can throw RemoteException when the other side cannot be reached.
     */
    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void reconnect() throws RemoteException;

    void login(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccount)
            throws RemoteException;

    void logout() throws RemoteException;

    void clearCache() throws RemoteException;

    void clearLogFile() throws RemoteException;

    void setHeartInitInterval(int interval) throws RemoteException;

    void setHeartMaxInterval(int interval) throws RemoteException;

    void setHeartIncreaseInterval(int interval) throws RemoteException;

    void setHeartDecreaseInterval(int interval) throws RemoteException;

    /**
     * request may be null; it then travels as a 0 flag with no packet fields.
     */
    void sendAsync(PacketData request, int timeout, ACallback callback) throws RemoteException;

    /**
     * May return null, which the reply carries as a 0 flag.
     */
    SyncResponse sendSync(PacketData request, int timeout) throws RemoteException;

    int getId() throws RemoteException;

    String getLogPath() throws RemoteException;

    boolean isConnectedCalled() throws RemoteException;

    boolean isConnected() throws RemoteException;

    /**
     * A null result is carried as -1.
     */
    ConnectStatus getConnectStatus() throws RemoteException;

    String getUserId() throws RemoteException;

    boolean isLogin() throws RemoteException;

    boolean hasLoginAction() throws RemoteException;

    void addConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException;

    void removeConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException;

    void removeAllConnectStatusCallbacks() throws RemoteException;

    void addLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException;

    void removeLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException;

    void removeAllLoginStatusChangedCallbacks() throws RemoteException;

    void addPushReceivedCallback(PushReceivedCallback callback) throws RemoteException;

    void removePushReceivedCallback(PushReceivedCallback callback) throws RemoteException;

    void removeAllPushReceivedCallbacks() throws RemoteException;

    void addPacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException;

    void removePacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException;

    void removeAllPacketReceivedCallbacks() throws RemoteException;
}
