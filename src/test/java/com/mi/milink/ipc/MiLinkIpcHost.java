/*
 * Base for the Robolectric tests of MiLinkIpcClient. Before each test it starts a MiLinkServer and
 * publishes its address in the system property, calls MiLink.init, registers a fresh service's
 * binder and makes an unbound client. After each test it tears these down in reverse order.
 * Subclasses bind with bind(), which also idles the main looper. They can replace the service to
 * act out a process that ended. Test code reads the lines recorded in events in arrival order
 * through nextEvent, which fails after five seconds.
 */
package com.mi.milink.ipc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mi.milink.sdk.MiLink;
import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.SimpleCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.server.MiLinkServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in on loopback and does the host's part for the client: creates the
 * service and hands its binder to bindService. Listeners made here record what they hear in events.
 */
public abstract class MiLinkIpcHost {
    /**
     * Callbacks may run on threads other than the test's, so their text lines go into a
     * thread-safe queue that nextEvent blocks on.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    protected MiLinkServer server;
    protected Application app;
    /**
     * Kept as the controller rather than the bare service so that stopHost and
     * unbindAndReplaceService can destroy it.
     */
    protected ServiceController<MiLinkIpcClientService> service;
    protected MiLinkIpcClient<MiLinkIpcClientService> client;

    @Before
    public void startHost() throws Exception {
        server = new MiLinkServer(0);
        // Each test has its own server, so the property is set again before that test's client is
        // made.
        System.setProperty(MiLinkClient.SERVER_PROPERTY, server.getAddress());
        app = RuntimeEnvironment.getApplication();
        MiLink.init(app);
        // as on a device, where unbindService does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        createService();
        // The client is made but not bound; each test calls bind() when it wants the binder to
        // arrive.
        client = new MiLinkIpcClient<>(MiLinkIpcClientService.class, false);
    }

    @After
    public void stopHost() throws Exception {
        // Reverse of startHost: the client lets go of the binder before the service is destroyed
        // and the server closed.
        client.unbindService();
        service.destroy();
        server.close();
    }

    /**
     * A new service, as a new service process would bring, whose binder the next bind receives.
     */
    protected void createService() {
        // Each call builds a new service object and registers its binder, so only binds made after
        // this receive the new one.
        service = Robolectric.buildService(MiLinkIpcClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MiLinkIpcClientService.class), service.get().onBind(null));
    }

    /**
     * Unbinds and puts a new service in the old one's place, as when the service process ends.
     */
    protected void unbindAndReplaceService() {
        client.unbindService();
        // Unbinding comes first, as on a device, before the old service is destroyed and a new one
        // registered for the next bind().
        service.destroy();
        createService();
    }

    protected void bind() {
        client.bindService();
        // bindService's connection is delivered on the main looper, so bind() idles it before
        // returning.
        idleMainLooper();
    }

    protected static void idleMainLooper() {
        // Runs the tasks already due on the main looper; tasks posted for a later time stay queued
        // until the clock is advanced, as idleFor does in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String nextEvent() throws InterruptedException {
        // Waits up to five seconds and fails the test with "no event in time" instead of returning
        // null.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event in time", event);
        return event;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then the deadline, then sleeps 10 ms, so a condition that is never
        // met fails the test after about five seconds instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static String text(PacketData packet) {
        // Only the data, as UTF-8, without the command, so events read as short as hi->hi.
        return new String(packet.getData(), StandardCharsets.UTF_8);
    }

    protected SimpleCallback recordingCallback() {
        return new SimpleCallback() {
            @Override
            public void onResponse(PacketData request, PacketData response) {
                // A request hi answered with hi is recorded as "response hi->hi".
                events.add("response " + text(request) + "->" + text(response));
            }

            @Override
            public void onFailure(PacketData request, ResponseException e) {
                // Records the error code and message, as in "failure hi -999 IMiLinkRemoteService
                // is null.".
                events.add("failure " + text(request) + " " + e.getErrorCode() + " " + e.getMessage());
            }
        };
    }

    /**
     * The name tells listeners apart when a test adds several; name a with onConnected(1) records
     * "a connected 1".
     */
    protected OnConnectStatusListener connectListener(String name) {
        return new OnConnectStatusListener() {
            @Override
            public void onConnecting(int connectType, boolean isWaitingConnect) {
                events.add(name + " connecting " + connectType + " " + isWaitingConnect);
            }

            @Override
            public void onConnected(int connectType) {
                events.add(name + " connected " + connectType);
            }

            @Override
            public void onDisconnected(boolean isActive, int errorCode, String errorMessage) {
                events.add(name + " disconnected " + isActive + " " + errorCode + " " + errorMessage);
            }
        };
    }
}
