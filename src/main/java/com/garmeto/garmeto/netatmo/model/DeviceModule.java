package com.garmeto.garmeto.netatmo.model;

/**
 * One module of a Netatmo station, e.g. an "NAModule4" thermostat.
 */
public class DeviceModule {

    String name;
    String id;
    String type;

    /**
     * The parser builds modules from name, id and type only, so this stays null.
     */
    Setpoint setpoint;

    public DeviceModule(String name, String id, String type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Setpoint getSetpoint() {
        return setpoint;
    }

    /**
     * The module's setpoint temperature as the API sends it.
     */
    public static class Setpoint {

        String temperature;

        public String getTemperature() {
            return temperature;
        }
    }
}
