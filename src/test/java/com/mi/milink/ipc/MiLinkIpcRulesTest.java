/*
 * Tests calls made to MiLinkIpcClient while it holds no binder. Calls made before a bind run once
 * the service connects: a login and a connect, then a blocked sendSync and two sendAsync calls
 * after an unbind. A call whose binder wait runs out fails with code -999 on the main looper, and
 * a connect whose wait ran out is not carried out by a later bind. A wait of zero fails at once.
 */
package com.mi.milink.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What MiLinkIpcClient does with calls made while no binder is there yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MiLinkIpcRulesTest extends MiLinkIpcHost {

    private final PacketData request = new PacketData("cmd.echo", "hi".getBytes(StandardCharsets.UTF_8));

    @Test
    public void callsMadeBeforeTheBindRunWhenTheServiceConnectsConnectFirst() throws Exception {
        client.addOnLoginStatusChangedListener(status -> events.add("login " + status));
        // Login is asked for before connect. LOGINED below needs a working connection, so the
        // queued connect must have run before the login.
        client.login("user-1", "token", "security", false);
        client.connect();
        bind();
        assertEquals("login LOGINING", nextEvent());
        assertEquals("login LOGINED", nextEvent());
        client.logout();
        assertEquals("login LOGOUT", nextEvent());
        // The client has no binder again, so the calls below must wait for the next bind.
        client.unbindService();

        PacketData[] answer = new PacketData[1];
        // sendSync blocks its caller while it waits for a binder, here for up to 5000, so it runs
        // on its own thread.
        Thread sender = new Thread(() -> {
            try {
                answer[0] = client.sendSync(request, -1, 5000);
            } catch (ResponseException e) {
                events.add("sendSync failed " + e.getMessage());
            }
        });
        sender.start();
        // TIMED_WAITING shows that the sender is already blocked, so its call is queued ahead of
        // the async ones and the bind.
        waitFor(() -> sender.getState() == Thread.State.TIMED_WAITING);
        client.sendAsync(request, recordingCallback());
        client.sendAsync(new PacketData("cmd.echo", "ho".getBytes(StandardCharsets.UTF_8)), recordingCallback());
        bind();
        List<String> answers = Arrays.asList(nextEvent(), nextEvent());
        // The two async answers may come in either order, so they are sorted before comparing.
        Collections.sort(answers);
        assertEquals(Arrays.asList("response hi->hi", "response ho->ho"), answers);
        sender.join(5000);
        // The answer is read only after join, which makes the sender thread's write visible here.
        assertEquals("hi", new String(answer[0].getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void callsMadeBeforeTheBindFailWhenTheWaitRunsOut() {
        client.sendAsync(request, -1, 1000, recordingCallback());
        client.connect(1000);
        // idleFor advances the main looper's clock: after 999 ms nothing has failed, and the final
        // 1 ms lets the 1000 ms wait run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("failure hi -999 sendAsync waiting binder timeout.", events.poll());
        bind();
        // The connect's 1000 ms wait ran out as well, so the later bind does not connect.
        assertFalse(client.isConnectCalled());
    }

    @Test
    public void withAWaitOfZeroCallsFailAtOnce() {
        client.sendAsync(request, -1, 0, recordingCallback());
        // poll does not block, so the failure must already be recorded when sendAsync returns.
        assertEquals("failure hi -999 IMiLinkRemoteService is null.", events.poll());
        try {
            client.sendSync(request, -1, 0);
            fail("sendSync returned without a binder");
        } catch (ResponseException e) {
            assertEquals(-999, e.getErrorCode());
        }
        client.connect(0);
        bind();
        // connect(0) is dropped as well, so binding afterwards leaves isConnectCalled false.
        assertFalse(client.isConnectCalled());
    }
}
