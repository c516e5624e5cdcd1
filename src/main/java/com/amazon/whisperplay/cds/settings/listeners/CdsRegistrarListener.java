/*
 * Turns registrar add and remove notifications into per-service flag updates for an
 * IDeviceStateChangedListener. Each event is filtered three ways: events for the local device are
 * dropped, the explorer id is sorted into local ("cds", "mdns"), cloud ("tcomm") or unknown, and
 * the service id picks which flag changes. serviceChanged takes three Boolean slots (cloud
 * coordination, local coordination, WhisperCast). Only the chosen slot is set, true on add and
 * false on removal, and the other two are null. Discovery and search completion are only logged.
 */
package com.amazon.whisperplay.cds.settings.listeners;

import android.util.Log;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class CdsRegistrarListener extends DefaultCallback
        implements RegistrarCb.Iface {

    private static final String TAG = "CdsRegistrarListener";
    private IDeviceStateChangedListener mListener;

    public CdsRegistrarListener(IDeviceStateChangedListener listener)
    {
        mListener = listener;
    }

    @Override
    public TProcessor createProcessor() {
        return new RegistrarCb.Processor(this);
    }

    /**
     * Only logs; nothing reaches the receiver.
     */
    public void discoveryComplete(String explorerID) throws
    TException {
        Log.d(TAG, "RegistrarCb: discovery complete");
    }

    @Override
    public void searchComplete(String explorerID) throws TException {
        Log.d(TAG, "RegistrarCb: search complete");
    }

    @Override
    public void serviceAdded(Device dev, Description desc, String explorerID)
            throws TException {
        // A service on the local device itself never reaches the receiver, so only remote devices
        // get flag updates.
        if (!WhisperLinkUtil.isLocalDevice(dev)) {
            if (isExplorerIDLocal(explorerID)) {
                // For example, "amzn.wcast" seen through "mdns" becomes serviceChanged(dev, null,
                // null, true). Any other service id from a local explorer is dropped without a log
                // line.
                if ("amzn.wcast".equals(desc.getSid())) {
                    Log.d(TAG, "serviceAdded for WHISPERCAST_SERVICE on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    mListener.serviceChanged(dev, null, null, true);
                } else if ("amzn.crdsnk".equals(desc.getSid())) {
                    Log.d(TAG, "serviceAdded for COORDINATION_SERVICE (local) on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    // Local coordination goes in the second slot.
                    mListener.serviceChanged(dev, null, true, null);
                }
            }
            else if (isExplorerIDCloud(explorerID)) {
                // Through the cloud explorer only the coordination service counts; an "amzn.wcast"
                // reported via "tcomm" produces no call and no log.
                if ("amzn.crdsnk".equals(desc.getSid())) {
                    Log.d(TAG, "serviceAdded for COORDINATION_SERIVICE (cloud) on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    // Cloud coordination goes in the first slot.
                    mListener.serviceChanged(dev, true, null, null);
                }
            }
            else {
                // An explorer id that is neither local nor cloud, including null, ends up here.
                Log.d(TAG, "RegistrarCb: service added with explorerID " + explorerID + ". ignoring");
            }
        } else {
            Log.d(TAG, "RegistrarCb: service added for local device. ignoring.");
        }
    }

    @Override
    public void serviceRemoved(Device dev, Description desc, String explorerID)
            throws TException {
        // This branch structure mirrors serviceAdded case for case, with false in place of true. A
        // change to one method's filtering must be made in both, or add and remove events will
        // stop pairing up.
        if (!WhisperLinkUtil.isLocalDevice(dev)) {
            if (isExplorerIDLocal(explorerID)) {
                if ("amzn.wcast".equals(desc.getSid())) {
                    Log.d(TAG, "serviceRemoved for WHISPERCAST_SERVICE on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    mListener.serviceChanged(dev, null, null, false);
                } else if ("amzn.crdsnk".equals(desc.getSid())) {
                    Log.d(TAG, "serviceRemoved for COORDINATION_SERVICE (local) on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    mListener.serviceChanged(dev, null, false, null);
                }
            }
            else if (isExplorerIDCloud(explorerID)) {
                if ("amzn.crdsnk".equals(desc.getSid())) {
                    Log.d(TAG, "serviceRemoved for COORDINATION_SERIVICE (cloud) on " +
                            (dev == null ? "<null device>" :
                                (dev.getUuid() + " / " + dev.getCdsId())));
                    // Clears the cloud coordination flag, the counterpart of the add at the
                    // matching cloud branch.
                    mListener.serviceChanged(dev, false, null, null);
                }
            }
            else {
                Log.d(TAG, "RegistrarCb: service removed with explorerID " + explorerID + ". ignoring");
            }
        } else {
            Log.d(TAG, "RegistrarCb: service removed for local device. ignoring.");
        }
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    private boolean isExplorerIDLocal(String explorerID) {
        // Matching is exact and case-sensitive, and a null id gives false because equals is called
        // on the literal.
        return "cds".equals(explorerID) || "mdns".equals(explorerID);
    }

    private boolean isExplorerIDCloud(String explorerID) {
        return "tcomm".equals(explorerID);
    }
}
