/*
 * Shows smart devices in a RecyclerView and picks each row's layout from the device's family
 * string: family 16 rows get a switch and family 17 rows get a dimmer bar. When the user flips a
 * switch or lets go of the dimmer, the bound listener writes the new status string into that
 * DeviceDetails object. It then passes the device and the validating flag to the fragment's
 * validate method and resets the flag to false. updateDeviceList swaps in new contents and redraws
 * every row.
 */
package com.garmeto.garmeto.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.DeviceDetails;
import com.garmeto.garmeto.ui.fragments.SmartDevicesFragment;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private List<DeviceDetails> devices;
    /**
     * The fragment passed to this adapter. Its listeners read it when they fire.
     */
    private SmartDevicesFragment fragment;
    /**
     * Passed to the fragment with each switch or dimmer change, then set back to false right after
     * that call.
     */
    private boolean validating;

    /**
     * Looks up the title, dimmer and switch views once per created row. The row's own click
     * handler does nothing, so user input arrives only through the listeners that bindDevice
     * attaches.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        SeekBar dimmerBar;
        Switch switchView;
        DeviceDetails device;

        public DeviceViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.device_title);
            dimmerBar = (SeekBar) view.findViewById(R.id.device_dimmer);
            switchView = (Switch) view.findViewById(R.id.device_switch);
            view.setOnClickListener(this);
        }

        public void setDevice(DeviceDetails device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
        }
    }

    public DeviceListAdapter(List<DeviceDetails> devices, SmartDevicesFragment fragmentReference) {
        fragment = fragmentReference;
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the slot rather than the device when the list
        // is replaced.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        DeviceDetails device = getDevice(position);
        // Parses the family string as the view type, so "17" gives 17 and the dimmer layout. A
        // family that is not numeric throws NumberFormatException here.
        return Integer.parseInt(device.getFamily());
    }

    // View type is the device family: 16 is an on/off switch, 17 a dimmer
    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Any view type other than 16 or 17 gets an empty view, so that device shows no row.
        switch (viewType) {
            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_switch_item, parent, false);
                break;
            case 17:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_dimmer_item, parent, false);
                break;
            default:
                view = new View(parent.getContext());
                break;
        }
        DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view);
        return deviceViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    public void bindDevice(DeviceViewHolder holder, int i) {
        final DeviceDetails device = getDevice(i);
        // With recycling off, this holder is not rebound to another position, so the listeners
        // attached below stay tied to this device.
        holder.setIsRecyclable(false);
        if (device.getFamily().equalsIgnoreCase("17")) {
            holder.titleView.setText(device.getName());
            Log.d("DeviceListAdapter", "Device name: " + device.getName());
            Log.d("DeviceListAdapter", "Device id: " + device.getId());
            Log.d("DeviceListAdapter", "Device family: " + device.getFamily());
            Log.d("DeviceListAdapter", "Device status: " + device.getStatus());
            // The dimmer range is 0 to 99. The status string is parsed as an integer, so "50" puts
            // the bar about halfway, and a non-numeric status throws.
            holder.dimmerBar.setMax(99);
            holder.dimmerBar.setProgress(Integer.parseInt(device.getStatus()));
            holder.dimmerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (fragment != null) {
                        // Stores the bar's final position as text before the fragment sees the
                        // device, so progress 42 becomes status "42".
                        device.setStatus(String.valueOf(seekBar.getProgress()));
                        if (fragment != null) {
                            fragment.ValidateDimmerValue(device, validating);
                            validating = false;
                        }
                    }
                }
            });
        } else if (device.getFamily().equalsIgnoreCase("16")) {
            holder.titleView.setText(device.getName());
            // Only "1" and "0" move the switch. Any other status leaves the switch in whatever
            // state it already had.
            if (device.getStatus().equalsIgnoreCase("1"))
                holder.switchView.setChecked(true);
            else if (device.getStatus().equalsIgnoreCase("0"))
                holder.switchView.setChecked(false);
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked maps to "1" and unchecked to "0". The value is written into the
                    // shared DeviceDetails before validation runs.
                    if (isChecked)
                        device.setStatus("1");
                    else
                        device.setStatus("0");
                    if (fragment != null) {
                        Log.d("DeviceListAdapter", "onCheckedChanged, about to call ValidateSwitchValue");
                        fragment.ValidateSwitchValue(device, validating);
                        validating = false;
                    }
                }
            });
        }
        holder.setDevice(device);
    }

    /**
     * Takes a raw List, so any element type is accepted. If a list already exists, its contents
     * are replaced in place, so the list passed to the constructor changes too. Otherwise the
     * argument itself becomes the list.
     */
    public void updateDeviceList(List deviceDetails) {
        Log.d("DeviceListAdapter", "updateDeviceList: " + deviceDetails);
        if (devices != null) {
            devices.clear();
            devices.addAll(deviceDetails);
            Log.d("DeviceListAdapter", "cleared list then re-added list");
        }
        else {
            devices = deviceDetails;
        }
        this.notifyDataSetChanged();
    }

    public DeviceDetails getDevice(int i) {
        return devices.get(i);
    }
}
