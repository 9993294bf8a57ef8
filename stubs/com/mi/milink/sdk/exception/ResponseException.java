/*
 * Stand-in for the MiLink SDK's ResponseException, which can't be had here: an error code and a
 * message, parcelable because SyncResponse and ACallback carry it across the binder.
 */
package com.mi.milink.sdk.exception;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseException extends Exception implements Parcelable {
    public static final Parcelable.Creator<ResponseException> CREATOR = new Parcelable.Creator<ResponseException>() {
        @Override
        public ResponseException createFromParcel(Parcel in) {
            return new ResponseException(in.readInt(), in.readString());
        }

        @Override
        public ResponseException[] newArray(int size) {
            return new ResponseException[size];
        }
    };

    private final int mErrorCode;

    public ResponseException(int errorCode, String message) {
        super(message);
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(getMessage());
    }
}
