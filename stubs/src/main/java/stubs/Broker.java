package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/**
 * Stand-in for the MQTT broker the app and the hub meet on: Moquette on 127.0.0.1, TLS on 18883
 * for the app (its certificate, in broker.jks, is the one the app's iot.eclipse.org.bks trusts) and
 * plain TCP on 11883 for the hub stand-in. Anonymous, nothing persisted.
 */
public class Broker {

    public static final int SSL_PORT = 18883;
    public static final int TCP_PORT = 11883;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(TCP_PORT));
        properties.setProperty("ssl_port", String.valueOf(SSL_PORT));
        properties.setProperty("jks_path", "broker.jks");
        properties.setProperty("key_store_type", "jks");
        properties.setProperty("key_store_password", "stubpass");
        properties.setProperty("key_manager_password", "stubpass");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("websocket_port", "disabled");
        Server server = new Server();
        server.startServer(new MemoryConfig(properties));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stopServer));
        Http.ready("broker", SSL_PORT);
    }
}
