package com.mi.milink.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mi.milink.ipc.aidl.SyncResponse;
import com.mi.milink.ipc.callback.ConnectStatusCallback;
import com.mi.milink.ipc.callback.LoginStatusCallback;
import com.mi.milink.ipc.callback.PacketReceivedCallback;
import com.mi.milink.ipc.callback.PushReceivedCallback;
import com.mi.milink.ipc.callback.SimpleACallback;
import com.mi.milink.ipc.callback.SimpleConnectStatusCallback;
import com.mi.milink.ipc.callback.SimpleLoginStatusCallback;
import com.mi.milink.ipc.callback.SimplePacketReceivedCallback;
import com.mi.milink.ipc.callback.SimplePushReceivedCallback;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.log.logger.Logger;
import com.mi.milink.sdk.SimpleCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;
import com.mi.milink.sdk.callback.OnPushReceivedListener;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.sdk.utils.MiLinkApp;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.mi.milink.sdk.utils.OnAppStatusChangedListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 跨进程调用，NoUI封装。
 */
public class MiLinkIpcClient<T extends MiLinkIpcClientService> {
    /**
     * LogTag
     */
    private static final String TAG = "MiLinkIpcClient";


    /**
     * 默认等待IPC Binder超时时间，设置为2秒
     */
    private static final int DEFAULT_WAIT_BINDER_TIMEOUT = 2000;

    /**
     * 已经处理过的message标记在arg1上的值
     */
    private static final int MSG_ARG1_INVALIDATE = -128;

    /**
     * connect消息
     */
    private static final int WHAT_CONNECT = 1;
    /**
     * disconnect
     */
    private static final int WHAT_DISCONNECT = 2;
    /**
     * login 消息
     */
    private static final int WHAT_LOGIN = 3;
    /**
     * logout消息
     */
    private static final int WHAT_LOGOUT = 4;
    /**
     * sendAsync 消息
     */
    private static final int WHAT_SEND_ASYNC = 5;
    /**
     * clearCache消息
     */
    private static final int WHAT_CLEAR_CACHE = 6;
    /**
     * clearLogFile消息
     */
    private static final int WHAT_CLEAR_LOG = 7;
    /**
     * setHeartInitInterval消息
     */
    private static final int WHAT_HEART_INIT = 8;
    /**
     * setHeartMaxInterval消息
     */
    private static final int WHAT_HEART_MAX = 9;
    /**
     * setHeartIncreaseInterval消息
     */
    private static final int WHAT_HEART_INCREASE = 10;
    /**
     * setHeartDecreaseInterval消息
     */
    private static final int WHAT_HEART_DECREASE = 11;

    /**
     * timeout状态
     */
    private static final int STATE_TIMEOUT = 3;
    /**
     * service connect 状态
     */
    private static final int STATE_SERVICE_CONNECT = 1;
    /**
     * service disconnect 状态
     */
    private static final int STATE_SERVICE_DISCONNECT = 2;

    /**
     * message user id key
     */
    private static final String KEY_BUNDLE_USER_ID = "key_user_id";
    /**
     * message serviceToken key
     */
    private static final String KEY_BUNDLE_SERVICE_TOKEN = "key_service_token";
    /**
     * message sSecurity key
     */
    private static final String KEY_BUNDLE_S_SECURITY = "key_s_security";
    /**
     * message fastLoginExtra key
     */
    private static final String KEY_BUNDLE_FAST_LOGIN_EXTRA = "key_fast_login_extra";
    /**
     * message is Account Login
     */
    private static final String KEY_BUNDLE_IS_ACCOUNT_LOGIN = "key_is_account";
    /**
     * message sendAsync request key
     */
    private static final String KEY_BUNDLE_REQUEST = "key_request";
    /**
     * message sendAsync request timeout key
     */
    private static final String KEY_BUNDLE_REQUEST_TIMEOUT = "key_request_timeout";
    /**
     * message heartInterval key
     */
    private static final String KEY_HEART_INTERVAL = "key_heart_interval";

    /**
     * 已经连接IPC Service
     */
    private static final int IPC_STATE_SERVICE_BIND = 1;
    /**
     * IPC Service已经断开
     */
    private static final int IPC_STATE_SERVICE_DISCONNECTED = 2;
    /**
     * 未连接IPC状态
     */
    private static final int IPC_STATE_SERVICE_UNBIND = 3;
    /**
     * IPC缺省状态
     */
    private static final int IPC_STATE_NONE = 0;

    /**
     * 手动减小心跳
     */
    private static final int HEART_INTERVAL_DECREASE = 3;
    /**
     * 手动增加心跳
     */
    private static final int HEART_INTERVAL_INCREASE = 2;
    /**
     * 最大心跳间隔
     */
    private static final int HEART_INTERVAL_MAX = 1;
    /**
     * 初始心跳间隔
     */
    private static final int HEART_INTERVAL_INIT = 0;

    /**
     * IP Service
     */
    private final Class<?> mServiceClazz;
    /**
     * 是否自动bind
     */
    private final boolean mAutoBind;
    /**
     * 主线程Handler
     */
    private final Handler mHandler;
    /**
     * binder对象的锁
     */
    private final static Object sLock = new Object();
    /**
     * 跨进程对象
     */
    private IMiLinkRemoteService mMiLinkRemoteService;
    /**
     * Message缓存，因为login/logout/connect/disconnect操作，bind IPC service还没有调用
     */
    private final Map<Integer, Message> mMessageMap = new ConcurrentHashMap<Integer, Message>();
    /**
     * sendAsync message在mMessageMap中的key，每个请求一个，取负数以免与其他message的what相同
     */
    private final AtomicInteger mSendAsyncKey = new AtomicInteger();
    /**
     * {@link com.mi.milink.sdk.callback.OnConnectStatusListener}集合
     */
    private final Set<OnConnectStatusListener> mConnectStatusListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnConnectStatusListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnConnectStatusListener} 集合
     */
    private final Map<OnConnectStatusListener, ConnectStatusCallback> mConnectStatusMap = new ConcurrentHashMap<OnConnectStatusListener, ConnectStatusCallback>();
    /**
     * {@link com.mi.milink.sdk.callback.OnConnectStatusListener}缓存集合
     */
    private final Set<OnConnectStatusListener> mConnectStatusCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnConnectStatusListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnLoginStatusChangedListener} 集合
     */
    private final Set<OnLoginStatusChangedListener> mLoginStatusChangedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnLoginStatusChangedListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnLoginStatusChangedListener} 集合
     */
    private final Map<OnLoginStatusChangedListener, LoginStatusCallback> mLoginStatusMap = new ConcurrentHashMap<OnLoginStatusChangedListener, LoginStatusCallback>();
    /**
     * {@link com.mi.milink.sdk.callback.OnLoginStatusChangedListener} 缓存集合
     */
    private final Set<OnLoginStatusChangedListener> mLoginStatusCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnLoginStatusChangedListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnPushReceivedListener} 集合
     */
    private final Set<OnPushReceivedListener> mPushReceivedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPushReceivedListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnPushReceivedListener} 集合
     */
    private final Map<OnPushReceivedListener, PushReceivedCallback> mPushReceivedMap = new ConcurrentHashMap<OnPushReceivedListener, PushReceivedCallback>();
    /**
     * {@link com.mi.milink.sdk.callback.OnPushReceivedListener}缓存集合
     */
    private final Set<OnPushReceivedListener> mPushReceivedCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPushReceivedListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnPacketReceivedListener} 集合
     */
    private final Set<OnPacketReceivedListener> mPacketReceivedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPacketReceivedListener, Boolean>());
    /**
     * {@link com.mi.milink.sdk.callback.OnPacketReceivedListener} 集合
     */
    private final Map<OnPacketReceivedListener, PacketReceivedCallback> mPacketReceivedMap = new ConcurrentHashMap<OnPacketReceivedListener, PacketReceivedCallback>();
    /**
     * {@link com.mi.milink.sdk.callback.OnPacketReceivedListener} 缓存集合
     */
    private final Set<OnPacketReceivedListener> mPacketReceivedCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPacketReceivedListener, Boolean>());
    /**
     * 是否ipc service bind被调用过
     */
    private volatile boolean mServiceBindCalled = false;
    /**
     * 当前的IPC状态
     */
    private volatile int mCurrentIpcState = IPC_STATE_NONE;
    /**
     * 上次登录的帐号
     */
    private volatile String mLoginUserId = "", mLoginServiceToken = "", mLoginSSecurity = "";
    /**
     * 上次登录的extra信息
     */
    private volatile byte[] mLoginExtra = null;
    /**
     * 是否是帐号登录
     */
    private volatile boolean mLoginAccount = false;

    /**
     * 当前是否处于已登录状态
     */
    private volatile boolean mCurrentIsLogined = false;
    /**
     * 默认等待IPC Binder超时时间
     */
    private int defaultWaitBinderTimeout = DEFAULT_WAIT_BINDER_TIMEOUT;

    /**
     * IPC binder connection
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // Runs when a bind succeeds. The binder is published first, then listeners are registered,
        // a previous login is restored and the queued operations are replayed, so listeners are in
        // place on the remote side before the replayed connect and login can produce events for
        // them.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is set and waiters are woken under the same static lock that sendSync
            // waits on. A thread blocked in sLock.wait can then re-read the field and find it set.
            // Because sLock is static, this wakes waiters of every client instance.
            synchronized (sLock) {
                mMiLinkRemoteService = IMiLinkRemoteService.Stub.asInterface(service);
                // 拿到binder以后通知其他线程
                sLock.notifyAll();
            }
            logger().i(TAG, "onServiceConnected...binder:" + service);
            // 检查一次监听者是否已经add到跨进程中
            checkAddListeners();
            // 检查是否需要重新恢复登录状态
            checkAndRestoreLogin();
            // 当bind ipc service成功以后，检查缓存区的message，并执行
            Message connMsg = mMessageMap.remove(WHAT_CONNECT);
            // Connect and login are taken out of the map by key and run first, in that order, so a
            // queued login always reaches the remote side after the queued connect whatever the
            // map's iteration order. Taking them out also keeps the loop below from meeting them
            // again. checkAndRestoreLogin has already run by now, so a queued login runs after any
            // restored one and replaces the saved credentials with its own.
            if (connMsg != null) {
                handleMessages(connMsg, STATE_SERVICE_CONNECT);
            }
            Message loginMsg = mMessageMap.remove(WHAT_LOGIN);
            if (loginMsg != null) {
                handleMessages(loginMsg, STATE_SERVICE_CONNECT);
            }
            // The remaining entries run in no set order: disconnect, logout, clear and heartbeat
            // settings under their what value, and each sendAsync under its own negative key.
            // handleMessages returns at once for any message that already carries the invalid
            // mark.
            for (Map.Entry<Integer, Message> entry : mMessageMap.entrySet()) {
                Message msg = entry.getValue();
                if (msg != null) {
                    handleMessages(msg, STATE_SERVICE_CONNECT);
                }
            }
            // The map is emptied and every pending delay on mHandler is cancelled, so none of the
            // replayed messages can later fire a second time as STATE_TIMEOUT.
            mMessageMap.clear();
            // bind ipc service成功以后，message 全部消耗，移除所有的message
            mHandler.removeCallbacksAndMessages(null);
        }

        // Runs when the service process goes away while bound. The binder is dropped first, so
        // sendSync waiters wake and new calls see null; then every queued operation is settled as
        // disconnected, the binding is released, listeners are parked for the next bind, and the
        // state becomes DISCONNECTED.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mMiLinkRemoteService服务断开连接，置为null
            resetMiLinkRemoteService();

            logger().i(TAG, "onServiceDisconnected...");

            // Each queued message is handled with STATE_SERVICE_DISCONNECT: a queued sendAsync
            // reports onFailure with code -999 and the disconnect text, connect, clear and
            // heartbeat entries are only logged, and login or logout entries end without a log
            // line.
            for (Map.Entry<Integer, Message> entry : mMessageMap.entrySet()) {
                Message msg = entry.getValue();
                if (msg != null) {
                    handleMessages(msg, STATE_SERVICE_DISCONNECT);
                }
            }
            // Emptying the map and the handler queue together keeps these already-settled messages
            // from firing again later as timeouts.
            mMessageMap.clear();
            mHandler.removeCallbacksAndMessages(null);
            // 进行unbindService和stopService
            Context context = getContext();
            if (context != null) {
                Intent intent;
                // Unbinding uses the component the system reported when there is one and falls
                // back to an explicit intent for mServiceClazz; either intent is then handed to
                // stopService.
                if (className != null) {
                    intent = new Intent();
                    intent.setComponent(className);
                } else {
                    intent = new Intent(context, mServiceClazz);
                }
                unbindAndStopService(context, intent);
            }
            // 因为已经unbindService, 将mXXXListeners中的数据移动到mXXXCacheListeners中。
            saveListenersOnUnbind();
            // DISCONNECTED, unlike the UNBIND state set by unbindService, marks a loss the caller
            // did not ask for; only this state makes the foreground listener in the constructor
            // call bindService again.
            updateIpcState(IPC_STATE_SERVICE_DISCONNECTED);
        }
    };
    /**
     * 内部登录状态监听：登录成功时记录已登录，登录失败或登出时清除保存的登录信息。
     */
    private final OnLoginStatusChangedListener mLoginStatusListener = new OnLoginStatusChangedListener() {

        @Override
        public void onLoginStatusChanged(LoginStatus status) {
            // This listener is registered by the client itself in checkAddListeners. LOGINING is
            // ignored, LOGINED sets mCurrentIsLogined, and any other status clears the flag
            // together with the saved credentials, so after a logout or a failed login
            // checkAndRestoreLogin finds nothing to replay at the next bind.
            if (status != LoginStatus.LOGINING) {
                if (status == LoginStatus.LOGINED) {
                    synchronized (MiLinkIpcClient.this) {
                        mCurrentIsLogined = true;
                    }
                } else {
                    synchronized (MiLinkIpcClient.this) {
                        mCurrentIsLogined = false;
                        mLoginUserId = "";
                        mLoginServiceToken = "";
                        mLoginSSecurity = "";
                        mLoginExtra = null;
                        mLoginAccount = false;
                    }
                }
            }
        }
    };

    /**
     * 构造
     *
     * @param serviceClazz IPC Service Class {@link com.mi.milink.ipc.MiLinkIpcClientService}
     * @param autoBind     是否自动bind IPC Service
     */
    public MiLinkIpcClient(Class<T> serviceClazz, boolean autoBind) {
        // Construction only records the service class and the auto-bind flag, creates the timeout
        // handler and registers the foreground listener; nothing binds until bindService is called
        // or, with autoBind true, until the first public call runs checkAutoBindService.
        mServiceClazz = serviceClazz;
        mAutoBind = autoBind;
        // 创建handler实例
        // 如果调用时本进程的IPC Service还没有起来，message先延时保存在mHandler中，同时存入mMessageMap中，
        // 超时后按STATE_TIMEOUT处理
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs only when a cached message waited its full delay without a binder arriving.
                // With STATE_TIMEOUT a sendAsync callback gets onFailure with code -999 and the
                // timeout text, while other actions are logged or dropped. The message is then
                // removed from the map by value, because sendAsync entries sit under negative keys
                // this callback does not know.
                handleMessages(msg, STATE_TIMEOUT);
                mMessageMap.values().remove(msg);
                // Returning false makes the Handler go on to its own handleMessage, which this
                // plain Handler does not override, so nothing further happens.
                return false;
            }
        };
        // Binding to the main looper puts the timeout path on the thread where Android delivers
        // the ServiceConnection callbacks, so a timeout and a replay in onServiceConnected or
        // onServiceDisconnected do not run at the same time.
        mHandler = new Handler(Looper.getMainLooper(), callback);
        // 注册app状态监听，应用回到前台且IPC已断开时重新bind IPC Service
        OnAppStatusChangedListener appStatusChangedListener = new OnAppStatusChangedListener() {
            @Override
            public void onAppStatusChanged(boolean background) {
                // Moving to the background needs no action; only a return to the foreground is
                // checked.
                if (background) {
                    return;
                }

                int state = getCurrentIpcState();
                // Only an unrequested loss leads to a rebind: after unbindService the state is
                // UNBIND and the client stays unbound, and before any bind the state is NONE.
                if (state == IPC_STATE_SERVICE_DISCONNECTED) {
                    bindService();
                }
            }
        };
        // Registered on the MiLinkAppLifecycle singleton, so every client instance adds a listener
        // of its own there.
        MiLinkAppLifecycle.get().registerAppStatusChangedListener(appStatusChangedListener);
    }

    /**
     * 设置本地调用远程方法等待IPC Binder超时时间
     *
     * @param binderTimeout IPC Binder超时时间
     */
    public void setDefaultWaitBinderTimeout(int binderTimeout) {
        // Read by every overload that takes no explicit wait. A value of 0 or less makes queued
        // operations log and return, makes sendSync throw at once and makes sendAsync call
        // onFailure at once; the default is 2000 ms.
        this.defaultWaitBinderTimeout = binderTimeout;
    }

    /**
     * bind IPC Service
     */
    @Deprecated
    public void bind() {
        bindService();
    }

    /**
     * bind IPC Service
     */
    public void bindService() {
        // 开始bind ipc service
        if (mServiceBindCalled) {
            logger().d(TAG, "bindService but bind is called.");
            return;
        }
        // startService runs before bindService so the service stays started apart from the
        // binding, and unbindAndStopService later pairs it with stopService. The bind flag is set
        // whatever bindService returned; only unbindAndStopService clears it again.
        try {
            Context context = getContext();
            // Without the application context from MiLinkApp nothing is bound and the flag stays
            // false, so a later call can try again.
            if (context == null) {
                return;
            }
            final Intent intent = new Intent(context, mServiceClazz);
            // 开启IPC Service
            context.startService(intent);
            // bind IPC Service
            boolean bound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // This log line comes before the flag is set. logger() passes isCheckAutoBind false
            // for that reason: with true, logging here would enter checkAutoBindService and
            // bindService again while the flag is still false.
            logger().d(TAG, "bind service state:" + bound);
            synchronized (this) {
                mServiceBindCalled = true;
            }
            // BIND records that the bind was requested, not that the binder arrived;
            // mMiLinkRemoteService stays null until onServiceConnected.
            updateIpcState(IPC_STATE_SERVICE_BIND);
        } catch (Throwable t) {
            // Any failure from startService or bindService is only logged; the bind flag and the
            // IPC state keep their earlier values.
            logger().e(TAG, "bind service error:", t);
        }
    }

    /**
     * unbind IPC Service
     */
    @Deprecated
    public void unbind() {
        unbindService();
    }

    /**
     * unbind IPC Service
     */
    public void unbindService() {
        // Returns early unless a bind was requested. Unlike onServiceDisconnected, queued messages
        // stay in mMessageMap and on mHandler, so they end through their timeouts unless a new
        // bind connects first; the UNBIND state set at the end is not rebound by the foreground
        // listener.
        if (!mServiceBindCalled) {
            logger().d(TAG, "unbindService but current is unbound.");
            return;
        }
        // mMiLinkRemoteService服务断开连接，置为null
        resetMiLinkRemoteService();
        // unbind service 并 stopService
        Context context = getContext();
        // An explicit intent for mServiceClazz matches the one bindService used for startService.
        if (context != null) {
            Intent intent = new Intent(context, mServiceClazz);
            unbindAndStopService(context, intent);
        }
        // 因为已经unbindService, 将mXXXListeners中的数据移动到mXXXCacheListeners中。
        saveListenersOnUnbind();
        updateIpcState(IPC_STATE_SERVICE_UNBIND);
    }

    /**
     * 重置mMiLinkRemoteService为空
     */
    private void resetMiLinkRemoteService() {
        // Wakes sendSync threads blocked on sLock. They re-read a null binder and fail at once
        // instead of waiting out their full timeout.
        synchronized (sLock) {
            mMiLinkRemoteService = null;
            // service服务断开连接的时候，需要通知所有等待binder服务的线
            // 程，因为这些线程正在等待binder获得后再执行操作，这时binder 如果已经断开，就不用再等待了
            sLock.notifyAll();
        }
    }

    /**
     * 获取context
     *
     * @return context
     */
    private Context getContext() {
        // Returns null and logs an error while MiLinkApp holds no application; bindService and
        // both unbind paths then skip their Android calls.
        final Context context = MiLinkApp.getApp();
        if (context == null) {
            logger().e(TAG, "context is null,please call MiLink.init(context) first!");
            return null;
        }
        return context;
    }

    /**
     * unbindService and stopService.
     *
     * @param context app context
     * @param intent  IPC service intent.
     */
    private void unbindAndStopService(Context context, Intent intent) {
        // Context.unbindService throws IllegalArgumentException when mConnection is not
        // registered; that is caught and logged, and stopService is then skipped. The finally
        // block clears the bind flag in every case, so bindService can run again afterwards.
        try {
            context.unbindService(mConnection);
            if (intent != null) {
                context.stopService(intent);
            }
            logger().d(TAG, "unbind service success.");
        } catch (Throwable t) {
            logger().e(TAG, "unbind service error:", t);
        } finally {
            synchronized (this) {
                mServiceBindCalled = false;
            }
        }
    }


    /**
     * service 断开连接以后，需要保留用户从外部添加的各种回调，
     * 为了在service连接上以后重新添加，mXXXListeners中的数据移到mXxxCacheListeners
     */
    private void saveListenersOnUnbind() {
        // mConnectStatusListeners移到mConnectStatusCacheListeners中
        mConnectStatusCacheSet.addAll(mConnectStatusListeners);
        // For each listener kind, the listeners still waiting for a binder and the ones already
        // registered remotely all end up in one cache set, so checkAddListeners registers every
        // one of them again at the next bind. Example: listener A in mConnectStatusMap and
        // listener B still in mConnectStatusListeners both land in mConnectStatusCacheSet. The
        // remote callbacks in the maps are dropped without a remove call.
        mConnectStatusListeners.clear();
        //mConnectStatusMap中的key移到mConnectStatusCacheListeners中
        mConnectStatusCacheSet.addAll(mConnectStatusMap.keySet());
        mConnectStatusMap.clear();
        // mLoginStatusChangedListeners移到mLoginStatusCacheListeners中
        mLoginStatusCacheSet.addAll(mLoginStatusChangedListeners);
        mLoginStatusChangedListeners.clear();
        // mLoginStatusMap中的key移到mLoginStatusCacheListeners中
        mLoginStatusCacheSet.addAll(mLoginStatusMap.keySet());
        // The internal mLoginStatusListener is one of these map keys, so it is parked in
        // mLoginStatusCacheSet along with the caller's listeners.
        mLoginStatusMap.clear();
        // mPushReceivedListeners移到mPushReceivedCacheListeners中
        mPushReceivedCacheSet.addAll(mPushReceivedListeners);
        mPushReceivedListeners.clear();
        // mPushReceivedMap中的key移到mPushReceivedCacheListeners中
        mPushReceivedCacheSet.addAll(mPushReceivedMap.keySet());
        mPushReceivedMap.clear();
        // mPacketReceivedListeners移到mPacketReceivedCacheListeners中
        mPacketReceivedCacheSet.addAll(mPacketReceivedListeners);
        mPacketReceivedListeners.clear();
        // mPacketReceivedMap中的key移到mPacketReceivedCacheListeners中
        mPacketReceivedCacheSet.addAll(mPacketReceivedMap.keySet());
        mPacketReceivedMap.clear();
    }

    /**
     * 获取当前的IPC状态
     *
     * @return 当前的IPC状态
     * {@link IPC_STATE_NONE} 未调用IPC Bind时的缺省状态
     * {@link IPC_STATE_SERVICE_BIND} 调用bind IPC时
     * {@link IPC_STATE_SERVICE_UNBIND} 调用unbind IPC时
     * {@link IPC_STATE_SERVICE_DISCONNECTED} IPC Service断开连接时
     */
    private int getCurrentIpcState() {
        return mCurrentIpcState;
    }

    /**
     * 更新当前的IPC状态
     *
     * @param state IPC状态
     */
    private void updateIpcState(int state) {
        synchronized (this) {
            mCurrentIpcState = state;
        }
    }

    /**
     * 获取MiLink跨进程服务{@link IMiLinkRemoteService}
     *
     * @return 跨进程服务，未连接时为null
     */
    private IMiLinkRemoteService getMiLinkRemoteService() {
        // Read under sLock so a thread that just woke from sLock.wait sees the value written in
        // onServiceConnected.
        synchronized (sLock) {
            return mMiLinkRemoteService;
        }
    }

    /**
     * 是否调用IPC Service Bind操作
     */
    private void checkAutoBindService() {
        // 此处注意，如果支持按需绑定，则一定需要调用到这里，否则没地方来出发binder
        if (!mAutoBind) {
            // With autoBind off nothing binds here, so the caller must call bindService itself
            // before a binder can ever appear.
            return;
        }
        // 开始bind ipc service
        if (mServiceBindCalled) {
            logger().d(TAG, "checkAutoBindService but bind is called.");
            return;
        }
        // Reached only with autoBind on and no bind requested yet. The calls made right now still
        // find no binder and take their queue, wait or default path.
        bindService();
    }

    /**
     * 处理缓存的message，处理后将message标记为已失效，避免重复处理。
     *
     * @param msg   当前触发的message
     * @param state 状态，{@link STATE_TIMEOUT}/{@link STATE_SERVICE_CONNECT}/{@link STATE_SERVICE_DISCONNECT}
     */
    private void handleMessages(Message msg, int state) {
        // A message can arrive here from two places: a replay in a connection callback and its own
        // timeout on mHandler. The mark set at the end makes the second arrival return at once, so
        // each operation runs or fails once. Message.obtain hands out messages with arg1 at 0, so
        // only this mark makes the check true.
        if (msg.arg1 == MSG_ARG1_INVALIDATE) {
            return;
        }
        switch (msg.what) {
            case WHAT_CONNECT:
                handleConnectOrDisconnect(true, state);
                break;
            case WHAT_DISCONNECT:
                handleConnectOrDisconnect(false, state);
                break;
            case WHAT_LOGIN:
                handleLoginOrLogout(msg, state);
                break;
            case WHAT_LOGOUT:
                handleLoginOrLogout(null, state);
                break;
            case WHAT_SEND_ASYNC:
                // 发送sendAsync异步消息
                handleSendAsync(msg, state);
                break;
            case WHAT_CLEAR_CACHE:
                // 清空cache
                handleClearCacheOrLog(true, state);
                break;
            case WHAT_CLEAR_LOG:
                // 清空log
                handleClearCacheOrLog(false, state);
                break;
            case WHAT_HEART_INIT:
                // 设置初始心跳
                handleHeartIntervalAction(HEART_INTERVAL_INIT, msg, state);
                break;
            case WHAT_HEART_MAX:
                // 设置最大心跳
                handleHeartIntervalAction(HEART_INTERVAL_MAX, msg, state);
                break;
            case WHAT_HEART_INCREASE:
                // 增加心跳
                handleHeartIntervalAction(HEART_INTERVAL_INCREASE, msg, state);
                break;
            case WHAT_HEART_DECREASE:
                // 减小心跳
                handleHeartIntervalAction(HEART_INTERVAL_DECREASE, msg, state);
                break;
            // An unknown what value causes no action but is still marked below.
            default:
                break;
        }
        // 标记已经处理过的message为失效
        msg.arg1 = MSG_ARG1_INVALIDATE;
    }

    /**
     * 连接或者断开连接
     *
     * @param conn  true为连接；false为断开连接
     * @param state IPC Service状态
     */
    private void handleConnectOrDisconnect(boolean conn, int state) {
        String action = conn ? "connect" : "disconnect";
        if (state == STATE_SERVICE_CONNECT) {
            // The binder is read again here rather than passed in; if it is already gone, the
            // action is logged and skipped.
            IMiLinkRemoteService service = getMiLinkRemoteService();
            if (service == null) {
                logger().w(TAG, "handleConnectOrDisconnect..." + action
                        + " sate=STATE_SERVICE_CONNECT,but IMiLinkRemoteService is null.");
                return;
            }
            try {
                if (conn) {
                    // 调用远程方法，发起正式的SmartNet Channel Connect操作
                    service.connect();
                } else {
                    // 调用远程方法，发起正式的SmartNet Channel Disonnect操作
                    service.disconnect();
                }
            } catch (RemoteException e) {
                logger().e(TAG, "handleConnectOrDisconnect..." + action + " error:" + e);
            }
        } else {
            // 状态为超时或者Service断开连接，不能触发connect/disconnect行为。而且IPCClient没有对外的回
            // 调机制，不能回调调用方
            String stateName = "STATE_SERVICE_DISCONNECT";
            // The name defaults to the disconnect label, so every state other than STATE_TIMEOUT
            // is logged under it.
            if (state == STATE_TIMEOUT) {
                stateName = "STATE_TIMEOUT";
            }
            logger().i(TAG, "handleConnectOrDisconnect..." + action + " state=" + stateName
                    + " ignore.");
        }
    }


    /**
     * 登陆或者登出操作
     *
     * @param msg   如果msg不为null，表示是进行的登录操作，否则表示进行的登出操作
     * @param state IPC Service状态
     */
    private void handleLoginOrLogout(Message msg, int state) {
        // msg doubles as the selector: the WHAT_LOGOUT case passes null, so a null msg means
        // logout. There is no branch for the timeout and disconnect states, so a queued login or
        // logout ending that way leaves no log line.
        String action = msg == null ? "logout" : "login";
        if (state == STATE_SERVICE_CONNECT) {
            IMiLinkRemoteService service = getMiLinkRemoteService();
            if (service == null) {
                logger().w(TAG, "handleLoginOrLogout..." + action
                        + " sate=STATE_SERVICE_CONNECT,but IMiLinkRemoteService is null.");
                return;
            }
            if (msg == null) {
                remoteServiceRealLogout(service);
            } else {
                // peekData returns the bundle without creating one; login() is the only place that
                // queues WHAT_LOGIN and always fills the bundle through getData.
                Bundle data = msg.peekData();
                if (data == null) {
                    logger().w(TAG, "handleLoginOrLogout..." + action
                            + " sate=STATE_SERVICE_CONNECT,but bundle is null.");
                    return;
                }
                // Missing strings default to empty and the account flag to false, while extra
                // stays null when absent; remoteServiceRealLogin saves exactly what is read here.
                String userId = data.getString(KEY_BUNDLE_USER_ID, "");
                String serviceToken = data.getString(KEY_BUNDLE_SERVICE_TOKEN, "");
                String sSecurity = data.getString(KEY_BUNDLE_S_SECURITY, "");
                byte[] extra = data.getByteArray(KEY_BUNDLE_FAST_LOGIN_EXTRA);
                boolean isAccountLogin = data.getBoolean(KEY_BUNDLE_IS_ACCOUNT_LOGIN, false);
                remoteServiceRealLogin(service, userId, serviceToken, sSecurity, extra,
                        isAccountLogin);
            }
        }
    }

    

    /**
     * IPCService中任务真正执行的逻辑
     *
     * @param service   IMiLinkRemoteService
     * @param userId    userId
     * @param token     token
     * @param sSecurity sSecurity
     * @param extra     extra
     * @param isAccount isAccount
     */
    private void remoteServiceRealLogin(IMiLinkRemoteService service, String userId, String token,
                                        String sSecurity, byte[] extra, boolean isAccount) {
        // Credentials are saved under this client's monitor before the remote call, so
        // checkAndRestoreLogin can replay them after a rebind. They stay saved even if login
        // throws RemoteException and are cleared only by mLoginStatusListener on a status other
        // than LOGINING or LOGINED. A replay also needs mCurrentIsLogined, which only a LOGINED
        // status sets.
        try {
            synchronized (this) {
                mLoginUserId = userId;
                mLoginServiceToken = token;
                mLoginSSecurity = sSecurity;
                mLoginExtra = extra;
                mLoginAccount = isAccount;
            }
            service.login(userId, token, sSecurity, extra, isAccount);
        } catch (RemoteException e) {
            logger().e(TAG, "serviceRealLogin...error:" + e);
        }
    }

    /**
     * IPCService中任务真正执行的逻辑
     *
     * @param service IMiLinkRemoteService
     */
    private void remoteServiceRealLogout(IMiLinkRemoteService service) {
        // Nothing is cleared locally here; the saved credentials go once the remote side reports a
        // status other than LOGINING or LOGINED to mLoginStatusListener.
        try {
            service.logout();
        } catch (RemoteException e) {
            logger().e(TAG, "remoteServiceRealLogout...error:" + e);
        }
    }

    /**
     * 清空缓存或者日志
     *
     * @param clear true 清空cache操作；false清空log操作
     * @param state IPC Service连接状态
     */
    private void handleClearCacheOrLog(boolean clear, int state) {
        // Follows the shape of handleConnectOrDisconnect: only STATE_SERVICE_CONNECT calls the
        // binder, and the flag picks clearCache or clearLogFile.
        String action = clear ? "clearCache" : "clearLog";
        if (state == STATE_SERVICE_CONNECT) {
            IMiLinkRemoteService service = getMiLinkRemoteService();
            if (service == null) {
                logger().w(TAG, "handleClearCacheOrLog..." + action
                        + " sate=STATE_SERVICE_CONNECT,but IMiLinkRemoteService is null.");
                return;
            }
            try {
                if (clear) {
                    service.clearCache();
                } else {
                    service.clearLogFile();
                }
            } catch (RemoteException e) {
                logger().e(TAG, "handleClearCacheOrLog..." + action + " error:" + e);
            }
        } else {
            String stateName = "STATE_SERVICE_DISCONNECT";
            if (state == STATE_TIMEOUT) {
                stateName = "STATE_TIMEOUT";
            }
            logger().i(TAG, "handleClearCacheOrLog..." + action + " state=" + stateName + " ignore.");
        }
    }


    /**
     * 心跳设置处理
     *
     * @param type  设置心跳的类型
     *              {@link HEART_INTERVAL_INIT}/{@link HEART_INTERVAL_MAX}/{@link HEART_INTERVAL_INCREASE}/{@link HEART_INTERVAL_DECREASE}
     * @param msg   msg
     * @param state IPC Service状态
     */
    private void handleHeartIntervalAction(
            int type, Message msg, int state) {
        // The action name only feeds the log lines; a type outside the four constants keeps
        // unknown and calls nothing on the binder.
        String action = "unknown";
        if (type == HEART_INTERVAL_INIT) {
            action = "setHeartInitInterval";
        } else if (type == HEART_INTERVAL_MAX) {
            action = "setHeartMaxInterval";
        } else if (type == HEART_INTERVAL_INCREASE) {
            action = "setHeartIncreaseInterval";
        } else if (type == HEART_INTERVAL_DECREASE) {
            action = "setHeartDecreaseInterval";
        }
        if (state == STATE_SERVICE_CONNECT) {
            IMiLinkRemoteService service = getMiLinkRemoteService();
            if (service == null) {
                logger().w(TAG, "handleHeartIntervalAction..." + action
                        + " sate=STATE_SERVICE_CONNECT,but IMiLinkRemoteService is null.");
                return;
            }
            try {
                final Bundle data = msg.peekData();
                if (data == null) {
                    logger().w(TAG, "handleHeartIntervalAction..." + action
                            + " state=STATE_SERVICE_CONNECT,but bundle is null.");
                    return;
                }
                // getInt returns 0 when the key is absent; each setHeart method puts the caller's
                // interval under this key before queueing, so the value read here is the one the
                // caller gave.
                int value = data.getInt(KEY_HEART_INTERVAL);
                if (type == HEART_INTERVAL_INIT) {
                    service.setHeartInitInterval(value);
                } else if (type == HEART_INTERVAL_MAX) {
                    service.setHeartMaxInterval(value);
                } else if (type == HEART_INTERVAL_INCREASE) {
                    service.setHeartIncreaseInterval(value);
                } else if (type == HEART_INTERVAL_DECREASE) {
                    service.setHeartDecreaseInterval(value);
                }
            } catch (RemoteException e) {
                logger().e(TAG, "handleClearCacheOrLog..." + action + " error:" + e);
            }
        } else {
            String stateName = "STATE_SERVICE_DISCONNECT";
            if (state == STATE_TIMEOUT) {
                stateName = "STATE_TIMEOUT";
            }
            logger().i(TAG, "handleClearCacheOrLog..." + action + " state=" + stateName + " ignore.");
        }
    }

    /**
     * 发送异步sendAsync请求
     *
     * @param msg   异步sendAsync请求的Message
     * @param state IPC Service连接状态
     */
    private void handleSendAsync(Message msg, int state) {
        // Unlike the other handlers, the bundle and the request are checked before the state,
        // because every onFailure call needs the request. Without either, the message ends with a
        // log line and no callback, whatever the state.
        final Bundle bundle = msg.peekData();
        if (bundle == null) {
            logger().w(TAG, "handleSendAsync...sendAsync,but bundle is null.");
            return;
        }
        PacketData req = bundle.getParcelable(KEY_BUNDLE_REQUEST);
        if (req == null) {
            logger().w(TAG, "handleSendAsync...sendAsync,but request is null.");
            return;
        }
        if (state == STATE_SERVICE_CONNECT) {
            IMiLinkRemoteService service = getMiLinkRemoteService();
            if (service == null) {
                logger().w(TAG, "handleSendAsync...sendAsync sate=STATE_SERVICE_CONNECT,"
                        + "but IMiLinkRemoteService is null.");
                // A binder that is gone when the replay reaches here is reported to the callback
                // with code -999, the same code used for a timeout or a disconnect; only the
                // message text differs.
                if (msg.obj instanceof SimpleCallback) {
                    SimpleCallback callback = (SimpleCallback) msg.obj;
                    callback.onFailure(req, new ResponseException(-999,
                            "IMiLinkRemoteService is null."));
                }
                return;
            }
            // The send timeout falls back to 0 when absent; sendAsync always stores it, so the
            // caller's value, -1 from the shortest overload, is forwarded unchanged.
            int timeout = bundle.getInt(KEY_BUNDLE_REQUEST_TIMEOUT, 0);
            // A message whose obj is not a SimpleCallback is neither sent nor reported.
            if (msg.obj instanceof SimpleCallback) {
                sendAsyncImmediately(service, req, timeout, (SimpleCallback) msg.obj);
            }
        } else {
            if (msg.obj instanceof SimpleCallback) {
                SimpleCallback sc = (SimpleCallback) msg.obj;
                // Example: a sendAsync queued with a 2000 ms wait and no binder arriving gets here
                // with STATE_TIMEOUT after 2000 ms and fails with code -999 and the timeout text;
                // if the service drops first, onServiceDisconnected brings it here with the
                // disconnect text instead.
                ResponseException exception = state == STATE_TIMEOUT ? new ResponseException(
                        -999, "sendAsync waiting binder timeout.")
                        : new ResponseException(-999,
                        "sendAsync but ipc service disconnected.");
                sc.onFailure(req, exception);
            }
            String stateName = state == STATE_TIMEOUT ? "STATE_TIMEOUT" : "STATE_SERVICE_DISCONNECT";
            logger().i(TAG, "handleClearCacheOrLog...state=" + stateName + " failure.");
        }
    }

    /**
     * 触发sendAsync异步方法
     *
     * @param service       IMiLinkRemoteService
     * @param request       PacketData
     * @param requestTimeout 超时时间
     * @param callback      Callback
     */
    private void sendAsyncImmediately(IMiLinkRemoteService service, PacketData request,
                                      int requestTimeout, SimpleCallback callback) {
        // The remote call takes a SimpleACallback wrapping the caller's callback, and the result
        // later arrives through that wrapper. A RemoteException during the call becomes onFailure
        // with code -999 and the exception's message, so the caller hears back in both cases.
        try {
            service.sendAsync(request, requestTimeout, new SimpleACallback(callback));
        } catch (RemoteException e) {
            logger().e(TAG, "sendAsyncImmediately...error:" + e);
            callback.onFailure(request,
                    new ResponseException(-999, e.getMessage()));
        }
    }

    /**
     * IPC Service还没有bind成功时，缓存msg，待bind IPC Service成功后触发
     *
     * @param msg               待缓存的message
     * @param waitBinderTimeout 缓存message等待时间
     */
    private void addCachedMessage(Message msg, int waitBinderTimeout) {
        // A null message is ignored. The message is both posted with a delay, which becomes its
        // timeout, and stored in mMessageMap, which the connection callbacks drain; whichever
        // comes first handles it, and the arg1 mark stops the other. Example: with the default
        // 2000 ms, connect() at time 0 without a binder ends as a timeout log at 2000 ms unless
        // onServiceConnected arrives earlier.
        if (msg == null) {
            return;
        }
        // 缓存一定时间，在此时间内bind service
        mHandler.sendMessageDelayed(msg, waitBinderTimeout);
        // The same Message instance is queued in mHandler and stored in the map. The map keeps one
        // entry per action type, under its what, and a later message of the same type replaces
        // the entry. Each sendAsync request has an entry of its own, so none is lost.
        mMessageMap.put(msg.what == WHAT_SEND_ASYNC ? mSendAsyncKey.decrementAndGet() : msg.what, msg);
        logger().i(TAG, "addCachedMessage...msg what:" + msg.what);
    }

    /**
     * 移除指定类型的message
     *
     * @param type 要移除的消息类型
     */
    private void removeCachedMessage(int type) {
        // Clears one action's queued message from the map and from mHandler so a newer call can
        // take its place. Example: two connect() calls before binding leave one WHAT_CONNECT
        // message, the second, with the second call's delay. sendAsync entries sit under negative
        // keys and are never cleared through this method.
        mMessageMap.remove(type);
        mHandler.removeMessages(type);
    }

    /**
     * 检查是否需要重新添加入跨进程监听.避免之前没添加上
     */
    private void checkAddListeners() {
        // 第一步，当前正式监听者是否添加到跨进程中，有可能由于服务没有bind成功而没有add进去。
        for (OnConnectStatusListener listener : mConnectStatusListeners) {
            // Step one registers listeners added while no binder existed. Step two re-registers
            // those saved by saveListenersOnUnbind. The ByRemote methods skip any listener already
            // in the matching map, so a listener present in both sets is registered once. The
            // field is read without sLock because this runs right after onServiceConnected set it
            // on the same thread.
            if (listener != null && mMiLinkRemoteService != null) {
                addOnConnectStatusListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        // 因为已经add到mConnectStatusMap中了，所以需要把从mConnectStatusListeners中移除
        mConnectStatusListeners.clear();

        // 添加内部登录状态监听
        if (mMiLinkRemoteService != null) {
            // The internal listener is added before the caller's login listeners. The map check in
            // the ByRemote method makes a repeat a no-op, and after an unbind its map entry has
            // been cleared, so it is registered again on each new connection.
            addOnLoginStatusChangedListenerByRemote(mMiLinkRemoteService, mLoginStatusListener);
        }
        // 添加其他登陆监听者.
        for (OnLoginStatusChangedListener listener : mLoginStatusChangedListeners) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnLoginStatusChangedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        // 因为已经add到mLoginStatusMap中了，所以需要把从mLoginStatusChangedListeners中移除
        mLoginStatusChangedListeners.clear();

        // 添加PushReceived监听者
        for (OnPushReceivedListener listener : mPushReceivedListeners) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnPushReceivedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        // 因为已经add到mPushReceivedMap中了，所以需要把从mPushReceivedListeners中移除
        mPushReceivedListeners.clear();

        // 添加PacketReceived监听者
        for (OnPacketReceivedListener listener : mPacketReceivedListeners) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnPacketReceivedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        // 因为已经add到mPacketReceivedMap中了，所以需要把从mPacketReceivedListeners中移除
        mPacketReceivedListeners.clear();

        // 第二步，之前添加进来的回调需要重新添加到跨进程中
        for (OnConnectStatusListener listener : mConnectStatusCacheSet) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnConnectStatusListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        // Each cache set is emptied after its loop; the registered listeners now live as keys of
        // the matching map.
        mConnectStatusCacheSet.clear();

        for (OnLoginStatusChangedListener listener : mLoginStatusCacheSet) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnLoginStatusChangedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        mLoginStatusCacheSet.clear();

        for (OnPushReceivedListener listener : mPushReceivedCacheSet) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnPushReceivedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        mPushReceivedCacheSet.clear();

        for (OnPacketReceivedListener listener : mPacketReceivedCacheSet) {
            if (listener != null && mMiLinkRemoteService != null) {
                addOnPacketReceivedListenerByRemote(mMiLinkRemoteService, listener);
            }
        }
        mPacketReceivedCacheSet.clear();
    }


    /**
     * 如果之前处于已登录状态且保存了登录信息，重新连接并登录
     */
    private void checkAndRestoreLogin() {
        // Replays only when all three saved strings are non-empty and the last status seen was
        // LOGINED. Example: after LOGINED the service process dies; onServiceDisconnected leaves
        // the saved fields alone, so the next onServiceConnected calls connect() and login() with
        // them. The binder is set by then, so both go straight to the remote side instead of the
        // queue, before any queued connect or login runs.
        if (TextUtils.isEmpty(mLoginUserId) || TextUtils.isEmpty(mLoginServiceToken)
                || TextUtils.isEmpty(mLoginSSecurity) || !mCurrentIsLogined) {
            return;
        }
        connect();
        login(mLoginUserId, mLoginServiceToken, mLoginSSecurity, mLoginExtra, mLoginAccount);
    }

    private Logger logger() {
        // isCheckAutoBind is false because bindService and checkAutoBindService log through this
        // method; with true, a log line inside bindService would call checkAutoBindService again
        // while the bind flag is still false and recurse. The logger id comes from the remote
        // service when bound, else 0.
        return MiLinkLog.get(getId(0, false));
    }

    /**
     * 获取SmartNet日志的唯一ID
     *
     * @return SmartNet日志的唯一ID
     */
    public int getId() {
        return getId(0);
    }

    /**
     * 获取SmartNet日志的唯一ID，SmartNet Service未Bind时返回默认值
     *
     * @param def 默认的id值
     * @return SmartNet日志的唯一ID
     */
    public int getId(int def) {
        return getId(def, true);
    }

    /**
     * 获取SmartNet日志的唯一ID
     *
     * @param def             默认的id值
     * @param isCheckAutoBind 是否检查自动bind IPC Service
     * @return SmartNet日志的唯一ID
     */
    private int getId(int def, boolean isCheckAutoBind) {
        // Each remote query in this class follows this shape: optionally start auto-binding, read
        // the binder once, and fall back to def when it is null or the call throws. There is no
        // waiting, so a query made right as auto-binding starts returns def.
        if (isCheckAutoBind) {
            checkAutoBindService();
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return def;
        }
        try {
            return service.getId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * 获取SmartNet日志全路径，默认为空
     *
     * @return SmartNet日志全路径，默认为空
     */
    public String getLogPath() {
        return getLogPath("");
    }

    /**
     * 获取SmartNet日志全路径，SmartNet Service未Bind时返回默认值
     *
     * @param def 默认日志路径
     * @return SmartNet日志全路径
     */
    public String getLogPath(String def) {
        // Same shape as getId: no wait for the binder, and def on a missing binder or a
        // RemoteException.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return def;
        }
        try {
            return service.getLogPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * 是否执行过connect操作，此状态仅用作记录用，如果要要判断是否已经建立连接，必须使用{@link #isConnected()}
     *
     * @return 是否执行过connect操作, SmartNet Service未Bind时返回false
     */
    public boolean isConnectCalled() {
        // false comes back both while unbound and when the remote call throws, so it does not tell
        // those cases apart from a connect never made.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isConnectedCalled();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取当前链接状态
     *
     * @return true表示已经链接上，否则返回false
     */
    public boolean isConnected() {
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取当前连接状态
     *
     * @return 当前链接状态 {@link ConnectStatus}
     */
    public ConnectStatus getConnectStatus() {
        // ConnectStatus.NONE is returned while unbound or when the remote call throws.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return ConnectStatus.NONE;
        }
        try {
            return service.getConnectStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ConnectStatus.NONE;
        }
    }

    /**
     * 开启SmartNet进行连接
     */
    public void connect() {
        connect(defaultWaitBinderTimeout);
    }

    /**
     * 连接SmartNet Service
     *
     * @param waitBinderTimeout 如果SmartNet Service还没有bind上，等待时间
     */
    public void connect(int waitBinderTimeout) {
        // With a binder the call goes through at once. Without one, the request is queued until
        // the binder arrives or the wait runs out.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // A wait of 0 or less drops the request with a warning instead of queueing it.
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "connect...IMiLinkRemoteService is null and waiBinderTimeout is "
                        + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_CONNECT);
            // Any queued connect or disconnect is dropped before queueing, so the latest of the
            // two wins. Example: disconnect() then connect() before binding leaves only the
            // connect, which onServiceConnected replays first.
            removeCachedMessage(WHAT_DISCONNECT);
            Message msg = Message.obtain();
            msg.what = WHAT_CONNECT;
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.connect();
        } catch (RemoteException e) {
            logger().w(TAG, "connect...error:" + e);
        }
    }

    /**
     * 开启SmartNet进行断开连接
     */
    public void disconnect() {
        disconnect(defaultWaitBinderTimeout);
    }

    /**
     * 断开连接SmartNet Service
     *
     * @param waitBinderTimeout 如果SmartNet Service还没有bind上，等待时间
     */
    public void disconnect(int waitBinderTimeout) {
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "disconnect...IMiLinkRemoteService is null and waiBinderTimeout is "
                        + waitBinderTimeout);
                return;
            }
            // Only an earlier queued disconnect is replaced; a queued connect stays.
            // onServiceConnected replays connect before the rest, so both reach the service,
            // connect first and disconnect after it.
            removeCachedMessage(WHAT_DISCONNECT);
            Message msg = Message.obtain();
            msg.what = WHAT_DISCONNECT;
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.disconnect();
        } catch (RemoteException e) {
            logger().w(TAG, "disconnect...error:" + e);
        }
    }

    /**
     * 开启SmartNet重连
     */
    public void reconnect() {
        reconnect(defaultWaitBinderTimeout);
    }

    /**
     * 重新开启SmartNet进行连接
     *
     * @param waitBinderTimeout 如果SmartNet Service还没有bind上，等待时间
     */
    public void reconnect(int waitBinderTimeout) {
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // Without a binder a reconnect is queued as a plain connect, with the same waiting
            // rules as connect(int).
            connect(waitBinderTimeout);
            return;
        }

        try {
            service.reconnect();
        } catch (RemoteException e) {
            logger().w(TAG, "reconnect...error:" + e);
        }
    }

    /**
     * 添加SmartNet的连接状态监听，此方法可以多次调用，因为内部采用Set，但是不能添加重复的listener；
     * 可以在任意线程调用这个方法，用户需要注意的是，回调在ipc的线程里面运行，请将回调放到UI线程
     *
     * @param listener 连接状态监听，如果已经添加过相同的listener，不能再次添加
     */
    public void addOnConnectStatusListener(final OnConnectStatusListener listener) {
        // checkAutoBindService runs before the null check, so a call with a null listener can
        // still start auto-binding. Without a binder the listener waits in mConnectStatusListeners
        // until checkAddListeners; the set ignores a duplicate.
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // 如果连接没成功，先添加到mConnectStatusListeners中，等onServiceConnected成功以后再调
            // 用add到跨进程的监听中
            mConnectStatusListeners.add(listener);
            return;
        }
        addOnConnectStatusListenerByRemote(service, listener);
    }

    /**
     * 通知跨进程添加监听{@link OnConnectStatusListener}
     *
     * @param service  IMiLinkRemoteService
     * @param listener Listener
     */
    private void addOnConnectStatusListenerByRemote(IMiLinkRemoteService service, OnConnectStatusListener listener) {
        // Keyed by the caller's listener, the map both blocks a second registration and keeps the
        // exact callback object that removeOnConnectStatusListener must hand back to the remote
        // side. The entry is written only after the remote add returns; on RemoteException the
        // listener is logged and kept in no collection.
        try {
            // 如果已经add一个相同的listener时，不能重复添加监听者
            if (mConnectStatusMap.containsKey(listener)) {
                return;
            }
            SimpleConnectStatusCallback callback = new SimpleConnectStatusCallback(listener);
            service.addConnectStatusCallback(callback);
            // 保存add到远程的callback本地对象.
            mConnectStatusMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnConnectStatusListenerByRemote...error:" + e);
        }
    }

    /**
     * 移除SmartNet的连接状态监听，可以在任意线程调用这个方法
     *
     * @param listener 连接状态监听
     */
    public void removeOnConnectStatusListener(final OnConnectStatusListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        // 在未连接状态下，移除未连接状态的监听
        if (service == null) {
            // Without a binder, only the local records are dropped, including the one parked by
            // saveListenersOnUnbind, and no remote call is made.
            mConnectStatusListeners.remove(listener);
            mConnectStatusMap.remove(listener);
            mConnectStatusCacheSet.remove(listener);
            return;
        }
        // 如果远程service已经监听，则需要从远程service进行移除操作
        ConnectStatusCallback callback = mConnectStatusMap.remove(listener);
        // A listener the remote side never received has no map entry, so callback is null and no
        // remote call is made.
        if (callback != null) {
            try {
                service.removeConnectStatusCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnConnectStatusListener...error:" + e);
            }
        }
    }

    /**
     * 移除所有的{@link OnConnectStatusListener}，添加监听{@link OnConnectStatusListener}
     * 或者调用<br/>
     * {@link #removeOnConnectStatusListener} <br/>
     * {@link #removeAllOnConnectStatusListeners} <br/>
     * 方法未连接时，监听会被缓存到xxListeners中，连接后会尝试将listener添加到远程service中
     */
    public void removeAllOnConnectStatusListeners() {
        // Local collections are emptied before the binder is read, so the listeners are gone
        // locally even when unbound or when the remote removeAll throws.
        checkAutoBindService();
        // 移除所有listener
        mConnectStatusListeners.clear();
        mConnectStatusMap.clear();
        mConnectStatusCacheSet.clear();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return;
        }
        try {
            service.removeAllConnectStatusCallbacks();
        } catch (RemoteException e) {
            logger().w(TAG, "removeAllOnConnectStatusListeners...error:" + e);
        }
    }

    /**
     * 进行登录，可以在任意线程调用这个方法
     * 如果长时间登录不上，请从业务层增加重复登录机制，当前登录只会请求一次
     *
     * @param userId         用户Id，不可为null
     * @param serviceToken   用户ServiceToken，不可为null
     * @param sSecurity      用户sSecurity，不可为null
     * @param isAccountLogin 是否是帐号登录，true为帐号登录，false为快速登录
     */
    public void login(String userId, String serviceToken, String sSecurity, boolean isAccountLogin) {
        // The overloads fill in a null extra and the default wait before reaching the full login
        // method.
        login(userId, serviceToken, sSecurity, isAccountLogin, defaultWaitBinderTimeout);
    }

    /**
     * 进行登录，可以在任意线程调用这个方法
     * 如果长时间登录不上，请从业务层增加重复登录机制，当前登录只会请求一次
     *
     * @param userId            用户Id，不可为null
     * @param serviceToken      用户ServiceToken，不可为null
     * @param sSecurity         用户sSecurity，不可为null
     * @param isAccountLogin    是否是帐号登录，true为帐号登录，false为快速登录
     * @param waitBinderTimeout 如果连接没有成功时需要等待的时间
     */
    public void login(String userId, String serviceToken, String sSecurity, boolean isAccountLogin, int waitBinderTimeout) {
        login(userId, serviceToken, sSecurity, null, isAccountLogin, waitBinderTimeout);
    }

    /**
     * 进行登录，可以在任意线程调用这个方法
     * 如果长时间登录不上，请从业务层增加重复登录机制，当前登录只会请求一次
     *
     * @param userId         用户Id，不可为null
     * @param serviceToken   用户ServiceToken，不可为null
     * @param sSecurity      用户sSecurity，不可为null
     * @param extra          FastLogin返回的快速登录信息
     * @param isAccountLogin 是否是帐号登录，true为帐号登录，false为快速登录
     */
    public void login(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccountLogin) {
        login(userId, serviceToken, sSecurity, extra, isAccountLogin, defaultWaitBinderTimeout);
    }


    /**
     * 进行登录，可以在任意线程调用这个方法
     * 如果长时间登录不上，请从业务层增加重复登录机制，当前登录只会请求一次
     *
     * @param userId            用户Id，不可为null
     * @param serviceToken      用户ServiceToken，不可为null
     * @param sSecurity         用户sSecurity，不可为null
     * @param extra             FastLogin返回的快速登录信息
     * @param isAccountLogin    是否是帐号登录，true为帐号登录，false为快速登录
     * @param waitBinderTimeout 如果连接没有成功时需要等待的时间
     */
    public void login(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccountLogin, int waitBinderTimeout) {
        // With a binder the login goes out at once through remoteServiceRealLogin, which also
        // saves the credentials. Without one, a positive wait queues a single WHAT_LOGIN message
        // after dropping any queued login or logout, so the latest of those requests wins.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "login...IMiLinkRemoteService is null and waiBinderTimeout is "
                        + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_LOGIN);
            removeCachedMessage(WHAT_LOGOUT);
            Message msg = Message.obtain();
            msg.what = WHAT_LOGIN;
            // getData creates the bundle on the message; handleLoginOrLogout reads it back with
            // peekData under the same keys.
            Bundle data = msg.getData();
            data.putString(KEY_BUNDLE_USER_ID, userId);
            data.putString(KEY_BUNDLE_SERVICE_TOKEN, serviceToken);
            data.putString(KEY_BUNDLE_S_SECURITY, sSecurity);
            // A null extra is stored as null and comes back as null from getByteArray during the
            // replay.
            data.putByteArray(KEY_BUNDLE_FAST_LOGIN_EXTRA, extra);
            data.putBoolean(KEY_BUNDLE_IS_ACCOUNT_LOGIN, isAccountLogin);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        remoteServiceRealLogin(service, userId, serviceToken, sSecurity, extra, isAccountLogin);
    }

    /**
     * 进行登出，可以在任意线程调用这个方法
     */
    public void logout() {
        logout(defaultWaitBinderTimeout);
    }

    /**
     * 进行登出，可以在任意线程调用这个方法
     *
     * @param waitBinderTimeout 等待IPC Service绑定成功时间
     */
    public void logout(int waitBinderTimeout) {
        // Only an earlier queued logout is dropped; a queued login stays. onServiceConnected
        // replays login before the rest, so both reach the service, login first and logout after
        // it.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "logout...IMiLinkRemoteService is null and waiBinderTimeout is "
                        + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_LOGOUT);
            Message msg = Message.obtain();
            msg.what = WHAT_LOGOUT;
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }

        remoteServiceRealLogout(service);
    }

    /**
     * 获取当前登录成功的帐号，SmartNet Service未Bind时返回null
     *
     * @return 当前登录成功的帐号，如果没有帐号登录，则返回null
     */
    public String getUserId() {
        // null comes back while unbound or when the remote call throws, the same value the method
        // uses when no account is logged in.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return null;
        }
        try {
            return service.getUserId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 当前是否有帐号登录，SmartNet Service未Bind时返回false
     *
     * @return true，有帐号登录返回true，否则返回false
     */
    public boolean isLogin() {
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isLogin();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 是否执行过登录操作，如果之前connect，进行过login成功，无论当前是登录状态，还是登出状态，
     * 都会返回true
     *
     * @return 是否执行过登录操作
     */
    public boolean hasLoginAction() {
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.hasLoginAction();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 添加SmartNet的登陆状态监听，此方法可以多次调用，因为内部采用Set，但是不能添加重复的listener；
     * 可以在任意线程调用这个方法，用户需要注意的是，回调在ipc的线程里面运行，请将回调放到UI线程
     *
     * @param listener 登陆状态监听{@link OnLoginStatusChangedListener}，如果已经添加过相 同的listener，不能再次添加
     */
    public void addOnLoginStatusChangedListener(final OnLoginStatusChangedListener listener) {
        // The listener is logged before the null check, so a null listener shows up in the log and
        // is then ignored.
        checkAutoBindService();
        logger().d(TAG, "addOnLoginStatusChangedListener...listener:" + listener);
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // 如果连接没成功，先添加到mLoginStatusChangedListeners中，等onServiceConnected
            // 成功以后再调 用add到跨进程的监听中
            mLoginStatusChangedListeners.add(listener);
            return;
        }
        addOnLoginStatusChangedListenerByRemote(service, listener);
    }

    /**
     * 通知跨进程添加监听{@link OnLoginStatusChangedListener}
     *
     * @param service  IMiLinkRemoteService
     * @param listener 登陆状态监听{@link OnLoginStatusChangedListener}
     */
    private void addOnLoginStatusChangedListenerByRemote(IMiLinkRemoteService service,
                                                         OnLoginStatusChangedListener listener) {
        // Same bookkeeping as the connect-status variant. mLoginStatusListener is registered
        // through this method too and so sits in mLoginStatusMap beside the caller's listeners.
        try {
            // 如果已经add一个相同的listener时，不能重复添加监听者
            if (mLoginStatusMap.containsKey(listener)) {
                return;
            }
            SimpleLoginStatusCallback callback = new SimpleLoginStatusCallback(listener);
            service.addLoginStatusChangedCallback(callback);
            // 保存add到远程的callback本地对象.
            mLoginStatusMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnLoginStatusChangeListenerByRemote...error:" + e);
        }
    }

    /**
     * 移除SmartNet的登陆状态监听，可以在任意线程调用这个方法
     *
     * @param listener 登陆状态监听{@link OnLoginStatusChangedListener}
     */
    public void removeOnLoginStatusChangedListener(final OnLoginStatusChangedListener listener) {
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        // 在未连接状态下，移除未连接状态的监听
        if (service == null) {
            mLoginStatusChangedListeners.remove(listener);
            mLoginStatusMap.remove(listener);
            mLoginStatusCacheSet.remove(listener);
            return;
        }
        // 如果远程service已经监听，则需要从远程service进行移除操作
        LoginStatusCallback callback = mLoginStatusMap.remove(listener);
        if (callback != null) {
            try {
                service.removeLoginStatusChangedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnLoginStatusChangedListener...error:" + e);
            }
        }
    }

    /**
     * 移除所有的{@link OnLoginStatusChangedListener}，添加监听{@link OnLoginStatusChangedListener}或者调用<br/>
     * {@link #removeOnLoginStatusChangedListener} <br/>
     * {@link #removeAllOnLoginStatusChangedListeners} <br/>
     * 方法未连接时，监听会被缓存到xxListeners中，连接后会尝试将listener添加到远程service中
     */
    public void removeAllOnLoginStatusChangedListeners() {
        // Clearing mLoginStatusMap drops the internal listener's entry as well. When bound, it is
        // registered again after the remote removeAll; when unbound, it is added again by
        // checkAddListeners at the next onServiceConnected.
        checkAutoBindService();
        // 移除所有listener
        mLoginStatusChangedListeners.clear();
        mLoginStatusMap.clear();
        mLoginStatusCacheSet.clear();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return;
        }
        try {
            service.removeAllLoginStatusChangedCallbacks();
            // The internal login listener is not the caller's: it goes back, so that a logout is
            // still seen and the login is not restored after a rebind.
            addOnLoginStatusChangedListenerByRemote(service, mLoginStatusListener);
        } catch (RemoteException e) {
            logger().w(TAG, "removeAllOnLoginStatusChangedListeners...error:" + e);
        }
    }

    /**
     * 添加SmartNet的接收下行push数据监听，此方法可以多次调用，因为内部采用Set，但是不能添加重复listener；
     * 可以在任意线程调用这个方法，用户需要注意的是，回调在ipc的线程里面运行，请将回调放到UI线程
     *
     * @param listener 接收下行push数据监听，如果已经添加过相同的listener，不能再次添加
     */
    public void addOnPushReceivedListener(final OnPushReceivedListener listener) {
        // Same flow as addOnConnectStatusListener: a missing binder parks the listener in
        // mPushReceivedListeners for checkAddListeners.
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // 如果连接没成功，先添加到mPushReceivedListeners中，等onServiceConnected成功以后再调
            // 用add到跨进程的监听中
            mPushReceivedListeners.add(listener);
            return;
        }
        addOnPushReceivedListenerByRemote(service, listener);
    }

    /**
     * 添加监听到跨进程{@link OnPushReceivedListener}
     *
     * @param service  IMiLinkRemoteService
     * @param listener {@link OnPushReceivedListener}
     */
    private void addOnPushReceivedListenerByRemote(IMiLinkRemoteService service, OnPushReceivedListener listener) {
        // The map entry is written only after the remote add returns, and the stored callback is
        // the object removeOnPushReceivedListener later passes to the remote side.
        try {
            // 如果已经add一个相同的listener时，不能重复添加监听者
            if (mPushReceivedMap.containsKey(listener)) {
                return;
            }
            SimplePushReceivedCallback callback = new SimplePushReceivedCallback(listener);
            service.addPushReceivedCallback(callback);
            // 保存add到远程的callback本地对象.
            mPushReceivedMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnPushReceivedListenerByRemote...error:" + e);
        }
    }

    /**
     * 移除SmartNet的接收下行push数据监听，可以在任意线程调用这个方法
     *
     * @param listener 接收下行push数据监听{@link OnPushReceivedListener}
     */
    public void removeOnPushReceivedListener(final OnPushReceivedListener listener) {
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        // 在未连接状态下，移除未连接状态的监听
        if (service == null) {
            mPushReceivedListeners.remove(listener);
            mPushReceivedMap.remove(listener);
            mPushReceivedCacheSet.remove(listener);
            return;
        }
        // 如果远程service已经监听，则需要从远程service进行移除操作
        PushReceivedCallback callback = mPushReceivedMap.remove(listener);
        if (callback != null) {
            try {
                service.removePushReceivedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnPushReceivedListener...error:" + e);
            }
        }
    }

    /**
     * 移除所有的{@link OnPushReceivedListener}，添加监听{@link OnPushReceivedListener}或者调用<br/>
     * {@link #removeOnPushReceivedListener} <br/>
     * {@link #removeAllOnPushReceivedListeners} <br/>
     * 方法未连接时，监听会被缓存到xxListeners中，连接后会尝试将listener添加到远程service中
     */
    public void removeAllOnPushReceivedListeners() {
        // Unlike the login-status variant there is no internal listener of this kind, so nothing
        // is registered again after the remote removeAll.
        checkAutoBindService();
        // 移除所有listener
        mPushReceivedListeners.clear();
        mPushReceivedMap.clear();
        mPushReceivedCacheSet.clear();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return;
        }
        try {
            service.removeAllPushReceivedCallbacks();
        } catch (RemoteException e) {
            logger().w(TAG, "removeAllOnPushReceivedListeners...error:" + e);
        }
    }

    /**
     * 添加SmartNet的接收下行数据监听，此方法可以多次调用，因为内部采用Set，但是不能添加重复的listener；
     * 可以在任意线程调用这个方法，用户需要注意的是，回调在ipc的线程里面运行，请将回调放到UI线程
     *
     * @param listener OnPacketReceivedListener，如果已经添加过相同的listener，不能再次添加
     */
    public void addOnPacketReceivedListener(final OnPacketReceivedListener listener) {
        // Same flow as addOnConnectStatusListener: a missing binder parks the listener in
        // mPacketReceivedListeners for checkAddListeners.
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // 如果连接没成功，先添加到mPacketReceivedListeners中，等onServiceConnected成功以后再调
            // 用add到跨进程的监听中
            mPacketReceivedListeners.add(listener);
            return;
        }
        addOnPacketReceivedListenerByRemote(service, listener);
    }

    /**
     * 添加监听到跨进程{@link OnPacketReceivedListener}
     *
     * @param service  IMiLinkRemoteService
     * @param listener {@link OnPacketReceivedListener}
     */
    private void addOnPacketReceivedListenerByRemote(IMiLinkRemoteService service, OnPacketReceivedListener listener) {
        // The map entry is written only after the remote add returns, and the stored callback is
        // the object removeOnPacketReceivedListener later passes to the remote side.
        try {
            // 如果已经add一个相同的listener时，不能重复添加监听者
            if (mPacketReceivedMap.containsKey(listener)) {
                return;
            }
            SimplePacketReceivedCallback callback = new SimplePacketReceivedCallback(listener);
            service.addPacketReceivedCallback(callback);
            // 保存add到远程的callback本地对象.
            mPacketReceivedMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnPacketReceivedListenerByRemote...error:" + e);
        }
    }

    /**
     * 移除SmartNet的接收下行数据监听，可以在任意线程调用这个方法
     *
     * @param listener OnPacketReceivedListener
     */
    public void removeOnPacketReceivedListener(final OnPacketReceivedListener listener) {
        checkAutoBindService();
        if (listener == null) {
            return;
        }
        IMiLinkRemoteService service = getMiLinkRemoteService();
        // 在未连接状态下，移除未连接状态的监听
        if (service == null) {
            mPacketReceivedListeners.remove(listener);
            mPacketReceivedMap.remove(listener);
            mPacketReceivedCacheSet.remove(listener);
            return;
        }
        // 如果远程service已经监听，则需要从远程service进行移除操作
        PacketReceivedCallback callback = mPacketReceivedMap.remove(listener);
        if (callback != null) {
            try {
                service.removePacketReceivedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnPacketReceivedListener...error:" + e);
            }
        }
    }

    /**
     * 移除所有的{@link OnPacketReceivedListener}，添加监听{@link OnPacketReceivedListener}
     * 或者调用<br/>
     * {@link #removeOnPacketReceivedListener} <br/>
     * {@link #removeAllOnPacketReceivedListeners} <br/>
     * 方法未连接时，监听会被缓存到xxListeners中，连接后会尝试将listener添加到远程service中
     */
    public void removeAllOnPacketReceivedListeners() {
        // Local collections are cleared first, so they end empty even when unbound or when the
        // remote call throws.
        checkAutoBindService();
        // 移除所有listener
        mPacketReceivedListeners.clear();
        mPacketReceivedMap.clear();
        mPacketReceivedCacheSet.clear();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            return;
        }
        try {
            service.removeAllPacketReceivedCallbacks();
        } catch (RemoteException e) {
            logger().w(TAG, "removeAllOnPacketReceivedListeners...error:" + e);
        }
    }

    /**
     * 同步发送数据，此方法必须在子线程运行，否则阻塞当前线程
     *
     * @param req PacketData
     * @return 返回的网络数据
     * @throws ResponseException
     */
    public PacketData sendSync(PacketData req) throws ResponseException {
        // -1 is passed through unchanged as the send timeout; this class gives it no meaning of
        // its own.
        return sendSync(req, -1);
    }

    /**
     * 同步发送网络数据，此方法必须在子线程运行，否则阻塞当前线程，使用默认的IPC等待超时时间
     *
     * @param req          PacketData
     * @param sendTimeout  发送超时时间
     * @return 服务器返回的网络数据
     * @throws ResponseException
     */
    public PacketData sendSync(PacketData req, int sendTimeout) throws ResponseException {
        return sendSync(req, sendTimeout, defaultWaitBinderTimeout);
    }

    /**
     * 同步发送数据，此方法必须在子线程运行，否则阻塞当前线程
     *
     * @param req               PacketData
     * @param sendTimeout       发送超时时间
     * @param waitBinderTimeout 等待IPC绑定时间
     * @return 服务器返回的网络数据
     * @throws ResponseException
     */
    public PacketData sendSync(PacketData req, int sendTimeout, int waitBinderTimeout) throws ResponseException {
        // Blocks the calling thread. On the main thread the wait below always runs out without a
        // binder, because onServiceConnected is delivered on that same thread, which is stuck
        // here; the call then throws code -999 after waitBinderTimeout milliseconds.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            // Waits at most waitBinderTimeout milliseconds, once. The wait can end early when
            // onServiceConnected or resetMiLinkRemoteService calls notifyAll, which is why the
            // service is read again afterwards and not assumed to be present. A value of 0 or less
            // fails at once, since Object.wait(0) would block without limit.
            if (waitBinderTimeout <= 0) {
                throw new ResponseException(-999,
                        "IMiLinkRemoteService is null.");
            }
            // 需要等待binder
            synchronized (sLock) {
                try {
                    sLock.wait(waitBinderTimeout);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the method then goes on to the re-read
                    // below just as after a timeout.
                    e.printStackTrace();
                }
            }
        }
        // The wait can also end through a notifyAll meant for another client instance, since sLock
        // is static, or through a spurious wakeup; in each case a null field here means code -999.
        IMiLinkRemoteService latestService = getMiLinkRemoteService();
        if (latestService == null) {
            throw new ResponseException(-999,
                    "IMiLinkRemoteService is null.");
        }
        try {
            // Errors map to codes: -999 when no binder exists or the binder call throws
            // RemoteException, -1020 when the reply is null or reports failure without an
            // exception of its own; an exception carried in the reply is rethrown as is. Example:
            // a reply with isSuccess true but a null response still throws, with -1020 unless
            // getException is set.
            SyncResponse sr = latestService.sendSync(req, sendTimeout);
            if (sr == null) {
                throw new ResponseException(-1020,
                        "binder sendSync return null.");
            }
            if (!sr.isSuccess() || sr.getResponse() == null) {
                throw sr.getException() != null ? sr.getException() : new ResponseException(
                        -1020, "response error.");
            }
            return sr.getResponse();
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new ResponseException(-999, e.getMessage());
        }
    }

    /**
     * 异步发送，使用默认的IPC等待超时时间<br/>
     * 此方法可以在任意线程调用，调用后此方法不会阻塞当前线程
     *
     * @param req  PacketData
     * @param back 异步返回回调
     */
    public void sendAsync(PacketData req, final SimpleCallback back) {
        // -1 is passed through unchanged as the send timeout.
        sendAsync(req, -1, back);
    }

    /**
     * 异步发送，使用默认的IPC等待超时时间<br/>
     * 此方法可以在任意线程调用，调用后此方法不会阻塞当前线程
     *
     * @param req         PacketData
     * @param sendTimeout 发送时的超时时间
     * @param back        异步返回回调
     */
    public void sendAsync(PacketData req, int sendTimeout, final SimpleCallback back) {
        sendAsync(req, sendTimeout, defaultWaitBinderTimeout, back);
    }

    /**
     * 异步发送<br/>
     * 此方法可以在任意线程调用，调用后此方法不会阻塞当前线程
     *
     * @param req               PacketData
     * @param sendTimeout       发送时的超时时间
     * @param waitBinderTimeout 等待IPC绑定时间
     * @param back              异步返回回调
     */
    public void sendAsync(PacketData req, int sendTimeout, int waitBinderTimeout, final SimpleCallback back) {
        // Never blocks: with a binder the request goes out at once; otherwise it is queued with
        // back in msg.obj and the request and timeout in the bundle. Each call gets its own map
        // entry, so no queued send replaces another. With a wait of 0 or less, back.onFailure runs
        // at once on the calling thread with code -999; failures after a timeout or a disconnect
        // run on the main thread instead.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                back.onFailure(req, new ResponseException(-999,
                        "IMiLinkRemoteService is null."));
                return;
            }
            Message msg = Message.obtain();
            msg.what = WHAT_SEND_ASYNC;
            msg.obj = back;
            Bundle data = msg.getData();
            data.putParcelable(KEY_BUNDLE_REQUEST, req);
            data.putInt(KEY_BUNDLE_REQUEST_TIMEOUT, sendTimeout);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        sendAsyncImmediately(service, req, sendTimeout, back);
    }

    /**
     * 清理SmartNet的Cache数据，可以在任意线程调用这个方法
     */
    public void clearCache() {

        clearCache(defaultWaitBinderTimeout);
    }

    /**
     * 清理SmartNet的Cache数据，可以在任意线程调用这个方法
     *
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void clearCache(int waitBinderTimeout) {
        // Queued under the same replace rule as connect: only the latest clearCache request waits
        // for the binder, and a wait of 0 or less drops it with a warning.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "clearCache...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_CLEAR_CACHE);
            Message msg = Message.obtain();
            msg.what = WHAT_CLEAR_CACHE;
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.clearCache();
        } catch (RemoteException e) {
            logger().e(TAG, "clearCache...error:" + e);
        }
    }

    /**
     * 清理SmartNet的Log数据，可以在任意线程调用这个方法
     */
    public void clearLogFile() {
        clearLogFile(defaultWaitBinderTimeout);
    }

    /**
     * 清理SmartNet的Log数据，可以在任意线程调用这个方法
     *
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void clearLogFile(int waitBinderTimeout) {
        // Same rule as clearCache, under its own what value, so a queued cache clear and a queued
        // log clear both survive until the binder arrives.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "clearLogFile...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_CLEAR_LOG);
            Message msg = Message.obtain();
            msg.what = WHAT_CLEAR_LOG;
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.clearLogFile();
        } catch (RemoteException e) {
            logger().e(TAG, "clearLogFile...error:" + e);
        }
    }

    /**
     * 设置心跳初始间隔
     *
     * @param interval 心跳初始间隔
     */
    public void setHeartInitInterval(int interval) {

        setHeartInitInterval(interval, defaultWaitBinderTimeout);
    }

    /**
     * 设置心跳初始间隔，可以在任意线程调用这个方法
     *
     * @param interval          心跳初始间隔
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void setHeartInitInterval(int interval, int waitBinderTimeout) {
        // The interval travels in the bundle under KEY_HEART_INTERVAL, and a later call before
        // binding replaces the queued message. Example: setHeartInitInterval(30) then
        // setHeartInitInterval(60) while unbound sends only 60, once, when the binder arrives.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "setHeartInitInterval...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_HEART_INIT);
            Message msg = Message.obtain();
            msg.what = WHAT_HEART_INIT;
            msg.getData().putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartInitInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartInitInterval...error:" + e);
        }
    }

    /**
     * 设置心跳最大间隔
     *
     * @param interval 心跳最大间隔
     */
    public void setHeartMaxInterval(int interval) {

        setHeartMaxInterval(interval, defaultWaitBinderTimeout);

    }

    /**
     * 设置心跳最大间隔，可以在任意线程调用这个方法
     *
     * @param interval          心跳最大间隔
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void setHeartMaxInterval(int interval, int waitBinderTimeout) {
        // The four heartbeat settings use different what values, so a queued maximum and a queued
        // initial interval both survive and are replayed after the connect and login entries, in
        // no set order between them.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "setHeartMaxInterval...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_HEART_MAX);
            Message msg = Message.obtain();
            msg.what = WHAT_HEART_MAX;
            msg.getData().putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartMaxInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartMaxInterval...error:" + e);
        }
    }

    /**
     * 设置心跳增加步长
     *
     * @param interval 心跳增加步长
     */
    public void setHeartIncreaseInterval(int interval) {

        setHeartIncreaseInterval(interval, defaultWaitBinderTimeout);
    }

    /**
     * 设置心跳增加步长，可以在任意线程调用这个方法
     *
     * @param interval          心跳增加步长
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void setHeartIncreaseInterval(int interval, int waitBinderTimeout) {
        // Same queue rule as the other heartbeat settings: only the latest increase step waits for
        // the binder, and a wait of 0 or less drops it with a warning.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "setHeartIncreaseInterval...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_HEART_INCREASE);
            Message msg = Message.obtain();
            msg.what = WHAT_HEART_INCREASE;
            msg.getData().putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartIncreaseInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartIncreaseInterval...error:" + e);
        }
    }

    /**
     * 设置心跳减小步长
     *
     * @param interval 心跳减小步长
     */
    public void setHeartDecreaseInterval(int interval) {

        setHeartDecreaseInterval(interval, defaultWaitBinderTimeout);

    }

    /**
     * 设置心跳减小步长，可以在任意线程调用这个方法
     *
     * @param interval          心跳减小步长
     * @param waitBinderTimeout IPC绑定成功时等待时间
     */
    public void setHeartDecreaseInterval(int interval, int waitBinderTimeout) {
        // Same queue rule as the other heartbeat settings: only the latest decrease step waits for
        // the binder, and a wait of 0 or less drops it with a warning.
        checkAutoBindService();
        IMiLinkRemoteService service = getMiLinkRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "setHeartDecreaseInterval...IMiLinkRemoteService is null and "
                        + "waitBinderTimeout is " + waitBinderTimeout);
                return;
            }
            // 如果还没bind成功，缓存消息
            removeCachedMessage(WHAT_HEART_DECREASE);
            Message msg = Message.obtain();
            msg.what = WHAT_HEART_DECREASE;
            msg.getData().putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartDecreaseInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartDecreaseInterval...error:" + e);
        }
    }
}
