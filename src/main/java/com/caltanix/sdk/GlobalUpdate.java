package com.caltanix.sdk;

import java.util.ArrayList;

/**
 * The structures and thermostats of one update of all data.
 */
public class GlobalUpdate {
    private final ArrayList<Thermostat> mThermostats;
    private final ArrayList<Structure> mStructures;

    GlobalUpdate(ArrayList<Thermostat> thermostats, ArrayList<Structure> structures) {
        mThermostats = thermostats;
        mStructures = structures;
    }

    /**
     * Never null; empty when there are no thermostats.
     */
    public ArrayList<Thermostat> getThermostats() {
        return mThermostats;
    }

    /**
     * Null when the account has no structures.
     */
    public ArrayList<Structure> getStructures() {
        return mStructures;
    }
}
