package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 関数呼び出し結果: either the result as JSON text, or the failure as the exception's class name
 * and message, which a client in another process can read without the class itself.
 */
public final class InvokeResult implements Parcelable {
    /** The function's result, a JSON array of one value ("[]" for a void function); null on error. */
    public final String resultJSON;
    /** The failure's class name, null on success. */
    public final String errorClassName;
    /** The failure's message, null on success or when it had none. */
    public final String errorMessage;

    public InvokeResult(String resultJSON) {
        this(resultJSON, null, null);
    }

    public InvokeResult(Throwable error) {
        this(null, error.getClass().getName(), error.getMessage());
    }

    private InvokeResult(String resultJSON, String errorClassName, String errorMessage) {
        this.resultJSON = resultJSON;
        this.errorClassName = errorClassName;
        this.errorMessage = errorMessage;
    }

    public boolean isError() {
        return errorClassName != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resultJSON);
        dest.writeString(errorClassName);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InvokeResult> CREATOR = new Creator<InvokeResult>() {
        @Override
        public InvokeResult createFromParcel(Parcel in) {
            return new InvokeResult(in.readString(), in.readString(), in.readString());
        }

        @Override
        public InvokeResult[] newArray(int size) {
            return new InvokeResult[size];
        }
    };
}
