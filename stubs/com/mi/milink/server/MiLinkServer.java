/*
 * Stand-in for the MiLink server, which can't be had here: a TCP server on loopback speaking the
 * wire format of com.mi.milink.sdk.Frame. It answers login (code 0 when userId, serviceToken and
 * sSecurity are all non-empty), logout and heartbeats, echoes any other command's data under its
 * seqNo, pushes seqNo-0 packets to every connection and records the heartbeat intervals it is sent.
 */
package com.mi.milink.server;

import com.mi.milink.sdk.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiLinkServer implements Closeable {
    public static final String CMD_LOGIN = "milink.login";
    public static final String CMD_LOGOUT = "milink.logout";
    public static final String CMD_HEARTBEAT = "milink.heartbeat";
    public static final int CODE_LOGIN_REFUSED = 401;

    private final ServerSocket mServerSocket;
    private final Map<Socket, DataOutputStream> mConnections = new ConcurrentHashMap<>();
    private final List<Integer> mHeartbeatIntervals = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mAnswerHeartbeats = true;

    /**
     * Listens on loopback; port 0 takes any free port.
     */
    public MiLinkServer(int port) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "MiLinkServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * host:port, the value of the milink.server setting that reaches this server.
     */
    public String getAddress() {
        return mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort();
    }

    public List<Integer> getHeartbeatIntervals() {
        synchronized (mHeartbeatIntervals) {
            return new ArrayList<>(mHeartbeatIntervals);
        }
    }

    public void setAnswerHeartbeats(boolean answer) {
        mAnswerHeartbeats = answer;
    }

    /**
     * Sends a seqNo-0 packet to every open connection.
     */
    public void push(String command, byte[] data) throws IOException {
        for (DataOutputStream out : mConnections.values()) {
            send(out, new Frame(0, 0, command, data));
        }
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        for (Socket socket : mConnections.keySet()) {
            socket.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = mServerSocket.accept();
                mConnections.put(socket, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
                Thread reader = new Thread(() -> serve(socket), "MiLinkServer-conn");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Frame answer = answer(Frame.read(in));
                if (answer != null) {
                    send(mConnections.get(s), answer);
                }
            }
        } catch (IOException closed) {
            // the peer went away
        } finally {
            mConnections.remove(socket);
        }
    }

    private Frame answer(Frame request) throws IOException {
        switch (request.command) {
            case CMD_LOGIN:
                DataInputStream login = new DataInputStream(new ByteArrayInputStream(request.data));
                String userId = login.readUTF();
                String serviceToken = login.readUTF();
                String sSecurity = login.readUTF();
                if (userId.isEmpty() || serviceToken.isEmpty() || sSecurity.isEmpty()) {
                    return new Frame(request.seqNo, CODE_LOGIN_REFUSED, CMD_LOGIN,
                            "login refused: empty credentials".getBytes(StandardCharsets.UTF_8));
                }
                return new Frame(request.seqNo, 0, CMD_LOGIN, userId.getBytes(StandardCharsets.UTF_8));
            case CMD_HEARTBEAT:
                mHeartbeatIntervals.add(ByteBuffer.wrap(request.data).getInt());
                return mAnswerHeartbeats ? new Frame(request.seqNo, 0, CMD_HEARTBEAT, request.data) : null;
            default:
                // logout and every other command: its data comes back under its seqNo
                return new Frame(request.seqNo, 0, request.command, request.data);
        }
    }

    private static void send(DataOutputStream out, Frame frame) throws IOException {
        if (out == null) {
            return;
        }
        synchronized (out) {
            frame.write(out);
        }
    }
}
