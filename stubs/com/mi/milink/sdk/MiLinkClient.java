/*
 * Stand-in for the MiLink SDK's connection core, which can't be had here. It keeps one TCP
 * connection to the server named by the system property milink.server (host:port), logs in and
 * out, runs calls, heartbeats and hands every packet it reads to its listeners. Connect, login,
 * logout, enqueued calls and heartbeats run on the core's own thread.
 */
package com.mi.milink.sdk;

import android.content.Context;

import com.mi.milink.log.MiLinkLog;
import com.mi.milink.log.logger.Logger;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;
import com.mi.milink.sdk.callback.OnPushReceivedListener;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.exception.ResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class MiLinkClient {
    public static final String SERVER_PROPERTY = "milink.server";
    public static final int CONNECT_TYPE_TCP = 1;
    public static final int ERROR_CONNECT = -1001;
    public static final int ERROR_NOT_CONNECTED = -1002;
    public static final int ERROR_TIMEOUT = -1003;
    public static final int ERROR_CONNECTION_CLOSED = -1004;

    private static final String TAG = "MiLinkClient";
    private static final String CMD_LOGIN = "milink.login";
    private static final String CMD_LOGOUT = "milink.logout";
    private static final String CMD_HEARTBEAT = "milink.heartbeat";
    private static final String LOGIN_ACTION_FILE = "login_action";
    private static final int DEFAULT_TIMEOUT = 15000;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int mId = NEXT_ID.getAndIncrement();
    private final File mCacheDir;
    private final Logger mLogger;
    private final ScheduledExecutorService mExecutor;
    private final AtomicInteger mSeqNo = new AtomicInteger();
    private final Map<Integer, CompletableFuture<PacketData>> mPending = new ConcurrentHashMap<>();
    private final Set<OnConnectStatusListener> mConnectStatusListeners = new CopyOnWriteArraySet<>();
    private final Set<OnLoginStatusChangedListener> mLoginStatusListeners = new CopyOnWriteArraySet<>();
    private final Set<OnPushReceivedListener> mPushListeners = new CopyOnWriteArraySet<>();
    private final Set<OnPacketReceivedListener> mPacketListeners = new CopyOnWriteArraySet<>();

    private volatile ConnectStatus mConnectStatus = ConnectStatus.NONE;
    private volatile boolean mConnectCalled;
    private volatile LoginStatus mLoginStatus = LoginStatus.LOGOUT;
    private volatile String mUserId;
    private volatile int mHeartInit = 30000;
    private volatile int mHeartMax = 240000;
    private volatile int mHeartIncrease = 30000;
    private volatile int mHeartDecrease = 30000;

    /** Guarded by this. */
    private Socket mSocket;
    private DataOutputStream mOut;

    /** Used on the core's thread only. */
    private int mHeartCurrent;
    private CompletableFuture<PacketData> mHeartPending;
    private boolean mHeartAnswered;

    public MiLinkClient(Context context) {
        mCacheDir = new File(context.getCacheDir(), "milink");
        mLogger = MiLinkLog.get(mId);
        mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "MiLinkClient-" + mId);
            thread.setDaemon(true);
            return thread;
        });
    }

    public int getId() {
        return mId;
    }

    public String getLogPath() {
        File file = MiLinkLog.getLogFile(mId);
        return file == null ? "" : file.getAbsolutePath();
    }

    public void clearLogFile() {
        File file = MiLinkLog.getLogFile(mId);
        if (file != null) {
            file.delete();
        }
    }

    public void clearCache() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void connect() {
        mConnectCalled = true;
        mExecutor.execute(this::doConnect);
    }

    public void disconnect() {
        mConnectCalled = false;
        mExecutor.execute(() -> close(currentSocket(), true, 0, "disconnect called"));
    }

    public void reconnect() {
        mConnectCalled = true;
        mExecutor.execute(() -> {
            close(currentSocket(), true, 0, "reconnect called");
            doConnect();
        });
    }

    public boolean isConnectedCalled() {
        return mConnectCalled;
    }

    public boolean isConnected() {
        return mConnectStatus == ConnectStatus.CONNECTED;
    }

    public ConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    public void login(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccount) {
        mExecutor.execute(() -> doLogin(userId, serviceToken, sSecurity, extra, isAccount));
    }

    public void logout() {
        mExecutor.execute(() -> {
            if (isConnected()) {
                try {
                    await(send(CMD_LOGOUT, new byte[0], 0));
                } catch (ResponseException e) {
                    mLogger.w(TAG, "logout packet failed: " + e.getMessage());
                }
            }
            mUserId = null;
            setLoginStatus(LoginStatus.LOGOUT);
        });
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isLogin() {
        return mLoginStatus == LoginStatus.LOGINED;
    }

    public boolean hasLoginAction() {
        return new File(mCacheDir, LOGIN_ACTION_FILE).exists();
    }

    public void setHeartInitInterval(int interval) {
        mHeartInit = interval;
    }

    public void setHeartMaxInterval(int interval) {
        mHeartMax = interval;
    }

    public void setHeartIncreaseInterval(int interval) {
        mHeartIncrease = interval;
    }

    public void setHeartDecreaseInterval(int interval) {
        mHeartDecrease = interval;
    }

    public Call newCall(PacketData request, int timeout) {
        return new Call() {
            @Override
            public PacketData request() {
                return request;
            }

            @Override
            public PacketData execute() throws ResponseException {
                return await(send(request.getCommand(), request.getData(), timeout));
            }

            @Override
            public void enqueue(Callback callback) {
                Call call = this;
                mExecutor.execute(() -> send(request.getCommand(), request.getData(), timeout)
                        .whenCompleteAsync((response, error) -> {
                            if (error == null) {
                                callback.onResponse(call, response);
                            } else {
                                callback.onFailure(call, toResponseException(error));
                            }
                        }, mExecutor));
            }
        };
    }

    public void addOnConnectStatusListener(OnConnectStatusListener listener) {
        mConnectStatusListeners.add(listener);
    }

    public void removeOnConnectStatusListener(OnConnectStatusListener listener) {
        mConnectStatusListeners.remove(listener);
    }

    public void removeAllOnConnectStatusListeners() {
        mConnectStatusListeners.clear();
    }

    public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        mLoginStatusListeners.add(listener);
    }

    public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        mLoginStatusListeners.remove(listener);
    }

    public void removeAllOnLoginStatusChangedListeners() {
        mLoginStatusListeners.clear();
    }

    public void addOnPushReceivedListener(OnPushReceivedListener listener) {
        mPushListeners.add(listener);
    }

    public void removeOnPushReceivedListener(OnPushReceivedListener listener) {
        mPushListeners.remove(listener);
    }

    public void removeAllOnPushReceivedListeners() {
        mPushListeners.clear();
    }

    public void addOnPacketReceivedListener(OnPacketReceivedListener listener) {
        mPacketListeners.add(listener);
    }

    public void removeOnPacketReceivedListener(OnPacketReceivedListener listener) {
        mPacketListeners.remove(listener);
    }

    public void removeAllOnPacketReceivedListeners() {
        mPacketListeners.clear();
    }

    private void doConnect() {
        if (mConnectStatus == ConnectStatus.CONNECTED) {
            return;
        }
        mConnectStatus = ConnectStatus.CONNECTING;
        for (OnConnectStatusListener listener : mConnectStatusListeners) {
            listener.onConnecting(CONNECT_TYPE_TCP, false);
        }
        String server = System.getProperty(SERVER_PROPERTY, "");
        Socket socket = new Socket();
        try {
            int colon = server.lastIndexOf(':');
            if (colon < 0) {
                throw new IOException(SERVER_PROPERTY + " is not set as host:port: '" + server + "'");
            }
            socket.connect(new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1))), DEFAULT_TIMEOUT);
            synchronized (this) {
                mSocket = socket;
                mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
            Thread reader = new Thread(() -> readLoop(socket), "MiLinkClient-" + mId + "-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | IllegalArgumentException e) {
            mLogger.w(TAG, "connect to '" + server + "' failed: " + e);
            mConnectStatus = ConnectStatus.DISCONNECTED;
            for (OnConnectStatusListener listener : mConnectStatusListeners) {
                listener.onDisconnected(false, ERROR_CONNECT, String.valueOf(e.getMessage()));
            }
            return;
        }
        mLogger.i(TAG, "connected to " + server);
        mConnectStatus = ConnectStatus.CONNECTED;
        for (OnConnectStatusListener listener : mConnectStatusListeners) {
            listener.onConnected(CONNECT_TYPE_TCP);
        }
        mHeartCurrent = mHeartInit;
        mHeartPending = null;
        mExecutor.schedule(() -> heartbeat(socket), mHeartCurrent, TimeUnit.MILLISECONDS);
    }

    private synchronized Socket currentSocket() {
        return mSocket;
    }

    /**
     * Closes the given connection if it is still the current one, on the core's thread.
     */
    private void close(Socket socket, boolean isActive, int errorCode, String errorMessage) {
        synchronized (this) {
            if (socket == null || socket != mSocket) {
                return;
            }
            mSocket = null;
            mOut = null;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed either way
        }
        ResponseException closed = new ResponseException(ERROR_CONNECTION_CLOSED, errorMessage);
        for (CompletableFuture<PacketData> pending : mPending.values()) {
            pending.completeExceptionally(closed);
        }
        mLogger.i(TAG, "disconnected: " + errorMessage);
        mConnectStatus = ConnectStatus.DISCONNECTED;
        for (OnConnectStatusListener listener : mConnectStatusListeners) {
            listener.onDisconnected(isActive, errorCode, errorMessage);
        }
    }

    private void readLoop(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                Frame frame = Frame.read(in);
                PacketData packet = new PacketData(frame.command, frame.seqNo, frame.data);
                for (OnPacketReceivedListener listener : mPacketListeners) {
                    listener.onPacketReceived(packet);
                }
                CompletableFuture<PacketData> pending = mPending.remove(frame.seqNo);
                if (frame.seqNo == 0) {
                    for (OnPushReceivedListener listener : mPushListeners) {
                        listener.onPushReceived(packet);
                    }
                } else if (pending != null && frame.code == 0) {
                    pending.complete(packet);
                } else if (pending != null) {
                    pending.completeExceptionally(new ResponseException(frame.code,
                            new String(frame.data, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            mExecutor.execute(() -> close(socket, false, ERROR_CONNECTION_CLOSED, "connection lost: " + e));
        }
    }

    /**
     * Sends a packet under a fresh seqNo; the future completes with the server's answer, or fails
     * when not connected, on a non-zero code or after the timeout (0 or less: the default).
     */
    private CompletableFuture<PacketData> send(String command, byte[] data, int timeout) {
        int seqNo = mSeqNo.incrementAndGet();
        CompletableFuture<PacketData> future = new CompletableFuture<>();
        mPending.put(seqNo, future);
        future.orTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .whenComplete((response, error) -> mPending.remove(seqNo));
        synchronized (this) {
            if (mOut == null) {
                future.completeExceptionally(new ResponseException(ERROR_NOT_CONNECTED, "not connected"));
                return future;
            }
            try {
                new Frame(seqNo, 0, command, data).write(mOut);
            } catch (IOException e) {
                future.completeExceptionally(new ResponseException(ERROR_CONNECTION_CLOSED, e.toString()));
            }
        }
        return future;
    }

    private static PacketData await(CompletableFuture<PacketData> future) throws ResponseException {
        try {
            return future.join();
        } catch (CompletionException e) {
            throw toResponseException(e);
        }
    }

    private static ResponseException toResponseException(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof ResponseException) {
            return (ResponseException) cause;
        }
        if (cause instanceof TimeoutException) {
            return new ResponseException(ERROR_TIMEOUT, "no answer in time");
        }
        return new ResponseException(ERROR_CONNECTION_CLOSED, String.valueOf(cause));
    }

    private void doLogin(String userId, String serviceToken, String sSecurity, byte[] extra, boolean isAccount) {
        setLoginStatus(LoginStatus.LOGINING);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(userId == null ? "" : userId);
            out.writeUTF(serviceToken == null ? "" : serviceToken);
            out.writeUTF(sSecurity == null ? "" : sSecurity);
            out.writeBoolean(isAccount);
            out.writeInt(extra == null ? 0 : extra.length);
            out.write(extra == null ? new byte[0] : extra);
            await(send(CMD_LOGIN, bytes.toByteArray(), 0));
            mUserId = userId;
            mCacheDir.mkdirs();
            new File(mCacheDir, LOGIN_ACTION_FILE).createNewFile();
            setLoginStatus(LoginStatus.LOGINED);
        } catch (ResponseException | IOException e) {
            mLogger.w(TAG, "login failed: " + e.getMessage());
            mUserId = null;
            setLoginStatus(LoginStatus.LOGIN_FAILED);
        }
    }

    private void setLoginStatus(LoginStatus status) {
        mLoginStatus = status;
        for (OnLoginStatusChangedListener listener : mLoginStatusListeners) {
            listener.onLoginStatusChanged(status);
        }
    }

    /**
     * On the core's thread while the given connection lasts: a heartbeat still unanswered when the
     * next falls due lowers the interval, an answered one raises it.
     */
    private void heartbeat(Socket socket) {
        if (socket != currentSocket()) {
            return;
        }
        if (mHeartPending != null && !mHeartAnswered) {
            mHeartCurrent = Math.max(mHeartInit, mHeartCurrent - mHeartDecrease);
        }
        CompletableFuture<PacketData> sent = send(CMD_HEARTBEAT, ByteBuffer.allocate(4).putInt(mHeartCurrent).array(), 0);
        mHeartPending = sent;
        mHeartAnswered = false;
        sent.thenRunAsync(() -> {
            if (sent == mHeartPending) {
                mHeartAnswered = true;
                mHeartCurrent = Math.min(mHeartMax, mHeartCurrent + mHeartIncrease);
            }
        }, mExecutor);
        mExecutor.schedule(() -> heartbeat(socket), mHeartCurrent, TimeUnit.MILLISECONDS);
    }
}
