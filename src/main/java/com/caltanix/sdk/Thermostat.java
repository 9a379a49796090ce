/*
 * Models one thermostat: Jackson copies the JSON keys named in the annotations into the fields and
 * ignores the rest, and the Parcelable methods carry the same thirteen values across Android
 * components. Each temperature is stored twice, once per scale, with Celsius as a double and
 * Fahrenheit as a long. The getters only return the stored values and never convert between
 * scales.
 */
package com.caltanix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Nest thermostat, read from devices/thermostats/<device_id>. Temperatures in Celsius are in
 * 0.5 steps, those in Fahrenheit whole degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Thermostat implements Parcelable {

    @JsonProperty("device_id")
    private String deviceId;

    @JsonProperty("name")
    private String name;

    /**
     * Stays false when the JSON lacks the key, just as missing numbers stay 0 and missing strings
     * stay null.
     */
    @JsonProperty("is_online")
    private boolean online;

    /**
     * "C" or "F".
     */
    @JsonProperty("temperature_scale")
    private String temperatureScale;

    /**
     * "heat", "cool", "heat-cool" or "off".
     */
    @JsonProperty("hvac_mode")
    private String hvacMode;

    @JsonProperty("ambient_temperature_c")
    private double ambientTemperatureC;

    @JsonProperty("ambient_temperature_f")
    private long ambientTemperatureF;

    @JsonProperty("target_temperature_c")
    private double targetTemperatureC;

    @JsonProperty("target_temperature_f")
    private long targetTemperatureF;

    @JsonProperty("target_temperature_low_c")
    private double targetTemperatureLowC;

    @JsonProperty("target_temperature_low_f")
    private long targetTemperatureLowF;

    @JsonProperty("target_temperature_high_c")
    private double targetTemperatureHighC;

    @JsonProperty("target_temperature_high_f")
    private long targetTemperatureHighF;

    /**
     * Jackson builds the object through this no-argument constructor before it sets the fields.
     */
    public Thermostat() {
    }

    /**
     * Reads the values in the same order and with the same types that writeToParcel writes them; a
     * mismatch in either misreads every value after it.
     */
    protected Thermostat(Parcel in) {
        deviceId = in.readString();
        name = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        online = in.readByte() != 0;
        temperatureScale = in.readString();
        hvacMode = in.readString();
        ambientTemperatureC = in.readDouble();
        ambientTemperatureF = in.readLong();
        targetTemperatureC = in.readDouble();
        targetTemperatureF = in.readLong();
        targetTemperatureLowC = in.readDouble();
        targetTemperatureLowF = in.readLong();
        targetTemperatureHighC = in.readDouble();
        targetTemperatureHighF = in.readLong();
    }

    /**
     * Android finds this field by its name, CREATOR, and uses it to rebuild thermostats and arrays
     * of them from a parcel.
     */
    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        @Override
        public Thermostat createFromParcel(Parcel in) {
            return new Thermostat(in);
        }

        @Override
        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(name);
        // Written as a byte so that it matches the readByte in the Parcel constructor.
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(temperatureScale);
        dest.writeString(hvacMode);
        dest.writeDouble(ambientTemperatureC);
        dest.writeLong(ambientTemperatureF);
        dest.writeDouble(targetTemperatureC);
        dest.writeLong(targetTemperatureF);
        dest.writeDouble(targetTemperatureLowC);
        dest.writeLong(targetTemperatureLowF);
        dest.writeDouble(targetTemperatureHighC);
        dest.writeLong(targetTemperatureHighF);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public String getTemperatureScale() {
        return temperatureScale;
    }

    public String getHvacMode() {
        return hvacMode;
    }

    public double getAmbientTemperatureC() {
        return ambientTemperatureC;
    }

    public long getAmbientTemperatureF() {
        return ambientTemperatureF;
    }

    public double getTargetTemperatureC() {
        return targetTemperatureC;
    }

    public long getTargetTemperatureF() {
        return targetTemperatureF;
    }

    public double getTargetTemperatureLowC() {
        return targetTemperatureLowC;
    }

    public long getTargetTemperatureLowF() {
        return targetTemperatureLowF;
    }

    public double getTargetTemperatureHighC() {
        return targetTemperatureHighC;
    }

    public long getTargetTemperatureHighF() {
        return targetTemperatureHighF;
    }
}
