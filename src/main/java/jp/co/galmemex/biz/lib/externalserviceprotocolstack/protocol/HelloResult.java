package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ハンドシェイク結果: filled in by the service as the out parameter of hello. A
 * usingProtocolVersion of 0 means that the versions did not overlap.
 */
public final class HelloResult implements Parcelable {
    public String serviceName;
    public int minServiceProtocolVersion;
    public int maxServiceProtocolVersion;
    public int usingProtocolVersion;

    public HelloResult() {
    }

    /** Reads back what writeToParcel wrote; the client's proxy fills its out parameter so. */
    public void readFromParcel(Parcel in) {
        serviceName = in.readString();
        minServiceProtocolVersion = in.readInt();
        maxServiceProtocolVersion = in.readInt();
        usingProtocolVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceName);
        dest.writeInt(minServiceProtocolVersion);
        dest.writeInt(maxServiceProtocolVersion);
        dest.writeInt(usingProtocolVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HelloResult> CREATOR = new Creator<HelloResult>() {
        @Override
        public HelloResult createFromParcel(Parcel in) {
            HelloResult result = new HelloResult();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public HelloResult[] newArray(int size) {
            return new HelloResult[size];
        }
    };
}
