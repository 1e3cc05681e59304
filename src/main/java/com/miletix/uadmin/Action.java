/*
 * Lists the user actions as a Parcelable enum. Each action's display text comes from a string
 * resource, and it crosses a Parcel as its ordinal.
 */
package com.miletix.uadmin;

import android.os.Parcel;
import android.os.Parcelable;

public enum Action implements Parcelable {
    maintenance(R.string.action_maintenance),
    installation(R.string.action_installation),
    installDevice(R.string.action_install_device),
    installSensor(R.string.action_install_sensor),
    cancelInstallDevice(R.string.action_cancel_install_device),
    scanQr(R.string.action_scan_qr),
    writeId(R.string.action_write_identifier),
    refresh(R.string.action_refresh),
    incidences(R.string.action_incidences);

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            // Reads back the ordinal written by writeToParcel. Reordering or inserting constants
            // changes which action an ordinal maps to.
            return values()[source.readInt()];
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    private final int resString;

    Action(int resString) {
        this.resString = resString;
    }

    @Override
    public String toString() {
        // The label is looked up through the application instance on each call, so toString needs
        // App to be initialised.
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
}
