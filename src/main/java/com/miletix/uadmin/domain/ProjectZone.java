/*
 * Bundles a project with a zone so the pair can be passed as one Parcelable. The project is
 * written first and read first, and either one may be null.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class used to store the project and the zone
 */
public class ProjectZone implements Parcelable {

    public static Creator<ProjectZone> CREATOR = new Creator<ProjectZone>() {
        @Override
        public ProjectZone createFromParcel(Parcel parcel) {
            return new ProjectZone(parcel);
        }

        @Override
        public ProjectZone[] newArray(int i) {
            return new ProjectZone[i];
        }
    };
    /**
     * These fields are public and mutable, so holders can swap the project or the zone after
     * construction.
     */
    public Project project;
    public Zone zone;

    public ProjectZone(Project project, Zone zone) {
        this.project = project;
        this.zone = zone;
    }

    public ProjectZone(Parcel parcel) {
        // Both Project and Zone must be Parcelable types with their own CREATOR for these reads to
        // work.
        project = parcel.readParcelable(Project.class.getClassLoader());
        zone = parcel.readParcelable(Zone.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(project, flags);
        dest.writeParcelable(zone, flags);
    }
}
