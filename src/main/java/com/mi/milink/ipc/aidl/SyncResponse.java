/*
 * Carries the outcome of a synchronous call across a process boundary as a Parcelable: a success
 * flag plus either a PacketData response or a ResponseException. The static factories set the flag
 * and one of the two payloads and leave the other null. writeToParcel and the Parcel constructor
 * encode the three fields in one fixed order, so CREATOR can rebuild the object on the receiving
 * side.
 */
package com.mi.milink.ipc.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.exception.ResponseException;

/**
 * 同步调用返回值
 *
 * @see #success(PacketData)
 * @see #error(ResponseException)
 */
public class SyncResponse implements Parcelable {
    public static final Parcelable.Creator<SyncResponse> CREATOR = new Parcelable.Creator<SyncResponse>() {
        @Override
        public SyncResponse createFromParcel(Parcel in) {
            return new SyncResponse(in);
        }

        @Override
        public SyncResponse[] newArray(int size) {
            return new SyncResponse[size];
        }
    };

    private boolean mSuccess;
    private PacketData mResponse;
    private ResponseException mException;

    /**
     * Only the response is set and getException stays null, so callers branch on isSuccess before
     * reading a payload; error below is the mirror case.
     */
    public static SyncResponse success(PacketData response) {
        SyncResponse syncResponse = new SyncResponse();
        syncResponse.setSuccess(true);
        syncResponse.setResponse(response);
        return syncResponse;
    }


    public static SyncResponse error(ResponseException ex) {
        SyncResponse syncResponse = new SyncResponse();
        syncResponse.setSuccess(false);
        syncResponse.setException(ex);
        return syncResponse;
    }

    public SyncResponse() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the flag byte, then the response, then the
     * exception. Changing one side without the other misaligns every later field.
     */
    protected SyncResponse(Parcel in) {
        this.mSuccess = in.readByte() != 0;
        this.mResponse = in.readParcelable(PacketData.class.getClassLoader());
        this.mException = in.readParcelable(ResponseException.class.getClassLoader());
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

    public PacketData getResponse() {
        return mResponse;
    }

    public void setResponse(PacketData response) {
        this.mResponse = response;
    }

    public ResponseException getException() {
        return mException;
    }

    public void setException(ResponseException exception) {
        this.mException = exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as a byte, 1 for true and 0 for false, matching the readByte() != 0
        // check on the reading side.
        dest.writeByte((byte) (this.mSuccess ? 1 : 0));
        dest.writeParcelable(this.mResponse, flags);
        dest.writeParcelable(this.mException, flags);
    }
}
