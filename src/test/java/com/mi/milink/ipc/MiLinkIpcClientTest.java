/*
 * Exercises MiLinkIpcClient end to end under Robolectric: the client binds to the real
 * MiLinkIpcClientService, whose core connects to a test server on loopback. Each test binds first,
 * then drives connection, login, sending, listeners, logging or heartbeats. It then checks either
 * client state, polled with waitFor, or the ordered strings that listeners add to events. Several
 * tests unbind and replace the service between listener changes, to check that additions and
 * removals made while unbound take effect on the next bind; an empty events queue at the end means
 * nothing more was heard.
 */
package com.mi.milink.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;

import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;
import com.mi.milink.sdk.callback.OnPushReceivedListener;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.exception.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One test a job of MiLinkIpcClient, bound to the real service, its core against the server
 * stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLinkIpcClientTest extends MiLinkIpcHost {

    /**
     * Builds a packet with no explicit sequence number from a command and UTF-8 text.
     */
    private static PacketData packet(String command, String text) {
        return new PacketData(command, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls isConnected after connect, because later steps need the link up.
     */
    private void connectAndWait() throws InterruptedException {
        client.connect();
        waitFor(client::isConnected);
    }

    /**
     * Login counts as complete once getUserId equals the requested id.
     */
    private void loginAndWait(String userId) throws InterruptedException {
        client.login(userId, "token", "security", false);
        waitFor(() -> userId.equals(client.getUserId()));
    }

    @Test
    public void bindReachesTheServiceCoreAndUnbindLeavesIt() {
        // While unbound, getId returns the default it is given.
        assertEquals(-1, client.getId(-1));
        bind();
        // Binding also starts the service, so it is the next started service.
        assertEquals(MiLinkIpcClientService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        int id = client.getId();
        assertTrue(id > 0);
        // After unbinding, the id falls back to the default and the connection status to NONE.
        client.unbindService();
        assertEquals(-1, client.getId(-1));
        assertEquals(ConnectStatus.NONE, client.getConnectStatus());
    }

    @Test
    public void connectDisconnectAndReconnectChangeTheConnectionState() throws InterruptedException {
        bind();
        // isConnectCalled is false until connect, false again after disconnect, and true after
        // reconnect.
        assertFalse(client.isConnectCalled());
        connectAndWait();
        assertTrue(client.isConnectCalled());
        assertEquals(ConnectStatus.CONNECTED, client.getConnectStatus());
        client.disconnect();
        waitFor(() -> client.getConnectStatus() == ConnectStatus.DISCONNECTED);
        assertFalse(client.isConnectCalled());
        assertFalse(client.isConnected());
        client.reconnect();
        waitFor(client::isConnected);
        assertTrue(client.isConnectCalled());
    }

    @Test
    public void connectStatusListenersHearUntilRemoved() throws InterruptedException {
        bind();
        OnConnectStatusListener first = connectListener("first");
        OnConnectStatusListener second = connectListener("second");
        client.addOnConnectStatusListener(first);
        client.connect();
        assertEquals("first connecting 1 false", nextEvent());
        assertEquals("first connected 1", nextEvent());
        client.disconnect();
        // A disconnect that the client asked for reports active true, code 0 and the message
        // disconnect called.
        assertEquals("first disconnected true 0 disconnect called", nextEvent());

        // Swapping the listeners between sessions means only second hears the next connect.
        client.removeOnConnectStatusListener(first);
        client.addOnConnectStatusListener(second);
        client.connect();
        assertEquals("second connecting 1 false", nextEvent());
        assertEquals("second connected 1", nextEvent());

        client.removeAllOnConnectStatusListeners();
        // With no listeners the disconnect adds no event, so the state is polled instead.
        client.disconnect();
        waitFor(() -> !client.isConnected());
        client.addOnConnectStatusListener(first);
        // An empty server property makes connect fail: the listener hears connecting, then an
        // inactive disconnect with ERROR_CONNECT and a message that begins milink.server is not
        // set.
        System.setProperty(MiLinkClient.SERVER_PROPERTY, "");
        client.connect();
        assertEquals("first connecting 1 false", nextEvent());
        assertTrue(nextEvent().startsWith("first disconnected false " + MiLinkClient.ERROR_CONNECT + " milink.server is not set"));
        assertEquals(ConnectStatus.DISCONNECTED, client.getConnectStatus());

        // The address is restored before the next connect.
        System.setProperty(MiLinkClient.SERVER_PROPERTY, server.getAddress());
        client.addOnConnectStatusListener(second);
        // second was added while bound and first is removed while unbound; after rebinding, only
        // second hears the connect.
        unbindAndReplaceService();
        client.removeOnConnectStatusListener(first);
        bind();
        client.connect();
        assertEquals("second connecting 1 false", nextEvent());
        assertEquals("second connected 1", nextEvent());
        client.disconnect();
        assertEquals("second disconnected true 0 disconnect called", nextEvent());
        unbindAndReplaceService();
        // Removed while unbound, so after the new bind no listener is left and events stays empty.
        client.removeAllOnConnectStatusListeners();
        bind();
        connectAndWait();
        assertTrue(events.isEmpty());
    }

    @Test
    public void loginAndLogoutChangeTheLoginStateAndEmptyTokenIsRefused() throws InterruptedException {
        bind();
        assertNull(client.getUserId());
        connectAndWait();
        loginAndWait("user-1");
        assertTrue(client.isLogin());
        assertTrue(client.hasLoginAction());
        client.logout();
        waitFor(() -> !client.isLogin());
        assertNull(client.getUserId());

        OnLoginStatusChangedListener listener = status -> events.add("login " + status);
        client.addOnLoginStatusChangedListener(listener);
        // An empty token is refused: the status goes LOGINING then LOGIN_FAILED, and no user id is
        // set.
        client.login("user-2", "", "security", false);
        assertEquals("login LOGINING", nextEvent());
        assertEquals("login LOGIN_FAILED", nextEvent());
        assertFalse(client.isLogin());
        assertNull(client.getUserId());
    }

    @Test
    public void loginStatusListenersHearUntilRemoved() throws InterruptedException {
        bind();
        OnLoginStatusChangedListener listener = status -> events.add("login " + status);
        client.addOnLoginStatusChangedListener(listener);
        client.connect();
        // Login is called right after connect, without waiting for the link, and still ends
        // LOGINED.
        client.login("user-1", "token", "security", true);
        assertEquals("login LOGINING", nextEvent());
        assertEquals("login LOGINED", nextEvent());
        client.logout();
        assertEquals("login LOGOUT", nextEvent());

        // The listener is removed before this login, then added and cleared with removeAll, so
        // neither this login nor the logout below is heard.
        client.removeOnLoginStatusChangedListener(listener);
        loginAndWait("user-2");
        client.addOnLoginStatusChangedListener(listener);
        client.removeAllOnLoginStatusChangedListeners();
        client.logout();
        waitFor(() -> !client.isLogin());
        assertTrue(events.isEmpty());
        // The connection outlives logout, so an asynchronous echo still gets its answer.
        client.sendAsync(packet("cmd.echo", "after logout"), recordingCallback());
        assertEquals("response after logout->after logout", nextEvent());
        unbindAndReplaceService();
        bind();
        // A replaced service starts with connect not yet called.
        assertFalse(client.isConnectCalled());

        OnLoginStatusChangedListener other = status -> events.add("other " + status);
        // Both listeners are added while bound and listener is removed while unbound, so after
        // rebinding only other hears user-3's login.
        client.addOnLoginStatusChangedListener(listener);
        client.addOnLoginStatusChangedListener(other);
        unbindAndReplaceService();
        client.removeOnLoginStatusChangedListener(listener);
        bind();
        connectAndWait();
        client.login("user-3", "token", "security", false);
        assertEquals("other LOGINING", nextEvent());
        assertEquals("other LOGINED", nextEvent());
        unbindAndReplaceService();
        // Cleared while unbound, so nobody hears user-4's login after rebinding.
        client.removeAllOnLoginStatusChangedListeners();
        bind();
        connectAndWait();
        loginAndWait("user-4");
        assertTrue(events.isEmpty());
    }

    @Test
    public void pushListenersReceiveServerPushes() throws Exception {
        bind();
        OnPushReceivedListener listener = push -> events.add("push " + push.getCommand() + " " + text(push));
        client.addOnPushReceivedListener(listener);
        connectAndWait();
        // A response to sendSync does not reach push listeners.
        assertEquals("echo", text(client.sendSync(packet("cmd.echo", "echo"))));
        assertTrue(events.isEmpty());
        server.push("cmd.news", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("push cmd.news hello", nextEvent());

        // Pushes sent after removal, and after an add followed by removeAll, go unheard.
        client.removeOnPushReceivedListener(listener);
        server.push("cmd.news", "unheard".getBytes(StandardCharsets.UTF_8));
        client.addOnPushReceivedListener(listener);
        client.removeAllOnPushReceivedListeners();
        server.push("cmd.news", "unheard".getBytes(StandardCharsets.UTF_8));
        client.sendSync(packet("cmd.echo", "flush"));
        assertTrue(events.isEmpty());

        client.addOnPushReceivedListener(listener);
        unbindAndReplaceService();
        // listener is added while bound and removed while unbound; after rebinding, the listener
        // added next is the only one to hear the push.
        client.removeOnPushReceivedListener(listener);
        bind();
        connectAndWait();
        client.addOnPushReceivedListener(push -> events.add("other push " + text(push)));
        client.sendSync(packet("cmd.echo", "flush"));
        server.push("cmd.news", "heard once".getBytes(StandardCharsets.UTF_8));
        // Only the new listener's line appears; the removed listener adds nothing.
        assertEquals("other push heard once", nextEvent());
        unbindAndReplaceService();
        // Cleared while unbound, so the push is not heard after rebinding.
        client.removeAllOnPushReceivedListeners();
        bind();
        connectAndWait();
        client.sendSync(packet("cmd.echo", "flush"));
        server.push("cmd.news", "unheard".getBytes(StandardCharsets.UTF_8));
        client.sendSync(packet("cmd.echo", "flush"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void packetListenersReceiveEveryPacket() throws Exception {
        bind();
        OnPacketReceivedListener listener = p -> events.add("packet " + p.getCommand() + " " + text(p));
        client.addOnPacketReceivedListener(listener);
        connectAndWait();
        PacketData response = client.sendSync(packet("cmd.echo", "one"));
        // Packet listeners hear the response to sendSync, not only pushes.
        assertEquals("packet cmd.echo one", nextEvent());
        server.push("cmd.news", "two".getBytes(StandardCharsets.UTF_8));
        // Pushes reach packet listeners as well.
        assertEquals("packet cmd.news two", nextEvent());
        // The response carries a non-zero sequence number although the request was built without
        // one.
        assertNotEquals(0, response.getSeqNo());

        // The listener is removed, then added again and cleared with removeAll; neither echo below
        // is heard.
        client.removeOnPacketReceivedListener(listener);
        client.sendSync(packet("cmd.echo", "unheard"));
        client.addOnPacketReceivedListener(listener);
        client.removeAllOnPacketReceivedListeners();
        client.sendSync(packet("cmd.echo", "unheard"));
        assertTrue(events.isEmpty());

        client.addOnPacketReceivedListener(listener);
        // Added while bound and removed while unbound; after rebinding, only the listener added
        // next hears the echo.
        unbindAndReplaceService();
        client.removeOnPacketReceivedListener(listener);
        bind();
        connectAndWait();
        client.addOnPacketReceivedListener(p -> events.add("other packet " + text(p)));
        client.sendSync(packet("cmd.echo", "heard once"));
        assertEquals("other packet heard once", nextEvent());
        unbindAndReplaceService();
        // Cleared while unbound, so nothing hears the echo after rebinding.
        client.removeAllOnPacketReceivedListeners();
        bind();
        connectAndWait();
        client.sendSync(packet("cmd.echo", "unheard"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void sendSyncReturnsTheServersAnswerAndFailsWhenNotConnected() throws Exception {
        bind();
        // Bound but not connected, sendSync throws ResponseException with ERROR_NOT_CONNECTED.
        try {
            client.sendSync(packet("cmd.echo", "early"));
            fail("sent while not connected");
        } catch (ResponseException e) {
            assertEquals(MiLinkClient.ERROR_NOT_CONNECTED, e.getErrorCode());
        }
        connectAndWait();
        // The bytes include 0 and -1 and must come back unchanged, along with the command; this
        // call also passes a timeout argument of 3000.
        byte[] data = {1, 2, 3, 0, -1};
        PacketData response = client.sendSync(new PacketData("cmd.bytes", data), 3000);
        assertEquals("cmd.bytes", response.getCommand());
        assertArrayEquals(data, response.getData());
    }

    @Test
    public void sendAsyncAnswersEachRequestAndReportsFailures() throws InterruptedException {
        bind();
        // Before connecting, sendAsync reports failure through the callback instead of throwing:
        // the request text, ERROR_NOT_CONNECTED and not connected.
        client.sendAsync(packet("cmd.echo", "early"), recordingCallback());
        assertEquals("failure early " + MiLinkClient.ERROR_NOT_CONNECTED + " not connected", nextEvent());
        connectAndWait();
        client.sendAsync(packet("cmd.echo", "first"), recordingCallback());
        client.sendAsync(packet("cmd.echo", "second"), 3000, recordingCallback());
        // The two answers may arrive in either order, so they are sorted before comparing.
        List<String> answers = Arrays.asList(nextEvent(), nextEvent());
        Collections.sort(answers);
        assertEquals(Arrays.asList("response first->first", "response second->second"), answers);
    }

    @Test
    public void clearCacheForgetsTheLoginAction() throws InterruptedException {
        bind();
        connectAndWait();
        assertFalse(client.hasLoginAction());
        loginAndWait("user-1");
        // After login the client reports a login action, and clearCache drops it.
        waitFor(client::hasLoginAction);
        client.clearCache();
        assertFalse(client.hasLoginAction());
    }

    @Test
    public void logFileHoldsClientAndCoreLinesUntilCleared() throws Exception {
        bind();
        connectAndWait();
        File log = new File(client.getLogPath());
        // The log is named after the client id, milink-<id>.log, and holds lines from both the IPC
        // client and the core.
        assertEquals("milink-" + client.getId() + ".log", log.getName());
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("MiLinkIpcClient: onServiceConnected"));
        assertTrue(lines, lines.contains("MiLinkClient: connected to " + server.getAddress()));
        client.clearLogFile();
        // clearLogFile deletes the file itself.
        assertFalse(log.exists());
    }

    @Test
    public void heartbeatSettersShapeTheIntervalsTheServerSees() throws InterruptedException {
        // Set before bind. Intervals rise by 100 from 200 up to the maximum of 400, giving 200,
        // 300, 400.
        client.setHeartInitInterval(200);
        client.setHeartMaxInterval(400);
        client.setHeartIncreaseInterval(100);
        client.setHeartDecreaseInterval(100);
        bind();
        connectAndWait();
        waitFor(() -> server.getHeartbeatIntervals().size() >= 3);
        // Stops answering once three intervals are recorded.
        server.setAnswerHeartbeats(false);
        assertEquals(Arrays.asList(200, 300, 400), server.getHeartbeatIntervals().subList(0, 3));
        // With heartbeats unanswered, intervals fall by 100 from 400 and stay at the floor of 200:
        // 400, 300, 200, 200, searched for anywhere in the recorded list.
        List<Integer> falling = Arrays.asList(400, 300, 200, 200);
        waitFor(() -> Collections.indexOfSubList(server.getHeartbeatIntervals(), falling) >= 0);
    }

    @Test
    public void afterTheServiceDiesTheForegroundRebindRestoresListenersAndLogin() throws Exception {
        // Binds without waiting, so the asynchronous send is still pending in the client.
        client.bindService();
        client.sendAsync(packet("cmd.echo", "pending"), recordingCallback());
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(app, MiLinkIpcClientService.class);
        // Reporting the service as disconnected fails the pending send with code -999 and this
        // message.
        connection.onServiceDisconnected(name);
        assertEquals("failure pending -999 sendAsync but ipc service disconnected.", nextEvent());

        // Stopping and starting this activity later is followed by the rebind that the final
        // checks wait for; idleMainLooper runs the main thread's queued work.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idleMainLooper();
        client.addOnPushReceivedListener(push -> events.add("push " + text(push)));
        connectAndWait();
        loginAndWait("user-1");

        // Destroying the service and reporting it disconnected simulate its death; the new service
        // holds no login, so no user id is seen.
        service.destroy();
        connection.onServiceDisconnected(name);
        createService();
        assertNull(client.getUserId());
        // Taking the activity through stop and start, then idling, makes the client rebind, log
        // user-1 in again and restore the push listener.
        activity.stop();
        activity.start();
        idleMainLooper();
        waitFor(() -> "user-1".equals(client.getUserId()));
        server.push("cmd.news", "again".getBytes(StandardCharsets.UTF_8));
        assertEquals("push again", nextEvent());
        activity.stop();
    }
}
