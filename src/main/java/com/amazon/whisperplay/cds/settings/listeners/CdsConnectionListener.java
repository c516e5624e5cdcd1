/*
 * Receives Thrift status callbacks about a remote device's connection state, WhisperCast state and
 * session availability, logs each one and forwards it to a single IDeviceStateChangedListener.
 * createProcessor wraps this object so that incoming calls reach the three callback methods. Each
 * forwarded deviceChanged call fills only the argument matching its event and passes null in the
 * other state slots, so the receiver can tell which kind of change arrived.
 */
package com.amazon.whisperplay.cds.settings.listeners;

import android.util.Log;

import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.DefaultCallback;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class CdsConnectionListener extends DefaultCallback implements
		CDSWhisperCastStatusCb.Iface {
    private static final String TAG = "CdsConnectionListener";

    /**
     * The constructor stores this receiver as given, and all three callbacks forward to it.
     */
    private IDeviceStateChangedListener mListener;

    public CdsConnectionListener(IDeviceStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    public TProcessor createProcessor() {
        Log.i(TAG, "CDSWhisperCastStatusCb: create processor");
        // The processor decodes incoming Thrift calls and dispatches them to the Iface methods of
        // this same instance.
        return new CDSWhisperCastStatusCb.Processor(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onConnectionStateChange(Device dev,
            ConnectionState status,
            int addInfo)
                    throws TException {
        Log.d(TAG, "ConnectionStateChange:" + getDevStr(dev) +
                " status: " + status.getValue());
        // addInfo passes straight through as the receiver's errorcode argument.
        mListener.deviceChanged(dev, status, null, null, addInfo);
    }

    @Override
    public void onWhisperCastStateChange(Device dev, WhisperCastState status, int addInfo)
            throws TException {
        Log.d(TAG, "WhisperCastStateChange:" + getDevStr(dev) +
                " status: " + status.getValue());
        mListener.deviceChanged(dev, null, status, null, addInfo);
    }

    @Override
    public void onSessionAvailabilityChange(Device dev,
            boolean availableForSession)
                    throws TException {
        Log.d(TAG, "AvailabilityChange:" + getDevStr(dev) +
                " status: " + availableForSession);
        // An availability event carries no extra info, so the error code is always 0 here.
        mListener.deviceChanged(dev, null, null, availableForSession, 0);
    }

    /**
     * Builds a log label and puts placeholders for unset fields, e.g. a device with only uuid
     * "abc" gives "cdsid: <no cds id>/uuid: abc".
     */
    private String getDevStr(Device dev) {
        if (dev == null) {
            return "<null device>";
        }
        return String.format("cdsid: %s/uuid: %s",
                dev.isSetCdsId() ? dev.getCdsId() : "<no cds id>",
                        dev.isSetUuid() ? dev.getUuid() : "<no uuid>");
    }
}
