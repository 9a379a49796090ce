/*
 * Shows a time picker that asks when the user will be back and passes the chosen time, as epoch
 * seconds on today's date, to the NetatmoFragment_old given to newInstance. That fragment is kept
 * in a static field, not in the arguments bundle, which holds only the mode string. newInstance
 * must therefore run before the dialog is shown for the result to be delivered.
 */
package com.garmeto.garmeto.netatmo_old;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.garmeto.garmeto.ui.fragments.NetatmoFragment_old;

import java.util.Calendar;

public class NetatmoTimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Shared by every instance; each call to newInstance replaces it.
     */
    private static NetatmoFragment_old fragment;

    public static NetatmoTimePickerFragment newInstance(String mode, NetatmoFragment_old netatmoFragment) {
        fragment = netatmoFragment;
        Bundle args = new Bundle();
        args.putString("mode", mode);
        NetatmoTimePickerFragment dialog = new NetatmoTimePickerFragment();
        dialog.setArguments(args);
        return dialog;

    }


    /**
     * Year, month and day are set to their current values, so only the time of day changes, and
     * seconds and milliseconds are zeroed before dividing by 1000. A time earlier than now gives a
     * moment already past today, not one tomorrow.
     */
    long toEpochSeconds(int hour, int minute ) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis()/1000;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // The picker opens at the current hour and minute and shows a 24-hour clock.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                true);
        dialog.setTitle("What time will you be back?");
        return dialog;


    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        long epoch = toEpochSeconds(hour, minute);
        // A dialog restored after the process was killed has no fragment, as newInstance never ran.
        if (fragment != null) {
            fragment.onReturnTimeSet(epoch);
        }
    }
}
