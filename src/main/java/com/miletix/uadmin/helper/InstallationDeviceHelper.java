/*
 * Device variant of the installation flow. After the base class obtains an identifier by QR scan
 * or typed text, locations whose device type has the code checked below get an extra yes/no dialog
 * asking whether a car is present, and all other locations install right away. The identifier and
 * technical version wait in fields between that dialog and its answer. They are parceled after the
 * base state, so the flow survives recreation.
 */
package com.miletix.uadmin.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.miletix.uadmin.R;
import com.miletix.uadmin.dialog.YesNoDialog;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;

public class InstallationDeviceHelper<T extends Fragment & InstallationDeviceHelper.InstallationDevice>
        extends InstallationHelper<T> {

    /**
     * Rebuilds the helper from the parcel written by writeToParcel; the fragment type parameter is
     * not stored, hence the wildcard.
     */
    public static Parcelable.Creator<InstallationDeviceHelper<?>> CREATOR =
            new Parcelable.Creator<InstallationDeviceHelper<?>>() {

        @Override
        public InstallationDeviceHelper<?> createFromParcel(Parcel parcel) {
            return new InstallationDeviceHelper<>(parcel);
        }

        @Override
        public InstallationDeviceHelper<?>[] newArray(int size) {
            return new InstallationDeviceHelper[size];
        }
    };

    /**
     * Request code for the car question; the owning fragment's onActivityResult routes it back to
     * onIsThereCarSelected.
     */
    public static final int REQUEST_CODE_IS_THERE_CAR_DEVICE = 247;

    private String deviceId;
    private String technicalVerion;

    public InstallationDeviceHelper() {
    }

    /**
     * Reads the base location first, then deviceId and technicalVerion, mirroring the write order
     * in writeToParcel; changing one order without the other corrupts restored state.
     */
    protected InstallationDeviceHelper(Parcel parcel) {
        super(parcel);
        deviceId = parcel.readString();
        technicalVerion = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceId);
        dest.writeString(technicalVerion);
    }

    @Override
    protected void onDeviceIdKnowed(T fragment, Location location, String deviceId, String technicalVerion) {
        DeviceType deviceType = location.getDeviceType();
        // Only a device type whose code equals "04" gets the car question; a null device type or
        // any other code installs directly with car null.
        if (deviceType != null && deviceType.getCode().equals("04")) {
            // Stored because the dialog result carries only the location back, not the
            // identifiers.
            this.deviceId = deviceId;
            this.technicalVerion = technicalVerion;

            YesNoDialog.newInstance(
                    fragment,
                    REQUEST_CODE_IS_THERE_CAR_DEVICE,
                    location,
                    fragment.getString(R.string.title_dialog_there_is_a_car),
                    fragment.getString(R.string.message_dialog_there_is_a_car)
            ).show(fragment.getFragmentManager(), null);
        } else {
            fragment.installDevice(location, deviceId, technicalVerion, null);
        }
    }

    /**
     * Completes the deferred install with the stored identifiers; a canceled dialog does nothing,
     * and a missing answer extra counts as no car.
     */
    public void onIsThereCarSelected(T fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            boolean car = data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false);
            Location location = data.getParcelableExtra(YesNoDialog.EXTRA_DATA);
            fragment.installDevice(location, deviceId, technicalVerion, car);
            deviceId = null;
        }
    }

    @Override
    protected int getRequestCodeAskHowToInstall() {
        return InstallationDeviceHelper.REQUEST_CODE_METHOD_GET_ID_INSTALL_DEVICE;
    }

    @Override
    protected int getRequestCodeScanrQr() {
        return InstallationDeviceHelper.REQUEST_CODE_SCAN_QR_DEVICE;
    }

    @Override
    protected int getRequestCodeWriteId() {
        return InstallationDeviceHelper.REQUEST_CODE_WRITE_ID_DEVICE;
    }

    @Override
    protected String getHowToInstallTitleDialog(T fragment) {
        return fragment.getString(R.string.title_how_to_get_device_id_dialog);
    }

    @Override
    protected String getWriteIdTitleDialog(T fragment) {
        return fragment.getString(R.string.title_dialog_write_device_identifier);
    }

    /**
     * Implemented by the owning fragment to perform the installation; car is null when the
     * question was not asked.
     */
    public interface InstallationDevice {
        void installDevice(Location location, String deviceId, String technicalVerion, Boolean car);
    }
}
