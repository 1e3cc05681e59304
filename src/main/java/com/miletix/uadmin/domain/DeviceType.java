/*
 * Models a device type mapped from JSON code, description and product type fields, with an
 * optional link to a base device type. fillParent sets that link from a list of loaded types by
 * matching product types. The link then drives sorting and getBaseDeviceType. Only code, name and
 * the base travel through a Parcel. The nested Deserializer turns a JSON string into a device type
 * by asking DomainController to look it up.
 */
package com.miletix.uadmin.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.exception.MiletixException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DeviceType implements Parcelable, Comparable<DeviceType> {

    public static Creator<DeviceType> CREATOR = new Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel parcel) {
            return new DeviceType(parcel);
        }

        @Override
        public DeviceType[] newArray(int i) {
            return new DeviceType[i];
        }
    };
    @JsonProperty("code")
    private String code;
    @JsonProperty("description")
    private String name;
    @JsonProperty("productType")
    private String productType;
    // product type of the base device, equal to productType when there is none
    @JsonProperty("productTypeBase")
    private String productTypeBase;
    private DeviceType baseDeviceType;

    private DeviceType() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: code, name, then the nested base
     * type.
     */
    public DeviceType(Parcel parcel) {
        code = parcel.readString();
        name = parcel.readString();
        baseDeviceType = parcel.readParcelable(DeviceType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeParcelable(baseDeviceType, flags);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(DeviceType another) {
        // Sorts by the base type's code first, so variants sit next to their base. For example, a
        // type "B2" with base "B1" compares as "B1" and ties with "B1" itself. The tie is then
        // broken by the type's own code, putting "B1" before "B2".
        String codeThis = baseDeviceType == null ? code : baseDeviceType.code;
        String codeAnother = another.baseDeviceType == null ? another.code : another.baseDeviceType.code;
        int comparison = codeThis.compareTo(codeAnother);
        if (comparison == 0)
            comparison = code.compareTo(another.code);
        return comparison;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash uses only code, matching equals, which also compares only code.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceType other = (DeviceType) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        return true;
    }

    public DeviceType getBaseDeviceType() {
        // Falls back to this object, so callers never get null here.
        return baseDeviceType == null ? this : baseDeviceType;
    }

    public void fillParent(List<DeviceType> list) {
        // A type whose productType equals productTypeBase is its own base and gets no link.
        // Otherwise the first list entry with the matching productType becomes the base. If none
        // matches, the current link is kept.
        if (!productType.equals(productTypeBase)) {
            for (DeviceType d : list) {
                if (d.productType.equals(productTypeBase)) {
                    baseDeviceType = d;
                    return;
                }
            }
        }
    }

    public static class Deserializer extends JsonDeserializer<DeviceType> {
        @Override
        public DeviceType deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException {
            // The JSON value is read as a product type code. Lookup failures are wrapped in
            // IOException so Jackson can propagate them.
            String productTypeCode = jp.getValueAsString();
            DeviceType type = null;
            try {
                type = DomainController.getInstance().findDeviceType(productTypeCode);
            } catch (MiletixException e) {
                throw new IOException(e);
            }
            return type;
        }
    }

}
