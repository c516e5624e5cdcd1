/*
 * Shows the screen-mirroring device list as one DevicePreference row per device MAC, plus a
 * SummaryPreference header with status text, a tap-unlocked HDCP menu, a cloud-device switch and a
 * help link. The current selection is read from ICdsUIStateManager by getStateFromManager as an
 * immutable State snapshot. updateDeviceStatus pushes that snapshot to every row, and each row
 * applies it on the UI thread. Row clicks and stop-button taps go back to the ScreenMirroring
 * activity, which starts or ends the connection. onActivityCreated must run before the list
 * methods, because they synchronize on mDevicePrefCategory, which it sets. mUpdatingStatusLock
 * guards isInSelectedState and the per-row UI updates.
 */
package com.amazon.whisperplay.cds.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.settings.mgr.DeviceModel;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager;
import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;
import com.amazon.whisperplay.cds.settings.util.CdsSettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class MirroringPreferenceFragment extends PreferenceFragment {

    private static final String TAG = "MirroringPreferenceFragment";
    /**
     * Holds the device rows and also serves as the lock for add, remove, hide and update scans
     * over them.
     */
    private PreferenceCategory mDevicePrefCategory;
    
    private PreferenceScreen mPreferenceScreen;
    
    private String mActiveDeviceMAC;
    private ICdsUIStateManager mUIStateManager;
    /**
     * Shared by every DevicePreference and the selected-state flag, so UI updates and flag changes
     * never interleave.
     */
    private Object mUpdatingStatusLock = new Object();
    
    private DevicePreferenceFactory devicePreferenceFactory;

    
    private static final String KEY_DEVICE_LIST_CATEGORY = "mirroring_devices_category";
    private static final String KEY_SUMMARY_PREFERENCE = "mirroring_preference_summary";

    /**
     * Snapshot of the selected device's MAC and state. The mac is "" rather than null when nothing
     * is selected, so matchesDeviceMAC simply fails to match.
     */
    private class State {
        public final String mac;
        public final CdsSelectedDeviceState devState;
        public State(String mac, CdsSelectedDeviceState devState) {
            this.mac = mac;
            this.devState = devState;
        }
    }
    
	// At the very beginning we are not in the selected state.
    private boolean isInSelectedState = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Casts the host activity to ScreenMirroring, so hosting this fragment in any other
        // activity throws ClassCastException.
        ScreenMirroring mirroringActivity = (ScreenMirroring)getActivity();
        devicePreferenceFactory = new DevicePreferenceFactory(mirroringActivity);
        
        // The XML must be inflated before the category can be looked up by key.
        addPreferencesFromResource(R.xml.mirroring_preferences);
        
        mPreferenceScreen = getPreferenceScreen();
        
        mDevicePrefCategory = (PreferenceCategory) mPreferenceScreen.findPreference(KEY_DEVICE_LIST_CATEGORY);

        // Appends the summary header to the screen. Its key is set in its constructor so that
        // updateSummaryPreference can find it.
        mPreferenceScreen.addPreference(new SummaryPreference(mirroringActivity));

    }
    
    private class DevicePreferenceFactory {
    	
    	private Context mContext;
    	
    	public DevicePreferenceFactory(Context context) {
    		mContext = context;
    	}
    	
    	public DevicePreference getDevicePreference(DeviceModel model) {
    		return new DevicePreference(mContext, model);
    	}
    	
    }
    
    /**
     * One list row per device. Its widget views exist only after onBindView, and state changes
     * from other threads arrive through commitDeviceState.
     */
    private class DevicePreference extends Preference {
    	protected DeviceModel mModel;
    	protected View widgetContainer;
    	protected Button stopButton;
    	
    	protected ImageView widgetIcon;
    	
        public DevicePreference(Context context, DeviceModel model) {
        	super(context);
        	Log.debug(TAG, "Constructing preference for device:" + model);
        	mModel = model;
        	setWidgetLayoutResource(R.layout.device_preference_widget);
        	// Applies the manager's current state at once. The widget is not bound yet, so only
        	// the title and summary change here, and the icon and button updates are skipped by
        	// isWidgetReady.
        	updateUIElements(getStateFromManager());
        }

        
        /**
         * Posts the update to the UI thread, then notifies the hierarchy so the list rebinds. The
         * update is dropped when the fragment is detached, because getActivity returns null.
         */
        public void commitDeviceState(final State state) {
        	if (getActivity() != null) {
        		getActivity().runOnUiThread(new Runnable() {
        			
					@Override
					public void run() {
						updateUIElements(state);
						notifyHierarchyChanged();
					}
				});
        	}
        }
        
        public DeviceModel getModel() {
        	return mModel;
        }
        
        /**
         * Views may be recycled, so the widget references are captured again on every bind. The
         * manager's current state is then reapplied, not the last committed one.
         */
        @Override
        protected void onBindView(View view) {
        	super.onBindView(view);
        	setupWidget(view);
        	updateUIElements(getStateFromManager());
        }
        
        /**
         * Starts a connection through the activity using this row's MAC. Nothing happens when the
         * model or its MAC is null.
         */
        public void preferenceClickAction() {
        	if (mModel != null && mModel.getDeviceMAC() != null) {
        		ScreenMirroring act = (ScreenMirroring)getActivity();
        		if (act != null) {
        			act.startConnection(mModel.getDeviceMAC());
        		}
        	}
        }
        
        private boolean isWidgetReady() {
        	return widgetContainer != null && stopButton != null;
        }
        
        private void setupWidget(View view) {
        	widgetContainer = view.findViewById(R.id.mirroring_preference_widget_container);
        	stopButton = (Button) view.findViewById(R.id.stop_button);
        	widgetIcon = (ImageView) view.findViewById(R.id.widget_icon);
        	stopButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// endConnection takes no MAC, so this ends whatever connection the activity
					// currently holds.
					Log.debug(TAG, "Stop mirroring to " + mActiveDeviceMAC);
					
					ScreenMirroring act = (ScreenMirroring)getActivity();
					if (act != null) {
						act.endConnection();
					}
				}
			});
        }
        
        /**
         * The cloud icon shows only for cloud devices that are not the selected one. For example,
         * a cloud row shows the icon while another device is mirroring, and hides it once that row
         * itself becomes selected.
         */
        private void updateCloudIcon(State state) {
        	synchronized (mUpdatingStatusLock) {
	        	if (isWidgetReady() && widgetIcon != null) {
	        		if (mModel.isCloudDevice() && !mModel.matchesDeviceMAC(state.mac)) {
	        			widgetIcon.setVisibility(View.VISIBLE);
	        		} else {
	        			widgetIcon.setVisibility(View.GONE);
	        		}
	        	}
        	}
        }
        
        /**
         * Rows other than the selected one always get an empty summary, whatever the state is.
         */
        private void updateSummary(State state) {
        	synchronized (mUpdatingStatusLock) {
        		if (!mModel.matchesDeviceMAC(state.mac)) {
            		setSummary("");
            	} else {
            		switch(state.devState) {
            		case DISCOVERING:
            			setSummary(R.string.status_discovering);
            			break;
            		case CONNECTING:
            			setSummary(R.string.status_connecting);
            			break;
            		case MIRRORING:
            			setSummary(R.string.status_mirroring);
            			break;
            		case DISCONNECTING:
            			setSummary(R.string.status_disconnecting);
            			break;
            		case IDLE:
            			setSummary("");
            			break;
            		default:
            			setSummary("");
            			break;
            		}
            	}
        	}
        }
        
        private void updateTitle(State state) {
        	synchronized (mUpdatingStatusLock) {
        		setTitle(mModel.getFriendlyName());
        	}
        }
        
        /**
         * For the selected row, CONNECTING and DISCOVERING show Cancel, MIRRORING shows
         * Disconnect, and DISCONNECTING hides the button; the row is unselectable in all three.
         * IDLE, other states and every non-selected row are selectable with no button.
         */
        private void updateWidgetStopButton(State state) {
        	synchronized (mUpdatingStatusLock) {
        		
	        	if (isWidgetReady()) {
	        		if (!mModel.matchesDeviceMAC(state.mac)) {
	        			setSelectable(true);
	        			stopButton.setVisibility(View.GONE);
	        		} else {
	        			switch (state.devState) {
	        			case CONNECTING:
	        	    		setSelectable(false);
	        				stopButton.setText(R.string.cancel_button);
	        				stopButton.setVisibility(View.VISIBLE);
	        				break;
	        			case DISCONNECTING:
	        	    		setSelectable(false);
	        				stopButton.setVisibility(View.GONE);
	        				break;
	        			case DISCOVERING:
	        	    		setSelectable(false);
	        				stopButton.setText(R.string.cancel_button);
	        				stopButton.setVisibility(View.VISIBLE);
	        				break;
	        			case IDLE:
	        	    		setSelectable(true);
	        				stopButton.setVisibility(View.GONE);
	        				break;
	        			case MIRRORING:
	        				setSelectable(false);
	        				stopButton.setText(R.string.disconnect_button);
	        				stopButton.setVisibility(View.VISIBLE);
	        				break;
	        			default:
	        				setSelectable(true);
	        				stopButton.setVisibility(View.GONE);
	        			}
	        		}
	        	}
        	}
        }
        
        /**
         * Calling the helpers, which take the same lock again, is allowed because Java monitors
         * are reentrant.
         */
        private void updateUIElements(State state) {
        	synchronized (mUpdatingStatusLock) {
        		updateCloudIcon(state);
        		updateTitle(state);
        		updateSummary(state);
        		updateWidgetStopButton(state);
        	}
        }
        
        
        
    }
    
	/**
	 * Device rows are consumed here and return true. Any other preference falls back to the
	 * default handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference instanceof DevicePreference) {
			Log.debug(TAG, "onPreferenceTreeClick: " + ((DevicePreference)preference).getModel().getFriendlyName());
			((DevicePreference)preference).preferenceClickAction();
			return true;
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}

    /**
     * Add a DevicePreference to the list of devices, if it is not already present.
     * Note that this method distinguishes devices by their MAC addresses (not by their 
     * friendly name).
     */
    public void addDevicePreference(DeviceModel model) {
    	if (model != null) {
	    	final String targetMAC = model.getDeviceMAC();
	    	if (targetMAC != null) {
				synchronized(mDevicePrefCategory) {
					boolean found = false;
		    		for (int i = 0; i < mDevicePrefCategory.getPreferenceCount(); i++) {
		    			DevicePreference pref = (DevicePreference)mDevicePrefCategory.getPreference(i);
		    			DeviceModel dm = pref.getModel();
		    			if (targetMAC.equals(dm.getDeviceMAC())) {
		    				found = true;
		    				break;
		    			}
		    		}
		    		
		    		if (found) {
		    			Log.debug(TAG, "addDevicePreference -- tried to add duplicate device.");
		    		} else {
		    			mDevicePrefCategory.addPreference(devicePreferenceFactory.getDevicePreference(model));
		    		}
		    	}
	    	}
    	}
    }
    
    /**
     * The flag is set under the lock, but the summary refresh is called outside it; that refresh
     * posts its work to the UI thread.
     */
    public void enterSelectedState() {
		synchronized (mUpdatingStatusLock) {
			isInSelectedState = true;
		}
    	updateSummaryPreference();
    }
    
    public void exitSelectedState() {
		synchronized (mUpdatingStatusLock) {
			isInSelectedState = false;
		}
    	updateSummaryPreference();
    }
    
    
    /**
     * Finds the summary header by the key set in its constructor and asks it to re-evaluate the
     * call-text visibility.
     */
    private void updateSummaryPreference()
    {
		if (mPreferenceScreen != null) {
			SummaryPreference pref = 
					(SummaryPreference)mPreferenceScreen.findPreference(KEY_SUMMARY_PREFERENCE);
			
			    pref.updateCallTextContainerVisibility();
		}

    }
    
    /**
     * Hide all devices except for the one with the specified MAC address.
     */
    public void hideDevicesExceptSelected(String cdsId) {
    	if (cdsId == null) {
    		Log.debug(TAG, "hideDevicesExceptSelected -- exiting due to null cdsid");
    	} else {
			synchronized(mDevicePrefCategory) {
				boolean found = false;
				ArrayList<DevicePreference> prefsToRemove = new ArrayList<DevicePreference>(mDevicePrefCategory.getPreferenceCount());
				for (int i = 0; i < mDevicePrefCategory.getPreferenceCount(); i++) {
		    		DevicePreference pref = (DevicePreference)mDevicePrefCategory.getPreference(i);
		    		DeviceModel dm = pref.getModel();
		    		if (cdsId.equals(dm.getDeviceMAC())) {
		    			found = true;
		    		} else {
		    			prefsToRemove.add(pref);
		    		}
		    	}
				if (found) {
					for (DevicePreference preferenceToRemove : prefsToRemove) {
						mDevicePrefCategory.removePreference(preferenceToRemove);
					}
				}
			}
    	}
    }
    
    
    /**
     * Remove a DevicePreference from the visible list of devices. Note that this operation
     * uses the device's MAC address to determine which device preferences to remove, such
     * that multiple device entries with the same friendly name will not be conflated.
     */
    	public void removeDevicePreference(DeviceModel model) {
    		if (model != null) {
    			final String targetMAC = model.getDeviceMAC();
    			if (targetMAC != null) {
    		
	    			synchronized(mDevicePrefCategory) {
			    		for (int i = 0; i < mDevicePrefCategory.getPreferenceCount(); i++) {
			    			DevicePreference pref = (DevicePreference)mDevicePrefCategory.getPreference(i);
			    			DeviceModel dm = pref.getModel();
			    			if (targetMAC.equals(dm.getDeviceMAC())) {
			    				Log.debug(TAG, "removeDevicePreference -- removing pref for " + dm);
			    				mDevicePrefCategory.removePreference(pref);
			    			}
			    		}
			    		Log.debug(TAG, "removeDevicePreference -- couldn't find device to remove.");
	    			}
    			}
    		}
    	}
    
    /**
     * Until this is set, getStateFromManager reports IDLE with an empty MAC, so no row appears
     * selected.
     */
    public void setUIStateManager(ICdsUIStateManager mgr) {
    	mUIStateManager = mgr;
    }
    
    /**
     * Refresh every device preference with the current selected state, updating the
     * friendly name of the matching device if it has changed.
     */
    public void updateDeviceStatus(DeviceModel model) {
    	synchronized(mDevicePrefCategory) {
    		State selectedState = getStateFromManager();
    		for (int i = 0; i < mDevicePrefCategory.getPreferenceCount(); i++) {
    			DevicePreference pref = (DevicePreference)mDevicePrefCategory.getPreference(i);
    			DeviceModel prefModel = pref.getModel();
    			if (model != null && prefModel.getDeviceMAC().equals(model.getDeviceMAC())
    					&& !prefModel.getFriendlyName().equals(model.getFriendlyName())) {
    				prefModel.setFriendlyName(model.getFriendlyName());
    			}
    			pref.commitDeviceState(selectedState);
    		}
    	}
    }
    
    /**
     * Reads the state and MAC together under the manager's monitor, so they form a consistent
     * pair.
     */
    private State getStateFromManager() {
        CdsSelectedDeviceState devState = CdsSelectedDeviceState.IDLE;
        String selectedDeviceMAC = "";
        
        if (mUIStateManager != null) {
	        synchronized (mUIStateManager) {
	        	devState = mUIStateManager.getSelectedDeviceState();
	            selectedDeviceMAC = mUIStateManager.getSelectedDeviceMAC();
	            if (selectedDeviceMAC == null) {
	            	selectedDeviceMAC = ""; // Match will fail but we won't crash on null-pointers
	            }
	        }
        }
        return new State(selectedDeviceMAC, devState);
    }
    
    
    /**
     * This preference is used for displaying a summary of the current mirroring status.
     */
    public class SummaryPreference extends Preference {
    	
        private HiddenMenuClickListener hiddenMenuClickListener = null;
        private View mCallTextContainer = null;
    	
        
    	public SummaryPreference(Context context) {
    		super(context);
    		setLayoutResource(R.layout.mirroring_summary_idle);
    		setKey(KEY_SUMMARY_PREFERENCE);
    	}
    	
    	@Override
    	protected void onBindView(View view) {
    		super.onBindView(view);
    		mCallTextContainer = view.findViewById(R.id.call_container);
    		// Reapplies the selected-state visibility to the newly bound container.
    		updateCallTextContainerVisibilityPrivate();
    		

    		ScreenMirroring mirroringActivity = (ScreenMirroring)getActivity();

    		// Each setup needs the activity, so all of them are skipped while the fragment is
    		// detached.
    		if (mirroringActivity != null) {
	    		setUpHiddenMenus(view, mirroringActivity);
				setUpCloudSwitch(view, mirroringActivity);
				setUpHelpLink(view, mirroringActivity);
    		}
    	}
    	
    	
        /**
         * Reuses one listener across binds so the tap count and the unlocked state survive
         * rebinding. The new views are handed over through setHiddenMenus.
         */
        private void setUpHiddenMenus(View view, ScreenMirroring activity) {
            // Hidden Manual HDCP options
            TextView tvHeaderFeatureSummary = (TextView) view.findViewById(R.id.header_feature_summary);
            List<ViewGroup> hiddenMenus = new ArrayList<ViewGroup>();

            hiddenMenus.add((ViewGroup) view.findViewById(R.id.disable_hdcp_once));
            
            if (hiddenMenuClickListener == null) {
                hiddenMenuClickListener = new HiddenMenuClickListener(activity, hiddenMenus);
            } else {
                hiddenMenuClickListener.setHiddenMenus(hiddenMenus);
            }
            tvHeaderFeatureSummary.setOnClickListener(hiddenMenuClickListener);

            Button buttonDisableHdcp = (Button) view.findViewById(R.id.button_disable_hdcp_once);
            buttonDisableHdcp.setOnClickListener(new ScreenMirroring.DisableHdcpOnceClickListener(activity));
        }
    	
        
        /**
         * Initialises the switch from the boolean stored under prefsKey in the private
         * "CdsSettings" preferences. Each toggle writes back asynchronously through apply().
         */
        private void setUpSwitchHelper(View view, final ScreenMirroring activity, int viewId, 
        		final String prefsKey, boolean defaultValue) {
        	Switch theSwitch = (Switch)view.findViewById(viewId);
        	final boolean prefValue = activity.getSharedPreferences("CdsSettings", Context.MODE_PRIVATE)
        			.getBoolean(prefsKey, defaultValue);
            
        	theSwitch.setChecked(prefValue);
            
        	theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
                   @Override
                   public void onCheckedChanged(CompoundButton buttonView,
                           boolean isChecked) {
                	   SharedPreferences prefs = activity.getSharedPreferences("CdsSettings", Context.MODE_PRIVATE);
                	   prefs.edit().putBoolean(prefsKey, isChecked).apply();
                   }
               });
        }
    	
        
		/**
		 * Stores its value under the "DISPLAY_CLOUD_DEVICES" key, with the default taken from
		 * CdsSettingsUtils.
		 */
		private void setUpCloudSwitch(View view, ScreenMirroring activity) {
			setUpSwitchHelper(view, activity, R.id.switch_show_cloud_devices, 
	        		"DISPLAY_CLOUD_DEVICES",
	        		CdsSettingsUtils.getCloudDeviceToggleDefaultValue());
        }

        /**
         * Builds an anchor from the URI and text resources for display only; the click itself is
         * handled by the activity's launchHelpIntent.
         */
        private void setUpHelpLink(View view, final ScreenMirroring activity) {

			TextView helpLink = (TextView)view.findViewById(R.id.mirroring_help_link);
			if (helpLink != null) {
				helpLink.setText(Html.fromHtml("<a href=\"" + getString(R.string.mirroring_help_uri)
						+ "\">"
						+ getString(R.string.mirroring_help_text) + "</a>"));
				helpLink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.launchHelpIntent();
					}
				});
			}
		}
    	
        /**
         * Unlocks the hidden views after 7 taps in a row, each within 400 ms of the previous one.
         * A slower tap restarts the count at 1. Toasts appear when 1 to 4 taps remain, which is
         * after taps 3 to 6. The seventh tap shows the menu with no toast, and later taps do
         * nothing.
         */
        private class HiddenMenuClickListener implements View.OnClickListener {
            private final int MIN_MS_BETWEEN_TAPS = 400; // time in between tap must be under this to count.
            private final int NUM_TAPS_REQUIRED = 7;
            private final int NUM_REMAINING_BEFORE_TOAST = 4;
            private long timeOfLastClick = -1;
            private int clicks = 0;

            protected boolean hiddenMenuIsVisible = false;
            protected List<ViewGroup> hiddenMenus;
            private Context ctx;
            private Toast toast;

            public HiddenMenuClickListener(Context ctx, List<ViewGroup> hiddenMenus) {
                this.ctx = ctx;
                this.hiddenMenus = hiddenMenus;
            }

            /**
             * If the menu was already unlocked, the newly bound views are shown at once.
             */
            public void setHiddenMenus(List<ViewGroup> views) {
                this.hiddenMenus = views;

                if (hiddenMenuIsVisible) {
                    showHiddenViews();
                }
            }

            @Override
            public void onClick(View v) {
                Log.debug(TAG, "HiddenMenu clicked: " + this + " view: " + v);
                
                // Cancels the previous countdown toast so the toasts don't stack.
                if (toast != null) {
                    toast.cancel();
                }

                if (hiddenMenuIsVisible) {
                    return; // no operation if hidden menu is visible.
                }

                long time = System.currentTimeMillis();

                if ((timeOfLastClick < 0) || ((time - timeOfLastClick) > MIN_MS_BETWEEN_TAPS)) {
                    timeOfLastClick = time;
                    clicks = 1;
                } else {
                    timeOfLastClick = time;
                    clicks++;

                    if (clicks >= NUM_TAPS_REQUIRED) {
                        hiddenMenuIsVisible = true;
                        showHiddenViews();
                        // notifyChanged here is the enclosing SummaryPreference's, which asks the
                        // list to rebind the header.
                        notifyChanged();
                    }

                    int remaining = NUM_TAPS_REQUIRED - clicks;

                    if ((remaining <= NUM_REMAINING_BEFORE_TOAST) && (remaining > 0)) {
                        String toastText = String.format(
                                ctx.getResources().getString(R.string.hidden_menu_toast), remaining);
                        toast = Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

            private void showHiddenViews() {
                for (ViewGroup group : hiddenMenus) {
                    group.setVisibility(View.VISIBLE);
                }
            }
        }
       
        /**
         * Shows the call text container unless we are in the selected state.
         */
        private void updateCallTextContainerVisibilityPrivate()
        {
    		if (mCallTextContainer != null) {
				Log.debug(TAG, "Setting selection text container visibility. In selected state? " + isInSelectedState);
    			mCallTextContainer.setVisibility(isInSelectedState ? View.GONE : View.VISIBLE);
    		}
        }
        
    	/**
    	 * Posts the visibility update and a rebind to the UI thread, and does nothing while the
    	 * fragment is detached.
    	 */
    	public void updateCallTextContainerVisibility() {
        	Activity activity = getActivity();
			if (activity != null)  {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateCallTextContainerVisibilityPrivate();
		    			notifyChanged();
					}
				});
			}
    	}
    }
    
}
