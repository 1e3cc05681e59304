/*
 * Sensor variant of the installation flow. Once the base class has an identifier, it fetches
 * through DomainController the child device types of the location's base device type and lets the
 * user pick one. The pick triggers installSensor on the owning fragment with the stored
 * identifier, the technical version and the chosen type's code. Identifier and version wait in
 * fields between the two dialogs and are parceled after the base location.
 */
package com.miletix.uadmin.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.miletix.uadmin.R;
import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class InstallationSensorHelper<T extends Fragment & InstallationSensorHelper.InstallationSensor>
        extends InstallationHelper<T> {

    /**
     * Rebuilds the helper from a parcel; the wildcard is used because the fragment type is not
     * stored.
     */
    public static Parcelable.Creator<InstallationSensorHelper<?>> CREATOR =
            new Parcelable.Creator<InstallationSensorHelper<?>>() {

                @Override
                public InstallationSensorHelper<?> createFromParcel(Parcel parcel) {
                    return new InstallationSensorHelper<>(parcel);
                }

                @Override
                public InstallationSensorHelper<?>[] newArray(int size) {
                    return new InstallationSensorHelper[size];
                }
            };

    public static final int REQUEST_CODE_CODE_TYPE_SENSOR = 246;

    private String deviceId;
    private String technicalVerion;

    public InstallationSensorHelper() {
    }

    /**
     * The read order must match writeToParcel: base location, then deviceId, then technicalVerion.
     */
    public InstallationSensorHelper(Parcel parcel) {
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
        try {
            // Stored before the lookup because the type dialog returns only the location and the
            // chosen type.
            this.deviceId = deviceId;
            this.technicalVerion = technicalVerion;
            // A lookup failure raised as MiletixException is shown as a toast and ends the flow,
            // leaving the stored identifiers in place.
            List<DeviceType> childDeviceTypes = DomainController.getInstance().findAllChildDeviceTypes(location.getDeviceType().getBaseDeviceType());
            // Device types are passed as the dialog options, so the chosen one comes back as
            // EXTRA_OPTION and its code becomes the sensor's type code.
            OptionSelectorDialog.newInstance(
                    fragment,
                    REQUEST_CODE_CODE_TYPE_SENSOR,
                    fragment.getString(R.string.title_dialog_select_sensor_type),
                    location,
                    childDeviceTypes.toArray(new DeviceType[childDeviceTypes.size()])
            ).show(fragment.getFragmentManager(), null);
        } catch (MiletixException e) {
            Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the stored id, clears the field, then hands the location id, the id, the version and
     * the chosen type's code to the fragment; a canceled dialog leaves the fields untouched.
     */
    public void onSensorTypeSelected(T fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Location location = data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
            String deviceId = this.deviceId;
            DeviceType deviceType = data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);
            this.deviceId = null;
            fragment.installSensor(location.getId(), deviceId, technicalVerion, deviceType.getCode());
        }
    }

    @Override
    protected int getRequestCodeAskHowToInstall() {
        return InstallationSensorHelper.REQUEST_CODE_METHOD_GET_ID_INSTALL_SENSOR;
    }

    @Override
    protected int getRequestCodeScanrQr() {
        return InstallationSensorHelper.REQUEST_CODE_SCAN_QR_SENSOR;
    }

    @Override
    protected int getRequestCodeWriteId() {
        return InstallationSensorHelper.REQUEST_CODE_WRITE_ID_SENSOR;
    }

    @Override
    protected String getHowToInstallTitleDialog(T fragment) {
        return fragment.getString(R.string.title_how_to_get_sensor_id_dialog);
    }

    @Override
    protected String getWriteIdTitleDialog(T fragment) {
        return fragment.getString(R.string.title_dialog_write_sensor_identifier);
    }

    /**
     * Implemented by the owning fragment; deviceCode is the code of the sensor type chosen in the
     * dialog.
     */
    public interface InstallationSensor {
        void installSensor(String pomId, String deviceId, String technicalVerion, String deviceCode);
    }
}
