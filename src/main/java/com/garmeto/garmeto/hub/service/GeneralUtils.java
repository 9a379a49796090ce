package com.garmeto.garmeto.hub.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.registration.StringList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shared preferences and the files the app keeps (hub params, mobile numbers, tokens). A file's
 * path is stored in the preferences under a key of its own.
 */
public class GeneralUtils {

    private static final String TAG = "GeneralUtils";

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Writes the content to dir/fileName and stores the file's absolute path under prefKey.
     */
    public static void writeFile(String prefKey, File dir, String fileName, String content) {
        File file = new File(dir, fileName);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            saveString(prefKey, file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Unable to write " + file + ": " + e.getMessage());
        }
    }

    /**
     * The content of the file whose path is stored under prefKey, or null if there is none.
     */
    private static String readFile(String prefKey) {
        String path = getString(prefKey, "");
        if (path.isEmpty() || !new File(path).exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Unable to read " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static HubParams getHubParams() {
        String json = readFile("HubParamsFilePath");
        return json == null ? null : new Gson().fromJson(json, HubParams.class);
    }

    public static StringList getAvailableMobileNumbers() {
        String json = readFile("AvailableMobileFilePath");
        return json == null ? null : new Gson().fromJson(json, StringList.class);
    }

    /**
     * The number in international form: "+", the country code, then the number.
     */
    public static String formatMobileNumber(String countryCode, String mobileNumber) {
        String code = countryCode.trim();
        return (code.startsWith("+") ? code : "+" + code) + mobileNumber.trim();
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
