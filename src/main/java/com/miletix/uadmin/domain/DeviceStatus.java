/*
 * Defines the five device statuses, each pairing a string code used in JSON with a string resource
 * used for display. Jackson maps an incoming code to a constant through the nested deserializer,
 * while Android parcels carry only the constant's ordinal, so the declared order is part of the
 * parcel format.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.miletix.uadmin.App;
import com.miletix.uadmin.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public enum DeviceStatus implements Parcelable {
    white("1", R.string.device_status_white),
    green("2", R.string.device_status_green),
    red("3", R.string.device_status_red),
    yellow("4", R.string.device_status_yellow),
    grey("5", R.string.device_status_grey);

    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
        @Override
        public DeviceStatus createFromParcel(Parcel source) {
            // Relies on the writer having stored ordinal(); inserting or reordering constants
            // would make an existing parcel decode to a different status.
            return values()[source.readInt()];
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };
    public final String code;
    private final int resString;

    DeviceStatus(String code, int resString) {
        this.code = code;
        this.resString = resString;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The display text is looked up from the app resources on each call rather than stored in
        // the constant.
        return App.getInstance().getString(resString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static List<DeviceStatus> getAll() {
        return Arrays.asList(values());
    }

    /**
     * Linear scan over the codes: "3" returns red, while an unknown code or null returns null
     * instead of throwing.
     */
    public static DeviceStatus findByStatusCode(String statusCode) {
        for (DeviceStatus status : values())
            if (status.code.equals(statusCode))
                return status;
        return null;
    }

    public static class Deserializer extends JsonDeserializer<DeviceStatus> {
        @Override
        public DeviceStatus deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException {
            String statusCode = jp.getValueAsString();
            return findByStatusCode(statusCode);
        }
    }
}
