/*
 * Runs a MiLinkClient inside a bound Android service and exposes it through an
 * IMiLinkRemoteService.Stub, so another process can drive the connection over Binder. onCreate
 * builds the client before any binding can reach it, onBind hands out one Stub, and each Stub
 * method forwards to the client. Callbacks from the other process are wrapped in listeners of the
 * client's own types. Four maps, keyed by each callback's binder, remember those wrappers so that
 * a removal unregisters exactly the listener the matching add created. onDestroy disconnects the
 * client.
 */
package com.mi.milink.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.mi.milink.ipc.aidl.SyncResponse;
import com.mi.milink.ipc.callback.ACallback;
import com.mi.milink.ipc.callback.AsyncIpcCallback;
import com.mi.milink.ipc.callback.ConnectStatusCallback;
import com.mi.milink.ipc.callback.LoginStatusCallback;
import com.mi.milink.ipc.callback.PacketReceivedCallback;
import com.mi.milink.ipc.callback.PushReceivedCallback;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;
import com.mi.milink.sdk.callback.OnPushReceivedListener;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.exception.ResponseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IPC Service，在独立进程中运行MiLinkClient，{@link MiLinkIpcClient}绑定它后的每个调用都交给MiLinkClient。
 * 应用可以继承它，作为{@link MiLinkIpcClient}的T。
 */
public class MiLinkIpcClientService extends Service {
    /**
     * LogTag
     */
    private static final String TAG = "MiLinkIpcClientService";

    /**
     * 连接核心
     */
    private MiLinkClient mMiLinkClient;

    /**
     * 跨进程回调对应的核心监听，key为callback.asBinder()，remove时据此找回add时的监听
     */
    private final Map<IBinder, OnConnectStatusListener> mConnectStatusListeners = new ConcurrentHashMap<IBinder, OnConnectStatusListener>();
    /**
     * Login, push and packet callbacks use the same keying. Concurrent maps because Binder calls
     * can arrive on several binder threads at once, and every add and remove touches these maps.
     */
    private final Map<IBinder, OnLoginStatusChangedListener> mLoginStatusListeners = new ConcurrentHashMap<IBinder, OnLoginStatusChangedListener>();
    private final Map<IBinder, OnPushReceivedListener> mPushReceivedListeners = new ConcurrentHashMap<IBinder, OnPushReceivedListener>();
    private final Map<IBinder, OnPacketReceivedListener> mPacketReceivedListeners = new ConcurrentHashMap<IBinder, OnPacketReceivedListener>();

    /**
     * The one binder returned to every client; its methods all use mMiLinkClient, which onCreate
     * sets before onBind can return this.
     */
    private final IMiLinkRemoteService.Stub mBinder = new IMiLinkRemoteService.Stub() {
        @Override
        public void connect() {
            mMiLinkClient.connect();
        }

        @Override
        public void disconnect() {
            mMiLinkClient.disconnect();
        }

        @Override
        public void reconnect() {
            mMiLinkClient.reconnect();
        }

        @Override
        public void login(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccount) {
            mMiLinkClient.login(userId, serviceToken, sSecurity, extra, isAccount);
        }

        @Override
        public void logout() {
            mMiLinkClient.logout();
        }

        @Override
        public void clearCache() {
            mMiLinkClient.clearCache();
        }

        @Override
        public void clearLogFile() {
            mMiLinkClient.clearLogFile();
        }

        @Override
        public void setHeartInitInterval(int interval) {
            mMiLinkClient.setHeartInitInterval(interval);
        }

        @Override
        public void setHeartMaxInterval(int interval) {
            mMiLinkClient.setHeartMaxInterval(interval);
        }

        @Override
        public void setHeartIncreaseInterval(int interval) {
            mMiLinkClient.setHeartIncreaseInterval(interval);
        }

        @Override
        public void setHeartDecreaseInterval(int interval) {
            mMiLinkClient.setHeartDecreaseInterval(interval);
        }

        @Override
        public void sendAsync(PacketData request, int timeout, ACallback callback) {
            // Nothing is returned to the caller here; the result is left to the AsyncIpcCallback
            // built around the caller's callback.
            mMiLinkClient.newCall(request, timeout).enqueue(new AsyncIpcCallback(callback));
        }

        @Override
        public SyncResponse sendSync(PacketData request, int timeout) {
            // The calling process stays blocked in its transact until this returns. A
            // ResponseException becomes an error SyncResponse, so the failure reaches the caller
            // as data and not as a Binder exception.
            try {
                return SyncResponse.success(mMiLinkClient.newCall(request, timeout).execute());
            } catch (ResponseException e) {
                return SyncResponse.error(e);
            }
        }

        @Override
        public int getId() {
            return mMiLinkClient.getId();
        }

        @Override
        public String getLogPath() {
            return mMiLinkClient.getLogPath();
        }

        @Override
        public boolean isConnectedCalled() {
            return mMiLinkClient.isConnectedCalled();
        }

        @Override
        public boolean isConnected() {
            return mMiLinkClient.isConnected();
        }

        @Override
        public ConnectStatus getConnectStatus() {
            return mMiLinkClient.getConnectStatus();
        }

        @Override
        public String getUserId() {
            return mMiLinkClient.getUserId();
        }

        @Override
        public boolean isLogin() {
            return mMiLinkClient.isLogin();
        }

        @Override
        public boolean hasLoginAction() {
            return mMiLinkClient.hasLoginAction();
        }

        @Override
        public void addConnectStatusCallback(final ConnectStatusCallback callback) {
            // A null callback, or one whose binder is already a key, is ignored, so repeated adds
            // from the same caller create one listener. The key is asBinder() and not the wrapper
            // object, because the same remote object arrives as the same IBinder on each call.
            if (callback == null || mConnectStatusListeners.containsKey(callback.asBinder())) {
                return;
            }
            // Relays each event to the other process. A RemoteException is caught inside the
            // listener, so it never reaches MiLinkClient's dispatch.
            OnConnectStatusListener listener = new OnConnectStatusListener() {
                @Override
                public void onConnecting(int connectType, boolean isWaitingConnect) {
                    try {
                        callback.onConnecting(connectType, isWaitingConnect);
                    } catch (RemoteException e) {
                        logCallbackError("onConnecting", e);
                    }
                }

                @Override
                public void onConnected(int connectType) {
                    try {
                        callback.onConnected(connectType);
                    } catch (RemoteException e) {
                        logCallbackError("onConnected", e);
                    }
                }

                @Override
                public void onDisconnected(boolean isActive, int errorCode, String errorMessage) {
                    try {
                        callback.onDisconnected(isActive, errorCode, errorMessage);
                    } catch (RemoteException e) {
                        logCallbackError("onDisconnected", e);
                    }
                }
            };
            // Both the map and the client hold the listener; remove needs the map entry to find it
            // again.
            mConnectStatusListeners.put(callback.asBinder(), listener);
            mMiLinkClient.addOnConnectStatusListener(listener);
        }

        @Override
        public void removeConnectStatusCallback(ConnectStatusCallback callback) {
            // The map yields the wrapper created for this binder, or null for an unknown or null
            // callback, in which case the client is not touched.
            OnConnectStatusListener listener = callback == null ? null : mConnectStatusListeners.remove(callback.asBinder());
            if (listener != null) {
                mMiLinkClient.removeOnConnectStatusListener(listener);
            }
        }

        @Override
        public void removeAllConnectStatusCallbacks() {
            // Clears both records, so a later add for the same binder registers a fresh listener.
            mConnectStatusListeners.clear();
            mMiLinkClient.removeAllOnConnectStatusListeners();
        }

        @Override
        public void addLoginStatusChangedCallback(final LoginStatusCallback callback) {
            // Same rules as addConnectStatusCallback: null or an already-known binder is ignored.
            if (callback == null || mLoginStatusListeners.containsKey(callback.asBinder())) {
                return;
            }
            OnLoginStatusChangedListener listener = new OnLoginStatusChangedListener() {
                @Override
                public void onLoginStatusChanged(LoginStatus status) {
                    try {
                        // Failures are caught and logged, so the client's notification is not
                        // interrupted.
                        callback.onLoginStatusChanged(status);
                    } catch (RemoteException e) {
                        logCallbackError("onLoginStatusChanged", e);
                    }
                }
            };
            mLoginStatusListeners.put(callback.asBinder(), listener);
            mMiLinkClient.addOnLoginStatusChangedListener(listener);
        }

        @Override
        public void removeLoginStatusChangedCallback(LoginStatusCallback callback) {
            // Unknown binders find nothing in the map and leave the client unchanged.
            OnLoginStatusChangedListener listener = callback == null ? null : mLoginStatusListeners.remove(callback.asBinder());
            if (listener != null) {
                mMiLinkClient.removeOnLoginStatusChangedListener(listener);
            }
        }

        @Override
        public void removeAllLoginStatusChangedCallbacks() {
            mLoginStatusListeners.clear();
            mMiLinkClient.removeAllOnLoginStatusChangedListeners();
        }

        @Override
        public void addPushReceivedCallback(final PushReceivedCallback callback) {
            // Same keying and duplicate rule as the other add methods.
            if (callback == null || mPushReceivedListeners.containsKey(callback.asBinder())) {
                return;
            }
            OnPushReceivedListener listener = new OnPushReceivedListener() {
                @Override
                public void onPushReceived(PacketData push) {
                    try {
                        // Each push is relayed to the other process as it arrives; a failed
                        // delivery is only logged.
                        callback.onPushReceived(push);
                    } catch (RemoteException e) {
                        logCallbackError("onPushReceived", e);
                    }
                }
            };
            mPushReceivedListeners.put(callback.asBinder(), listener);
            mMiLinkClient.addOnPushReceivedListener(listener);
        }

        @Override
        public void removePushReceivedCallback(PushReceivedCallback callback) {
            OnPushReceivedListener listener = callback == null ? null : mPushReceivedListeners.remove(callback.asBinder());
            if (listener != null) {
                mMiLinkClient.removeOnPushReceivedListener(listener);
            }
        }

        @Override
        public void removeAllPushReceivedCallbacks() {
            mPushReceivedListeners.clear();
            mMiLinkClient.removeAllOnPushReceivedListeners();
        }

        @Override
        public void addPacketReceivedCallback(final PacketReceivedCallback callback) {
            // Same keying and duplicate rule as the other add methods.
            if (callback == null || mPacketReceivedListeners.containsKey(callback.asBinder())) {
                return;
            }
            OnPacketReceivedListener listener = new OnPacketReceivedListener() {
                @Override
                public void onPacketReceived(PacketData packet) {
                    try {
                        // Each packet is relayed as it arrives; a failed delivery is only logged.
                        callback.onPacketReceived(packet);
                    } catch (RemoteException e) {
                        logCallbackError("onPacketReceived", e);
                    }
                }
            };
            mPacketReceivedListeners.put(callback.asBinder(), listener);
            mMiLinkClient.addOnPacketReceivedListener(listener);
        }

        @Override
        public void removePacketReceivedCallback(PacketReceivedCallback callback) {
            OnPacketReceivedListener listener = callback == null ? null : mPacketReceivedListeners.remove(callback.asBinder());
            if (listener != null) {
                mMiLinkClient.removeOnPacketReceivedListener(listener);
            }
        }

        @Override
        public void removeAllPacketReceivedCallbacks() {
            // Map and client are cleared together, so a later add for the same binder registers
            // again.
            mPacketReceivedListeners.clear();
            mMiLinkClient.removeAllOnPacketReceivedListeners();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every Stub method and logCallbackError dereference it; the
        // application context outlives this service.
        mMiLinkClient = new MiLinkClient(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Stub, so all bound clients share one MiLinkClient and one set
        // of listener maps.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The client is disconnected before the service itself is torn down.
        mMiLinkClient.disconnect();
        super.onDestroy();
    }

    /**
     * 回调到客户端失败（例如客户端进程已不在）时只记录日志
     */
    private void logCallbackError(String method, RemoteException e) {
        // Logs through the log instance chosen by the client's id.
        MiLinkLog.get(mMiLinkClient.getId()).w(TAG, method + " callback failed:" + e);
    }
}
