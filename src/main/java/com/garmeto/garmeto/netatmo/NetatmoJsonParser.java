/*
 * Turns JSON responses into app values: parseTokens builds a string map of refresh token, access
 * token and absolute expiry, and parseDevicesList flattens the modules of every device into a list
 * of ThermostatModule objects. Both methods are static and keep no state. Each catches its own
 * exceptions and returns whatever it built before the failure, so callers get a possibly empty or
 * partial result instead of an exception.
 */
package com.garmeto.garmeto.netatmo;

import android.util.Log;

import com.garmeto.garmeto.netatmo.model.DeviceModule;
import com.garmeto.garmeto.netatmo.model.ThermostatModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetatmoJsonParser {

    /**
     * Returns the keys refresh_token, access_token and expires_at; if a field is missing, the
     * JSONException stops the puts there and only the keys stored before it remain.
     */
    public static HashMap<String, String> parseTokens(JSONObject jsonObject) {
        HashMap<String, String> tokenRecord = new HashMap<String, String>();
        try {
            tokenRecord.put("refresh_token", jsonObject.getString("refresh_token"));
            tokenRecord.put("access_token", jsonObject.getString("access_token"));
            String expires_in = jsonObject.getString("expires_in");
            // expires_in is a count of seconds from now; it becomes absolute epoch milliseconds,
            // so 3600 at clock T gives T + 3,600,000.
            Long tokenTime = System.currentTimeMillis() + Long.valueOf(expires_in) * 1000;
            tokenRecord.put("expires_at", tokenTime.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tokenRecord;
    }

    /**
     * mode and temp are used only for modules whose JSON has no setpoint object. Any exception,
     * such as a missing field or an unparsable number, ends the whole parse and returns the
     * modules added so far.
     */
    public static java.util.List<ThermostatModule> parseDevicesList(JSONObject jsonObject, String mode, String temp) {
        java.util.List<ThermostatModule> devicesList = new java.util.ArrayList<ThermostatModule>();

        try {
            //Get Devices from a JsonObject
            JSONArray devices = jsonObject.getJSONObject("body").getJSONArray("devices");

            for (int i = 0; i < devices.length(); i++) {
                String deviceId = devices.getJSONObject(i).getString("_id");
                String stationName = devices.getJSONObject(i).getString("station_name");

                JSONArray modules = devices.getJSONObject(i).getJSONArray("modules");
                for (int j = 0; j < modules.length(); j++) {
                    String lastCommunication = "Last Communication with Server: ";
                    // last_message is in epoch seconds; it is scaled to milliseconds for Date and
                    // formatted in the device's default time zone.
                    Long last_comms_in = modules.getJSONObject(j).getLong("last_message");
                    Date last_comms_at = new Date(last_comms_in * 1000);
                    String time = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(last_comms_at);
                    lastCommunication += time;

                    String moduleId = modules.getJSONObject(j).getString("_id");

                    String moduleName = modules.getJSONObject(j).getString("module_name");
                    String measuredTemp = modules.getJSONObject(j).getJSONObject("measured").getString("temperature");
                    String tempSetpoint = "0.0";
                    String tempMode = "";

                    // With a setpoint object, manual mode reads setpoint.setpoint_temp, program
                    // and away read measured.setpoint_temp, and any other mode keeps 0.0. Without
                    // one, the caller's mode and temp are used.
                    if (modules.getJSONObject(j).has("setpoint")) {
                        tempMode = modules.getJSONObject(j).getJSONObject("setpoint").getString("setpoint_mode");
                        if (tempMode.equalsIgnoreCase("manual")) {
                            tempSetpoint = modules.getJSONObject(j).getJSONObject("setpoint").getString("setpoint_temp");
                        } else if ((tempMode.equalsIgnoreCase("program")) || (tempMode.equalsIgnoreCase("away")) ) {
                            tempSetpoint = modules.getJSONObject(j).getJSONObject("measured").getString("setpoint_temp");
                        }
                    } else {
                        tempMode = mode;
                        tempSetpoint = temp;
                    }

                    // Each module becomes its own ThermostatModule that carries its device's id
                    // and station name, with a single DeviceModule of type NAModule4 attached.
                    ThermostatModule module = new ThermostatModule(stationName, deviceId, moduleId, tempMode, Double.parseDouble(tempSetpoint), Double.parseDouble(measuredTemp), lastCommunication);
                    module.addModule(new DeviceModule(moduleName, moduleId, "NAModule4"));

                    devicesList.add(module);
                }
            }

        } catch(Exception e) {
            Log.v("NetatmoUtils", "[parseDevicesList] JSON Exception: " + e.toString());
        }
        return devicesList;
    }
}
