/*
 * A project zone as Jackson reads it from JSON, which can also be passed between components as a
 * Parcelable. Its id is an int, unlike the string id of Project, and DomainController.search
 * compares it with ==.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class used to define a zone of a project
 */
public class Zone implements Parcelable {

    public static Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel parcel) {
            return new Zone(parcel);
        }

        @Override
        public Zone[] newArray(int i) {
            return new Zone[i];
        }
    };
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;

    private Zone() {
    }

    public Zone(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the name, which is the text ProjectZoneAdapter shows.
     */
    @Override
    public String toString() {
        return name;
    }
}
