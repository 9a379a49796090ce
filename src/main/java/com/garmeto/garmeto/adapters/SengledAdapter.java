/*
 * Lists devices as rows, showing each device's name taken from its property list. Tapping a row
 * opens the fragment's dialog for that device. Each bind stores the device in the holder, so a
 * click reaches the device the row currently shows. getDevices logs each device id and the count,
 * then returns the live list.
 */
package com.garmeto.garmeto.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.model.api.Device;
import com.garmeto.garmeto.model.api.Property;
import com.garmeto.garmeto.ui.fragments.SengledFragment;

import java.util.ArrayList;
import java.util.List;

public class SengledAdapter extends RecyclerView.Adapter {

    private SengledFragment fragment;
    /**
     * The constructor replaces this initial list with the caller's list, so the adapter and the
     * caller share one list.
     */
    private List<Device> sengledDevices = new ArrayList<Device>();

    public SengledAdapter(List<Device> sengledDevices, SengledFragment fragment) {
        this.sengledDevices = sengledDevices;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the shared list. Changes the caller makes appear only
        // after the RecyclerView is told to redraw.
        return sengledDevices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Declared as an inner class so its click handler can reach the adapter's fragment.
     */
    public class SengledViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        Device device;

        public SengledViewHolder(View view) {
            super(view);
            Log.d("SengledListAdapter", "SengledViewHolder");
            nameView = (TextView) view.findViewById(R.id.scene_name);
            view.setOnClickListener(this);
        }

        public void setDevice(Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            // With no fragment, a tap does nothing.
            if (fragment != null)
                fragment.showSengledDialog(device);
        }
    }

    public SengledViewHolder createSengledViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.philipshue_scene_row, parent, false);
        return new SengledViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSengledViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((SengledViewHolder) holder, position);
    }

    public void bindDevice(SengledViewHolder holder, int i) {
        Device device = getDevice(i);
        List<Property> deviceProperties = device.getPropertyList();
        // The name comes from the "name" property, compared case-insensitively. Without one, the
        // row shows no name. With several, the last one wins.
        holder.nameView.setText("");
        holder.setDevice(device);
        // Checks every property rather than stopping at the first match, so a later "name" entry
        // overrides an earlier one.
        for (Property property : deviceProperties) {
            if (property.getProperty().equalsIgnoreCase("name")) {
                Log.d("SengledListAdapter", "Current device = " + property.getValue());
                holder.nameView.setText(property.getValue());
            }
        }
    }

    public List<Device> getDevices() {
        for (Device device : sengledDevices) {
            Log.d("SengledListAdapter", "Device in device list: " + device.getDeviceId());
        }
        Log.d("SengledListAdapter", "mDeviceList Count: " + sengledDevices.size());
        // Returns the adapter's own list rather than a copy, so edits by the caller change what
        // the adapter shows on its next redraw.
        return sengledDevices;
    }

    public Device getDevice(int i) {
        return sengledDevices.get(i);
    }
}
