package com.garmeto.garmeto.core;

/**
 * Every outside address the app talks to, in one place. Each default is the address the code
 * names; a run against local stand-ins points them elsewhere before the first call.
 */
public class AppConfig {

    /** The flavor this build is for (its resources are com.garmeto.knetik's). */
    public static String FLAVOR = "Knetik";

    public static class Server {
        /** Subscription server; the API paths are relative, so it ends in "/". */
        public static String BASE_URL = "https://subscription.example/";
    }

    public static class Mqtt {
        public static String BROKER_URL = "ssl://broker.example:8883";
    }

    public static class Knetik {
        public static String HOST = "https://tenant-test.sandbox.example";
    }

    public static class Sengled {
        public static String BASE_URL = "https://eu-openapi.cloud.sengled.com";
    }

    public static class Netatmo {
        public static String BASE_URL = "https://api.netatmo.com";
    }

    public static class Momit {
        public static String BASE_URL = "https://api.momit.example";
    }

    public static class S3 {
        /** Null keeps the AWS SDK's own endpoint for the region. */
        public static String ENDPOINT = null;
    }

    public static class Nest {
        public static String FIREBASE_URL = "https://developer-api.nest.com";
    }
}
