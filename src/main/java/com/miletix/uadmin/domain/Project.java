/*
 * A project as Jackson reads it from JSON, which can also be passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same order (id, name, then
 * permissions), or fields are read into the wrong places.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to define a project
 */
public class Project implements Parcelable {

    public static Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel parcel) {
            return new Project(parcel);
        }

        @Override
        public Project[] newArray(int i) {
            return new Project[i];
        }
    };
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("permissions")
    private List<String> permissions;

    /**
     * Used by Jackson, which fills the private fields through their annotations.
     */
    private Project() {
    }

    public Project(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        permissions = new ArrayList<>();
        parcel.readStringList(permissions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeStringList(permissions);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns false when the JSON had no permissions list, as well as when the permission is
     * missing from it.
     */
    public boolean hasPermission(String permission) {
        return permissions != null && permissions.contains(permission);
    }

    /**
     * Returns the name, which is the text adapters show for a project.
     */
    @Override
    public String toString() {
        return name;
    }
}
