/*
 * Holds one incidence received from JSON and passes it between Android components as a Parcelable.
 * Jackson fills the private fields through the no-argument constructor and the annotated property
 * names. The parcel constructor reads fields in the same order that writeToParcel writes them.
 * getImageUri builds the incidence's image address from the configured server.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.miletix.uadmin.App;
import com.miletix.uadmin.controller.UriMiletix;
import com.miletix.uadmin.controller.UserController;

/**
 * Class used to define an incidence
 */
public class Incidence implements Parcelable {

    public static Creator<Incidence> CREATOR = new Creator<Incidence>() {
        @Override
        public Incidence createFromParcel(Parcel parcel) {
            return new Incidence(parcel);
        }

        @Override
        public Incidence[] newArray(int i) {
            return new Incidence[i];
        }
    };
    @JsonProperty("id")
    private int id;
    @JsonProperty("incidence")
    private String text;
    @JsonProperty("solved")
    private boolean solved;
    @JsonProperty("ownIncidence")
    private boolean ownIncidence;
    @JsonProperty("newLatitude")
    private String latitude;
    @JsonProperty("newLongitude")
    private String longitude;

    /**
     * Private, so it is reachable only through reflection, which Jackson uses when deserializing.
     */
    private Incidence() {
    }

    public Incidence(Parcel parcel) {
        id = parcel.readInt();
        text = parcel.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false; the read order here must
        // stay identical to writeToParcel.
        solved = parcel.readByte() != 0;
        ownIncidence = parcel.readByte() != 0;
        latitude = parcel.readString();
        longitude = parcel.readString();
    }

    /**
     * Leaves id at 0, ownIncidence false and both coordinates null.
     */
    public Incidence(String text, boolean solved) {
        this.text = text;
        this.solved = solved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeByte((byte) (solved ? 1 : 0));
        dest.writeByte((byte) (ownIncidence ? 1 : 0));
        dest.writeString(latitude);
        dest.writeString(longitude);
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isSolved() {
        return solved;
    }

    /**
     * Only an unsolved incidence flagged as own is deletable; a solved own incidence returns
     * false.
     */
    public boolean isDeletable() {
        return !solved && ownIncidence;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getImageUri() {
        // Takes the image URI template for the server held by UserController and substitutes the
        // id for the ":incidenceId" placeholder, so id 42 puts 42 in that place.
        return UriMiletix.incidenceImage.getUri(new UserController(App.getInstance()).getServer())
                .replace(":incidenceId", id + "");
    }
}
