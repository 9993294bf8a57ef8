/*
 * Stand-in for the MiLink wire protocol, which can't be had here: one packet on the socket, the same
 * both ways: int seqNo, int code (0 = ok), UTF command, int length, the data bytes.
 */
package com.mi.milink.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Frame {
    public final int seqNo;
    public final int code;
    public final String command;
    public final byte[] data;

    public Frame(int seqNo, int code, String command, byte[] data) {
        this.seqNo = seqNo;
        this.code = code;
        this.command = command == null ? "" : command;
        this.data = data == null ? new byte[0] : data;
    }

    public static Frame read(DataInputStream in) throws IOException {
        int seqNo = in.readInt();
        int code = in.readInt();
        String command = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(seqNo, code, command, data);
    }

    /**
     * Writes and flushes the frame; callers hold the stream's lock.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(seqNo);
        out.writeInt(code);
        out.writeUTF(command);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }
}
