/*
 * Describes one location as delivered in JSON: identifiers, its status and device type, the last
 * measure and value, and an icon address. Jackson fills the fields through the private constructor
 * and converts the status and product type codes with the custom deserializers of DeviceStatus and
 * DeviceType. The object travels between components as a Parcelable whose read order mirrors
 * writeToParcel. canHaveSensor derives from the device type whether a sensor may be attached.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Class used to define a location
 */
public class Location implements Parcelable {

    public static Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel parcel) {
            return new Location(parcel);
        }

        @Override
        public Location[] newArray(int i) {
            return new Location[i];
        }
    };
    @JsonProperty("pomId")
    private String id;
    @JsonProperty("elementId")
    private String deviceId;
    @JsonProperty("statusLocation")
    @JsonDeserialize(using = DeviceStatus.Deserializer.class)
    private DeviceStatus status;
    @JsonProperty("productTypeCode")
    @JsonDeserialize(using = DeviceType.Deserializer.class)
    private DeviceType deviceType;
    @JsonProperty("pomDesc")
    private String pomDesc;
    @JsonProperty("lastMeasure")
    private String lastMeasure;
    @JsonProperty("lastValue")
    private String lastValue;
    @JsonProperty("iconURL")
    private String imageUri;
    @JsonProperty("sensorId")
    private String sensorId;

    private Location() {
    }

    public Location(Parcel parcel) {
        id = parcel.readString();
        deviceId = parcel.readString();
        // readParcelable needs each type's class loader to find its CREATOR, and a null written by
        // writeParcelable reads back as null.
        status = parcel.readParcelable(DeviceStatus.class.getClassLoader());
        deviceType = parcel.readParcelable(DeviceType.class.getClassLoader());
        pomDesc = parcel.readString();
        lastMeasure = parcel.readString();
        lastValue = parcel.readString();
        imageUri = parcel.readString();
        sensorId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(deviceId);
        dest.writeParcelable(status, flags);
        dest.writeParcelable(deviceType, flags);
        dest.writeString(pomDesc);
        dest.writeString(lastMeasure);
        dest.writeString(lastValue);
        dest.writeString(imageUri);
        dest.writeString(sensorId);
    }

    @Override
    public String toString() {
        // The text form is just the id, which stays null if the JSON had no pomId.
        return id;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getPomDesc() {
        return pomDesc;
    }

    public String getLastMeasure() {
        return lastMeasure;
    }

    public String getLastValue() {
        return lastValue;
    }

    public String getImageUrl() {
        return imageUri;
    }

    public String getSensorId() {
        return sensorId;
    }

    /**
     * Checks the base type of the device type, not the type itself. A base code of "01" or "02"
     * returns true, any other code returns false, and a location without a device type returns
     * false.
     */
    public boolean canHaveSensor() {
        if (deviceType != null) {
            DeviceType baseDeviceType = deviceType.getBaseDeviceType();
            String baseDeviceTypeCode = baseDeviceType.getCode();
            if (baseDeviceTypeCode.equals("01")
                    || baseDeviceTypeCode.equals("02"))
                return true;
        }
        return false;
    }
}
