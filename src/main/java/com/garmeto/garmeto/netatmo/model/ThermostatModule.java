/*
 * Holds the state of one thermostat module as parsed from the API: station and device identity,
 * setpoint mode and temperature, measured temperature and a preformatted last-communication text.
 * The constructor sets every field once; afterwards only the DeviceModule list changes, through
 * addModule.
 */
package com.garmeto.garmeto.netatmo.model;

import java.util.ArrayList;
import java.util.List;

public class ThermostatModule {

    String stationName;
    String deviceId;
    String moduleId;
    double setpointTemp;
    double measuredTemp;
    String setpointMode;
    String lastCommunication;

    List<DeviceModule> modules;

    public ThermostatModule(String stationName, String deviceId, String moduleId, String setpointMode, double setpointTemp, double measuredTemp, String lastCommunication) {
        this.stationName = stationName;
        this.deviceId = deviceId;
        this.moduleId = moduleId;
        this.setpointTemp = setpointTemp;
        this.measuredTemp = measuredTemp;
        this.setpointMode = setpointMode;
        this.modules = new ArrayList<DeviceModule>();
        this.lastCommunication = lastCommunication;
    }

    public String getModuleId() { return moduleId;}

    public void addModule(DeviceModule module) {
        modules.add(module);
    }

    public String getSetpointMode() {
        return setpointMode;
    }

    public double getSetpointTemp() {
        return setpointTemp;
    }

    public double getMeasuredTemp() {
        return measuredTemp;
    }

    public String getStationName() {
        return stationName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in this object.
     */
    public List<DeviceModule> getModules() {
        return modules;
    }

    public String getLastCommunication() {
        return lastCommunication;
    }

}
