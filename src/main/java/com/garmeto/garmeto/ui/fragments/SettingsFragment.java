/*
 * Shows the saved push-notification mobile number on a button and, each time the view is built,
 * asks the server for the account's registered numbers using the saved email, pin and hub id. A
 * successful reply is reduced to the slots that have both a country code and a number; these are
 * formatted and written as JSON to AvailableMobileNumbers.txt in the app's files directory.
 * Tapping the button opens a dialog whose choices come from
 * GeneralUtils.getAvailableMobileNumbers. The chosen number is sent with the device's IMEI, push
 * token and device type, and on success the returned mobile token and the number are saved and the
 * button label refreshed. The button and the progress dialog are fields shared between the UI code
 * and the network callbacks.
 */
package com.garmeto.garmeto.ui.fragments;

import okhttp3.ResponseBody;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.garmeto.knetik.R;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.registration.StringList;
import com.garmeto.garmeto.registration.DeviceRegistration;
import com.garmeto.garmeto.registration.PhoneDetailsHolder;
import com.garmeto.garmeto.model.subscription.MobileNumbers;
import com.garmeto.garmeto.registration.HubLogin;
import com.garmeto.garmeto.api2.ApiClient;
import com.garmeto.garmeto.api2.ApiService;
import com.garmeto.garmeto.hub.service.GeneralUtils;
import com.garmeto.garmeto.hub.service.ConnectivityChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting context must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class SettingsFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";

    /**
     * Set in onAttach and cleared in both onDetach and onDestroy.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Captured in onCreate and used later by the network callbacks for toasts, the spinner adapter
     * and the files directory.
     */
    private Context mContext;
    private TextView mTVScreenTitle;
    private Button mMobileNumberButton;
    /**
     * Created in retrieveMobileNumbers; the callbacks check it for null before dismissing it.
     */
    private ProgressDialog mProgressDialog;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so a context is available here.
        mContext = getContext();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mMobileNumberButton = (Button) rootView.findViewById(R.id.mobile_number_button);
        mTVScreenTitle = (TextView) rootView.findViewById(R.id.screen_title);

        mTVScreenTitle.setText(R.string.settings_screen);

        // Empty when no number has been saved yet; sendPhoneDetails updates this label after a
        // successful send.
        mMobileNumberButton.setText(GeneralUtils.getString("MobileNumber", ""));
        mMobileNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMobileNumberDialog();
            }
        });
        // Runs each time the view is created, so every rebuild of the screen shows the blocking
        // progress dialog and asks the server again.
        retrieveMobileNumbers();

        return rootView;
    }

    private void openMobileNumberDialog(){
        // Only a null result takes the toast branch at the end. A list that is present but empty
        // opens the dialog with an empty spinner, and OK then shows the "select a number" toast.
        final StringList availableMobileNumbers = GeneralUtils.getAvailableMobileNumbers();

        if (availableMobileNumbers != null) {
            final Dialog mobileDialog = new Dialog(getActivity());
            mobileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mobileDialog.setContentView(R.layout.mobile_number_dialog);
            mobileDialog.setCancelable(true);
            // The views are looked up after show(); they come from the layout set by
            // setContentView above.
            mobileDialog.show();

            TextView messageText = (TextView) mobileDialog.findViewById(R.id.txt_message);
            final Spinner spMobileNumber = (Spinner) mobileDialog.findViewById(R.id.select_mobile_spinner);
            Button button = (Button) mobileDialog.findViewById(R.id.button_ok);

            messageText.setText("Select a mobile number to receive push notifications from the list of registered mobile numbers below.");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, availableMobileNumbers.getValues());
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMobileNumber.setAdapter(dataAdapter);
            // With a non-empty list, the first number is selected up front, so OK works even if
            // the user never touches the spinner.
            spMobileNumber.setSelection(0);

            spMobileNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list that backs the adapter, so this logs the
                    // item the user sees.
                    Log.d(TAG, "Selected mobile number: " + availableMobileNumbers.getValues().get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty list has no selected item, which counts as an empty selection.
                    final String sendMobileNumber = spMobileNumber.getSelectedItem() != null ? spMobileNumber.getSelectedItem().toString() : "";
                    Log.d(TAG, "Selected mobile number: " + sendMobileNumber);

                    if (!sendMobileNumber.equalsIgnoreCase("")){
                        mobileDialog.dismiss();

                        // The new thread only builds the request and enqueues the call, so the
                        // dialog can close right away.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendPhoneDetails(sendMobileNumber);
                            }
                        });
                        thread.start();

                        if (ConnectivityChecker.isNetworkAvailable(getActivity())) {

                        }
                    }else{
                        // Reached when the selection is empty, for example when the list has no
                        // entries.
                        Toast.makeText(mContext, "Please first select a mobile number", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            Toast.makeText(mContext, "Unable to find any other mobile numbers.", Toast.LENGTH_SHORT).show();
        }
    }

    private void retrieveMobileNumbers(){
        // This dialog is indeterminate and can't be cancelled. The success, non-success,
        // unreadable-reply and failure paths each dismiss it.
        mProgressDialog = ProgressDialog.show(mContext,
                "Please Wait", "Retrieving mobile numbers for push notifications...", true, false);

        // Any value not saved yet is sent as an empty string.
        String emailAddress = GeneralUtils.getString("EmailAddress", "");
        String tempPin = GeneralUtils.getString("Pin", "");
        String hubId = GeneralUtils.getString("HubId", "");

        HubLogin requestData = new HubLogin();
        requestData.setEmailId(emailAddress);
        requestData.setLoginPin(tempPin);
        requestData.setHubId(hubId);

        // A new call is built for every retrieval. enqueue is asynchronous, so this method returns
        // while the progress dialog is still showing.
        final Call<ResponseBody> call = ApiClient.getRetrofit().create(ApiService.class).retrieveMobileNumbers(requestData);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // An HTTP error status has no body; it is read as an empty, unreadable reply.
                    String responseString = response.body() != null ? response.body().string() : "";
                    Log.d(TAG, "Retrieve mobile number response string: " + responseString);
                    JSONObject jsonObj = new JSONObject(responseString);

                    // The server wraps its reply in a "RetrieveMobileNumbers" object, and its
                    // "result" field decides which branch runs. A missing key throws a
                    // JSONException, handled below as a failed retrieval.
                    JSONObject retrieveMobileNumbersJson = jsonObj.getJSONObject("RetrieveMobileNumbers");
                    String result = retrieveMobileNumbersJson.getString("result");

                    Gson gson = new Gson();

                    // The comparison ignores case, so "SUCCESS" also counts; any other value,
                    // including an empty one, takes the else branch.
                    if (result.equalsIgnoreCase("success")){
                        // The button is enabled here and disabled on a non-success result. The
                        // catch block and onFailure leave it in its previous state.
                        mMobileNumberButton.setEnabled(true);

                        // Gson maps the inner object's fields onto MobileNumbers; fields that are
                        // absent stay null, and the checks below skip them.
                        MobileNumbers retrievedObject = gson.fromJson(retrieveMobileNumbersJson.toString(), MobileNumbers.class);
                        StringList mobileNumbers = new StringList();

                        // Collect each registered number that has both a country code and a number
                        List<String> mobileList = new ArrayList<>();

                        // The five fixed slots are checked in order and that order is kept. For
                        // example, if slots 1 and 3 are filled and slot 2 has an empty number, the
                        // list holds two entries, slot 1's and then slot 3's. If every slot is
                        // blank, an empty list is still saved.
                        if (retrievedObject.getCountryCode1() != null && retrievedObject.getMobileNumber1() != null
                                && !retrievedObject.getCountryCode1().equalsIgnoreCase("")
                                && !retrievedObject.getMobileNumber1().equalsIgnoreCase("")) {
                            mobileList.add(GeneralUtils.formatMobileNumber(retrievedObject.getCountryCode1(), retrievedObject.getMobileNumber1()));
                        }
                        if (retrievedObject.getCountryCode2() != null && retrievedObject.getMobileNumber2() != null
                                && !retrievedObject.getCountryCode2().equalsIgnoreCase("")
                                && !retrievedObject.getMobileNumber2().equalsIgnoreCase("")) {
                            mobileList.add(GeneralUtils.formatMobileNumber(retrievedObject.getCountryCode2(), retrievedObject.getMobileNumber2()));
                        }
                        if (retrievedObject.getCountryCode3() != null && retrievedObject.getMobileNumber3() != null
                                && !retrievedObject.getCountryCode3().equalsIgnoreCase("")
                                && !retrievedObject.getMobileNumber3().equalsIgnoreCase("")) {
                            mobileList.add(GeneralUtils.formatMobileNumber(retrievedObject.getCountryCode3(), retrievedObject.getMobileNumber3()));
                        }
                        if (retrievedObject.getCountryCode4() != null && retrievedObject.getMobileNumber4() != null
                                && !retrievedObject.getCountryCode4().equalsIgnoreCase("")
                                && !retrievedObject.getMobileNumber4().equalsIgnoreCase("")) {
                            mobileList.add(GeneralUtils.formatMobileNumber(retrievedObject.getCountryCode4(), retrievedObject.getMobileNumber4()));
                        }
                        if (retrievedObject.getCountryCode5() != null && retrievedObject.getMobileNumber5() != null
                                && !retrievedObject.getCountryCode5().equalsIgnoreCase("")
                                && !retrievedObject.getMobileNumber5().equalsIgnoreCase("")) {
                            mobileList.add(GeneralUtils.formatMobileNumber(retrievedObject.getCountryCode5(), retrievedObject.getMobileNumber5()));
                        }

                        mobileNumbers.setValues(mobileList);

                        // Serialises the StringList wrapper rather than the bare list, so the
                        // saved JSON has the StringList shape.
                        String objectToSave = gson.toJson(mobileNumbers);

                        // The file is written on every successful retrieval, so the dialog's
                        // choices follow the latest reply.
                        GeneralUtils.writeFile("AvailableMobileFilePath", mContext.getApplicationContext().getFilesDir(), "AvailableMobileNumbers.txt", objectToSave);

                        if (mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                    } else{
                        mMobileNumberButton.setEnabled(false);
                        Toast.makeText(mContext, "Failed to retrieve list of mobile numbers available for push notifications.", Toast.LENGTH_SHORT).show();
                        if (mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Covers a body that can't be read and JSON that doesn't parse or lacks the
                    // wrapper object or "result" key.
                    e.printStackTrace();
                    Toast.makeText(mContext, "Failed to retrieve list of mobile numbers available for push notifications.", Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null){
                        mProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure only closes the progress dialog; unlike the other failure
                // paths, no toast is shown.
                if (mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void sendPhoneDetails(final String mobileNumber){
        // These values are read from saved strings; any that are missing are sent as empty
        // strings.
        String sPhoneImei = GeneralUtils.getString("Imei", "");
        String sPushToken = GeneralUtils.getString("PushToken", "");
        // Logs only whether a push token exists, not the token itself.
        Log.d(TAG, "Push Token present: " + !sPushToken.isEmpty());

        String sDeviceType = GeneralUtils.getString("DeviceType", "");

        DeviceRegistration requestData = new DeviceRegistration();
        // The number is sent in the formatted form produced during retrieval, the same string the
        // spinner displays.
        requestData.setMobileNo(mobileNumber);
        requestData.setDeviceType(sDeviceType);
        requestData.setImei(sPhoneImei);
        requestData.setPushToken(sPushToken);

        final Call<PhoneDetailsHolder> call = ApiClient.getRetrofit().create(ApiService.class).getPhoneDetails(requestData);

        call.enqueue(new Callback<PhoneDetailsHolder>() {
            @Override
            public void onResponse(Call<PhoneDetailsHolder> call, Response<PhoneDetailsHolder> response) {
                // An HTTP error status, or a reply without data or result, is handled as a failed
                // send.
                if (response.body() == null || response.body().getPhoneDetails() == null
                        || response.body().getPhoneDetails().getResult() == null) {
                    // Passing control to this callback's own onFailure gives these replies the
                    // same toast as a transport failure. The return stops the code below from
                    // dereferencing the missing parts.
                    onFailure(call, new IOException("No phone details in reply: " + response.code()));
                    return;
                }

                String returnedMessage = response.body().getPhoneDetails().getResult();

                // Compared without regard to case; any other result counts as a server-side
                // rejection.
                if (returnedMessage.equalsIgnoreCase("success")) {
                    // The token is saved before the number, and both are saved only on a success
                    // result.
                    GeneralUtils.saveString("MobileToken", response.body().getPhoneDetails().getMobileToken());
                    Log.d(TAG, "mobileToken received and saved");
                    GeneralUtils.saveString("MobileNumber", mobileNumber);
                    // The label is re-read from storage, so it shows exactly the value that was
                    // just saved.
                    mMobileNumberButton.setText(GeneralUtils.getString("MobileNumber", ""));
                    Toast.makeText(mContext, "Push Notifications Update Successful.  Mobile number registered for push notifications has updated successfully.", Toast.LENGTH_LONG).show();
                } else {
                    Log.d(TAG, "Failed updating message received from server");
                    // The number on the button and the saved values stay as they were when the
                    // server rejects the update.
                    Toast.makeText(mContext, "Failed to update on server.  Please make sure this number is not already in use on another device.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<PhoneDetailsHolder> call, Throwable t) {
                Log.d(TAG, "Error in sending phone details");
                Toast.makeText(mContext, "Failed to send phone details, please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not a listener fails the cast, and the exception is rethrown with
            // a message naming that context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onHUBParamsUpdate(HubParams params, boolean isUpdated) {
        // Hub parameter updates are only logged here; the screen does not change.
        Log.d(TAG, "onHUBParamsUpdate called within child!!!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared again here, so the listener is not held even if onDestroy runs without a
        // matching onDetach.
        mListener = null;
    }
}
