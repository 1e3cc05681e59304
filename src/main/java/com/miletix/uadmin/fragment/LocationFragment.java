/*
 * Shows the maintenance information for one location of a zone and project, and lets the user
 * uninstall or replace the location's device and sensor from the options menu. Each menu action
 * opens a YesNoDialog whose answer comes back through onActivityResult under its own request code.
 * A yes answer either starts a background task or hands control to the installation helpers, which
 * gather the new ids and call back installDevice or installSensor. When a task ends, its result is
 * shown as a toast and the data is reloaded, and the finished load rebuilds the menu. Fields such
 * as replaceSensorTooAction and the pending sensor values carry a multi-step replacement across
 * dialogs, so they are saved with the instance state.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.miletix.uadmin.R;
import com.miletix.uadmin.adapter.MaintenanceInfoAdapter;
import com.miletix.uadmin.dialog.YesNoDialog;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.MaintenanceInfo;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.helper.InstallationDeviceHelper;
import com.miletix.uadmin.helper.InstallationSensorHelper;
import com.miletix.uadmin.task.MaintenanceInfoLoader;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.ReplaceDeviceAndSensorTask;
import com.miletix.uadmin.task.ReplaceDeviceTask;
import com.miletix.uadmin.task.ReplaceSensorTask;
import com.miletix.uadmin.task.UninstallDeviceTask;
import com.miletix.uadmin.task.UninstallSensorTask;

/**
 * Loaded data is a pair of the refreshed Location and its MaintenanceInfo. The two helper
 * interfaces are the callbacks through which the installation helpers deliver the ids they obtain.
 */
public class LocationFragment extends MiletixFragment<Pair<Location, MaintenanceInfo>> implements
		InstallationDeviceHelper.InstallationDevice, InstallationSensorHelper.InstallationSensor {
	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate;
	 * ARG_TECHNICAL_CODE stores newTechnicalVerion.
	 */
	private static final String ARG_REPLACE_SENSOR_TOO_ACTION = "com.miletix.uadmin.fragment.ARG_REPLACE_SENSOR_TOO_ACTION";
	private static final String ARG_NEW_SENSOR_ID = "com.miletix.uadmin.fragment.ARG_NEW_SENSOR_ID";
	private static final String ARG_SENSOR_CODE = "com.miletix.uadmin.fragment.ARG_SENSOR_CODE";
	private static final String ARG_INSTALLATION_DEVICE_HELPER = "com.miletix.uadmin.fragment.ARG_INSTALLATION_DEVICE_HELPER";
	private static final String ARG_INSTALLATION_SENSOR_HELPER = "com.miletix.uadmin.fragment.ARG_INSTALLATION_SENSOR_HELPER";
	private static final String ARG_TECHNICAL_CODE = "com.miletix.uadmin.fragment.ARG_TECHNICAL_CODE";
	/**
	 * Request codes for this fragment's own dialogs. They share one switch with the helper request
	 * codes in onActivityResult, so any equal constant values would be rejected there as duplicate
	 * case labels.
	 */
	private static final int REQUEST_CODE_CONFIRM_UNINSTALL_DEVICE = 1;
	private static final int REQUEST_CODE_CONFIRM_UNINSTALL_SENSOR = 2;
	private static final int REQUEST_CODE_CONFIRM_REPLACE_DEVICE = 3;
	private static final int REQUEST_CODE_CONFIRM_REPLACE_SENSOR = 4;
	private static final int REQUEST_CODE_REPLACE_SENSOR_TOO = 5;
	/**
	 * Read from the arguments in onCreate; location is replaced by each finished load.
	 */
	private Project project;
	private Zone zone;
	private Location location;
	private InstallationDeviceHelper<LocationFragment> installationDeviceHelper;
	private InstallationSensorHelper<LocationFragment> installationSensorHelper;
	/**
	 * Null means a plain replacement. replaceSensor means the sensor is replaced before the
	 * device, and keepSensor means only the device changes while the current sensor is carried
	 * over.
	 */
	private ReplaceSensorToo replaceSensorTooAction;
	/**
	 * Values of the new sensor, held by installSensor during a combined replacement until
	 * installDevice sends them with the new device.
	 */
	private String newSensorId;
	private String newTechnicalVerion;
	private String sensorCode;

	public static LocationFragment newInstance(Project project, Zone zone, Location location) {
		LocationFragment fragment = new LocationFragment();
		fragment.setArguments(getCallingArguments(project, zone, location));
		return fragment;
	}

	/**
	 * The keys are inherited from MiletixFragment. onCreate reads the same three Parcelables back.
	 */
	private static Bundle getCallingArguments(Project project, Zone zone, Location location) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_PROJECT, project);
		args.putParcelable(ARG_ZONE, zone);
		args.putParcelable(ARG_LOCATION, location);
		return args;
	}

	@Override
	protected int getEmptyText() {
		return R.string.prompt_no_maintenance_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onLoadFinished2 writes each freshly loaded location back into these arguments, so a
		// recreated fragment starts from the last loaded location and not the original one.
		Bundle arguments = getArguments();
		project = arguments.getParcelable(ARG_PROJECT);
		zone = arguments.getParcelable(ARG_ZONE);
		location = arguments.getParcelable(ARG_LOCATION);
		// A saved state means a replacement may be in progress across dialogs, so the helpers and
		// the pending values are restored rather than recreated.
		if (savedInstanceState != null) {
			installationDeviceHelper = savedInstanceState.getParcelable(ARG_INSTALLATION_DEVICE_HELPER);
			installationSensorHelper = savedInstanceState.getParcelable(ARG_INSTALLATION_SENSOR_HELPER);
			replaceSensorTooAction = savedInstanceState.getParcelable(ARG_REPLACE_SENSOR_TOO_ACTION);
			newSensorId = savedInstanceState.getString(ARG_NEW_SENSOR_ID);
			newTechnicalVerion = savedInstanceState.getString(ARG_TECHNICAL_CODE);
			sensorCode = savedInstanceState.getString(ARG_SENSOR_CODE);
		}
		else {
			installationDeviceHelper = new InstallationDeviceHelper<>();
			installationSensorHelper = new InstallationSensorHelper<>();
			replaceSensorTooAction = null;
			newSensorId = null;
			sensorCode = null;
		}
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				location.getPomDesc() + " - " + zone.toString() + " - " + project.toString());
		// Loader id 0 with forceRefresh false. The progress indicator shown next is hidden again
		// in onLoadFinished2.
		getLoaderManager().initLoader(0, createArgsLoader(false), this);
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARG_INSTALLATION_DEVICE_HELPER, installationDeviceHelper);
		outState.putParcelable(ARG_INSTALLATION_SENSOR_HELPER, installationSensorHelper);
		outState.putParcelable(ARG_REPLACE_SENSOR_TOO_ACTION, replaceSensorTooAction);
		outState.putString(ARG_NEW_SENSOR_ID, newSensorId);
		outState.putString(ARG_TECHNICAL_CODE, newTechnicalVerion);
		outState.putString(ARG_SENSOR_CODE, sensorCode);
	}

	private int getTitle() {
		return R.string.action_maintenance;
	}

	@Override
	protected Bundle createArgsLoader(boolean forceRefresh) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
		bundle.putString(ARG_PROJECT, project.getId());
		bundle.putInt(ARG_ZONE, zone.getId());
		bundle.putString(ARG_LOCATION, location.getId());
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.location_menu, menu);
		// The uninstall and replace entries are added only when a device is installed, and the
		// sensor entries only when the location can have a sensor and has one. The menu is rebuilt
		// after every load.
		if (location.getDeviceId() != null) {
			menu.add(0, R.id.action_uninstall_device, 0, R.string.action_uninstall_device).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.id.action_replace, 0, R.string.action_replace_device).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			if (location.canHaveSensor() && location.getSensorId() != null) {
				menu.add(0, R.id.action_uninstall_sensor, 0, R.string.action_uninstall_sensor).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, R.id.action_replace_sensor, 0, R.string.action_replace_sensor).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Assumed handled unless the item falls through to the superclass.
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			break;
		case R.id.action_uninstall_device:
			askUninstallDevice();
			break;
		case R.id.action_uninstall_sensor:
			askUninstallSensor();
			break;
		case R.id.action_replace:
			askReplaceDevice();
			break;
		case R.id.action_replace_sensor:
			askReplaceSensor();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * The answer arrives in onActivityResult as REQUEST_CODE_CONFIRM_REPLACE_SENSOR.
	 */
	private void askReplaceSensor() {
		YesNoDialog
				.newInstance(this, REQUEST_CODE_CONFIRM_REPLACE_SENSOR,
						getString(R.string.title_confirm_replace_sensor_dialog),
						getString(R.string.message_confirm_replace_sensor_dialog, location.getDeviceId()))
				.show(getFragmentManager(), null);
	}

	private void askReplaceDevice() {
		YesNoDialog
				.newInstance(this, REQUEST_CODE_CONFIRM_REPLACE_DEVICE,
						getString(R.string.title_confirm_replace_device_dialog),
						getString(R.string.message_confirm_replace_device_dialog, location.getDeviceId()))
				.show(getFragmentManager(), null);
	}

 	/**
 	 * The helper collects the new sensor's data and then calls installSensor, which runs
 	 * ReplaceSensorTask when replaceSensorTooAction is null.
 	 */
 	private void replaceSensor() {
 		installationSensorHelper.askHowToInstall(this, location);
	}

	private void replaceDevice() {
		// With a sensor attached, the user is first asked whether to replace it too; the answer
		// comes back under REQUEST_CODE_REPLACE_SENSOR_TOO.
		if (location.canHaveSensor() && location.getSensorId() != null) {
			YesNoDialog
					.newInstance(this, REQUEST_CODE_REPLACE_SENSOR_TOO, getString(R.string.title_replace_sensor_too_dialog),
							getString(R.string.message_replace_sensor_too_dialog))
					.show(getFragmentManager(), null);
		}
		else {
			installationDeviceHelper.askHowToInstall(this, location);
		}
		// Cleared so that a plain device replacement reaches the ReplaceDeviceTask branch of
		// installDevice. It is set again only when the sensor-too dialog is answered.
		replaceSensorTooAction = null;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the confirmation dialogs, only RESULT_OK with EXTRA_ANSWER true goes on. A cancelled
		// dialog or a no answer changes nothing.
		switch (requestCode) {
		case REQUEST_CODE_CONFIRM_UNINSTALL_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
					uninstallDevice();
				}
			}
			break;
		case REQUEST_CODE_CONFIRM_UNINSTALL_SENSOR:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
					uninstallSensor();
				}
			}
			break;
		case REQUEST_CODE_CONFIRM_REPLACE_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
					replaceDevice();
				}
			}
			break;
		case REQUEST_CODE_CONFIRM_REPLACE_SENSOR:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
					replaceSensor();
				}
			}
			break;
		// Yes sets replaceSensor and starts with the sensor helper; installSensor then stores the
		// sensor values and opens the device helper. No sets keepSensor and goes straight to the
		// device helper. Either way, installDevice uses the flag to choose the combined task.
		case REQUEST_CODE_REPLACE_SENSOR_TOO:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false)) {
					replaceSensorTooAction = ReplaceSensorToo.replaceSensor;
					installationSensorHelper.askHowToInstall(this, location);
				}
				else {
					replaceSensorTooAction = ReplaceSensorToo.keepSensor;
					installationDeviceHelper.askHowToInstall(this, location);
				}
			}
			break;
		// request codes used by the installation helpers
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
		case InstallationDeviceHelper.REQUEST_CODE_IS_THERE_CAR_DEVICE:
			installationDeviceHelper.onIsThereCarSelected(this, resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void askUninstallDevice() {
		// Both branches use the same request code and lead to the same uninstallDevice. Only the
		// dialog text differs when a sensor is attached.
		if (location.canHaveSensor() && location.getSensorId() != null) {
			YesNoDialog.newInstance(this, REQUEST_CODE_CONFIRM_UNINSTALL_DEVICE,
					getString(R.string.title_confirm_uninstall_device_with_sensor_dialog),
					getString(R.string.message_confirm_uninstall_device_with_sensor_dialog, location.getDeviceId()))
					.show(getFragmentManager(), null);
		}
		else {
			YesNoDialog.newInstance(this, REQUEST_CODE_CONFIRM_UNINSTALL_DEVICE,
					getString(R.string.title_confirm_uninstall_device_dialog),
					getString(R.string.message_confirm_uninstall_device_dialog, location.getDeviceId()))
					.show(getFragmentManager(), null);
		}
	}

	private void uninstallDevice() {
		// The result is delivered only while the fragment still has an activity, because the task
		// can finish after the fragment is detached.
		new UninstallDeviceTask(getActivity()) {
			@Override
			protected void onPostExecute(Boolean result) {
				Activity activity = LocationFragment.this.getActivity();
				if (activity != null) {
					LocationFragment.this.onUninstalledDevice(result);
				}
			}
		}.execute(location.getId(), location.getDeviceId());
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Hides the progress indicator shown by uninstallDevice, reports success or failure, and
	 * reloads so the menu and list reflect the change.
	 */
	private void onUninstalledDevice(Boolean result) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		int resString;
		if (result) {
			resString = R.string.prompt_uninstall_device_ok;
			refresh();
		}
		else {
			resString = R.string.prompt_uninstall_device_ko;
		}
		Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
		refresh();
	}

	/**
	 * The answer comes back under REQUEST_CODE_CONFIRM_UNINSTALL_SENSOR. Only the location id is
	 * sent to the task.
	 */
	private void askUninstallSensor() {
		YesNoDialog
				.newInstance(this, REQUEST_CODE_CONFIRM_UNINSTALL_SENSOR,
						getString(R.string.title_confirm_uninstall_sensor_dialog),
						getString(R.string.message_confirm_uninstall_sensor_dialog, location.getDeviceId()))
				.show(getFragmentManager(), null);
	}

	private void uninstallSensor() {
		new UninstallSensorTask(getActivity()) {
			@Override
			protected void onPostExecute(Boolean result) {
				Activity activity = LocationFragment.this.getActivity();
				if (activity != null) {
					LocationFragment.this.onUninstalledSensor(result);
				}
			}
		}.execute(location.getId());
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Same handling as onUninstalledDevice, but with the sensor messages.
	 */
	private void onUninstalledSensor(Boolean result) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		int resString;
		if (result) {
			resString = R.string.prompt_uninstall_sensor_ok;
			refresh();
		}
		else {
			resString = R.string.prompt_uninstall_sensor_ko;
		}
		Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
		refresh();
	}

	@Override
	public void installDevice(Location location, String deviceId, String technicalVerion, Boolean car) {
		if (replaceSensorTooAction == null) {
			new ReplaceDeviceTask(getActivity(), location.getId(), location.getDeviceId(), deviceId, technicalVerion, car) {
				@Override
				protected void onPostExecute(Boolean result) {
					Activity activity = LocationFragment.this.getActivity();
					if (activity != null) {
						LocationFragment.this.onReplacedDevice(result);
					}
				}
			}.execute();
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		else if (replaceSensorTooAction == ReplaceSensorToo.keepSensor) {
			// keepSensor re-sends the current sensor id with a null technical version and the
			// location's device type code.
			new ReplaceDeviceAndSensorTask(getActivity(), location.getId(), location.getDeviceId(), deviceId, technicalVerion, car,
					location.getSensorId(), null, location.getDeviceType().getCode()) {
				@Override
				protected void onPostExecute(Boolean result) {
					Activity activity = LocationFragment.this.getActivity();
					if (activity != null) {
						LocationFragment.this.onReplacedDevice(result);
					}
				}
			}.execute();
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			// Reset so that the next replacement starts as a plain one.
			replaceSensorTooAction = null;
		}
		else {
			// Uses the sensor values stored by installSensor, then clears them so they cannot leak
			// into a later replacement.
			new ReplaceDeviceAndSensorTask(getActivity(), this.location.getId(), this.location.getDeviceId(), deviceId,
					technicalVerion, car, newSensorId, newTechnicalVerion, sensorCode) {
				@Override
				protected void onPostExecute(Boolean result) {
					Activity activity = LocationFragment.this.getActivity();
					if (activity != null) {
						LocationFragment.this.onReplacedDevice(result);
					}
				}
			}.execute();
			replaceSensorTooAction = null;
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
			newSensorId = null;
 			sensorCode = null;
		}
	}

	/**
	 * Called from each replace task's onPostExecute only while an activity is attached. The reload
	 * afterwards rebuilds the menu and the list.
	 */
	public void onReplacedDevice(boolean result) {
		Activity activity = getActivity();
		int resString;
		if (result) {
			resString = R.string.prompt_replace_device_ok;
		}
		else {
			resString = R.string.prompt_replace_device_ko;
		}
		Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
		refresh();
	}

	@Override
	public void installSensor(String pomId, String sensorId, String technicalVerion, String sensorCode) {
		if (replaceSensorTooAction == null) {
			new ReplaceSensorTask(getActivity(), pomId, sensorId, technicalVerion, sensorCode) {
				@Override
				protected void onPostExecute(Boolean result) {
					Activity activity = LocationFragment.this.getActivity();
					if (activity != null) {
						LocationFragment.this.onReplacedSensor(result);
					}
				}
			}.execute();
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
		else {
			installationDeviceHelper.askHowToInstall(this, location);
			newSensorId = sensorId;
			newTechnicalVerion = technicalVerion;
			this.sensorCode = sensorCode;
		}
	}

	public void onReplacedSensor(boolean result) {
		Activity activity = getActivity();
		int resString;
		if (result) {
			resString = R.string.prompt_replace_sensor_ok;
		}
		else {
			resString = R.string.prompt_replace_sensor_ko;
		}
		Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
		refresh();
	}

	@Override
	public Loader<MyLoader.LoaderData<Pair<Location, MaintenanceInfo>>> onCreateLoader(int id, Bundle args) {
		return new MaintenanceInfoLoader(getActivity(), args.getString(ARG_PROJECT),
				args.getInt(ARG_ZONE), args.getString(ARG_LOCATION),
				args.getBoolean(ARG_FORCE_REFRESH));
	}

	@Override
	public void onLoadFinished2(Loader<MyLoader.LoaderData<Pair<Location, MaintenanceInfo>>> loader,
			Pair<Location, MaintenanceInfo> data) {
		// The location is stored in both the field and the arguments, so a recreated fragment
		// keeps the refreshed device and sensor ids. The menu is invalidated because its entries
		// depend on those ids.
		getArguments().putParcelable(ARG_LOCATION, data.first);
		location = data.first;
		getActivity().supportInvalidateOptionsMenu();
		setListAdapter(new MaintenanceInfoAdapter(getActivity(), data.second));
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Saved in the instance state by ordinal and restored by index into values(), so the order of
	 * the constants is the encoding.
	 */
	public enum ReplaceSensorToo implements Parcelable {
		replaceSensor, keepSensor;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}

		public static final Parcelable.Creator<ReplaceSensorToo> CREATOR = new Parcelable.Creator<ReplaceSensorToo>() {
			@Override
			public ReplaceSensorToo createFromParcel(Parcel source) {
				return ReplaceSensorToo.values()[source.readInt()];
			}

			@Override
			public ReplaceSensorToo[] newArray(int size) {
				return new ReplaceSensorToo[size];
			}
		};
	}

}
