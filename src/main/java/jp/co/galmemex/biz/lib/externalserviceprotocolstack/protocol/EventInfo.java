/*
 * Carries one event across processes as two strings, written and read in a fixed order.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * イベント情報: the event's name (ReadTag, TriggerChanged, DeviceStateChanged) and its data as a
 * JSON object in text.
 */
public final class EventInfo implements Parcelable {
    public final String name;
    public final String json;

    /**
     * Neither string is checked; Parcel's string methods carry a null through as null.
     */
    public EventInfo(String name, String json) {
        this.name = name;
        this.json = json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel reads name, then json, the order writeToParcel writes them. Changing one
     * side without the other swaps the two fields.
     */
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in.readString(), in.readString());
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
