package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the hub, a device: a Paho client on the broker stand-in that listens on each hub's
 * token topic and answers the app's tasks on the app's mobile-token topic, from the state in
 * seed/hubs.json (system state, zones, holiday schedule, devices, cameras, Philips Hue lights and
 * moods, scenes, cloud tokens). One phone holds a hub's session at a time; a session frees on
 * logout-request or after the phone has been silent for SESSION_TIMEOUT.
 */
public class Hub implements MqttCallback {

    static final long SESSION_TIMEOUT = 15000;

    /** One hub's state. */
    static class State {
        String hubToken;
        String accessToken;
        JsonObject params;
        JsonObject seed;
        String sessionMobileToken;
        long lastSeen;
        int currentCamera;
        String activeMood;
        String activeScene;
    }

    private final Map<String, State> hubs = new LinkedHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MqttClient client;

    Hub(JsonObject seed) {
        for (JsonElement element : seed.getAsJsonArray("hubs")) {
            State state = new State();
            state.seed = element.getAsJsonObject();
            state.hubToken = state.seed.get("hubToken").getAsString();
            state.accessToken = state.seed.get("accessToken").getAsString();
            state.params = state.seed.getAsJsonObject("params");
            hubs.put(state.hubToken, state);
        }
    }

    public static void main(String[] args) throws Exception {
        Hub hub = new Hub(Http.seed("hubs"));
        hub.client = new MqttClient("tcp://127.0.0.1:" + Broker.TCP_PORT, MqttClient.generateClientId(), new MemoryPersistence());
        hub.client.setCallback(hub);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        hub.client.connect(options);
        for (String topic : hub.hubs.keySet()) {
            hub.client.subscribe(topic, 0);
        }
        Http.ready("hub", Broker.TCP_PORT);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        worker.execute(() -> {
            try {
                handle(hubs.get(topic), JsonParser.parseString(payload).getAsJsonObject());
            } catch (Exception e) {
                System.out.println("hub: cannot handle " + payload + ": " + e);
            }
        });
    }

    private void send(String mobileToken, JsonObject reply) throws Exception {
        MqttMessage message = new MqttMessage(reply.toString().getBytes(StandardCharsets.UTF_8));
        message.setQos(0);
        client.publish(mobileToken, message);
    }

    private static JsonObject task(String name) {
        JsonObject reply = new JsonObject();
        reply.addProperty("task", name);
        return reply;
    }

    void handle(State hub, JsonObject request) throws Exception {
        String task = request.get("task").getAsString();
        long now = System.currentTimeMillis();
        if (hub.sessionMobileToken != null && now - hub.lastSeen > SESSION_TIMEOUT) {
            System.out.println("hub: session of " + hub.sessionMobileToken + " expired");
            hub.sessionMobileToken = null;
        }
        if (task.equalsIgnoreCase("login-request")) {
            login(hub, request.getAsJsonObject("login-msg"), now);
            return;
        }
        if (request.has("mobileToken")) {
            // Philips Hue and scenes requests name the phone to answer; the login screen sends
            // them without a session.
            lightsAndScenes(hub, task, request, request.get("mobileToken").getAsString());
            return;
        }
        if (hub.sessionMobileToken == null) {
            System.out.println("hub: no session for " + task);
            return;
        }
        hub.lastSeen = now;
        String phone = hub.sessionMobileToken;
        switch (task) {
            case "PRACK":
                send(phone, task("prack-success"));
                break;
            case "ACK":
                // Sent once a second while a camera view is open: answered with the view's image.
                JsonObject image = task("camera-image");
                image.addProperty("time", now);
                send(phone, image);
                break;
            case "logout-request":
                hub.sessionMobileToken = null;
                System.out.println("hub: " + phone + " logged out");
                break;
            case "arm":
                JsonArray zones = new JsonArray();
                for (JsonElement element : request.getAsJsonArray("zones")) {
                    JsonObject zone = new JsonObject();
                    zone.addProperty("ZoneName", element.getAsJsonObject().get("ZoneName").getAsString());
                    zone.addProperty("ZoneState", element.getAsJsonObject().get("ZoneState").getAsInt());
                    zones.add(zone);
                }
                hub.params.add("zones", zones);
                hub.params.addProperty("system-state", 1);
                JsonObject armed = update("");
                armed.addProperty("status", "Armed");
                armed.add("zones", zones);
                send(phone, armed);
                break;
            case "disarm":
                hub.params.addProperty("system-state", 0);
                JsonObject disarmed = update("");
                disarmed.addProperty("status", "Disarmed");
                send(phone, disarmed);
                break;
            case "holiday-schedule":
                JsonArray schedules = hub.params.getAsJsonArray("holiday-schedule");
                JsonObject schedule = schedules.get(0).getAsJsonObject();
                boolean activated = request.get("isHolidayActivated").getAsBoolean();
                boolean scheduled = schedule.get("holiday-schedule-size").getAsInt() > 0;
                if (scheduled) {
                    schedule.addProperty("isHolidayActivated", activated);
                }
                JsonObject holiday = task("holiday-schedule");
                holiday.addProperty("success", scheduled);
                holiday.addProperty("isHolidayActivated", schedule.get("isHolidayActivated").getAsBoolean());
                send(phone, holiday);
                break;
            case "live-view-request":
                if (operational(hub, request.getAsJsonObject("camera").get("camera-id").getAsString())) {
                    send(phone, task("ready"));
                }
                break;
            case "camera-change-request":
                if (operational(hub, request.get("camera-id").getAsString())) {
                    send(phone, task("ready-change-cam"));
                }
                break;
            case "device-control":
                String id = request.get("zwavenodeid").getAsString();
                for (JsonElement element : hub.params.getAsJsonArray("device-details")) {
                    JsonObject device = element.getAsJsonObject();
                    if (device.get("device_id").getAsString().equals(id)) {
                        device.addProperty("device_status", request.get("zwavestate").getAsString());
                        JsonObject changed = update(id);
                        changed.addProperty("zwavestate", request.get("zwavestate").getAsString());
                        send(phone, changed);
                    }
                }
                break;
            default:
                System.out.println("hub: unknown task " + task);
        }
    }

    private static JsonObject update(String nodeId) {
        JsonObject update = task("update");
        update.addProperty("zwavenodeid", nodeId);
        return update;
    }

    /** Whether the camera at this index of camera-details streams; it becomes the one shown. */
    private static boolean operational(State hub, String cameraId) {
        JsonArray cameras = hub.params.getAsJsonArray("camera-details");
        int index = Integer.parseInt(cameraId);
        if (index < 0 || index >= cameras.size()
                || !cameras.get(index).getAsJsonObject().get("camera_operational").getAsString().equals("true")) {
            System.out.println("hub: camera " + cameraId + " cannot stream");
            return false;
        }
        hub.currentCamera = index;
        return true;
    }

    private void lightsAndScenes(State hub, String task, JsonObject request, String phone) throws Exception {
        JsonArray moods = hub.seed.has("moods") ? hub.seed.getAsJsonArray("moods") : new JsonArray();
        JsonArray scenes = hub.seed.has("scenes") ? hub.seed.getAsJsonArray("scenes") : new JsonArray();
        switch (task) {
            case "check-philips-hue":
                JsonObject check = task("check-philips-hue-response");
                check.addProperty("check-hue-response", moods.size() > 0);
                check.add("mood-list", moods);
                send(phone, check);
                break;
            case "philips-hue-scene":
                boolean found = false;
                for (JsonElement mood : moods) {
                    found |= mood.getAsJsonObject().get("mood-id").getAsString().equals(request.get("mood-id").getAsString());
                }
                if (found) {
                    hub.activeMood = request.get("mood-id").getAsString();
                }
                JsonObject moodReply = task("philips-hue-scene-response");
                moodReply.addProperty("check-hue-response", found);
                send(phone, moodReply);
                break;
            case "philips-hue":
                JsonArray lights = hub.params.has("philips-hue") ? hub.params.getAsJsonArray("philips-hue") : new JsonArray();
                boolean changed = false;
                for (JsonElement element : lights) {
                    JsonObject light = element.getAsJsonObject();
                    if (light.get("id").getAsString().equals(request.get("id").getAsString())) {
                        light.addProperty("color", request.get("color").getAsString());
                        light.addProperty("brightness", request.get("brightness").getAsString());
                        light.addProperty("state", String.valueOf(request.get("state").getAsString().equals("ON")));
                        changed = true;
                    }
                }
                JsonObject lightReply = task("philips-hue-response");
                lightReply.addProperty("response", changed);
                send(phone, lightReply);
                if (changed) {
                    JsonObject lightUpdate = task("philips-hue-update");
                    lightUpdate.add("philips-hue", lights);
                    send(phone, lightUpdate);
                }
                break;
            case "scenes-list-request":
                JsonObject list = task("scenes-list-response");
                list.add("scene-names", scenes);
                send(phone, list);
                break;
            case "scenes-activation-request":
                String scene = request.get("scene-name").getAsString();
                boolean known = false;
                for (JsonElement element : scenes) {
                    known |= element.getAsJsonObject().get("scene-name").getAsString().equals(scene);
                }
                if (known) {
                    hub.activeScene = scene;
                }
                JsonObject activation = task("scenes-activation-response");
                activation.addProperty("response", known ? "success" : "Scene " + scene + " not found");
                send(phone, activation);
                break;
            default:
                System.out.println("hub: unknown task " + task);
        }
        System.out.println("hub: " + task + " for " + phone);
    }

    private void login(State hub, JsonObject loginMessage, long now) throws Exception {
        String mobileToken = loginMessage.get("mobile-token").getAsString();
        if (!hub.accessToken.equals(loginMessage.get("access-token").getAsString())) {
            send(mobileToken, task("Invalid Token"));
        } else if (hub.sessionMobileToken != null && !hub.sessionMobileToken.equals(mobileToken)) {
            send(mobileToken, task("another_user"));
        } else {
            hub.sessionMobileToken = mobileToken;
            hub.lastSeen = now;
            JsonObject params = hub.params.deepCopy();
            params.addProperty("task", "HUBParams");
            send(mobileToken, params);
            System.out.println("hub: " + mobileToken + " logged in");
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("hub: connection lost: " + cause);
        System.exit(1);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
