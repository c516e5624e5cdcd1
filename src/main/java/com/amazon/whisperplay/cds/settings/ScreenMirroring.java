/*
 * Runs the screen-mirroring device picker screen. It builds a lifecycle manager and a UI state
 * manager from one factory, forwards the activity's create, pause, resume and destroy events to
 * them, and registers itself as the state manager's listener. Callbacks from the state manager
 * drive three areas: the footer (progress bar, refresh button and status text), the device list
 * fragment, and an optional selected-device summary panel. The field mUIState holds the last
 * reported UI state. While that state is DEVICE_SELECTED, other devices are hidden, and newly
 * added ones are not shown until the state changes.
 */
package com.amazon.whisperplay.cds.settings;

import amazon.widget.HeaderActionBar;
import amazon.widget.HeaderActionBar.NavigationSetting;
import amazon.widget.HeaderActionBar.OnHeaderActionBarClickListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.settings.mgr.CdsManagerFactory;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.ICdsLifecycleManager;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsUIState;
import com.amazon.whisperplay.cds.settings.util.CdsSettingsUtils;

import java.util.Collection;
import java.util.List;

/**
 * The CDS Settings UI e.g. Screen Mirroring. This Activity sets up the UI layer and passes state
 * information out to the subcomponents e.g. refresh button and device list.
 */
public class ScreenMirroring extends PreferenceActivity implements ICdsUIStateManager.Listener {
	private static final String TAG = "ScreenMirroring";
	/**
	 * A single static Intent shared by every instance; the header's up navigation sets its flags
	 * and starts it.
	 */
	private static final Intent DISPLAY_SOUNDS_INTENT_TABLET = new Intent(
			"com.android.settings.DISPLAY_SOUND_SETTINGS");
	private ICdsLifecycleManager mLifecycleManager;
	private ICdsUIStateManager mUIStateManager;
	private RelativeLayout footerView;
	private View progressBarSearching;
	private Button buttonRefresh;
	private TextView textViewStatus;
	/**
	 * Status text that displaySearchAgain shows. updateSearchAgainDeviceNumberText changes it, and
	 * only when the layout has no dedicated no-device indicator; otherwise it stays as it is.
	 */
	private String mSearchAgainLabel = "";

	private TextView selectedDeviceTitle;
	private TextView selectedDeviceSummary;
	private Button cancelButton;
	/**
	 * setStatusViewVisible swaps the idle summary for the selected summary.
	 * shouldDisplayStatusView treats a null selected container as "this layout has no summary
	 * panel".
	 */
	private ViewGroup summaryIdleContainer;
	private ViewGroup summarySelectedContainer;

	/**
	 * May be null when the layout lacks it; in that case the empty-list case is reported through
	 * mSearchAgainLabel instead.
	 */
	private View noDeviceFoundIndicator;

	/**
	 * Starts as INITIALIZING and is overwritten on each uiStateChanged call. deviceAdded reads it
	 * under the activity's lock to decide whether to show new devices.
	 */
	private CdsUIState mUIState = CdsUIState.INITIALIZING;
	private MirroringPreferenceFragment fragmentDeviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_picker);

		CdsManagerFactory factory = new CdsManagerFactory(this);
		mLifecycleManager = factory.getLifecycleManager();
		mUIStateManager = factory.getUIStateManager();
		// The lifecycle manager is initialized and told of creation before this activity registers
		// as the UI state listener.
		mLifecycleManager.initialize(ScreenMirroring.this);
		mLifecycleManager.onActivityCreate();
		mUIStateManager.addListener(this);

		// update list of devices
		fragmentDeviceList = (MirroringPreferenceFragment) getFragmentManager()
				.findFragmentById(R.id.device_list_fragment);
		// The cast assumes the layout hosts a MirroringPreferenceFragment under this id. The
		// fragment is handed the same state manager that drives this activity.
		fragmentDeviceList.setUIStateManager(mUIStateManager);

		// Summary views
		summaryIdleContainer = (ViewGroup) findViewById(R.id.mirroring_summary);
		summarySelectedContainer = (ViewGroup) findViewById(R.id.mirroring_summary_selected);

		// footer status and indeterminate progress bar
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);
		footerView = (RelativeLayout) findViewById(R.id.footer);
		noDeviceFoundIndicator = findViewById(R.id.no_devices_dedicated);

		// footer button
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.debug(TAG, "buttonRefresh clicked");
				// The refresh button is only visible after a completed search, because
				// displaySearching and displayWifiNotAvailable both hide it.
				mUIStateManager.startSearching();
			}
		});
		progressBarSearching = findViewById(R.id.progressBarSearching);

		// Bottom selected device status
		selectedDeviceTitle = (TextView) findViewById(R.id.selected_device_title);
		selectedDeviceSummary = (TextView) findViewById(R.id.selected_device_summary);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		// The cancel button is optional in the layout; when present, it ends the current
		// connection through the state manager.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.debug(TAG, "Stop mirroring");
					endConnection();
				}
			});
		}

		// header layout
		View headerGeneric = findViewById(R.id.header);
		// Layouts may lack the header or use another view type; both cases are only logged and
		// setup continues.
		if (headerGeneric != null) {
			if (headerGeneric instanceof HeaderActionBar) {
				HeaderActionBar headerView = (HeaderActionBar) headerGeneric;
				headerView.setTitle(getString(R.string.app_name));
				headerView.setNavigationSetting(NavigationSetting.UP);
				headerView
						.setOnHeaderActionBarClickListener(new OnHeaderActionBarClickListener() {
							@Override
							public void onNavigationClick(NavigationSetting navigationSetting) {
								// Up navigation tries to open the display and sound settings with
								// CLEAR_TOP. A missing target activity is only logged.
								try {
									DISPLAY_SOUNDS_INTENT_TABLET
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(DISPLAY_SOUNDS_INTENT_TABLET);
								} catch (ActivityNotFoundException e) {
									Log.debug(TAG,
											"Display & Sounds tablet settings intent not found -- finishing activity");
								}

								// Runs whether or not the settings activity was found, so up
								// navigation always closes this screen.
								finish();
							}

							@Override
							public void onActionClick(MenuItem menuItem) {

							}
						});
			} else {
				Log.error(TAG, "Header view not a class we expected");
			}
		} else {
			Log.error(TAG, "Header view not found");
		}

	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the lifecycle manager hears of destruction, so state
		// callbacks stop reaching this activity.
		mUIStateManager.removeListener(this);
		mLifecycleManager.onActivityDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLifecycleManager.onActivityPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLifecycleManager.onActivityResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the cloud toggle is not allowed, this method adds no items and only defers to the
		// superclass.
		if (CdsSettingsUtils.isCloudDeviceToggleAllowed()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.options, menu);

			final MenuItem cloudItem = menu
					.findItem(R.id.toggleCloudItem);
			cloudItem.setCheckable(true);

			SharedPreferences sp = getSharedPreferences(
					"CdsSettings", Context.MODE_PRIVATE);
			// An unset preference falls back to the utility default. onOptionsItemSelected uses
			// the same default, so the checkmark and the stored value agree.
			boolean showingCloud = sp.getBoolean(
					"DISPLAY_CLOUD_DEVICES",
					CdsSettingsUtils.getCloudDeviceToggleDefaultValue());
			cloudItem.setChecked(showingCloud);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.toggleCloudItem == item.getItemId()) {
			SharedPreferences sp = getSharedPreferences(
					"CdsSettings", Context.MODE_PRIVATE);
			boolean showingCloud = sp.getBoolean("DISPLAY_CLOUD_DEVICES",
					CdsSettingsUtils.getCloudDeviceToggleDefaultValue());
			// Flips the stored flag and the checkmark together. For example, a stored false
			// becomes true and the item becomes checked; apply writes the change asynchronously.
			sp.edit().putBoolean("DISPLAY_CLOUD_DEVICES", !showingCloud)
					.apply();

			item.setChecked(!showingCloud);
		}
		return super.onOptionsItemSelected(item);
	}

	// ///////////////////////////////////
	// Callbacks
	// ////////////////////////////////////

	public void deviceAdded(DeviceModel device) {
		Log.info(TAG, "deviceAdded: "
				+ (null == device ? "<null device>" : device
						.getInfoFriendlyDescription()));
		Log.debug(TAG, "added device "
				+ (null == device ? "<null device>" : device.getDeviceMAC()));
		boolean addDevice = true;
		// Locks the activity itself, the same monitor the synchronized methods below use.
		synchronized (this) {
			if (mUIState == CdsUIState.DEVICE_SELECTED) {
				// don't add devices when we have a device selected.
				addDevice = false;
			}
		}
		// Devices found while one is selected are skipped here. revealAllDevices adds every
		// discovered device back when the selected state ends.
		if (addDevice) {
			fragmentDeviceList.addDevicePreference(device);
		}
		// Keeps the no-device indicator or label in step with the new device count.
		refreshSearchAgainTextIfNeeded();
	}

	@Override
	public void deviceChanged(DeviceModel device) {
		Log.info(TAG, "deviceChanged: " + device);
		// The fragment updates the entry for this device in place; the device is passed on without
		// a null check.
		fragmentDeviceList.updateDeviceStatus(device);
	}

	public void deviceRemoved(DeviceModel device) {
		Log.info(TAG, "deviceRemoved: "
				+ (null == device ? "<null device>" : device
						.getInfoFriendlyDescription()));
		Log.debug(TAG,
				"removed device "
						+ (null == device ? "<null device>" : device
								.getDeviceMAC()));
		// Unlike additions, removals are applied even while a device is selected.
		fragmentDeviceList.removeDevicePreference(device);
		refreshSearchAgainTextIfNeeded();
	}

	@Override
	public void selectedDeviceStateChanged(CdsSelectedDeviceState deviceState) {
		Log.info(TAG, "selectedDeviceStateChanged: "
				+ deviceState.getStringValue());
		// Refreshes the summary panel and the fragment's device status for the new connection
		// state.
		updateSelectedDeviceStatus();
		if (shouldDisplayStatusView()) {
			setupStatusView(mUIStateManager);
		}
	}

	@Override
	public void uiStateChanged(CdsUIState uiState, DeviceModel dev) {
		Log.info(TAG, "uiStateChanged:"
				+ CdsSettingsUtils.getUIStateString(mUIState) + "->"
				+ CdsSettingsUtils.getUIStateString(uiState));
		Log.debug(TAG, "uiStateChanged: device: " + dev);
		// The previous state is captured before it is overwritten, so each case can tell whether
		// it is leaving DEVICE_SELECTED and must restore the full list.
		CdsUIState lastState = mUIState;
		mUIState = uiState;
		switch (uiState) {
		case DEVICE_SELECTED:
			// Entering the selected state hides the footer, so search controls are not offered
			// while a device is connected or connecting.
			enterSelectedState();
			if (footerView.getVisibility() != View.GONE) {
				footerView.setVisibility(View.GONE);
			}

			break;
		case INITIALIZING:
			// INITIALIZING also hides the footer. It leaves the selected state first if it came
			// from there.
			if (lastState == CdsUIState.DEVICE_SELECTED) {
				exitSelectedState();
			}

			if (footerView.getVisibility() != View.GONE) {
				footerView.setVisibility(View.GONE);
			}
			break;
		case SEARCHING:
			if (lastState == CdsUIState.DEVICE_SELECTED) {
				exitSelectedState();
			}
			// The search states show the footer. Each case first sets its own progress bar, button
			// and text.
			displaySearching();
			if (footerView.getVisibility() != View.VISIBLE) {
				footerView.setVisibility(View.VISIBLE);
			}
			break;
		case SEARCH_COMPLETED:
			if (lastState == CdsUIState.DEVICE_SELECTED) {
				exitSelectedState();
			}
			// The count is refreshed first so that displaySearchAgain shows the current label.
			updateSearchAgainDeviceNumberText();
			displaySearchAgain();
			if (footerView.getVisibility() != View.VISIBLE)
				footerView.setVisibility(View.VISIBLE);
			break;
		case WIFI_NOT_AVAILABLE:
			if (lastState == CdsUIState.DEVICE_SELECTED) {
				exitSelectedState();
			}
			// No search controls are shown without Wi-Fi; only the status text explains the state.
			displayWifiNotAvailable();
			if (footerView.getVisibility() != View.VISIBLE) {
				footerView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			Log.info(TAG, "uiStateChanged -- unknown state:" + uiState);
			break;
		}
	}

	public void hdcpFailure(DeviceModel dev) {
		// The dialog cannot be cancelled by back or outside touch; only its positive button closes
		// it.
		Dialog alert = buildDialog(
				getResources().getString(R.string.hdcp_error_title),
				getResources().getString(R.string.hdcp_error_message),
				getResources()
						.getString(R.string.hdcp_error_positivebutton),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	public synchronized void startConnection(String deviceMAC) {
		Log.debug(TAG, "startConnection() -- " + deviceMAC);
		// Only asks the manager to select the device by MAC address. The UI changes when the
		// manager reports back through the listener callbacks.
		mUIStateManager.selectDevice(deviceMAC);
	}

	public synchronized void endConnection() {
		Log.debug(TAG, "endConnection()");
		mUIStateManager.endConnection();
	}

	public void launchHelpIntent() {
		// The help address comes from a string resource and opens with ACTION_VIEW. If no activity
		// can handle it, the failure is only logged.
		Uri helpUri = Uri.parse(getString(R.string.mirroring_help_uri));
		Log.debug(TAG, "helpUri: " + helpUri);
		Intent i = new Intent(Intent.ACTION_VIEW, helpUri);
		Log.info(TAG, "Starting csapp activity");
		try {
			startActivity(i);
		} catch (ActivityNotFoundException notFound) {
			Log.error(TAG,
					"Unable to start csapp activity -- activity not found");
		}
	}

	// ///////////////////////////////////
	// Private methods
	// ////////////////////////////////////

	private String mAccessibilityStatus = "";

	private void announceStatusUpdateForAccessibility(String statusString,
			View view) {
		// Announces only when the text differs from the last announcement. For example, two calls
		// in a row with the same string produce one announcement.
		if (!mAccessibilityStatus.equals(statusString)) {
			mAccessibilityStatus = statusString;
			view.announceForAccessibility(mAccessibilityStatus);
		}
	}

	private void displaySearchAgain() {
		Log.debug(TAG, "displaySearchAgain()");
		progressBarSearching.setVisibility(View.GONE);
		int visibilityBefore = buttonRefresh.getVisibility();
		buttonRefresh.setVisibility(View.VISIBLE);
		textViewStatus.setText(mSearchAgainLabel);
		View dedicatedSearchingTextView = findViewById(R.id.progressBarStatus);
		if (dedicatedSearchingTextView != null) {
			dedicatedSearchingTextView.setVisibility(View.GONE);
		}
		// The label is announced only when the refresh button was not already visible, that is, on
		// the change into this state rather than on every count update.
		if (visibilityBefore != View.VISIBLE) {
			textViewStatus.announceForAccessibility(mSearchAgainLabel);
		}
	}

	private void displaySearching() {
		Log.debug(TAG, "displaySearching()");
		progressBarSearching.setVisibility(View.VISIBLE);
		buttonRefresh.setVisibility(View.GONE);
		if (noDeviceFoundIndicator != null) {
			noDeviceFoundIndicator.setVisibility(View.GONE);
		}

		View dedicatedSearchingTextView = findViewById(R.id.progressBarStatus);
		// With a dedicated searching text view, that view carries the message and the footer
		// status is cleared; without one, the status text shows it instead.
		if (dedicatedSearchingTextView != null) {
			dedicatedSearchingTextView.setVisibility(View.VISIBLE);
			textViewStatus.setText("");
		} else {
			textViewStatus.setText(getString(R.string.searching_for_devices));
		}
	}

	private synchronized void displayWifiNotAvailable() {
		Log.debug(TAG, "displayWifiNotAvailable()");
		progressBarSearching.setVisibility(View.GONE);
		buttonRefresh.setVisibility(View.GONE);
		textViewStatus.setText(getString(R.string.wifi_not_enabled));
	}

	private void enterSelectedState() {
		Log.debug(TAG, "enterSelectedState");
		// Order: refresh the status first, then hide every other device, then let the fragment
		// switch modes.
		updateSelectedDeviceStatus();
		hideUnselectedDevices();
		fragmentDeviceList.enterSelectedState();
	}

	private void exitSelectedState() {
		Log.debug(TAG, "exitSelectedState");
		updateSelectedDeviceStatus();
		// Re-adds every discovered device, including those deviceAdded skipped, before hiding the
		// summary and letting the fragment leave selected mode.
		revealAllDevices();
		if (shouldDisplayStatusView()) {
			setStatusViewVisible(false);
		}
		fragmentDeviceList.exitSelectedState();
	}

	private synchronized void hideUnselectedDevices() {
		if (shouldDisplayStatusView()) {
			setStatusViewVisible(true);
		}
		String selectedDeviceMAC = mUIStateManager.getSelectedDeviceMAC();
		// With no selected MAC, the list is left unchanged, though the summary panel may already
		// be visible.
		if (selectedDeviceMAC != null) {
			fragmentDeviceList.hideDevicesExceptSelected(selectedDeviceMAC);
		}
	}

	private synchronized void refreshSearchAgainTextIfNeeded() {
		updateSearchAgainDeviceNumberText();
		// Uses the manager's current state rather than mUIState, so the label is redrawn only
		// while the manager reports a completed search.
		if (mUIStateManager.getUiState() == CdsUIState.SEARCH_COMPLETED) {
			displaySearchAgain();
		}
	}

	private void revealAllDevices() {
		Log.debug(TAG, "revealAllDevices");
		List<DeviceModel> deviceModels = mUIStateManager
				.getDiscoveredDevices();
		// Adds each device that the manager currently reports as discovered.
		for (DeviceModel device : deviceModels) {
			fragmentDeviceList.addDevicePreference(device);
		}
	}

	private synchronized void setStatusViewVisible(boolean isVisible) {
		if (shouldDisplayStatusView()) {
			// True hides the idle summary and the device list and shows the selected summary,
			// filled in first. False does the reverse.
			if (isVisible) {
				setupStatusView(mUIStateManager);
				summaryIdleContainer.setVisibility(View.GONE);
				View fragView = fragmentDeviceList.getView();
				if (fragView != null) {
					fragView.setVisibility(View.GONE);
				}
				summarySelectedContainer.setVisibility(View.VISIBLE);
			} else {
				summaryIdleContainer.setVisibility(View.VISIBLE);
				View fragView = fragmentDeviceList.getView();
				if (fragView != null) {
					fragView.setVisibility(View.VISIBLE);
				}
				summarySelectedContainer.setVisibility(View.GONE);
			}
		}
	}

	private void setupStatusView(ICdsUIStateManager mgr) {
		if (shouldDisplayStatusView()) {
			String devMac;
			CdsSelectedDeviceState deviceState;
			Collection<DeviceModel> devices;
			// The selected MAC, connection state and device list are read while holding mgr's
			// monitor. The panel is then filled in outside that lock.
			synchronized (mgr) {
				devMac = mUIStateManager.getSelectedDeviceMAC();
				deviceState = mUIStateManager.getSelectedDeviceState();
				devices = mUIStateManager.getDiscoveredDevices();
			}
			setupStatusView(devMac, deviceState, devices);
		}
	}

	private synchronized void setupStatusView(String selectedDeviceMAC,
			CdsSelectedDeviceState deviceState, Collection<DeviceModel> devices) {
		if (shouldDisplayStatusView()) {
			// Find the title from the device list if possible.
			String friendlyName = "";
			// Uses the first device whose MAC matches. The title stays empty when none matches,
			// for example after the device has gone from the list.
			for (DeviceModel device : devices) {
				if (device.matchesDeviceMAC(selectedDeviceMAC)) {
					friendlyName = device.getFriendlyName();
					break;
				}
			}

			selectedDeviceTitle.setText(friendlyName);
			selectedDeviceSummary.setText(CdsSettingsLayoutUtils
					.getStatusStringForDeviceState(this, deviceState));
			cancelButton.setText(CdsSettingsLayoutUtils
					.getCancelButtonLabelForDeviceState(this, deviceState));
			cancelButton.setVisibility(CdsSettingsLayoutUtils
					.getCancelButtonVisibilityForDeviceState(this, deviceState));

			// The summary's content description is its displayed text passed through deellipsize.
			String contentDesc = CdsSettingsLayoutUtils
					.deellipsize("" + selectedDeviceSummary.getText());
			Log.debug(TAG, "Setting status content description: "
					+ contentDesc);
			selectedDeviceSummary.setContentDescription(contentDesc);
			String accessibilityString = CdsSettingsLayoutUtils
					.getAccessibilityStringForDeviceState(this, deviceState,
							friendlyName);
			// The spoken string combines the connection state and the device name. It is announced
			// only when it changes.
			announceStatusUpdateForAccessibility(accessibilityString,
					selectedDeviceSummary);
		}
	}

	private boolean shouldDisplayStatusView() {
		// The selected summary container decides whether this layout supports the status panel.
		// Every method that touches the panel checks it first.
		return summarySelectedContainer != null;
	}

	private synchronized void updateSearchAgainDeviceNumberText() {
		// Example: with 0 devices and the indicator GONE, it becomes VISIBLE and its content
		// description is announced. With 3 devices, it is set to GONE. Layouts without the
		// indicator set mSearchAgainLabel instead, to the empty-list string or to "".
		if (mUIStateManager.getNumDiscoveredDevices() == 0) {
			if (noDeviceFoundIndicator != null) {
				int oldVisibility = noDeviceFoundIndicator.getVisibility();
				noDeviceFoundIndicator.setVisibility(View.VISIBLE);
				if (oldVisibility != noDeviceFoundIndicator.getVisibility()) {
					// announce layout changed
					noDeviceFoundIndicator
							.announceForAccessibility(noDeviceFoundIndicator
									.getContentDescription());
				}
				noDeviceFoundIndicator.setVisibility(View.VISIBLE);
			} else {
				mSearchAgainLabel = getString(R.string.device_list_empty);
			}
		} else { // at least one device discovered
			if (noDeviceFoundIndicator != null) {
				noDeviceFoundIndicator.setVisibility(View.GONE);
			} else {
				mSearchAgainLabel = "";
			}
		}
	}

	synchronized private void updateSelectedDeviceStatus() {
		// Fills the summary panel from the manager's current values, then asks the fragment to
		// update its device status with a null device.
		setupStatusView(mUIStateManager);

		fragmentDeviceList.updateDeviceStatus(null);
	}

	private Dialog buildDialog(String title, String msg,
			String positiveButtonString,
			DialogInterface.OnClickListener listener) {
		// platform alert dialog theme resources
		Context context = new ContextThemeWrapper(this, 34209911);
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				34209914);
		builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(positiveButtonString, listener);

		AlertDialog dialog = builder.create();
		// The window is typed as a system alert, which Android shows above ordinary application
		// windows.
		dialog.getWindow().setType(
				LayoutParams.TYPE_SYSTEM_ALERT);

		return dialog;
	}

	/**
	 * A click calls disableHdcpOnce with the stored context and shows a short toast for success or
	 * failure. No other state is kept.
	 */
	static class DisableHdcpOnceClickListener implements OnClickListener {

		Context context;

		public DisableHdcpOnceClickListener(Context ctx) {
			context = ctx;
		}

		public void onClick(View v) {
			if (CdsSettingsUtils.disableHdcpOnce(context)) {
				Toast.makeText(context, R.string.disable_hdcp_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.disable_hdcp_failed_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
