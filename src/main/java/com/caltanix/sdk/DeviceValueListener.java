/*
 * Sorts each change of a devices snapshot into thermostats, cameras and smoke/CO alarms by the
 * name of each top-level child, converts the grandchildren into those types and passes all three
 * lists to the DeviceListener as one DeviceUpdate; cancellation is ignored.
 */
package com.caltanix.sdk;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

/**
 * Listens for device data in order to update device-related values.
 */
class DeviceValueListener implements ValueEventListener {
    private final NestListener.DeviceListener mListener;

    DeviceValueListener(NestListener.DeviceListener listener) {
        mListener = listener;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        ArrayList<Thermostat> thermostats = new ArrayList<Thermostat>();
        ArrayList<Camera> cameras = new ArrayList<Camera>();
        ArrayList<SmokeCOAlarm> smokeAlarms = new ArrayList<SmokeCOAlarm>();
        // Only children named "thermostats", "cameras" or "smoke_co_alarms" are read; any other
        // child is skipped without error.
        for (DataSnapshot c : snapshot.getChildren()) {
            String name = c.getName();
            if ("thermostats".equals(name)) {
                for (DataSnapshot ts : c.getChildren()) {
                    Thermostat value = ts.getValue(Thermostat.class);
                    thermostats.add(value);
                }
            } else if ("cameras".equals(name)) {
                for (DataSnapshot cc : c.getChildren()) {
                    Camera value = cc.getValue(Camera.class);
                    cameras.add(value);
                }
            } else if ("smoke_co_alarms".equals(name)) {
                for (DataSnapshot alarm : c.getChildren()) {
                    SmokeCOAlarm value = alarm.getValue(SmokeCOAlarm.class);
                    smokeAlarms.add(value);
                }
            }
        }

        // The update is sent even when all three lists are empty; note the constructor takes
        // thermostats, smoke alarms and then cameras, not the order the loop fills them.
        DeviceUpdate update = new DeviceUpdate(thermostats, smokeAlarms, cameras);
        mListener.onUpdate(update);
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        // Nothing to do.
    }
}
