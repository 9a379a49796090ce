package com.caltanix.sdk;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

/**
 * Listens for all data (devices and structures) and passes the thermostats and structures to the
 * listener.
 */
class GlobalValueListener implements ValueEventListener {
    final NestListener.GlobalListener mListener;

    GlobalValueListener(NestListener.GlobalListener listener) {
        mListener = listener;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        ArrayList<Thermostat> thermostats = new ArrayList<Thermostat>();
        // Stays null when there is no structures node.
        ArrayList<Structure> structures = null;

        for (DataSnapshot ts : snapshot.child("devices").child("thermostats").getChildren()) {
            thermostats.add(ts.getValue(Thermostat.class));
        }
        if (snapshot.hasChild("structures")) {
            structures = new ArrayList<Structure>();
            for (DataSnapshot st : snapshot.child("structures").getChildren()) {
                structures.add(st.getValue(Structure.class));
            }
        }

        mListener.onUpdate(new GlobalUpdate(thermostats, structures));
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        // Nothing to do.
    }
}
