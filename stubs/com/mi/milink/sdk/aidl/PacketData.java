/*
 * Stand-in for the MiLink SDK's PacketData, which can't be had here: a command, a seqNo and data
 * bytes, parcelable so that it crosses the binder.
 */
package com.mi.milink.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketData implements Parcelable {
    public static final Parcelable.Creator<PacketData> CREATOR = new Parcelable.Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            return new PacketData(in.readString(), in.readInt(), in.createByteArray());
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };

    private final String mCommand;
    private final int mSeqNo;
    private final byte[] mData;

    public PacketData(String command, byte[] data) {
        this(command, 0, data);
    }

    public PacketData(String command, int seqNo, byte[] data) {
        this.mCommand = command;
        this.mSeqNo = seqNo;
        this.mData = data;
    }

    public String getCommand() {
        return mCommand;
    }

    public int getSeqNo() {
        return mSeqNo;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCommand);
        dest.writeInt(mSeqNo);
        dest.writeByteArray(mData);
    }
}
