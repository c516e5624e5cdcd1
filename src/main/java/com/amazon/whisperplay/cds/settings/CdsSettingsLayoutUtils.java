/*
 * Maps a selected-device state from ICdsUIStateManager to the accessibility text, status text,
 * cancel-button label and cancel-button visibility that the settings screen shows. Each method
 * returns a neutral value when the Context is null: an empty string, or View.GONE for visibility.
 * The state is only switched on when a Context is present, so a null state with a null Context
 * still returns the neutral value.
 */
package com.amazon.whisperplay.cds.settings;

import android.content.Context;

import com.amazon.whisperplay.cds.settings.mgr.ICdsUIStateManager.CdsSelectedDeviceState;

/**
 * Class for holding methods that control which layout elements are visible for
 * which states.
 */
public class CdsSettingsLayoutUtils {

	
	/**
	 * Strips every literal "..." run from the text. For example, "Connecting..." becomes
	 * "Connecting". The regex escapes each dot so it matches only real periods, and text without
	 * "..." is returned unchanged.
	 */
	public static String deellipsize(String toDeellipsize)
	{
		if (toDeellipsize.contains("..."))
		{
			return toDeellipsize.replaceAll("\\.\\.\\.", "");
		}
		else
		{
			return toDeellipsize;
		}
	}
	
	/**
	 * @return the accessibility string given the selected state of the UI.
	 */
	public static String getAccessibilityStringForDeviceState(Context ctx, CdsSelectedDeviceState current, String friendlyName)
	{
		String toReturn = "";
		// With a null Context no resource can be loaded, so the empty string is returned. A
		// non-null Context with a null state would throw NullPointerException at the switch.
		if (ctx != null)
		{
			switch(current)
			{
			
			case CONNECTING:
				// CONNECTING and DISCOVERING share one message, formatted with the device's
				// friendly name.
				toReturn = ctx.getString(R.string.connecting_message, friendlyName);
				break;
			case DISCOVERING:
				toReturn = ctx.getString(R.string.connecting_message, friendlyName);
				break;
			case MIRRORING:
				toReturn = ctx.getString(R.string.status_mirroring);
				break;
			case DISCONNECTING:
				toReturn = ctx.getString(R.string.status_disconnecting);
				break;
			default:
				toReturn = "";
				break;
			}
		}
		// The result is always passed through deellipsize, so any "..." in the resource text is
		// removed, and the empty default stays empty.
		return deellipsize(toReturn);
	}
	
	/**
	 * @return the summary string given the selected state of the UI.
	 */
	public static String getStatusStringForDeviceState(Context ctx, CdsSelectedDeviceState current)
	{
		String toReturn = "";
		if (ctx != null)
		{
			switch(current)
			{
			
			case CONNECTING:
				toReturn = ctx.getString(R.string.status_connecting);
				break;
			case DISCOVERING:
				toReturn = ctx.getString(R.string.status_discovering);
				break;
			case MIRRORING:
				toReturn = ctx.getString(R.string.status_mirroring);
				break;
			case DISCONNECTING:
				toReturn = ctx.getString(R.string.status_disconnecting);
				break;
			default:
				toReturn = "";
				break;
			
			}
		}
		return toReturn;
		
	}
	
	/**
	 * @return the text that should be shown on the cancel/disconnect button.
	 */
	public static String getCancelButtonLabelForDeviceState(Context ctx, CdsSelectedDeviceState current)
	{
		String toReturn = "";
		if (ctx != null)
		{
			switch(current)
			{
			
			case CONNECTING:
				toReturn = ctx.getString(R.string.cancel_button);
				break;
			case DISCOVERING:
				toReturn = ctx.getString(R.string.cancel_button);
				break;
			case MIRRORING:
				toReturn = ctx.getString(R.string.disconnect_button);
				break;
			// DISCONNECTING falls through to default, so no label is shown while a disconnect is
			// in progress.
			case DISCONNECTING:
			default:
				toReturn = "";
				break;
			}
		}
		return toReturn;
		
	}
	
	/**
	 * @return The visibility of the cancel/disconnect button.
	 */
	public static int getCancelButtonVisibilityForDeviceState(Context ctx, CdsSelectedDeviceState current)
	{
		// GONE is the starting value, so a null Context also hides the button.
		int toReturn = android.view.View.GONE;
		if (ctx != null)
		{
			switch(current)
			{
			
			case CONNECTING:
			case DISCOVERING:
			case MIRRORING:
				toReturn = android.view.View.VISIBLE;
				break;
			default:
				toReturn = android.view.View.GONE;
				break;
			
			}
		}
		return toReturn;
		
	}
}
