/*
 * Holds the thermostats, smoke and CO alarms and cameras of one update as three lists, each kept
 * as the reference given to the package-private constructor.
 */
package com.caltanix.sdk;

import java.util.ArrayList;

/**
 * The devices of one update, grouped by type.
 */
public class DeviceUpdate {
    private final ArrayList<Thermostat> mThermostats;
    private final ArrayList<SmokeCOAlarm> mSmokeCOAlarms;
    private final ArrayList<Camera> mCameras;

    DeviceUpdate(ArrayList<Thermostat> thermostats, ArrayList<SmokeCOAlarm> smokeCOAlarms,
                 ArrayList<Camera> cameras) {
        mThermostats = thermostats;
        mSmokeCOAlarms = smokeCOAlarms;
        mCameras = cameras;
    }
}
