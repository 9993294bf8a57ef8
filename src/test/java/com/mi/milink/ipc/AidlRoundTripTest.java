/*
 * Checks that the AIDL interfaces survive marshalling. The remote service and each callback type
 * are reached through a Binder that hides its local interface, so each call is written into a
 * Parcel by a Proxy and read back by onTransact. The first test drives the whole client through
 * the service Proxy and reads the resulting listener events in order. The second calls each
 * callback Proxy directly and checks the values that reach its listener.
 */
package com.mi.milink.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.mi.milink.ipc.callback.ACallback;
import com.mi.milink.ipc.callback.ConnectStatusCallback;
import com.mi.milink.ipc.callback.LoginStatusCallback;
import com.mi.milink.ipc.callback.PacketReceivedCallback;
import com.mi.milink.ipc.callback.PushReceivedCallback;
import com.mi.milink.ipc.callback.SimpleACallback;
import com.mi.milink.ipc.callback.SimpleConnectStatusCallback;
import com.mi.milink.ipc.callback.SimpleLoginStatusCallback;
import com.mi.milink.ipc.callback.SimplePacketReceivedCallback;
import com.mi.milink.ipc.callback.SimplePushReceivedCallback;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.exception.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Each Proxy and onTransact pair, reached through a binder with no local interface so that
 * asInterface returns the Proxy and every argument is marshalled.
 */
@RunWith(RobolectricTestRunner.class)
public class AidlRoundTripTest extends MiLinkIpcHost {

    /**
     * Sequence number 7 and the text hi give the described form cmd.echo/7/hi used below.
     */
    private final PacketData request = new PacketData("cmd.echo", 7, "hi".getBytes(StandardCharsets.UTF_8));

    /**
     * A binder of another process, as the Proxy sees it: it only forwards transactions.
     */
    private static IBinder remote(IBinder local) {
        // Attaching no interface makes queryLocalInterface return null, so asInterface builds a
        // Proxy; Binder.transact on it runs this onTransact, which hands the same parcels to the
        // wrapped binder.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private String describe(PacketData packet) {
        // Formats the three fields that cross the parcel, for example cmd.echo/7/hi.
        return packet.getCommand() + "/" + packet.getSeqNo() + "/" + text(packet);
    }

    @Test
    public void remoteServiceCallsTravelThroughItsProxy() throws Exception {
        // Wraps the bound service's own binder, so the client must go through
        // IMiLinkRemoteService's Proxy.
        IBinder remote = remote(service.get().onBind(null));
        assertFalse(IMiLinkRemoteService.Stub.asInterface(remote) instanceof IMiLinkRemoteService.Stub);
        // Makes binding to MiLinkIpcClientService deliver the wrapped binder in place of the
        // service's own.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MiLinkIpcClientService.class), remote);
        // An initial and maximum interval of 100, with no increase or decrease, keeps every
        // heartbeat interval at 100, which is checked below.
        client.setHeartInitInterval(100);
        client.setHeartMaxInterval(100);
        client.setHeartIncreaseInterval(0);
        client.setHeartDecreaseInterval(0);
        bind();
        client.addOnConnectStatusListener(connectListener("proxy"));
        client.addOnLoginStatusChangedListener(status -> events.add("login " + status));
        client.addOnPacketReceivedListener(packet -> {
            // Heartbeats are left out so they cannot interleave with the expected events.
            if (!packet.getCommand().equals("milink.heartbeat")) {
                events.add("packet " + packet.getCommand());
            }
        });
        client.addOnPushReceivedListener(push -> events.add("push " + push.getCommand()));
        client.connect();
        assertEquals("proxy connecting 1 false", nextEvent());
        assertEquals("proxy connected 1", nextEvent());
        assertTrue(client.isConnectCalled());
        assertEquals(ConnectStatus.CONNECTED, client.getConnectStatus());

        client.login("user-1", "token", "security", new byte[]{9}, true);
        assertEquals("login LOGINING", nextEvent());
        // The login reply reaches packet listeners before the status turns to LOGINED.
        assertEquals("packet milink.login", nextEvent());
        assertEquals("login LOGINED", nextEvent());
        assertEquals("user-1", client.getUserId());
        assertTrue(client.isLogin());
        assertTrue(client.hasLoginAction());
        client.clearCache();
        assertFalse(client.hasLoginAction());

        assertArrayEquals(request.getData(), client.sendSync(request).getData());
        assertEquals("packet cmd.echo", nextEvent());
        // An empty push reaches the packet listener first and the push listener after it.
        server.push("cmd.news", new byte[0]);
        assertEquals("packet cmd.news", nextEvent());
        assertEquals("push cmd.news", nextEvent());
        client.removeAllOnPacketReceivedListeners();
        client.removeAllOnPushReceivedListeners();
        client.removeAllOnLoginStatusChangedListeners();
        // The second interval is read, so at least two heartbeats must have arrived.
        waitFor(() -> server.getHeartbeatIntervals().size() >= 2);
        assertEquals(100, (int) server.getHeartbeatIntervals().get(1));

        client.sendAsync(request, recordingCallback());
        // The callback records the request text and the response text, which are both hi here.
        assertEquals("response hi->hi", nextEvent());

        assertTrue(client.getLogPath().endsWith("milink-" + client.getId() + ".log"));
        client.clearLogFile();
        client.logout();
        client.disconnect();
        // A disconnect that the client asked for reports active true, code 0 and this message.
        assertEquals("proxy disconnected true 0 disconnect called", nextEvent());
        try {
            // Once disconnected, sendSync throws instead of sending.
            client.sendSync(request);
            fail("sent while disconnected");
        } catch (ResponseException e) {
            assertEquals(MiLinkClient.ERROR_NOT_CONNECTED, e.getErrorCode());
        }
        client.reconnect();
        assertEquals("proxy connecting 1 false", nextEvent());
        assertEquals("proxy connected 1", nextEvent());
        client.removeAllOnConnectStatusListeners();
    }

    @Test
    public void callbacksTravelThroughTheirProxies() throws RemoteException {
        // The listener is wrapped on the receiving side and its binder is hidden, so the calls
        // below go through ConnectStatusCallback's Proxy.
        ConnectStatusCallback connect = ConnectStatusCallback.Stub.asInterface(
                remote(new SimpleConnectStatusCallback(connectListener("cb"))));
        connect.onConnecting(2, true);
        connect.onConnected(3);
        // A negative code and a string must also arrive unchanged.
        connect.onDisconnected(false, -5, "gone");
        assertEquals("cb connecting 2 true", events.poll());
        assertEquals("cb connected 3", events.poll());
        assertEquals("cb disconnected false -5 gone", events.poll());

        LoginStatusCallback login = LoginStatusCallback.Stub.asInterface(
                remote(new SimpleLoginStatusCallback(status -> events.add("login " + status))));
        login.onLoginStatusChanged(LoginStatus.LOGIN_FAILED);
        // Null must arrive as null, not as one of the constants.
        login.onLoginStatusChanged(null);
        assertEquals("login LOGIN_FAILED", events.poll());
        assertEquals("login null", events.poll());

        PushReceivedCallback push = PushReceivedCallback.Stub.asInterface(
                remote(new SimplePushReceivedCallback(p -> events.add("push " + describe(p)))));
        push.onPushReceived(request);
        assertEquals("push cmd.echo/7/hi", events.poll());

        PacketReceivedCallback packet = PacketReceivedCallback.Stub.asInterface(
                remote(new SimplePacketReceivedCallback(p -> events.add("packet " + describe(p)))));
        packet.onPacketReceived(request);
        assertEquals("packet cmd.echo/7/hi", events.poll());

        ACallback async = ACallback.Stub.asInterface(remote(new SimpleACallback(recordingCallback())));
        async.onResponse(request, new PacketData("cmd.echo", 8, "there".getBytes(StandardCharsets.UTF_8)));
        // The exception's code and message cross as a parcelable after the request.
        async.onFailure(request, new ResponseException(401, "refused"));
        assertEquals("response hi->there", events.poll());
        // Failures are recorded as the request text, the error code and the message.
        assertEquals("failure hi 401 refused", events.poll());
    }
}
