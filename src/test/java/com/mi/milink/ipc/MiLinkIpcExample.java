/*
 * Runs the client's whole path once and prints each step instead of asserting. A MiLinkServer is
 * started and its address published under MiLinkClient.SERVER_PROPERTY. The service is created
 * in-process and its binder registered for bindService. The client then binds, connects, logs in,
 * sends one synchronous and one asynchronous echo, and receives a push from the server. A latch of
 * two, counted down by the push and by whichever async callback fires, holds the test for up to
 * five seconds.
 */
package com.mi.milink.ipc;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: mvn -B test -Dtest=MiLinkIpcExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiLinkIpcExample {

    /**
     * Gives the command followed by the data decoded as UTF-8 in quotes; command demo.echo with
     * the bytes of hello prints as demo.echo "hello".
     */
    private static String text(PacketData packet) {
        return packet.getCommand() + " \"" + new String(packet.getData(), StandardCharsets.UTF_8) + "\"";
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the server even when a call below throws, but disconnect and
        // unbindService are reached only on the normal path.
        try (MiLinkServer server = new MiLinkServer(0)) {
            // The client side looks up the server's address under this key, so it is set before
            // any connect.
            System.setProperty(MiLinkClient.SERVER_PROPERTY, server.getAddress());
            Application app = RuntimeEnvironment.getApplication();
            MiLink.init(app);

            // The host's part: the system would create the service in its process and bind it.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            // The service lives in the test's own process; onBind(null) below hands over its
            // binder as a bind across processes would.
            MiLinkIpcClientService service = Robolectric.buildService(MiLinkIpcClientService.class).create().get();
            // From here on, a bindService for this component receives that binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MiLinkIpcClientService.class), service.onBind(null));

            // The app's part.
            MiLinkIpcClient<MiLinkIpcClientService> client =
                    new MiLinkIpcClient<>(MiLinkIpcClientService.class, false);
            // One count comes from the push listener and one from whichever of onResponse or
            // onFailure the async send ends in.
            CountDownLatch done = new CountDownLatch(2);
            client.addOnConnectStatusListener(new OnConnectStatusListener() {
                @Override
                public void onConnecting(int connectType, boolean isWaitingConnect) {
                    System.out.println("connecting");
                }

                @Override
                public void onConnected(int connectType) {
                    System.out.println("connected to " + server.getAddress());
                }

                @Override
                public void onDisconnected(boolean isActive, int errorCode, String errorMessage) {
                    System.out.println("disconnected: " + errorMessage);
                }
            });
            client.addOnLoginStatusChangedListener(status -> System.out.println("login status: " + status));
            client.addOnPushReceivedListener(push -> {
                System.out.println("push: " + text(push));
                done.countDown();
            });
            client.bindService();
            // Robolectric delivers the bound connection on the main looper, so it is idled here to
            // give the client its binder before the calls below.
            shadowOf(Looper.getMainLooper()).idle();

            client.connect();
            client.login("demo-user", "demo-token", "demo-security", false);
            // Login finishes asynchronously, so this polls up to 500 times with 10 ms sleeps,
            // about five seconds, and then goes on whether or not it is logged in.
            for (int i = 0; i < 500 && !client.isLogin(); i++) {
                Thread.sleep(10);
            }
            System.out.println("user: " + client.getUserId());

            // Blocks for the echo with a timeout of 3000; a ResponseException leaves run, though
            // the server is still closed.
            PacketData answer = client.sendSync(new PacketData("demo.echo", "hello".getBytes(StandardCharsets.UTF_8)), 3000);
            System.out.println("sendSync answer: " + text(answer));
            client.sendAsync(new PacketData("demo.echo", "hello again".getBytes(StandardCharsets.UTF_8)), new SimpleCallback() {
                @Override
                public void onResponse(PacketData request, PacketData response) {
                    System.out.println("sendAsync answer: " + text(response));
                    done.countDown();
                }

                @Override
                public void onFailure(PacketData request, ResponseException e) {
                    System.out.println("sendAsync failed: " + e.getErrorCode() + " " + e.getMessage());
                    done.countDown();
                }
            });
            // The push and the async answer arrive independently, and the latch accepts them in
            // either order.
            server.push("demo.news", "news from the server".getBytes(StandardCharsets.UTF_8));
            // The result of await is ignored, so after five seconds the test goes on even if a
            // count is missing.
            done.await(5, TimeUnit.SECONDS);
            System.out.println("log file: " + client.getLogPath());
            client.disconnect();
            // Puts 200 ms between disconnect and unbindService so the two are not issued back to
            // back.
            Thread.sleep(200);
            client.unbindService();
        }
    }
}
