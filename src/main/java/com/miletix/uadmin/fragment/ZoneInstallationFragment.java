/*
 * Shows a zone's locations for installation work: tapping a location opens an action menu whose
 * options depend on whether the location already has a device and a sensor. Each chosen action
 * comes back through onActivityResult, which either handles it here (cancel with confirmation,
 * incidences, refresh) or hands it to one of the two helpers. The helpers chain dialogs and a QR
 * scan and finally call back installDevice or installSensor. Those callbacks start background
 * tasks whose completion hides the progress indicator, shows a toast and refreshes the location.
 * The helpers hold state between dialog steps, so they are saved and restored with the instance
 * state.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.IncidenceListActivity;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.dialog.YesNoDialog;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.helper.InstallationDeviceHelper;
import com.miletix.uadmin.helper.InstallationSensorHelper;
import com.miletix.uadmin.task.CancelInstallDeviceTask;
import com.miletix.uadmin.task.InstallDeviceTask;
import com.miletix.uadmin.task.InstallSensorTask;

import java.util.ArrayList;
import java.util.List;

public class ZoneInstallationFragment extends ZoneFragment
        implements InstallationDeviceHelper.InstallationDevice, InstallationSensorHelper.InstallationSensor {

    /**
     * Bundle keys under which the two helpers are parceled; the same key must be used in
     * onSaveInstanceState and onCreate.
     */
    private static final String ARG_INSTALLATION_DEVICE_HELPER =
            "com.miletix.uadmin.fragment.ZoneInstallationFragment.ARG_INSTALLATION_DEVICE_HELPER";
    private static final String ARG_INSTALLATION_SENSOR_HELPER =
            "com.miletix.uadmin.fragment.ZoneInstallationFragment.ARG_INSTALLATION_SENSOR_HELPER";

    /**
     * Request codes for dialogs answered by this fragment; they differ from the helpers' codes 240
     * to 247, so onActivityResult can route each result to exactly one handler.
     */
    private static final int REQUEST_CODE_ACTION_SELECTOR = 4;
    private static final int REQUEST_CODE_CONFIRM_CANCELLATION = 5;

    /**
     * Helpers that keep the location and scanned identifiers between the steps of an installation
     * flow; they are created fresh or restored in onCreate.
     */
    private InstallationDeviceHelper<ZoneInstallationFragment> installationDeviceHelper;
    private InstallationSensorHelper<ZoneInstallationFragment> installationSensorHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the helpers are restored, so a dialog or scanner result that arrives
        // later still finds the location and identifiers stored by the earlier step.
        if (savedInstanceState != null) {
            installationDeviceHelper = savedInstanceState.getParcelable(ARG_INSTALLATION_DEVICE_HELPER);
            installationSensorHelper = savedInstanceState.getParcelable(ARG_INSTALLATION_SENSOR_HELPER);
        } else {
            installationDeviceHelper = new InstallationDeviceHelper<>();
            installationSensorHelper = new InstallationSensorHelper<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parceling the helpers keeps a pending installation flow alive across configuration
        // changes and process death.
        outState.putParcelable(ARG_INSTALLATION_DEVICE_HELPER, installationDeviceHelper);
        outState.putParcelable(ARG_INSTALLATION_SENSOR_HELPER, installationSensorHelper);
    }

    @Override
    protected void onItemClicked(Location location) {
        // The menu is built from the location's state: with no device only installing one is
        // offered; with a device, cancelling is offered, plus installing a sensor if the location
        // can have one and has none. Incidences and refresh are always added. Example: device set,
        // canHaveSensor true and sensor null gives cancelInstallDevice, installSensor, incidences,
        // refresh.
        List<Action> actions = new ArrayList<>();
        if ((location.getDeviceId() == null)) {
            actions.add(Action.installDevice);
        }
        if (location.getDeviceId() != null) {
            actions.add(Action.cancelInstallDevice);
            if (location.canHaveSensor() && location.getSensorId() == null) {
                actions.add(Action.installSensor);
            }
        }
        actions.add(Action.incidences);
        actions.add(Action.refresh);

        // The location is passed as dialog data so it comes back in the result intent; the
        // fragment keeps no selected location of its own.
        OptionSelectorDialog.newInstance(
                this,
                REQUEST_CODE_ACTION_SELECTOR,
                getString(R.string.title_select_action_dialog),
                location,
                actions.toArray(new Action[actions.size()])
        ).show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes each result by request code; any code not handled here goes to ZoneFragment.
        switch (requestCode) {
            case REQUEST_CODE_ACTION_SELECTOR:
                // Canceled menu results are ignored; only an OK result carries the location and
                // the chosen action.
                if (resultCode == Activity.RESULT_OK) {
                    Location location =
                            data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
                    Action action =
                            data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);

                    switch (action) {
                        case installDevice:
                            installationDeviceHelper.askHowToInstall(this, location);
                            break;
                        case cancelInstallDevice:
                            askCancelInstallDevice(location);
                            break;
                        case incidences:
                            openIncidences(location);
                            break;
                        case installSensor:
                            installationSensorHelper.askHowToInstall(this, location);
                            break;
                        case refresh:
                            refresh(location.getId());
                            break;
                        default:
                            throw new RuntimeException("wtf?");
                    }
                }
                break;

            case REQUEST_CODE_CONFIRM_CANCELLATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a yes answer proceeds; a missing answer extra counts as no.
                    if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
                        Location location = data.getParcelableExtra(YesNoDialog.EXTRA_DATA);
                        cancelInstallDevice(location);
                    }
                }
                break;

            // The remaining cases forward dialog and scanner results to the helper that started
            // them; the separate request codes keep the device and sensor flows apart.
            case InstallationDeviceHelper.REQUEST_CODE_METHOD_GET_ID_INSTALL_DEVICE:
                installationDeviceHelper.onHowToInstallSelected(this, resultCode, data);
                break;

            case InstallationDeviceHelper.REQUEST_CODE_SCAN_QR_DEVICE:
                installationDeviceHelper.onQrScaned(this, resultCode, data);
                break;

            case InstallationDeviceHelper.REQUEST_CODE_WRITE_ID_DEVICE:
                installationDeviceHelper.onIdWrote(this, resultCode, data);
                break;

            case InstallationSensorHelper.REQUEST_CODE_METHOD_GET_ID_INSTALL_SENSOR:
                installationSensorHelper.onHowToInstallSelected(this, resultCode, data);
                break;

            case InstallationSensorHelper.REQUEST_CODE_SCAN_QR_SENSOR:
                installationSensorHelper.onQrScaned(this, resultCode, data);
                break;

            case InstallationSensorHelper.REQUEST_CODE_WRITE_ID_SENSOR:
                installationSensorHelper.onIdWrote(this, resultCode, data);
                break;

            case InstallationSensorHelper.REQUEST_CODE_CODE_TYPE_SENSOR:
                installationSensorHelper.onSensorTypeSelected(this, resultCode, data);
                break;

            // Last step of the device flow, reached only when the device helper asked whether a
            // car is present.
            case InstallationDeviceHelper.REQUEST_CODE_IS_THERE_CAR_DEVICE:
                installationDeviceHelper.onIsThereCarSelected(this, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void askCancelInstallDevice(Location location) {
        // The location travels as dialog data so the confirmation result says which location's
        // device to cancel; the message embeds the current device id.
        YesNoDialog.newInstance(
                this,
                REQUEST_CODE_CONFIRM_CANCELLATION,
                location,
                getString(R.string.title_confirm_cancel_install_device_dialog),
                getString(R.string.message_confirm_cancel_install_device_dialog, location.getDeviceId())
        ).show(getFragmentManager(), null);
    }

    private void cancelInstallDevice(Location location) {
        // The task runs in the background with the location id; onPostExecute checks that the
        // fragment still has an activity, because it may have been detached while the request ran.
        new CancelInstallDeviceTask(getActivity()) {
            @Override
            protected void onPostExecute(Boolean result) {
                Activity activity = ZoneInstallationFragment.this.getActivity();
                if (activity != null) {
                    onCanceledInstallDevice(result);
                }
            }
        }.execute(location.getId());
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * Hides the progress indicator and reports success or failure by toast, then calls refresh
     * with no location id, unlike the install callbacks, which pass the affected location's id.
     */
    private void onCanceledInstallDevice(Boolean result) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportProgressBarIndeterminateVisibility(false);
        int resString = result ? R.string.prompt_cancel_install_device_ok : R.string.prompt_cancel_install_device_ko;
        Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
        refresh();
    }

    /**
     * Opens the incidence list scoped to the current project, zone and this location.
     */
    private void openIncidences(Location location) {
        startActivity(IncidenceListActivity.getCallingIntent(
                getActivity(),
                getProject(),
                getZone(),
                location
        ));
    }

    @Override
    protected int getTitle() {
        return R.string.action_installation;
    }

    @Override
    public void installDevice(Location location, final String deviceId, String technicalVerion, Boolean car) {
        final String pomId = location.getId();
        new InstallDeviceTask(getActivity(), location.getId(), deviceId, technicalVerion, car) {
            @Override
            protected void onPostExecute(Boolean result) {
                Activity activity = ZoneInstallationFragment.this.getActivity();
                if (activity != null) {
                    onInstalledDevice(result, pomId);
                }
            }
        }.execute();
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * Runs on the main thread when an install task completes; the caller has already checked that
     * the activity is non-null. Both installDevice and installSensor route their completion here.
     */
    public void onInstalledDevice(boolean result, String pomId) {
        Activity activity = getActivity();
        ((AppCompatActivity) activity).setSupportProgressBarIndeterminateVisibility(false);
        int resString = result ? R.string.prompt_install_device_ok : R.string.prompt_install_device_ko;
        Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
        refresh(pomId);
    }

    @Override
    public void installSensor(final String pomId, String deviceId, String technicalVerion, String deviceCode) {
        new InstallSensorTask(getActivity(), pomId, deviceId, technicalVerion, deviceCode) {
            @Override
            protected void onPostExecute(Boolean result) {
                Activity activity = ZoneInstallationFragment.this.getActivity();
                if (activity != null) {
                    onInstalledDevice(result, pomId);
                }
            }
        }.execute();
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    public void onInstalledSensor(boolean result, String pomId) {
        Activity activity = getActivity();
        int resString = result ? R.string.prompt_install_device_ok : R.string.prompt_install_device_ko;
        Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
        refresh(pomId);
    }

    @Override
    protected List<DeviceStatus> getPossibleDeviceStatus() {
        return DeviceStatus.getAll();
    }
}
