package com.garmeto.garmeto.testing;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second MQTT client on the broker stand-in's TCP port: it records what is published on a topic
 * (what the app sends the hub) and can publish as another phone would.
 */
public class Tap implements AutoCloseable {

    private final MqttClient client;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Tap(String topic) throws MqttException {
        client = new MqttClient("tcp://127.0.0.1:11883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.subscribe(topic, 0, (t, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    public void publish(String topic, String payload) throws MqttException {
        client.publish(topic, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    public long count(String fragment) {
        return messages.stream().filter(message -> message.contains(fragment)).count();
    }

    @Override
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
