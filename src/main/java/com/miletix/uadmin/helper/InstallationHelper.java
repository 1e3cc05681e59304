/*
 * Shared flow for obtaining a device identifier for a location. askHowToInstall offers scanning a
 * QR code or typing the id, and the choice comes back through onHowToInstallSelected. The scan or
 * typed result then arrives in onQrScaned or onIdWrote, which pass the identifier to the
 * subclass's onDeviceIdKnowed. The owning fragment must forward each request code returned by the
 * subclass hooks to the matching method. The location waits in a field between launching the
 * scanner or text dialog and receiving its result, and is parceled so the flow survives
 * recreation.
 */
package com.miletix.uadmin.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.InputType;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.dialog.EditTextDialog;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.domain.Location;

@SuppressLint("ParcelCreator")
public abstract class InstallationHelper<T extends Fragment> implements Parcelable {

    /**
     * Request codes shared by the two subclasses; device and sensor flows use separate values so
     * one fragment can host both.
     */
    public static final int REQUEST_CODE_METHOD_GET_ID_INSTALL_DEVICE = 240;
    public static final int REQUEST_CODE_SCAN_QR_DEVICE = 241;
    public static final int REQUEST_CODE_WRITE_ID_DEVICE = 242;
    public static final int REQUEST_CODE_METHOD_GET_ID_INSTALL_SENSOR = 243;
    public static final int REQUEST_CODE_SCAN_QR_SENSOR = 244;
    public static final int REQUEST_CODE_WRITE_ID_SENSOR = 245;

    /**
     * Location awaiting an identifier; it is set when the scanner or text dialog opens and cleared
     * when the result arrives, whatever the result code.
     */
    private Location location;

    protected InstallationHelper(Parcel parcel) {
        location = parcel.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this first and then append their own fields, matching the read order of the
     * parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
    }

    public InstallationHelper() {
    }

    /**
     * The location goes in as dialog data so onHowToInstallSelected gets it back together with the
     * chosen action.
     */
    public void askHowToInstall(T fragment, Location location) {
        OptionSelectorDialog.newInstance(
                fragment,
                getRequestCodeAskHowToInstall(),
                getHowToInstallTitleDialog(fragment),
                location,
                new Action[]{Action.scanQr, Action.writeId}
        ).show(fragment.getFragmentManager(), null);
    }

    public void onHowToInstallSelected(T fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Location location =
                    data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
            Action action =
                    data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);

            switch (action) {
                case scanQr:
                    scanQr(fragment, location);
                    break;
                case writeId:
                    writeId(fragment, location);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }
        }
    }

    protected void scanQr(T fragment, Location location) {
        // Launches an external scanner by intent action in QR mode; its result returns to the
        // fragment under the subclass's scan request code.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        fragment.startActivityForResult(intent, getRequestCodeScanrQr());
        // Kept in the field because the scanner result does not carry the location.
        this.location = location;
    }

    protected void writeId(T fragment, Location location) {
        // The text dialog carries no location either, which is why the location is stored right
        // after it is shown.
        EditTextDialog.newInstance(
                fragment,
                getRequestCodeWriteId(),
                getWriteIdTitleDialog(fragment),
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        ).show(fragment.getFragmentManager(), null);
        this.location = location;
    }

    public void onQrScaned(T fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String qr = data.getStringExtra("SCAN_RESULT");
            // A value with exactly one hyphen is read as version then id: "V2-ABC123" gives
            // technical version V2 and id ABC123. With no hyphen or more than one, the whole text
            // is the id and the version is null.
            String[] split = qr.split("-");
            String deviceId;
            String technicalVersion;
            if (split.length == 2) {
                technicalVersion = split[0];
                deviceId = split[1];
            } else {
                technicalVersion = null;
                deviceId = qr;
            }
            onDeviceIdKnowed(fragment, location, deviceId, technicalVersion);
        }
        // Cleared even on cancel, so a later result cannot reuse a stale location.
        location = null;
    }

    public void onIdWrote(T fragment, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String id = data.getStringExtra(EditTextDialog.EXTRA_STRING);
            // A typed id never carries a technical version.
            onDeviceIdKnowed(fragment, location, id, null);
        }
        location = null;
    }

    /**
     * Subclass hooks: request codes that route results back, the step run once an id is known, and
     * the dialog titles.
     */
    protected abstract int getRequestCodeAskHowToInstall();
    protected abstract int getRequestCodeScanrQr();
    protected abstract int getRequestCodeWriteId();
    protected abstract void onDeviceIdKnowed(T fragment, Location location, String deviceId, String technicalVerion);
    protected abstract String getHowToInstallTitleDialog(T fragment);
    protected abstract String getWriteIdTitleDialog(T fragment);
}
