/*
 * Packages a result code, an optional Bundle of data, a string flag and a close flag into a Parcel
 * and rebuilds them from it, so a result can be passed along through Android's parcel mechanism.
 */
package com.norlatix.common.base;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

class JumpBackResultInfo implements Parcelable {
    int mResultCode;
    Bundle mData;
    String mFlag;
    boolean mClose;

    public JumpBackResultInfo(int resultCode, Bundle data, String flag, boolean close) {
        mResultCode = resultCode;
        mData = data;
        mFlag = flag;
        mClose = close;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mResultCode);

        // A leading int marks whether a Bundle follows: 1 and then the bundle, or 0 with nothing
        // after it, since calling writeToParcel on a null Bundle would throw.
        if (mData != null) {
            out.writeInt(1);
            mData.writeToParcel(out, 0);
        } else {
            out.writeInt(0);
        }

        out.writeString(mFlag);
        out.writeByte((byte)(mClose ? 1 : 0));
    }

    public static final Parcelable.Creator<JumpBackResultInfo> CREATOR =
            new Parcelable.Creator<JumpBackResultInfo>() {
                @Override
                public JumpBackResultInfo createFromParcel(Parcel in) {
                    return new JumpBackResultInfo(in);
                }

                @Override
                public JumpBackResultInfo[] newArray(int size) {
                    return new JumpBackResultInfo[size];
                }
            };

    private JumpBackResultInfo(Parcel in) {
        mResultCode = in.readInt();

        // Mirrors the marker written in writeToParcel; on 0 no bundle bytes are read, so the next
        // read lands on the flag string.
        if (in.readInt() != 0) {
            mData = in.readBundle();
        } else {
            mData = null;
        }

        mFlag = in.readString();
        mClose = in.readByte() != 0;
    }
}
