/*
 * Runs the sign-in screen of a hub-control app: it takes an email and numeric PIN, obtains
 * phone-state permission, posts a login request with Retrofit and branches on the server's success
 * code to report bad credentials, handle single-site or multi-site accounts, or re-register the
 * phone. Depending on that code it may ask for a push-notification mobile number, register the
 * phone, offer a site list, then connect to the hub over MQTT. Two broadcast receivers finish the
 * handshake: one publishes an MQTT login request, the other opens MainActivity or reports
 * rejection. Tokens, email and PIN pass between steps through GeneralUtils preferences.
 */
package com.garmeto.garmeto.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.adapters.MultiSiteAdapter;
import com.garmeto.garmeto.api2.ApiClient;
import com.garmeto.garmeto.api2.ApiService;
import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.registration.DeviceRegistration;
import com.garmeto.garmeto.registration.HubLogin;
import com.garmeto.garmeto.registration.PhoneDetailsHolder;
import com.garmeto.garmeto.registration.StringList;
import com.garmeto.garmeto.model.subscription.HubIdResponse;
import com.garmeto.garmeto.model.subscription.HubInfo;
import com.garmeto.garmeto.model.subscription.HubListResponse;
import com.garmeto.garmeto.model.subscription.HubSubscription;
import com.garmeto.garmeto.model.subscription.LoginRequest;
import com.garmeto.garmeto.model.subscription.MobileNumberList;
import com.garmeto.garmeto.model.subscription.MobileNumbers;
import com.garmeto.garmeto.model.subscription.StreamInfo;
import com.garmeto.garmeto.model.subscription.TokenRequest;
import com.garmeto.garmeto.mqtt.MqttHandler;
import com.garmeto.garmeto.hub.service.ConnectivityChecker;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State is split between the fields below and GeneralUtils preferences, and different steps read
 * each, so a change to one path must keep the preference keys (MobileToken, HubToken, AccessToken,
 * HubId and the rest) consistent with the others.
 */
public class LoginActivity extends Activity
{
    private static final String TAG = "LoginActivity";
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; any value unique among this activity's permission requests
     * works.
     */
    private static final int READ_PHONE_STATE_PERMISSION = 200;

    /**
     * Rebuilt on each openMultiSiteDialog call: all rows go into mMultiSiteRowDataVector, which
     * backs mMultiSiteAdapter, and mMultiSiteRowData is left holding the last row built.
     */
    private MultiSiteRowData mMultiSiteRowData;
    private Vector<MultiSiteRowData> mMultiSiteRowDataVector;
    private LayoutInflater mMultiSiteInflater;
    private MultiSiteAdapter mMultiSiteAdapter;
    /**
     * Kept as a field so the row click handler can dismiss the site picker before it requests the
     * chosen site's tokens.
     */
    private Dialog mMultiSiteDialog;
    private EditText mETPIN;
    private EditText mETEmail;
    private Button mLoginButton;
    private Button mScenesButton;
    private Button mPhilipsHueButton;
    private Button mNestScoreButton;
    private TextView mTVAppVersion;
    private ImageView mLogoImage;
    /**
     * Both receivers are created and registered in setupUI and unregistered in onDestroy; they are
     * null only until setupUI runs.
     */
    private BroadcastReceiver mHubParamsReceiver = null;
    private BroadcastReceiver mSubscriptionSuccessfulReceiver = null;
    /**
     * Cleared by connectToHub before it schedules its 30 second timeout and set by the HUBParams
     * receiver; the timeout runnable disconnects and reports failure only while it is still false,
     * so true means the hub has answered.
     */
    private boolean mLoginTimeOut = false;
    /**
     * Decides whether a login result first shows the mobile number picker. loginUserEmail sets it
     * true only when no mobile token is saved, and the success code 1 branch also sets it when the
     * server's token differs from the saved one.
     */
    private boolean mOpenMobileNumberDialog = false;
    /**
     * A single dialog, created lazily by showProgressDialog and reused for every later show and
     * hide.
     */
    private ProgressDialog mProgressDialog;
    private App mApplication;
    /**
     * Exists only when the activity was started with the LoggedOut extra; onDestroy cancels it so
     * its onFinish does not run against a destroyed screen.
     */
    private CountDownTimer mLogoutTimer;
    /**
     * Read after each asynchronous step (login response, phone registration, site token request)
     * to choose connectToHub, openScenesActivity or openPhilipsHueActivity; openNestScoreActivity
     * also stores 2, so a later routed step then goes to openPhilipsHueActivity.
     */
    private int mButtonClicked = 0;  // 0 if Login clicked, 1 if Scenes clicked, 2 if Philips Hue or Nest Score clicked

    /**
     * Created in onCreate on the main thread, so the timeout runnable posted through it runs on
     * the main thread too.
     */
    private Handler mHandler;
    /**
     * Holds only the latest timeout scheduled by connectToHub; openScenesActivity,
     * openPhilipsHueActivity and startMainActivity remove it by this reference.
     */
    private Runnable mRunnable;

    /**
     * Builds the screen in a fixed order: the no-title feature before setContentView, then the
     * keyboard helper and setupUI, both of which need the inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String pushToken = GeneralUtils.getString("PushToken", "");
        // Only whether a push token is stored is logged, never the token itself.
        Log.d(TAG, "Push Token (FCM id) present: " + (pushToken != null && !pushToken.isEmpty()));

        // Window features must be requested before setContentView, otherwise Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Walks the whole view tree under login_view so a tap anywhere outside a text field hides
        // the keyboard.
        setUpToDismissKeyboard(findViewById(R.id.login_view));

        // The cast requires the application object to be an App; startMainActivity later sets its
        // loggedIn flag through this reference.
        mApplication = (App) getApplicationContext();

        mHandler = new Handler();

        setupUI();
    }

    /**
     * Registers the receiver for the HUBParams action. Its intent carries a Params extra holding
     * one JSON object whose task field decides the outcome: another_user or Invalid Token
     * disconnect MQTT and show a toast, and any other task opens MainActivity. Task comparisons
     * ignore case.
     */
    private void hubParamsBroadcastReceiver()
    {
        // 1.  Register the receiver for the updated HUB Params.
        IntentFilter hubIntentFilter = new IntentFilter("HUBParams");
        mHubParamsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // App.setCurrentActivity is called in onResume, so broadcasts that arrive while a
                // different activity is current are ignored here.
                if (App.getCurrentActivity() == LoginActivity.this)
                {
                    mLoginTimeOut = true;  // hub has responded so no need to time out.

                    // Dismissed before parsing so the spinner goes away whatever the outcome,
                    // including a parse error.
                    showProgressDialog(false, null, null);

                    try
                    {
                        // 2.  Get the params from the JSON.
                        String params = intent.getExtras().getString("Params");  // Getting just a JSON so no need for JSONArray
                        // A missing extra or text that is not JSON throws here and lands in the
                        // catch below, which only prints the trace, so the user gets no message.
                        Log.d(TAG, "Params received: " + params);
                        // getString throws JSONException when task is absent, which also ends in
                        // the catch. For example task ANOTHER_USER matches the first branch
                        // because equalsIgnoreCase is used, while task params falls through to
                        // startMainActivity.
                        JSONObject jsonObject = new JSONObject(params);

                        // 3.  If the only param is another_user the user has already logged in.
                        if (jsonObject.getString("task").equalsIgnoreCase("another_user"))
                        {
                            // Cannot log in until logged out from the other phone that is currently logged in so disconnect
                            MqttHandler.getInstance(LoginActivity.this).disconnect();

                            // Receivers registered with registerReceiver and no handler run on the
                            // main thread, so runOnUiThread here runs the block immediately.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog(false, null, null);
                                    Toast.makeText(LoginActivity.this, "Another User already logged in", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (jsonObject.getString("task").equalsIgnoreCase("Invalid Token"))
                        {
                            // Disconnect
                            MqttHandler.getInstance(LoginActivity.this).disconnect();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog(false, null, null);
                                    Toast.makeText(LoginActivity.this, "Access Denied", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else
                        {
                            // 4.  Start main activity on UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startMainActivity();
                                }
                            });
                        }
                    } catch (Exception e)
                    {
                        // No retry follows, and because mLoginTimeOut was already set true above,
                        // the 30 second timeout will not report anything either.
                        e.printStackTrace();
                    }
                }
            }
        };
        registerReceiver(mHubParamsReceiver, hubIntentFilter);
    }

    /**
     * Registers the receiver for mqtt-subscription-successful, which sends the hub a login request
     * over MQTT once the client subscription is in place. The request reuses tokens saved earlier:
     * MobileToken from login or phone registration, AccessToken from the single-site login
     * response or the multi-site token request.
     */
    private void mqttClientSubscriptionBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter("mqtt-subscription-successful");
        mSubscriptionSuccessfulReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Same current-activity guard as the HUBParams receiver, so a subscription
                // completed while another screen is current does not publish from here.
                if (App.getCurrentActivity() == LoginActivity.this)
                {
                    // Extract saved mobile & access tokens previously sent to and received from the server
                    String mobileToken = GeneralUtils.getString("MobileToken", "");
                    // Both default to an empty string, so an absent token is sent as an empty
                    // value rather than left out.
                    String accessToken = GeneralUtils.getString("AccessToken", "");

                    // The payload has the shape
                    // {"task":"login-request","login-msg":{"access-token":A,"mobile-token":M}},
                    // key order aside.
                    JSONObject jsonObjectParent = new JSONObject();  // task & login-msg
                    JSONObject jsonLoginMsg = new JSONObject();      // mobile token & access token

                    try
                    {
                        // Put the mobile & access token into JSON.
                        jsonLoginMsg.put("access-token", accessToken);
                        jsonLoginMsg.put("mobile-token", mobileToken);
                        jsonObjectParent.put("task", "login-request");
                        jsonObjectParent.put("login-msg", jsonLoginMsg);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    String payloadLoginRequest = jsonObjectParent.toString();
                    // Published through MqttHandler.getInstance, the same accessor connectToHub
                    // uses to open the connection.
                    MqttHandler.getInstance(LoginActivity.this).publish(payloadLoginRequest);
                }
            }
        };
        registerReceiver(mSubscriptionSuccessfulReceiver, filter);
    }

    /**
     * Hides the soft keyboard of whichever view has focus; with no focused view there is no window
     * token to pass, so nothing happens.
     */
    public void hideSoftKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Recursively attaches a touch listener to every view that is not an EditText, containers
     * included. Text fields are skipped so tapping them still brings up the keyboard.
     */
    private void setUpToDismissKeyboard(View view)
    {
        // Set up touch listener for non-text box views to hide keyboard.
        // This prevents the keyboard staying around when tapping the background
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons under the finger
                    // still get their click after the keyboard is hidden.
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Each child is handled the same way, so nested containers at any depth of the layout
            // are covered.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setUpToDismissKeyboard(innerView);
            }
        }
    }

    /**
     * Undoes what setupUI registered. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so these calls rely on setupUI having registered both
     * during onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mHubParamsReceiver);
        unregisterReceiver(mSubscriptionSuccessfulReceiver);
        // Cancelling stops the logout countdown so its onFinish toast does not run after the
        // screen is gone.
        if (mLogoutTimer != null)
        {
            mLogoutTimer.cancel();
        }
    }

    /**
     * Handles the answer to the READ_PHONE_STATE request made in checkPermissionsBeforeLogin. An
     * empty grantResults array, which Android delivers when the request is interrupted, counts as
     * a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PHONE_STATE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted.");

                    // The login resumes with whatever mButtonClicked the requesting button stored,
                    // so the later routing still reaches the screen that button asked for.
                    runLoginThread();
                } else {
                    Log.d(TAG, "Permission wasn't granted.");
                    // Nothing else happens on denial; pressing the button again repeats the
                    // permission check.
                    Toast.makeText(this, "Unable to login. To use this app, please accept the permission to read phone state.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Gates login on READ_PHONE_STATE, which loginUserEmail needs to read the device id. With the
     * permission already held it starts the login at once; otherwise the answer arrives later in
     * onRequestPermissionsResult. Both rationale branches make the same request and differ only in
     * their log line.
     */
    private void checkPermissionsBeforeLogin()
    {
        int haspermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE);

        if (haspermission != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission to read phone state hasn't been granted yet.");

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_PHONE_STATE)) {

                Log.d(TAG, "Explaining permissions.");

                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_PERMISSION);
            } else {
                Log.d(TAG, "No permission explanation required.");

                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_PERMISSION);
            }
        } else {
            //permission already granted
            runLoginThread();
        }
    }

    /**
     * Multiplies by the screen density and rounds to the nearest int; for example 69 dp at density
     * 1.5 gives 103.5, which rounds to 104 px, and 270 dp at density 2.0 gives 540 px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Flavor setups share one pattern: set the logo drawable, size it in dp, show one of the two
     * extra buttons and give only that one a click listener. The cast to FrameLayout.LayoutParams
     * requires the logo's parent in activity_login to be a FrameLayout, otherwise a
     * ClassCastException is thrown. This one sizes the logo 270 by 69 dp.
     */
    private void setupAirtelSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.airtel_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(69, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same pattern at 270 by 70 dp; at density 3.0 the logo becomes 810 by 210 px.
     */
    private void setupCostcoSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.costco_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(70, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same pattern at 270 by 66 dp; the other button is set to GONE so it takes no space in the
     * layout.
     */
    private void setupEntelSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.entel_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(66, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same 270 by 66 dp size as the setup above, differing only in the drawable.
     */
    private void setupEthanAllenSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.ethan_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(66, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same pattern at 270 by 70 dp.
     */
    private void setupKcomSpecificUI()
    {
        // Set small logo
        mLogoImage.setBackgroundResource(R.drawable.kcom_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(70, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * The only setup that shows mPhilipsHueButton instead of mNestScoreButton; its click goes
     * through openPhilipsHueActivity, which may start a login first when no tokens are saved. The
     * logo is larger here, 240 by 150 dp.
     */
    private void setupKunobiSpecificUI()
    {
        // Set logo and show the Philips Hue button instead of the Nest Score button
        mLogoImage.setBackgroundResource(R.drawable.kunobi_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(240, this);
        params.height = dpToPx(150, this);
        mLogoImage.setLayoutParams(params);
        mPhilipsHueButton.setVisibility(View.VISIBLE);
        mNestScoreButton.setVisibility(View.GONE);
        mPhilipsHueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhilipsHueActivity();
            }
        });
    }

    /**
     * Wide logo at 300 by 110 dp; at density 2.0 that is 600 by 220 px.
     */
    private void setupCSLSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.csl_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(300, this);
        params.height = dpToPx(110, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same 300 by 110 dp size as the setup above, with a different drawable.
     */
    private void setupCenturyLinkSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.centurylink);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(300, this);
        params.height = dpToPx(110, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same pattern at 270 by 70 dp.
     */
    private void setupKnetikSpecificUI()
    {
        // Set white/orange logo etc
        mLogoImage.setBackgroundResource(R.drawable.knetik_logo_whiteorange);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(70, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Also used by the default branch of setupUI's switch, so any unmatched flavor gets this 300
     * by 110 dp logo.
     */
    private void setupMlgSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.mlg_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(300, this);
        params.height = dpToPx(110, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Square logo, 140 by 140 dp.
     */
    private void setupNiiboSpecificUI()
    {
        // Set logo etc
        mLogoImage.setBackgroundResource(R.drawable.niibo_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(140, this);
        params.height = dpToPx(140, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Portrait logo, narrower than it is tall at 105 by 140 dp.
     */
    private void setupTargetSpecificUI()
    {
        // Set logo etc
        mLogoImage.setBackgroundResource(R.drawable.target_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(105, this);
        params.height = dpToPx(140, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Taller banner at 270 by 113 dp.
     */
    private void setupTvcSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.tvc_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(113, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Same pattern at 270 by 70 dp.
     */
    private void setupWalmartSpecificUI()
    {
        // Set small logo etc
        mLogoImage.setBackgroundResource(R.drawable.walmart_logo_large);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLogoImage.getLayoutParams();
        params.width = dpToPx(270, this);
        params.height = dpToPx(70, this);
        mLogoImage.setLayoutParams(params);
        mNestScoreButton.setVisibility(View.VISIBLE);
        mPhilipsHueButton.setVisibility(View.GONE);
        mNestScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNestScoreActivity();
            }
        });
    }

    /**
     * Finds the views, masks the PIN, applies the flavor branding, handles a logout hand-off,
     * pre-fills the email, registers both broadcast receivers and wires the login and scenes
     * buttons. The receivers are registered here so they exist before any button can start a
     * login.
     */
    private void setupUI()
    {
        // Set up image view of logo
        mLogoImage = (ImageView) findViewById(R.id.logo_view);
        mTVAppVersion = (TextView) findViewById(R.id.version_txt);

        mETPIN = (EditText) findViewById(R.id.edit_pass);
        mETEmail = (EditText) findViewById(R.id.edit_email);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mScenesButton = (Button) findViewById(R.id.btn_scenes);
        mPhilipsHueButton = (Button) findViewById(R.id.btn_philipshue);
        mNestScoreButton = (Button) findViewById(R.id.btn_nest_score);

        // Ensure password field masked
        mETPIN.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Applied after setInputType because changing the input type can reset the transformation
        // method; in this order the numeric keypad shows and the digits are still masked.
        mETPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Set version text
        mTVAppVersion.setText("Vers " + getVersionNumber());

        // Change logo according to the app flavor - OEM version logos.
        switch (App.getFlavor())
        {
            // App.getFlavor selects the branding; names not listed fall to the default branch.
            case "Airtel":
                setupAirtelSpecificUI();
                break;
            case "Costco":
                setupCostcoSpecificUI();
                break;
            case "Entel":
                setupEntelSpecificUI();
                break;
            case "EthanAllen":
                setupEthanAllenSpecificUI();
                break;
            case "Kcom":
                setupKcomSpecificUI();
                break;
            case "Knetik":
                setupKnetikSpecificUI();
                break;
            case "Kunobi":
                setupKunobiSpecificUI();
                break;
            case "Mlg":
                setupMlgSpecificUI();
                break;
            case "Niibo":
                setupNiiboSpecificUI();
                break;
            case "Target":
                setupTargetSpecificUI();
                break;
            case "Tvc":
                setupTvcSpecificUI();
                break;
            case "Walmart":
                setupWalmartSpecificUI();
                break;
            case "CSL":
                setupCSLSpecificUI();
                break;
            case "CenturyLink":
                setupCenturyLinkSpecificUI();
                break;
            default:
                setupMlgSpecificUI();
        }

        Log.d(TAG, "[onCreate] loggedOut going to check bundle for extras");
        // Get extras (empty if from notification or main launch, from logout if logging out.
        Bundle extras = getIntent().getExtras();
        // Extras are null when the activity starts with none, and getBoolean returns false for a
        // missing LoggedOut key, so only an explicit true shows the logout wait.
        if(extras!=null)
        {
            boolean loggedOut = extras.getBoolean("LoggedOut");

            Log.d(TAG, "[onCreate] loggedOut: "+loggedOut);
            if(loggedOut)
            {
                // If logging out - display a please wait dialog for 5 seconds before having a success toast.
                showProgressDialog(true, "Please Wait", "Logging Out...");
                // 5000 ms in total with 1000 ms ticks: onTick logs about five times, then onFinish
                // hides the dialog and shows the toast. The wait is fixed and checks nothing.
                mLogoutTimer = new CountDownTimer(5000, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        Log.d(TAG, "[onCreate] Logout Timer: " + millisUntilFinished);
                    }

                    @Override
                    public void onFinish()
                    {
                        showProgressDialog(false, null, null);
                        showLongToast("You have now logged out successfully");
                    }
                }.start();
            }
        }

        // Set email address if one is stored in shared preferences
        String emailAddress = GeneralUtils.getString("EmailAddress", "");
        // The stored value is the email saved by loginUserEmail on an earlier attempt, so a
        // returning user sees the last email typed.
        Log.d(TAG, "emailAddress: " + emailAddress);
        if (emailAddress != null || !emailAddress.equalsIgnoreCase(""))
        {
            mETEmail.setText(emailAddress);
        }

        // 2. Register the receiver to receive the updated HUB Params.
        hubParamsBroadcastReceiver();

        // 3. Register the receiver to listen for mqtt-client success (which is broadcast from MQTTHandler).
        mqttClientSubscriptionBroadcastReceiver();

        // 4. Set up login and scenes button click listeners
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recorded first so the later steps of this login route to connectToHub.
                mButtonClicked = 0;
                // Only emptiness is checked; a single space in either field passes and is sent to
                // the server.
                if(mETEmail.getText().length() > 0 && mETPIN.getText().length() > 0)
                {
                    // Ask for permission to accept phone state (only for Android 6 upwards) and
                    // then run login thread
                    checkPermissionsBeforeLogin();
                }else
                {
                    Toast.makeText(LoginActivity.this, "Please enter missing email or pin", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The scenes path can skip login: openScenesActivity opens the scenes screen straight away
        // when a token is saved.
        mScenesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openScenesActivity();
            }
        });
    }

    /**
     * Posts the toast to the UI thread so callers on worker threads or in network callbacks can
     * use it.
     */
    private void showToast(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Must be called on the UI thread: runOnUiThread then runs the show request at once, so
     * mProgressDialog exists when the next line adds the keep-screen-on flag. The login runs on a
     * new thread, whose work ends once loginUserEmail has queued its request.
     */
    private void runLoginThread()
    {
        Log.d(TAG, "Starting login in new thread.");
        showProgressDialog(true, "Please Wait", "Logging In...");
        // Keeps the screen awake while the dialog is showing, which covers the login and any hub
        // connection that follows; the flag stays on the reused dialog's window.
        mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loginUserEmail(mETEmail.getText().toString(), mETPIN.getText().toString());
            }
        }).start();
    }

    /**
     * One dialog serves every phase. A show creates it on first use; later shows reuse it and set
     * the new title and message only when it is hidden, so a show while it is visible keeps the
     * old text. A hide does nothing when no dialog is showing.
     */
    private void showProgressDialog(final boolean show, final String title, final String message)
    {
        // Needs to be invoked on UI thread as can be called from another thread such as response of
        // Retrofit call on LoginActivity. It is also now called on UI thread from broadcast!
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show)
                {
                    if (mProgressDialog == null)
                    {
                        // Indeterminate is true and cancelable false, so back does not dismiss it
                        // and only a later hide call does.
                        mProgressDialog = ProgressDialog.show(LoginActivity.this, title, message, true, false);
                        Log.d(TAG, "Showing progress dialog");
                    } else
                    {
                        if (!mProgressDialog.isShowing())
                        {
                            mProgressDialog.setTitle(title);
                            mProgressDialog.setMessage(message);
                            mProgressDialog.show();
                        }
                    }
                } else
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                        Log.d(TAG, "Dismissing progress dialog");
                    }
                }
            }
        });
    }

    /**
     * Reads versionName from this app's own package info; setupUI shows it after the Vers prefix.
     */
    private String getVersionNumber()
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    /**
     * Runs on the thread started by runLoginThread, and again from sendPhoneDetails for a retry.
     * It stores the email and PIN, resolves a device id, sends the login request and branches on
     * the response's success field: 4 and 3 lead to the mobile number picker, 2 to getMultisite, 1
     * to saving single-site tokens and 0 to a wrong-credentials toast.
     */
    private void loginUserEmail(final String emailId, final String loginPin)
    {
        // Save the input email address and PIN in shared preferences
        GeneralUtils.saveString("EmailAddress", emailId);
        // The PIN is kept so sendPhoneDetails can repeat the login without the user typing it
        // again.
        GeneralUtils.saveString("Pin", loginPin);

        // Read IMEI (Device id)
        String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // Some devices have no IMEI available. Need to use android ID instead.
        if (imei == null || imei.equalsIgnoreCase(""))
        {
            // Falls back to Settings.Secure.ANDROID_ID; whichever value results is saved as Imei
            // and later sent by sendPhoneDetails.
            imei = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        GeneralUtils.saveString("Imei", imei);

        // Build up a request object for the login call and start the call
        LoginRequest loginRequest = new LoginRequest();

        // Get the saved mobile token from shared preferences
        String mobileToken = GeneralUtils.getString("MobileToken", "");
        Log.d(TAG, "Checking for a saved mobileToken");
        // Both branches send the same request, a mobile token request included; they differ only
        // in mOpenMobileNumberDialog, which is true only when no token was saved. For example a
        // first login with an empty MobileToken preference sets it true.
        if (mobileToken == null || mobileToken.equalsIgnoreCase("") || mobileToken.length() == 0)
        {
            // Mobile token hasn't previously been stored so don't store what is now received
            loginRequest.setEmailId(emailId);
            loginRequest.setLoginPin(loginPin);
            loginRequest.setImei(imei);
            loginRequest.setRequestMobileToken("true");
            mOpenMobileNumberDialog = true;
            Log.d(TAG, "Requesting a mobile token");
        } else
        {
            Log.d(TAG, "mobileToken saved from previous time so will compare with token received now from server.");
            loginRequest.setEmailId(emailId);
            loginRequest.setLoginPin(loginPin);
            loginRequest.setImei(imei);
            loginRequest.setRequestMobileToken("true");
            mOpenMobileNumberDialog = false;
        }

        // enqueue returns at once and the callbacks below run later, so the calling thread
        // finishes without waiting for the server.
        Call<ResponseBody> call = ApiClient.getRetrofit().create(ApiService.class).login(loginRequest);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // For example a server answering 500 has a null body and reaches onFailure with
                // the message HTTP 500, which gives the generic failure toast.
                if (response.body() == null)
                {
                    // An error status has no body: fail as when the server cannot be reached.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try
                {
                    // The body can be read only once, so the string is kept and parsed twice: by
                    // JSONObject for the success field and by Gson into the model class of the
                    // chosen branch.
                    String responseString = response.body().string();
                    Log.d(TAG, "Login response received");
                    JSONObject jsonObject = new JSONObject(responseString);
                    // A success value outside 0 to 4 matches no branch below, so the progress
                    // dialog stays up with no message.
                    final String success = jsonObject.getString("success"); // "0" for unsuccessful login wrong email or password. "1" for successful login of single site user. "2" for successful login of multisite user

                    Gson gson = new Gson();
                    // Code 4 lists mobile numbers for several sites. All filled slots of all
                    // entries go into one list with duplicates kept, e.g. two entries with numbers
                    // in slots 1 and 2 give four choices. The list is saved and the picker opens
                    // with code 4, so after registration sendPhoneDetails repeats the login.
                    if (success.equals("4"))
                    {
                        // Invalid token collection of mobile numbers
                        Log.d(TAG, "InvalidTokenMultiSiteResponse login returned");
                        final MobileNumberList mobileNumberList = gson.fromJson(responseString, MobileNumberList.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog(false, null, null);
                                Log.d(TAG, "InvalidTokenMultiSiteResponse returned");
                            }
                        });

                        // Create a string list of all the different mobile numbers returned from the server that the
                        // user can select for push notifications.
                        StringList stringList = new StringList();
                        List<String> list = new ArrayList<String>();
                        for (MobileNumbers mobileNumbers : mobileNumberList.getMobileNumbers())
                        {
                            // A maximum of 5 mobile numbers per site can be registered on the portal
                            // for push notifications.
                            if (mobileNumbers.getCountryCode1() != null && mobileNumbers.getMobileNumber1() != null && !mobileNumbers.getCountryCode1().equalsIgnoreCase("") && !mobileNumbers.getMobileNumber1().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(mobileNumbers.getCountryCode1(), mobileNumbers.getMobileNumber1()));
                            }
                            if (mobileNumbers.getCountryCode2() != null && mobileNumbers.getMobileNumber2() != null && !mobileNumbers.getCountryCode2().equalsIgnoreCase("") && !mobileNumbers.getMobileNumber2().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(mobileNumbers.getCountryCode2(), mobileNumbers.getMobileNumber2()));
                            }
                            if (mobileNumbers.getCountryCode3() != null && mobileNumbers.getMobileNumber3() != null && !mobileNumbers.getCountryCode3().equalsIgnoreCase("") && !mobileNumbers.getMobileNumber3().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(mobileNumbers.getCountryCode3(), mobileNumbers.getMobileNumber3()));
                            }
                            if (mobileNumbers.getCountryCode4() != null && mobileNumbers.getMobileNumber4() != null && !mobileNumbers.getCountryCode4().equalsIgnoreCase("") && !mobileNumbers.getMobileNumber4().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(mobileNumbers.getCountryCode4(), mobileNumbers.getMobileNumber4()));
                            }
                            if (mobileNumbers.getCountryCode5() != null && mobileNumbers.getMobileNumber5() != null && !mobileNumbers.getCountryCode5().equalsIgnoreCase("") && !mobileNumbers.getMobileNumber5().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(mobileNumbers.getCountryCode5(), mobileNumbers.getMobileNumber5()));
                            }
                        }
                        stringList.setValues(list);
                        String jsonString = gson.toJson(stringList);
                        // Written to AvailableMobileNumbers.txt in the app's files directory under
                        // the AvailableMobileFilePath key, the same file and key used by the other
                        // list builders.
                        GeneralUtils.writeFile("AvailableMobileFilePath", getApplicationContext().getFilesDir(), "AvailableMobileNumbers.txt", jsonString);

                        // Open dialog box to allow user to select from available mobile numbers.
                        openMobileNumberDialog(stringList, "4", null);
                    } else if (success.equals("3"))
                    {
                        // Invalid token single site login
                        Log.d(TAG, "InvalidTokenSingleSiteResponse login returned");

                        // Code 3 carries only a hub id, so it is saved and the numbers are fetched
                        // by a second request before the picker opens.
                        HubIdResponse hubIdResponse = gson.fromJson(responseString, HubIdResponse.class);
                        String hubId = hubIdResponse.getHubId();
                        GeneralUtils.saveString("HubId", hubId);
                        Log.d(TAG, "hubId: " + hubId);
                        retrieveMobileNumbersForSingleSiteLogin(emailId, loginPin, hubIdResponse.getHubId());
                    } else if (success.equals("2"))
                    {
                        Log.d(TAG, "MultiSiteResponse login returned");
                        // getMultisite is posted to the UI thread, where the dialogs it may open
                        // are created.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getMultisite(responseString, success);
                            }
                        });
                    } else if (success.equals("1"))
                    {
                        // Single site login
                        Log.d(TAG, "SingleSiteResponse login returned");
                        // Code 1 is a single-site login: the access token, hub token, hub id,
                        // subscription type and stream path are saved before deciding whether the
                        // number picker is needed.
                        HubSubscription hubSubscription = gson.fromJson(responseString, HubSubscription.class);
                        String accessToken = hubSubscription.getToken().getAccessToken();
                        GeneralUtils.saveString("AccessToken", accessToken);
                        Log.d(TAG, "accessToken saved");
                        GeneralUtils.saveString("HubToken", "");
                        String hubToken = hubSubscription.getToken().getHubToken();
                        GeneralUtils.saveString("HubToken", hubToken);
                        Log.d(TAG, "hubToken saved");
                        String hubId = hubSubscription.getHubId();
                        GeneralUtils.saveString("HubId", hubId);
                        Log.d(TAG, "hubId: " + hubId);
                        String subscriptionType = hubSubscription.getSubscriptionType();
                        GeneralUtils.saveString("SubscriptionType", subscriptionType);
                        Log.d(TAG, "subscriptionType: " + subscriptionType);
                        String streamPath = hubSubscription.getStreamPath();
                        GeneralUtils.saveString("StreamPath", streamPath);
                        Log.d(TAG, "streamPath: " + streamPath);

                        // If the mobile token differs from the one previously saved, save it and display the
                        // mobile number list so the user can choose a new number for push notifications.
                        String savedMobileToken = GeneralUtils.getString("MobileToken", "");
                        Log.d(TAG, "savedMobileToken read");

                        String mobileToken = hubSubscription.getMobileToken();
                        Log.d(TAG, "mobileToken received");

                        // The saved token defaults to an empty string, so on a first login any
                        // non-empty received token differs and sets the flag. For example saved
                        // empty and received t1 opens the picker; saved t1 and received t1 leaves
                        // the flag as loginUserEmail set it, false, so the flow goes straight on.
                        if (!savedMobileToken.equals(mobileToken))
                        {
                            GeneralUtils.saveString("MobileToken", mobileToken);
                            mOpenMobileNumberDialog = true;
                        }
                        Log.d(TAG, "No previous mobile token saved.");
                        // A null token ends this path with a toast instead of continuing.
                        if (mobileToken != null)
                        {
                            Log.d(TAG, "Mobile token received in response");

                            // Save the mobile token in SharedPreferences
                            GeneralUtils.saveString("MobileToken", mobileToken);

                            StringList availableMobileNumbers = GeneralUtils.getAvailableMobileNumbers();

                            // Create the list up
                            StringList stringList = new StringList();
                            List<String> list = new ArrayList<String>();

                            // A maximum of 5 mobile numbers per site can be registered on the portal
                            // for push notifications.
                            if (hubSubscription.getCountryCode1() != null && hubSubscription.getMobileNumber1() != null && !hubSubscription.getCountryCode1().equalsIgnoreCase("") && !hubSubscription.getMobileNumber1().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubSubscription.getCountryCode1(), hubSubscription.getMobileNumber1()));
                            }
                            if (hubSubscription.getCountryCode2() != null && hubSubscription.getMobileNumber2() != null && !hubSubscription.getCountryCode2().equalsIgnoreCase("") && !hubSubscription.getMobileNumber2().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubSubscription.getCountryCode2(), hubSubscription.getMobileNumber2()));
                            }
                            if (hubSubscription.getCountryCode3() != null && hubSubscription.getMobileNumber3() != null && !hubSubscription.getCountryCode3().equalsIgnoreCase("") && !hubSubscription.getMobileNumber3().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubSubscription.getCountryCode3(), hubSubscription.getMobileNumber3()));
                            }
                            if (hubSubscription.getCountryCode4() != null && hubSubscription.getMobileNumber4() != null && !hubSubscription.getCountryCode4().equalsIgnoreCase("") && !hubSubscription.getMobileNumber4().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubSubscription.getCountryCode4(), hubSubscription.getMobileNumber4()));
                            }
                            if (hubSubscription.getCountryCode5() != null && hubSubscription.getMobileNumber5() != null && !hubSubscription.getCountryCode5().equalsIgnoreCase("") && !hubSubscription.getMobileNumber5().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubSubscription.getCountryCode5(), hubSubscription.getMobileNumber5()));
                            }
                            stringList.setValues(list);

                            // Use gson to put the list of available mobile numbers into a JSON string.
                            String jsonString = gson.toJson(stringList);

                            // Save JSON string with available mobile numbers in a text file
                            GeneralUtils.writeFile("AvailableMobileFilePath", LoginActivity.this.getApplicationContext().getFilesDir(), "AvailableMobileNumbers.txt", jsonString);

                            // Let the user select the mobile number they require for push notifications here.
                            if (mOpenMobileNumberDialog)
                            {
                                // The picker receives code 1, so after registration
                                // sendPhoneDetails routes by mButtonClicked.
                                openMobileNumberDialog(stringList, success, null);
                            } else
                            {
                                // Mobile token already exists saved in shared preferences but still haven't opened MainActivity
                                if (mButtonClicked == 0)
                                {
                                    // Without the picker, routing uses mButtonClicked: 0 connects
                                    // to the hub, 1 opens scenes and 2 runs
                                    // openPhilipsHueActivity; any other value does nothing.
                                    connectToHub();
                                } else if (mButtonClicked == 1)
                                {
                                    openScenesActivity();
                                } else if (mButtonClicked == 2)
                                {
                                    openPhilipsHueActivity();
                                }
                            }
                        } else
                        {
                            // Reached only when the single-site response has no mobile token.
                            showToast("Invalid mobile token returned.  Please try again.");
                        }
                    } else if (success.equals("0"))
                    {
                        // Cannot login, assume the password is incorrect.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Code 0 means the email or PIN was rejected; the dialog is hidden
                                // so the user can correct the fields and press login again.
                                showProgressDialog(false, null, null);
                                Log.d(TAG, "Cannot login. Wrong password");
                                showToast("Wrong email or PIN, please try again.");
                            }
                        });
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // Invalid JSON, a missing success field or an unreadable body are reported
                    // like a network failure, through onFailure.
                    onFailure(call, e);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    onFailure(call, e);
                } catch (JsonSyntaxException e)
                {
                    // The string received from the server is malformed json.
                    Log.d(TAG, "Malformed json received from server instead of login-response: " + e.getMessage());
                    // Gson's own parse error gets a separate toast naming malformed JSON and does
                    // not go through onFailure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            showProgressDialog(false, null, null);
                            showToast("Login failed due to malformed json.");
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Shared ending for network failures and the error paths above: hide the dialog
                // and ask the user to retry.
                Log.d(TAG, "Login error: " + t.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        showProgressDialog(false, null, null);
                        showToast("Login failed. Please try again.");
                    }
                });
            }
        });
    }

    /**
     * Handles a multi-site login response (code 2) on the UI thread. Without a saved mobile token
     * it saves the server's token and, if no number list is stored, builds one from every hub and
     * opens the number picker or the site picker depending on mOpenMobileNumberDialog; a stored
     * list opens the number picker directly. With a saved token it goes straight to the site
     * picker.
     */
    private void getMultisite(String response, final String success)
    {
        Log.d(TAG, "getMultisite response received");
        Gson gson = new Gson();
        // Gson returns null for an empty document; that case is only logged at the end of this
        // method.
        final HubListResponse multiSiteResponse = gson.fromJson(response, HubListResponse.class);
        Log.d(TAG, "multiSiteResponse: " + multiSiteResponse);
        if (multiSiteResponse != null)
        {
            //------------------------------------------------------------------------------------------------
            // 1.  Save the list of mobile numbers pre-registered by the user on the portal
            //     so they can be selected from for push notifications.

            // 2.  Display the list of sites under the user's account for selection.
            final List<HubInfo> hubDetails = multiSiteResponse.getHubDetails();

            // Extract last saved mobile token from SharedPreferences.
            String savedMobileToken = GeneralUtils.getString("MobileToken", "");
            Log.d(TAG, "savedMobileToken read");
            // An empty saved token means this phone has not registered a number yet, so the token
            // handling below runs.
            if (savedMobileToken.equalsIgnoreCase(""))
            {
                Log.d(TAG, "No previous mobile token saved.");

                // Get mobile token received from server.
                String mobileToken = multiSiteResponse.getMobileToken();
                Log.d(TAG, "mobileToken received");
                if (mobileToken != null)
                {
                    // Save the mobile token in SharedPreferences
                    GeneralUtils.saveString("MobileToken", mobileToken);

                    // Extract list of mobile numbers available for user's push notifications if any retrieved following previous login
                    StringList availableMobileNumbers = GeneralUtils.getAvailableMobileNumbers();
                    Log.d(TAG, "availableMobileNumbers: " + availableMobileNumbers);

                    // Null from GeneralUtils.getAvailableMobileNumbers means no stored list is
                    // available, so one is built from this response.
                    if (availableMobileNumbers == null)
                    {
                        // Create the list up
                        StringList stringList = new StringList();
                        // Numbers from all hubs go into one list in hub order, then slot order;
                        // for example three hubs with two filled slots each give six entries.
                        List<String> list = new ArrayList<String>();

                        // Fill in the mobile numbers of all property sites from hubDetails
                        for (HubInfo hubInfo : hubDetails)
                        {
                            // A maximum of 5 mobile numbers per site can be registered on the portal
                            // for push notifications.
                            if (hubInfo.getCountryCode1() != null && hubInfo.getMobileNumber1() != null && !hubInfo.getCountryCode1().equalsIgnoreCase("") && !hubInfo.getMobileNumber1().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubInfo.getCountryCode1(), hubInfo.getMobileNumber1()));
                            }
                            if (hubInfo.getCountryCode2() != null && hubInfo.getMobileNumber2() != null && !hubInfo.getCountryCode2().equalsIgnoreCase("") && !hubInfo.getMobileNumber2().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubInfo.getCountryCode2(), hubInfo.getMobileNumber2()));
                            }
                            if (hubInfo.getCountryCode3() != null && hubInfo.getMobileNumber3() != null && !hubInfo.getCountryCode3().equalsIgnoreCase("") && !hubInfo.getMobileNumber3().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubInfo.getCountryCode3(), hubInfo.getMobileNumber3()));
                            }
                            if (hubInfo.getCountryCode4() != null && hubInfo.getMobileNumber4() != null && !hubInfo.getCountryCode4().equalsIgnoreCase("") && !hubInfo.getMobileNumber4().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubInfo.getCountryCode4(), hubInfo.getMobileNumber4()));
                            }
                            if (hubInfo.getCountryCode5() != null && hubInfo.getMobileNumber5() != null && !hubInfo.getCountryCode5().equalsIgnoreCase("") && !hubInfo.getMobileNumber5().equalsIgnoreCase(""))
                            {
                                list.add(GeneralUtils.formatMobileNumber(hubInfo.getCountryCode5(), hubInfo.getMobileNumber5()));
                            }
                        }
                        stringList.setValues(list);

                        // Convert the list of mobile numbers into a JSON string and save it.
                        String jsonString = gson.toJson(stringList);
                        GeneralUtils.writeFile("AvailableMobileFilePath", getApplicationContext().getFilesDir(), "AvailableMobileNumbers.txt", jsonString);

                        // Let the user select the mobile number they require for push notifications here.
                        if (mOpenMobileNumberDialog)
                        {
                            // The hub list is passed along so sendPhoneDetails can reopen the site
                            // picker afterwards, as code 2 requires.
                            openMobileNumberDialog(stringList, success, hubDetails);
                        } else
                        {
                            // Mobile token already exists saved in shared preferences but still haven't opened MainActivity
                            openMultiSiteDialog(hubDetails);
                        }
                    } else
                    {
                        // A stored list is reused rather than rebuilt from this response.
                        openMobileNumberDialog(availableMobileNumbers, success, hubDetails);
                    }
                } else
                {
                    showToast("Invalid mobile token returned.  Please try again.");
                }
            } else
            {
                Log.d(TAG, "About to openMultiSiteDialog");
                // A saved token means the phone is already registered, so the user only has to
                // pick a site.
                openMultiSiteDialog(hubDetails);
            }
        } else
        {
            // Nothing else happens here: the progress dialog stays up and no toast is shown.
            Log.d(TAG, "multiSiteResponse null!!!");
        }
    }

    /**
     * Starts the MQTT connection with the saved mobile and hub tokens and arms a 30 second
     * timeout. The outcome arrives through the broadcasts: the subscription receiver publishes the
     * login request, and the HUBParams receiver sets mLoginTimeOut and calls startMainActivity
     * unless the hub rejects the login.
     */
    private void connectToHub()
    {
        Log.d(TAG, "connectToHub");

        showProgressDialog(true, "Please Wait", "Connecting to hub...");

        // Get mobile token from shared preferences and connect to hub
        String mobileToken = GeneralUtils.getString("MobileToken", "");
        // getString defaults to an empty string, so the else branch runs only if null itself was
        // stored under MobileToken; an empty token still goes to connect.
        if (mobileToken != null)
        {
            String hubToken = GeneralUtils.getString("HubToken", "");
            MqttHandler.getInstance(mApplication).connect(mobileToken, hubToken);

            // Start a timer to make sure we don't wait for too long.
            mLoginTimeOut = false;
            // Runs on the main thread after 30000 ms (30 s); if no HUBParams broadcast has arrived
            // by then, it disconnects, hides the dialog and tells the user. The flag is cleared
            // just before so an answer from an earlier attempt cannot suppress this attempt's
            // timeout.
            mRunnable = new Runnable() {
                public void run() {
                    if (!mLoginTimeOut) {
                        MqttHandler.getInstance(LoginActivity.this).disconnect();
                        showProgressDialog(false, null, null);
                        Log.d(TAG, "Login timed out as no response from hub!");
                        showToast("Failed to connect to the hub. Please try again.");
                    }
                }
            };
            // Each call posts a new runnable and overwrites mRunnable, so only the most recent one
            // can be removed by reference.
            mHandler.postDelayed(mRunnable, 30000);
        } else
        {
            showProgressDialog(false, null, null);
            Log.d(TAG, "mobileToken stored in shared preferences is null");
            showToast("Invalid mobile token, please try again.");
        }
    }

    /**
     * Shows a modal picker of mobile numbers and, once one is chosen, registers the phone on a new
     * thread through sendPhoneDetails. success and hubInfoList are passed through unchanged for
     * sendPhoneDetails to choose the next step; hubInfoList is non-null only for code 2.
     */
    private void openMobileNumberDialog(final StringList availableMobileNumbers, final String success, final List<HubInfo> hubInfoList)
    {
        showProgressDialog(false, null, null);

        final Dialog mobileDialog = new Dialog(LoginActivity.this);
        mobileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mobileDialog.setContentView(R.layout.mobile_number_dialog);
        // Not cancelable, so back or a tap outside does not close it; only OK with a selection
        // does.
        mobileDialog.setCancelable(false);
        mobileDialog.show();

        TextView tvMessage = (TextView) mobileDialog.findViewById(R.id.txt_message);
        final Spinner spMobileNumber = (Spinner) mobileDialog.findViewById(R.id.select_mobile_spinner);
        final Button btnOK = (Button) mobileDialog.findViewById(R.id.button_ok);

        tvMessage.setText("Select a mobile number to receive push notifications from the list of registered mobile numbers below.");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, availableMobileNumbers.getValues());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMobileNumber.setAdapter(dataAdapter);
        // Index 0 preselects the first number. With an empty list there is no item, so
        // getSelectedItem returns null and OK shows the select-a-number toast instead.
        spMobileNumber.setSelection(0);

        // Selection changes are only logged; the value used is read from the spinner when OK is
        // pressed.
        spMobileNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String selectedNumber = availableMobileNumbers.getValues().get(position);
                Log.d(TAG, "Selected mobile number: " + selectedNumber);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null item, which happens with an empty list, becomes an empty string so the
                // check below rejects it.
                final String selectedMobileNumber = spMobileNumber.getSelectedItem() == null ? "" : spMobileNumber.getSelectedItem().toString();
                Log.d(TAG, "Selected mobile number: " + selectedMobileNumber);
                if (!selectedMobileNumber.equalsIgnoreCase(""))
                {
                    // Save selected mobile number in shared preferences.
                    GeneralUtils.saveString("MobileNumber", selectedMobileNumber);

                    // Get rid of the mobile number dialog
                    mobileDialog.dismiss();

                    // Register selected mobile number on server.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // sendPhoneDetails runs off the UI thread; its network call is queued
                            // and its callbacks decide the next screen.
                            sendPhoneDetails(selectedMobileNumber, success, hubInfoList);
                        }
                    }).start();
                    if (ConnectivityChecker.isNetworkAvailable(LoginActivity.this))
                    {
                    }
                } else
                {
                    Toast.makeText(LoginActivity.this, "Please first select a mobile number", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Fetches the mobile numbers registered for one hub after a code 3 login, using the email, PIN
     * and hub id. The reply must wrap its data in a RetrieveMobileNumbers object whose result is
     * success; its slots are mapped by Gson onto MobileNumbers, filtered like the other lists,
     * saved and shown in the picker with code 3, so registration is followed by a fresh login.
     */
    private void retrieveMobileNumbersForSingleSiteLogin(String emailId, String loginPin, String hubId)
    {
        // Now call retrieve mobile numbers in order to populate a dialogue box to allow user to
        // select the number to be registered on the server for push notifications.
        final HubLogin hubLogin = new HubLogin();
        hubLogin.setEmailId(emailId);
        hubLogin.setLoginPin(loginPin);
        hubLogin.setHubId(hubId);

        Call<ResponseBody> call = ApiClient.getRetrofit().create(ApiService.class).retrieveMobileNumbers(hubLogin);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // As with the login call, a reply without a body is handled like a failure; a 404,
                // for example, becomes HTTP 404 and shows the failure toast.
                if (response.body() == null)
                {
                    // An error status has no body: fail as when the server cannot be reached.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try
                {
                    String responseString = response.body().string();
                    Log.d(TAG, "Retrieve mobile number response string: " + responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    // getJSONObject throws when RetrieveMobileNumbers is missing; the catch below
                    // only prints it, so the dialog stays up with no message.
                    JSONObject retrieveMobileNumbersResponseJSONObject = jsonObject.getJSONObject("RetrieveMobileNumbers");
                    String result = retrieveMobileNumbersResponseJSONObject.getString("result");
                    Gson gson = new Gson();
                    if (result.equalsIgnoreCase("success"))
                    {
                        // Only the inner object is handed to Gson, so the MobileNumbers field
                        // names must match the keys inside it.
                        MobileNumbers phoneNumbers = gson.fromJson(retrieveMobileNumbersResponseJSONObject.toString(), MobileNumbers.class);

                        // Create the list up
                        StringList stringList = new StringList();
                        List<String> list = new ArrayList<String>();

                        // A maximum of 5 mobile numbers per site can be registered on the portal
                        // for push notifications.
                        if (phoneNumbers.getCountryCode1() != null && phoneNumbers.getMobileNumber1() != null && !phoneNumbers.getCountryCode1().equalsIgnoreCase("") && !phoneNumbers.getMobileNumber1().equalsIgnoreCase(""))
                        {
                            list.add(GeneralUtils.formatMobileNumber(phoneNumbers.getCountryCode1(), phoneNumbers.getMobileNumber1()));
                        }
                        if (phoneNumbers.getCountryCode2() != null && phoneNumbers.getMobileNumber2() != null && !phoneNumbers.getCountryCode2().equalsIgnoreCase("") && !phoneNumbers.getMobileNumber2().equalsIgnoreCase(""))
                        {
                            list.add(GeneralUtils.formatMobileNumber(phoneNumbers.getCountryCode2(), phoneNumbers.getMobileNumber2()));
                        }
                        if (phoneNumbers.getCountryCode3() != null && phoneNumbers.getMobileNumber3() != null && !phoneNumbers.getCountryCode3().equalsIgnoreCase("") && !phoneNumbers.getMobileNumber3().equalsIgnoreCase(""))
                        {
                            list.add(GeneralUtils.formatMobileNumber(phoneNumbers.getCountryCode3(), phoneNumbers.getMobileNumber3()));
                        }
                        if (phoneNumbers.getCountryCode4() != null && phoneNumbers.getMobileNumber4() != null && !phoneNumbers.getCountryCode4().equalsIgnoreCase("") && !phoneNumbers.getMobileNumber4().equalsIgnoreCase(""))
                        {
                            list.add(GeneralUtils.formatMobileNumber(phoneNumbers.getCountryCode4(), phoneNumbers.getMobileNumber4()));
                        }
                        if (phoneNumbers.getCountryCode5() != null && phoneNumbers.getMobileNumber5() != null && !phoneNumbers.getCountryCode5().equalsIgnoreCase("") && !phoneNumbers.getMobileNumber5().equalsIgnoreCase(""))
                        {
                            list.add(GeneralUtils.formatMobileNumber(phoneNumbers.getCountryCode5(), phoneNumbers.getMobileNumber5()));
                        }
                        stringList.setValues(list);

                        // Use gson to put the list of available mobile numbers into a JSON string.
                        String jsonString = gson.toJson(stringList);

                        // Save JSON string with available mobile numbers in a text file
                        GeneralUtils.writeFile("AvailableMobileFilePath", getApplicationContext().getFilesDir(), "AvailableMobileNumbers.txt", jsonString);

                        // Code 3 tells sendPhoneDetails to repeat the login once registration
                        // succeeds.
                        openMobileNumberDialog(stringList, "3", null);
                    } else
                    {
                        // Failed to retrieve mobile numbers so need to inform user.
                        Toast.makeText(LoginActivity.this, "Login failed as unable to retrieve list of mobile numbers available for push notifications.  Please try again.", Toast.LENGTH_SHORT).show();
                        // A result other than success, compared ignoring case, ends the attempt
                        // with a toast and hides the dialog.
                        showProgressDialog(false, null, null);
                    }

                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Failed to retrieve mobile numbers so need to inform user.
                Toast.makeText(LoginActivity.this, "Login failed as unable to retrieve list of mobile numbers available for push notifications.  Please try again.", Toast.LENGTH_SHORT).show();
                showProgressDialog(false, null, null);
            }
        });
    }

    /**
     * Registers the chosen number, device type, saved device id and push token with the server,
     * then continues by login code. On a success result it saves the returned mobile token: 2
     * reopens the site picker, 1 routes by mButtonClicked, and 3 or 4 repeat the login. A failure
     * result shows a toast and, for 1 or 2, still continues. A network failure continues without a
     * toast.
     */
    private void sendPhoneDetails(final String selectedMobileNumber, final String success, final List<HubInfo> hubInfoList)
    {
        // Retrieve IMEI from shared preferences
        String imei = GeneralUtils.getString("Imei", "");
        Log.d(TAG, "IMEI: " + imei);

        // Get the FCM (Firebase Cloud Messaging) ID
        String pushToken = GeneralUtils.getString("PushToken", "");
        Log.d(TAG, "Push Token (FCM id) read");
        GeneralUtils.saveString("PushToken", pushToken);
        GeneralUtils.saveString("DeviceType", "Android");

        final DeviceRegistration deviceRegistration = new DeviceRegistration();
        deviceRegistration.setMobileNo(selectedMobileNumber);
        deviceRegistration.setDeviceType("Android");
        deviceRegistration.setImei(imei);
        deviceRegistration.setPushToken(pushToken);

        // Need to post phone details with mobile number
        Call<PhoneDetailsHolder> callSetPhoneDetails = ApiClient.getRetrofit().create(ApiService.class).getPhoneDetails(deviceRegistration);
        callSetPhoneDetails.enqueue(new Callback<PhoneDetailsHolder>() {
            @Override
            public void onResponse(Call<PhoneDetailsHolder> call, Response<PhoneDetailsHolder> response)
            {
                if (response.body() != null && response.body().getPhoneDetails().getResult().equalsIgnoreCase("success"))
                {
                    // Saving the new token before a retry matters: loginUserEmail then sees a
                    // saved token and clears mOpenMobileNumberDialog, and if the server returns
                    // the same token the retry goes on without reopening the picker.
                    GeneralUtils.saveString("MobileToken", response.body().getPhoneDetails().getMobileToken());
                    Log.d(TAG, "mobileToken received and saved");

                    // Codes are compared as strings, ignoring case.
                    if (success.equalsIgnoreCase("2"))
                    {
                        // Switch back to showing the list of sites belonging to the user following the
                        // successful registration of a mobile number on the portal.
                        openMultiSiteDialog(hubInfoList);
                    } else if (success.equalsIgnoreCase("1"))
                    {
                        // In the case of a single site login there is no need to present the user with a list
                        // of sites to choose from so move straight on.
                        if (mButtonClicked == 0)
                        {
                            connectToHub();
                        } else if (mButtonClicked == 1)
                        {
                            openScenesActivity();
                        } else if (mButtonClicked == 2)
                        {
                            openPhilipsHueActivity();
                        }
                    } else
                    {
                        // Invalid token login: a retry is required now the phone details have been submitted.
                        String emailId = GeneralUtils.getString("EmailAddress", "");
                        String loginPin = GeneralUtils.getString("Pin", "");
                        // The retry reads the email and PIN saved at the start of loginUserEmail,
                        // so it sends exactly what the user typed before.
                        loginUserEmail(emailId, loginPin);
                    }
                } else
                {
                    Log.d(TAG, "Error registering phone details on server");
                    if (success.equalsIgnoreCase("1"))
                    {
                        // This one is ok really as all that has failed is the registration for push notifications.
                        showLongToast("Failed to register phone for push notifications. Please re-register under the Settings screen.");

                        // For code 1 the login has already succeeded, so only push registration is
                        // lost and the flow still goes on.
                        if (mButtonClicked == 0)
                        {
                            connectToHub();
                        } else if (mButtonClicked == 1)
                        {
                            openScenesActivity();
                        } else if (mButtonClicked == 2)
                        {
                            openPhilipsHueActivity();
                        }
                    } else if (success.equalsIgnoreCase("2"))
                    {
                        showLongToast("Failed to register phone for push notifications. Please re-register under the Settings screen.");
                        // Switch back to showing the list of sites belonging to the user so they can try the
                        // registration again later from settings.
                        openMultiSiteDialog(hubInfoList);
                    } else
                    {
                        // For codes 3 and 4 no login has succeeded yet, so the flow stops here and
                        // the user has to start again.
                        showLongToast("Failed to register selected mobile number on server, please try again.");
                    }
                }
            }

            @Override
            public void onFailure(Call<PhoneDetailsHolder> call, Throwable t)
            {
                Log.d(TAG, "Error in sending phone details");
                // Error calling the server or server not reachable.
                if (success.equalsIgnoreCase("2"))
                {
                    // A multi-site user still has to pick a site, so the picker reopens even
                    // though registration could not be sent.
                    openMultiSiteDialog(hubInfoList);
                } else if (mButtonClicked == 0)
                {
                    // Here codes 1, 3 and 4 all route by mButtonClicked; for 3 and 4 this goes on
                    // without the repeated login.
                    connectToHub();
                } else if (mButtonClicked == 1)
                {
                    openScenesActivity();
                } else if (mButtonClicked == 2)
                {
                    openPhilipsHueActivity();
                }
            }
        });
    }

    /**
     * Long-duration form of showToast, used where the message carries instructions for the user.
     */
    private void showLongToast(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * One row of the site picker: mId is the index into the hub list and mTitle the hub's property
     * reference shown to the user. As an inner class, each row keeps a reference to this activity.
     */
    public class MultiSiteRowData
    {
        protected int mId;
        public String mTitle;

        MultiSiteRowData(int id, String title)
        {
            mId = id;
            mTitle = title;
        }
    }

    /**
     * Builds and shows the site picker from the hub list. Choosing a row saves that hub's details,
     * asks the server to exchange the saved mobile token and the hub's token for a stream path and
     * temporary access token, saves those and then routes by mButtonClicked.
     */
    private void openMultiSiteDialog(final List<HubInfo> hubDetails)
    {
        Log.d(TAG, "openMultiSiteDialog");
        showProgressDialog(false, null, null);
        mMultiSiteDialog = new Dialog(LoginActivity.this);
        mMultiSiteDialog.setContentView(R.layout.layout_multisite);
        mMultiSiteDialog.setTitle("Select Property");
        ListView listView = (ListView) mMultiSiteDialog.findViewById(R.id.list_multisite);
        mMultiSiteInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMultiSiteRowDataVector = new Vector<>();

        // Rows are added in list order with the index as mId, so the clicked position can index
        // hubDetails directly; the adapter has to keep that order.
        for (int i = 0; i < hubDetails.size(); ++i)
        {
            try
            {
                mMultiSiteRowData = new MultiSiteRowData(i, hubDetails.get(i).getPropertyReference());
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
            mMultiSiteRowDataVector.add(mMultiSiteRowData);
        }
        // The adapter receives the row vector and inflater, both replaced each time the picker
        // opens.
        mMultiSiteAdapter = new MultiSiteAdapter(LoginActivity.this, mMultiSiteRowDataVector, mMultiSiteInflater);
        listView.setAdapter(mMultiSiteAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Receive Token;
                GeneralUtils.saveString("PropertyReference", hubDetails.get(position).getPropertyReference());
                // These writes replace any values a single-site login or an earlier selection
                // stored, so later steps act on the chosen hub.
                GeneralUtils.saveString("HubId", hubDetails.get(position).getHubId());
                // The hub token is also kept in a local because the token request below sends it.
                final String streamSharedpreference = hubDetails.get(position).getHubToken();
                GeneralUtils.saveString("HubToken", streamSharedpreference);
                GeneralUtils.saveString("SubscriptionType", hubDetails.get(position).getSubscriptionType());
                // The picker is dismissed before the request so the user cannot choose twice while
                // it runs.
                mMultiSiteDialog.dismiss();
                showProgressDialog(true, "Please Wait", "Getting Property Details...");

                //--------------------------------------------------------
                // Post request to convert tokens into hub parameters for MQTT client.
                final String mobileToken = GeneralUtils.getString("MobileToken", "");
                Log.d(TAG, "openMultiSiteDialog mobileToken read");
                final TokenRequest request = new TokenRequest();
                request.setMobileToken(mobileToken);
                request.setHubToken(streamSharedpreference);

                // TokenRequest sent to the multisite endpoint which returns a response with
                // streamPath and tempToken.
                Call<StreamInfo> call = ApiClient.getRetrofit().create(ApiService.class).postMultisite(request);
                call.enqueue(new Callback<StreamInfo>() {
                    @Override
                    public void onResponse(Call<StreamInfo> call, Response<StreamInfo> response) {
                        // A reply without a body, e.g. HTTP 401, becomes a failure so the user
                        // sees the cannot-log-in toast.
                        if (response.body() == null)
                        {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        String streamPath = response.body().getStreamPath();
                        GeneralUtils.saveString("StreamPath", streamPath);
                        Log.v(TAG, "streamPath: " + streamPath);
                        // The temporary token is stored as AccessToken, which the subscription
                        // receiver sends as access-token in the MQTT login request.
                        final String accessToken = response.body().getTempToken();
                        GeneralUtils.saveString("AccessToken", accessToken);
                        Log.d(TAG, "openMultiSiteDialog accessToken saved");

                        // Same routing as after a single-site login.
                        if (mButtonClicked == 0)
                        {
                            connectToHub();
                        } else if (mButtonClicked == 1)
                        {
                            openScenesActivity();
                        } else if (mButtonClicked == 2)
                        {
                            openPhilipsHueActivity();
                        }
                    }

                    @Override
                    public void onFailure(Call<StreamInfo> call, Throwable t) {
                        Log.d(TAG, "Multisite login error: " + t.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog(false, null, null);
                                showToast("Cannot log in to selected site. Please try again.");
                            }
                        });
                    }
                });
            }
        });
        mMultiSiteDialog.show();
    }

    /**
     * Sets mButtonClicked to 1, then opens the scenes screen without logging in when either token
     * is saved; only when both MobileToken and HubToken are empty does it run the permission check
     * and login, whose routing later calls this method again. For example MobileToken t1 with an
     * empty HubToken opens scenes directly.
     */
    private void openScenesActivity()
    {
        mButtonClicked = 1;

        // Get mobile token & hub token from shared preferences, if present open ScenesActivity
        String mobileToken = GeneralUtils.getString("MobileToken", "");
        String hubToken = GeneralUtils.getString("HubToken", "");

        if (mobileToken.equalsIgnoreCase("") && hubToken.equalsIgnoreCase(""))
        {
            // Ask for permission to accept phone state (only for Android 6 upwards) and
            // then run login thread
            checkPermissionsBeforeLogin();
        } else
        {
            // No need to login.
            mHandler.removeCallbacks(mRunnable);
            showProgressDialog(false, null, null);

            // LoginActivity is not finished, so back from the scenes screen returns here; any
            // pending hub timeout was removed just before.
            Intent i = new Intent(LoginActivity.this, ScenesActivity.class);
            startActivity(i);
        }
    }

    /**
     * Same as openScenesActivity but records 2 and opens PhilipsHueActivity; a login it starts
     * comes back here through mButtonClicked 2.
     */
    private void openPhilipsHueActivity()
    {
        mButtonClicked = 2;

        // Get mobile token & hub token from shared preferences, if present open PhilipsHueActivity
        String mobileToken = GeneralUtils.getString("MobileToken", "");
        String hubToken = GeneralUtils.getString("HubToken", "");

        if (mobileToken.equalsIgnoreCase("") && hubToken.equalsIgnoreCase(""))
        {
            // Ask for permission to accept phone state (only for Android 6 upwards) and
            // then run login thread
            checkPermissionsBeforeLogin();
        } else
        {
            // No need to login.
            mHandler.removeCallbacks(mRunnable);
            showProgressDialog(false, null, null);

            Intent i = new Intent(LoginActivity.this, PhilipsHueActivity.class);
            startActivity(i);
        }
    }

    /**
     * Needs only an email, passed on as the EmailAddress extra; no login or token check happens.
     * It records 2, so a later routed step would go to openPhilipsHueActivity.
     */
    private void openNestScoreActivity()
    {
        mButtonClicked = 2;

        if (mETEmail.getText().length() > 0)
        {
            Intent i = new Intent(LoginActivity.this, NestScoreActivity.class);
            i.putExtra("EmailAddress", mETEmail.getText().toString());
            startActivity(i);
        } else
        {
            Toast.makeText(LoginActivity.this, "Please first enter an email address", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Final step of a successful login: removes the hub timeout, marks the application as logged
     * in and starts MainActivity. finish takes this screen off the back stack and leads to
     * onDestroy, which unregisters both receivers.
     */
    private void startMainActivity()
    {
        mHandler.removeCallbacks(mRunnable);
        // Hub is already connecting/connected. Check to see if logged in or otherwise
        showProgressDialog(false, null, null);
        mApplication.loggedIn = true;

        startActivity(new Intent(this, MainActivity.class));

        finish();
    }

    /**
     * Registering this activity as current is what lets both receivers' guards accept broadcasts;
     * it runs on every resume, so after returning from another screen the guards match again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register this as the current activity
        App.setCurrentActivity(this);
    }
}
