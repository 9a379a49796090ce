/*
 * Keeps one MQTT connection per process and turns hub messages into broadcasts inside the app. A
 * caller passes both topics to connect; connectClient builds the client with a TLS socket factory
 * loaded from a keystore asset, and a successful connect then calls subscribe, whose result is
 * broadcast as success or failure. Each arriving message goes from messageArrived to
 * processMessage, which dispatches on the JSON task field, sometimes rewrites the stored hub
 * parameters file, and forwards the payload as a broadcast. A single CountDownTimer is a watchdog
 * shared by connecting and message handling: each handled message restarts it, and it broadcasts
 * ConnectionLost when it runs out.
 */
package com.garmeto.garmeto.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.hub.messages.StatusResponse;
import com.garmeto.garmeto.hub.model.DeviceDetails;
import com.garmeto.garmeto.hub.model.HubParams;
import com.garmeto.garmeto.hub.service.GeneralUtils;

import java.io.InputStream;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONObject;

public class MqttHandler implements MqttCallback{

    private static String logTag = "MQTTHandler";

    /**
     * Shared instance created lazily by getInstance; it is public, so other code can also read or
     * replace it.
     */
    public static MqttHandler instance=null;

    /**
     * Only the Context from the first getInstance call is kept; contexts passed to later calls are
     * ignored.
     */
    private Context context;
    /**
     * Set by connect before connectClient runs, because the connect success callback reads this
     * field to subscribe.
     */
    private String subscribeTopic;
    private String publishTopic;

    /**
     * Holds a topic only after the broker confirms a subscription; disconnect passes it to
     * unsubscribe.
     */
    private String subscribedTopic = "";

    private MqttAndroidClient mqttClient = null;

    /**
     * At most one watchdog is live at a time, because every startTimer call in this class comes
     * right after cancelTimer.
     */
    private CountDownTimer timer;

    private MqttHandler(Context context){
        this.context = context;
        this.mqttClient = null;
    }

    /**
     * Checks for null twice, before and inside the lock, so only the first call creates the
     * handler and later calls skip the lock.
     */
    public static MqttHandler getInstance(Context context){
        if(instance==null){
            synchronized (MqttHandler.class){
                if(instance==null){
                    Log.v(logTag,"Creating Instance");
                    instance = new MqttHandler(context);
                }
            }
        }
        return instance;
    }

    // Starts a timer that broadcasts "ConnectionLost" when it finishes.
    private void startTimer(long timeoutInMillis){
        // The 1000 ms tick interval has no effect because onTick does nothing; only the final
        // expiry matters. Callers must cancel the old timer first, or it keeps running with no
        // reference left to cancel it.
        this.timer = new CountDownTimer(timeoutInMillis, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent();
                intent.setAction("ConnectionLost");
                sendAppBroadcast(intent);

            }
        }.start();
    }

    /**
     * Accepts any text that parses as a Java int: "255" gives true, while "2.5" or "99999999999"
     * (beyond the int range) throw NumberFormatException and give false.
     */
    public static Boolean isNumeric(String str) {
        try {
            return (Integer.valueOf(str) != null) ? true : false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Clearing the field after cancelling makes repeated calls harmless and lets startTimer store
     * a fresh timer.
     */
    private void cancelTimer(){
        if(this.timer!=null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
    
    /**
     * Parses the payload as JSON and routes on its task value, matched without regard to case. A
     * payload that is not JSON or has no task field throws, so it lands in the outer catch and the
     * watchdog is not restarted.
     */
    private void processMessage(String payload){

        try{
            boolean error = false;
            Intent intent;
            Gson gson = new Gson();
            JSONObject reader= new JSONObject(payload);
            String key = reader.getString("task");

            if(key.equalsIgnoreCase("")){
                Log.v(logTag, "Error in getting mqtt message");
            } else if(key.equalsIgnoreCase("Invalid Token")){
                Log.v(logTag, "Invalid Token");
                intent = new Intent();
                intent.setAction("HUBParams");
                intent.putExtra("Params",payload);
                sendAppBroadcast(intent);
            } else if(key.equalsIgnoreCase("another_user")){
                intent = new Intent();
                intent.setAction("HUBParams");
                intent.putExtra("Params",payload);
                sendAppBroadcast(intent);
            } else if(key.equalsIgnoreCase("HUBParams")){
                GeneralUtils.writeFile("HubParamsFilePath",
                                        this.context.getFilesDir(),
                                        "HubParams.txt", payload);
                intent = new Intent();
                intent.setAction("HUBParams");
                intent.putExtra("Params",payload);
                sendAppBroadcast(intent);
            } else if(key.equalsIgnoreCase("update")){
                Log.v(logTag, "Update received: " + payload);
                // The stored hub parameters are changed in memory below and written back only if
                // no error flag was set.
                HubParams hubParams = GeneralUtils.getHubParams();

                try{
                    // A missing zwavenodeid makes getString throw, which sets the error flag, so
                    // an update without a node id is not saved even when its status part is valid.
                    // Example: {"task":"update","zwavenodeid":"5","zwavestate":"255"} sets status
                    // "255" on device "5"; the missing status key is then only logged, and the
                    // file is rewritten and HUBParamsUpdate is broadcast.
                    String nodeId = reader.getString("zwavenodeid");
                    if(!nodeId.equalsIgnoreCase("")){
                        Log.v(logTag, "Update zwavenodeid: " + nodeId);
                        // Every device whose id matches is updated; if none match, nothing changes
                        // and no error is set, so the file is still rewritten.
                        for (DeviceDetails deviceDetails : hubParams.getDeviceDetails()) {
                            if(deviceDetails.getId().equalsIgnoreCase(nodeId)){
                                if(isNumeric(reader.getString("zwavestate")))
                                    deviceDetails.setStatus(reader.getString("zwavestate"));
                                else
                                    error = true;
                            }
                        }
                    }
                }catch (Exception e){
                    Log.e(logTag, "ProcessMessage() error updating zwavenodeid: " + e);
                    error = true;
                }

                // Problems in this block are logged but do not set the error flag, so a bad status
                // never blocks saving the device changes above.
                try{
                    String status = reader.getString("status");
                    if(status != null){
                        Log.v(logTag, "Update status: " + status);

                        // The whole message is mapped onto StatusResponse, so zone data comes from
                        // the same payload.
                        StatusResponse armDisarmResponse = gson.fromJson(reader.toString(), StatusResponse.class);
                        Log.v(logTag, "armDisarmResponse: " + armDisarmResponse);
                        Log.v(logTag, "armDisarmResponse: " + armDisarmResponse.toString());

                        // Disarmed sets state 0 and keeps the existing zones; Armed sets state 1
                        // and replaces the zones with those from the message; any other status
                        // leaves both unchanged.
                        if (armDisarmResponse.getStatus().equalsIgnoreCase("Disarmed")) {
                            hubParams.setSystemState(0);
                        } else if (armDisarmResponse.getStatus().equalsIgnoreCase("Armed")) {
                            hubParams.setSystemState(1);
                            hubParams.setZones(null);
                            hubParams.setZones(armDisarmResponse.getZones());
                        }
                    }
                    else{
                        Log.v(logTag, "Update status null");
                    }
                } catch (Exception e){
                    Log.e(logTag, "ProcessMessage() error updating armdisarm status: " + e);
                }

                if(!error){
                    // The whole updated HubParams object is serialized and replaces the file,
                    // rather than the raw payload.
                    String strJson = gson.toJson(hubParams);
                    GeneralUtils.writeFile("HubParamsFilePath",
                            context.getFilesDir(), "HubParams.txt", strJson);

                    intent = new Intent();
                    intent.setAction("HUBParamsUpdate");
                    intent.putExtra("Params",payload);
                    sendAppBroadcast(intent);
                } else{
                    // Invalid update received (zwavestate not numeric or zwavenodeid unreadable).
                    Log.d(logTag, "ProcessMessage() invalid update received so do nothing.");
                }

            }
            else if(key.equalsIgnoreCase("holiday-schedule")){
                Log.v(logTag, "holiday-schedule message arrived: "+payload);
                intent = new Intent();
                intent.setAction("holiday-schedule");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("check-philips-hue-response")){
                Log.v(logTag, "check-philips-hue-response message arrived: "+payload);
                intent = new Intent();
                intent.setAction("check-philips-hue-response");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("philips-hue-scene-response")){
                Log.v(logTag, "philips-hue-scene-response message arrived: "+payload);
                intent = new Intent();
                intent.setAction("philips-hue-scene-response");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("philips-hue-update")){
                Log.v(logTag, "philips-hue-update message arrived: "+payload);
                intent = new Intent();
                intent.setAction("philips-hue-update");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("philips-hue-response")){
                Log.v(logTag, "philips-hue-response message arrived: "+payload);
                intent = new Intent();
                intent.setAction("philips-hue-response");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("ready")){
                // Both ready tasks use the same CameraReady action; the CameraChanged extra tells
                // them apart, 0 for "ready" and 1 for "ready-change-cam".
                intent = new Intent();
                intent.setAction("CameraReady");
                intent.putExtra("CameraChanged", 0);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("ready-change-cam")) {
                intent = new Intent();
                intent.setAction("CameraReady");
                intent.putExtra("CameraChanged",1);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("prack-success")) {
                intent = new Intent();
                intent.setAction("PRACKSuccess");
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("camera-image")){
                intent = new Intent();
                intent.setAction("CameraImage");
                intent.putExtra("camera-image",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("scenes-list-response")){
                Log.v(logTag, "scenes-list-response message arrived: "+payload);
                intent = new Intent();
                intent.setAction("scenes-list-response");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else if(key.equalsIgnoreCase("scenes-activation-response")){
                // The scenes-activation-response task is logged under the scenes-list-response
                // text but broadcast under its own action.
                Log.v(logTag, "scenes-list-response message arrived: "+payload);
                intent = new Intent();
                intent.setAction("scenes-activation-response");
                intent.putExtra("message",payload);
                sendAppBroadcast(intent);
            }
            else{
                intent = new Intent();
                intent.setAction("HUBParams");
                intent.putExtra("Params",payload);
            }

            // Reached only when parsing and dispatch did not throw, so each handled message pushes
            // the ConnectionLost deadline 10 seconds out from its arrival.
            cancelTimer();
            startTimer(10000);

        } catch (Exception e){
            Log.v(logTag, "Error in getting mqtt message: "+e.getMessage());
            Log.v(logTag, "Processing message failed for message: "+payload);
        }

    }

    /**
     * Sent for every connect or subscribe failure, in each case right after the watchdog is
     * cancelled, so the listener gets this action instead of a later ConnectionLost.
     */
    private void notifySubscriptionFailed() {
        Intent intent = new Intent();
        intent.setAction("mqtt-subscription-failed");
        sendAppBroadcast(intent);
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void connectClient() {
        // The client and its random client id are built once and reused until disconnect clears
        // the field.
        if (this.mqttClient == null){
            String clientId = MqttAsyncClient.generateClientId();
            this.mqttClient = new MqttAndroidClient(context, AppConfig.Mqtt.BROKER_URL, clientId);
            this.mqttClient.setCallback(this);
        }

        // When the client is already connected, this does nothing, so no new subscription is made.
        if (this.mqttClient!=null && !this.mqttClient.isConnected()) {
            MqttConnectOptions mqttConnectOptions;
            IMqttToken token;

            try {
                mqttConnectOptions = new MqttConnectOptions();
                // With a clean session the broker keeps no subscriptions between connections,
                // which is why onSuccess subscribes again after each connect.
                mqttConnectOptions.setCleanSession(true);
                InputStream input = context.getAssets().open("iot.eclipse.org.bks");
                // The socket factory comes from the keystore asset opened above, so the asset must
                // be present and readable or the catch below reports a failure.
                mqttConnectOptions.setSocketFactory(this.mqttClient.getSSLSocketFactory(input,
                        "KEYSTORE_PASSWORD"));

                Log.v(logTag, "About to try to connect client. Should either connect and " +
                        "then subscribe, or fail and try to connect again. Otherwise the " +
                        "client is failing to connect to MQTT server over https.");
                cancelTimer();
                // The watchdog is started before connecting and is not cancelled on success; if no
                // message is handled within 60 seconds after that, ConnectionLost is broadcast
                // even when connecting and subscribing worked.
                startTimer(60000);
                token = mqttClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.v(logTag, "On Success");
                        subscribe(subscribeTopic);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable error) {
                        Log.v(logTag, "On Failure: "+error.toString());
                        cancelTimer();
                        notifySubscriptionFailed();
                    }
                });

            } catch (Exception e) {
                Log.v(logTag, "Exception in connect: "+e.toString());
                cancelTimer();
                notifySubscriptionFailed();
            }
        }
    }

    /**
     * Does nothing, and broadcasts nothing, if there is no client or it is not connected. Uses QoS
     * 0, so messages on the topic are delivered at most once.
     */
    public void subscribe(final String topic){
        if (this.mqttClient!=null) {
            Log.v(logTag , "Subs 1");
            if(this.mqttClient.isConnected()) {
                Log.v(logTag , "Subs 2");
                int qos = 0;
                try {
                    if(topic != null || topic.equalsIgnoreCase("")) {
                        Log.v(logTag , "Subs 3");
                        IMqttToken subToken = this.mqttClient.subscribe(topic, qos, null,
                                new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken asyncActionToken) {
                                        Log.v(logTag, "Subscribed to topic: " + topic);
                                        // Recorded only after the broker confirms, so disconnect
                                        // unsubscribes from the topic actually held.
                                        subscribedTopic = topic;

                                        Intent intent = new Intent();
                                        intent.setAction("mqtt-subscription-successful");
                                        sendAppBroadcast(intent);
                                    }
                                    @Override
                                    public void onFailure(IMqttToken asyncActionToken,
                                                          Throwable error) {
                                        Log.v(logTag, "Failed to subscribe to topic: " + topic);
                                        cancelTimer();
                                        notifySubscriptionFailed();
                                    }
                                });
                    }
                } catch (Exception e) {
                    Log.v(logTag, "Exception in subscribe: "+e.toString());
                    cancelTimer();
                    notifySubscriptionFailed();
                }
            }
        }
    }

    /**
     * Stores both topics before connecting, because subscribe and publish read them from the
     * fields rather than taking them as arguments.
     */
    public void connect(final String subscribeTopic, final String publishTopic) {
        Log.v(logTag,"connect() entered");
        this.subscribeTopic = subscribeTopic;
        this.publishTopic = publishTopic;
        connectClient();

    }

    public void disconnect() {
        Log.d(logTag, ".disconnect() entered");

        // Unsubscribing, disconnecting and cancelling the watchdog happen only when the client is
        // connected.
        if (this.mqttClient!=null && this.mqttClient.isConnected()) {
            try {
                this.mqttClient.unsubscribe(this.subscribedTopic);
                this.mqttClient.disconnect();
                cancelTimer();
            } catch (MqttException e) {
                Log.e(logTag,"Exception caught while attempting to disconnect from server", e.getCause());
            }
        }
        // The client is dropped in every case, so the next connectClient builds a new client with
        // a new random id.
        this.mqttClient = null;
    }

    /**
     * Sends to the topic stored by connect, with QoS 0 and no retain flag; the text becomes bytes
     * in the platform's default charset. With no client the message is dropped silently; with a
     * disconnected client it is dropped after a log line.
     */
    public void publish(final String payload){
        if (this.mqttClient!=null) {
            if(this.mqttClient.isConnected()) {
                MqttMessage message = new MqttMessage(payload.getBytes());
                message.setRetained(false);
                message.setQos(0);

                try {
                    IMqttToken token = this.mqttClient.publish(publishTopic, message, context,
                            new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    // Any payload containing "ACK", which includes those
                                    // containing "PRACK", is sent without a success log line.
                                    if(!payload.contains("PRACK") && !payload.contains("ACK")){
                                        Log.v(logTag,"Message sent: "+payload+", published to topic: "+publishTopic);
                                    }
                                }
                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable error) {
                                    Log.v(logTag, "Failed to publish to topic: "+publishTopic);
                                }
                            });
                } catch (MqttPersistenceException e) {
                    Log.v(logTag, "MqttPersistenceException caught while attempting to publish a message", e.getCause());
                } catch (MqttException e) {
                    Log.v(logTag, "MqttException caught while attempting to publish a message", e.getCause());
                }
            }else{
                Log.v(logTag, "Is disconnected");
            }
        }
    }

    /**
     * Does nothing, so a dropped connection shows up only as the watchdog running out with no new
     * messages.
     */
    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Decodes the bytes with the platform's default charset and ignores the topic, so messages
        // on any subscribed topic go through the same dispatch.
        String payload = new String(message.getPayload());
        // Payloads containing "prack-success" or "image" are processed without being logged.
        if(!payload.contains("prack-success") && !payload.contains("image")){
            Log.d(logTag, "Message arrived: " + payload);
        }
        processMessage(payload);
    }

    /**
     * Does nothing; publish results are handled by the listener passed to each publish call.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
