/*
 * Carries the client's side of the handshake across processes, field by field in a fixed order.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ハンドシェイク要求: the client's name, the protocol versions it supports and extra parameters
 * (a JSON array, or null).
 */
public final class HelloRequest implements Parcelable {
    public String clientName;
    /**
     * An inclusive range. MainServiceTest expects 1..3 to settle on 1 and 2..3 to give 0 against a
     * service whose maximum is 1.
     */
    public int minClientProtocolVersion;
    public int maxClientProtocolVersion;
    /**
     * A null is written and read back as null by Parcel's string methods.
     */
    public String extraJSON;

    /**
     * Public no-argument constructor, so a client can fill the fields before calling hello.
     */
    public HelloRequest() {
    }

    /**
     * Reads in the order writeToParcel writes: name, min, max, extra. Both must change together.
     */
    private HelloRequest(Parcel in) {
        clientName = in.readString();
        minClientProtocolVersion = in.readInt();
        maxClientProtocolVersion = in.readInt();
        extraJSON = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientName);
        dest.writeInt(minClientProtocolVersion);
        dest.writeInt(maxClientProtocolVersion);
        dest.writeString(extraJSON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HelloRequest> CREATOR = new Creator<HelloRequest>() {
        @Override
        public HelloRequest createFromParcel(Parcel in) {
            return new HelloRequest(in);
        }

        @Override
        public HelloRequest[] newArray(int size) {
            return new HelloRequest[size];
        }
    };
}
