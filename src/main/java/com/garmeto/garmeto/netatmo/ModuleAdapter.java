package com.garmeto.garmeto.netatmo;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.garmeto.garmeto.netatmo.model.DeviceModule;

import java.util.List;

/**
 * A plain list adapter over the modules of a station.
 */
public class ModuleAdapter extends ArrayAdapter<DeviceModule> {

    public ModuleAdapter(Activity activity, List<DeviceModule> modules) {
        super(activity, android.R.layout.simple_list_item_1, modules);
    }
}
