package com.garmeto.garmeto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garmeto.garmeto.ui.LoginActivity;
import com.garmeto.garmeto.ui.MainActivity;
import com.garmeto.knetik.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the login screen, step by step, as the tests need it. */
public final class Phone {

    public static final String SINGLE = "single@example.com";
    public static final String SINGLE_PIN = "1234";

    private Phone() {
    }

    public static ActivityController<LoginActivity> openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    public static void typeAndLogin(LoginActivity activity, String email, String pin) {
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_pass)).setText(pin);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** The latest dialog once it shows the given view, else null. */
    private static Dialog dialogWith(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /** Waits for the mobile number dialog, picks the number at the position and presses OK. */
    public static String chooseNumber(int position) {
        Host.waitFor("the mobile number dialog", () -> dialogWith(R.id.select_mobile_spinner) != null, 20000);
        Dialog dialog = dialogWith(R.id.select_mobile_spinner);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.select_mobile_spinner);
        spinner.setSelection(position);
        String number = spinner.getSelectedItem().toString();
        dialog.findViewById(R.id.button_ok).performClick();
        return number;
    }

    /** Waits for the site dialog and taps the site at the position. */
    public static void chooseSite(int position) {
        Host.waitFor("the site dialog", () -> dialogWith(R.id.list_multisite) != null, 20000);
        ListView sites = (ListView) dialogWith(R.id.list_multisite).findViewById(R.id.list_multisite);
        shadowOf(sites).performItemClick(position);
    }

    /** Logs in to the single-site account, choosing its first number, up to the main screen. */
    public static ActivityController<MainActivity> loginSingleSite() {
        ActivityController<LoginActivity> login = openLogin();
        typeAndLogin(login.get(), SINGLE, SINGLE_PIN);
        chooseNumber(0);
        return enterMainScreen(login);
    }

    /** Waits for the hub to let the user in, then shows the main screen the login screen starts. */
    public static ActivityController<MainActivity> enterMainScreen(ActivityController<LoginActivity> login) {
        ActivityController<MainActivity> main = Host.next(login.get(), MainActivity.class, 30000);
        login.pause().stop().destroy();
        return main;
    }
}
