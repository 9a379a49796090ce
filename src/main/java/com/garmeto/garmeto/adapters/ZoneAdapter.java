/*
 * Lists zones, each with a name and an on/off switch, and keeps zone states in the list current as
 * the user flips switches. When readOnly is 1, every switch is disabled. Any other value lets a
 * switch write state 1 or 0 into its zone. hasArmedZone reports whether any zone has state 1, and
 * getZones returns the live list for the caller to read. updateZones replaces the zones and the
 * read-only mode together, then redraws.
 */
package com.garmeto.garmeto.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.ZoneDetails;

import java.util.ArrayList;
import java.util.List;

public class ZoneAdapter extends RecyclerView.Adapter {

    private List<ZoneDetails> zones = new ArrayList<ZoneDetails>();
    /**
     * 1 makes every switch read-only; any other value leaves switches editable.
     */
    private int readOnly;

    public ZoneAdapter(List<ZoneDetails> zones, int readOnly) {
        this.zones = zones;
        this.readOnly = readOnly;
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row's click handler does nothing, so a zone changes only through the switch listener set
     * in bindZone.
     */
    public class ZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        Switch switchView;
        ZoneDetails zone;

        public ZoneViewHolder(View view) {
            super(view);
            Log.d("ZoneListAdapter", "ZoneViewHolder");
            nameView = (TextView) view.findViewById(R.id.zone_name);
            switchView = (Switch) view.findViewById(R.id.zone_switch);
            view.setOnClickListener(this);
        }

        public void setZone(ZoneDetails zone) {
            this.zone = zone;
        }

        @Override
        public void onClick(View view) {

        }
    }

    public ZoneViewHolder createZoneViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zone_row, parent, false);
        return new ZoneViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createZoneViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindZone((ZoneViewHolder) holder, position);
    }

    public void bindZone(ZoneViewHolder holder, final int position) {
        final ZoneDetails zone = getZone(position);
        Log.d("ZoneListAdapter", "Current zone = " + zone.getZoneName());
        holder.nameView.setText(zone.getZoneName());
        boolean zoneOn = false;
        // Only state 1 counts as on. State 0 or any other value shows the switch off.
        if (zone.getZoneState() == 1)
            zoneOn = true;
        // Detach the listener of a recycled row so setChecked does not update the zone it was bound to before
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(zoneOn);
        if (readOnly == 1)
            holder.switchView.setEnabled(false);
        else {
            holder.switchView.setEnabled(true);
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Writes both the zone bound here and the object now at this position.
                        // These are the same object unless the list contents were replaced after
                        // the bind.
                        zone.setZoneState(1);
                        zones.get(position).setZoneState(1);
                    } else {
                        zone.setZoneState(0);
                        zones.get(position).setZoneState(0);
                    }
                }
            });
        }
        holder.setZone(zone);
    }

    /**
     * Clears and refills the shared list in place, so the list passed to the constructor changes
     * as well. The new mode applies on the redraw.
     */
    public void updateZones(List zones, int readOnly) {
        this.zones.clear();
        this.zones.addAll(zones);
        this.readOnly = readOnly;
        this.notifyDataSetChanged();
    }

    public boolean hasArmedZone() {
        // Returns true at the first zone with state 1, so states [0, 1, 0] stop at the second
        // zone. An empty list gives false.
        if (!zones.isEmpty()) {
            for (ZoneDetails zone : zones) {
                if (zone.getZoneState() == 1)
                    return true;
            }
        }
        return false;
    }

    public ZoneDetails getZone(int i) {
        return zones.get(i);
    }

    public List<ZoneDetails> getZones() {
        for (ZoneDetails zone : zones) {
            Log.d("ZoneListAdapter", "Zone in zone list: " + zone.getZoneName());
        }
        Log.d("ZoneListAdapter", "mZoneList Count: " + zones.size());
        // Returns the adapter's own list, so the caller sees states written by the switch
        // listeners.
        return zones;
    }
}
