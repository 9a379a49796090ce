package com.garmeto.garmeto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garmeto.garmeto.core.App;
import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.mqtt.MqttHandler;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;


/**
 * The host's part under Robolectric: the stand-ins started as their own processes, AppConfig
 * pointed at them, the permissions granted, Paho's MqttService bound, and the main looper run in
 * step with real time while the app waits for the network.
 */
public final class Host {

    public static final File STUBS = new File("stubs");

    private Host() {
    }

    /** Starts the named stand-ins afresh from stubs/seed/ (or from seedDir when it is not null). */
    public static void startStandIns(File seedDir, String... names) {
        List<String> command = new ArrayList<>();
        command.add(new File(STUBS, "start").getAbsolutePath());
        for (String name : names) {
            command.add(name);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (seedDir != null) {
            builder.environment().put("STUBS_SEED", seedDir.getAbsolutePath());
        }
        try {
            Process process = builder.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("stubs/start failed:\n" + output);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void startStandIns(String... names) {
        startStandIns(null, names);
    }

    public static void stopStandIns(String... names) {
        String[] stop = new String[names.length + 1];
        stop[0] = "--stop";
        System.arraycopy(names, 0, stop, 1, names.length);
        startStandIns(null, stop);
    }

    /** A copy of stubs/seed/ (s3/ included) to change in a test, for startStandIns(seedDir, ...). */
    public static File copyOfSeed() throws IOException {
        Path seed = new File(STUBS, "seed").toPath();
        Path copy = Files.createTempDirectory("seed");
        try (Stream<Path> paths = Files.walk(seed)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, copy.resolve(seed.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy.toFile();
    }

    /**
     * Run before each test: makes the libraries see Android, points AppConfig at the stand-ins,
     * grants the permissions the app asks for, binds Paho's MqttService, and drops the MQTT
     * singleton and the inactivity timer left by an earlier test.
     */
    public static void prepare() {
        // On Android, Retrofit hands its callbacks to the main thread; it tells Android by this name.
        System.setProperty("java.vm.name", "Dalvik");
        AppConfig.Server.BASE_URL = "http://127.0.0.1:18081/";
        AppConfig.Mqtt.BROKER_URL = "ssl://127.0.0.1:18883";
        AppConfig.Knetik.HOST = "http://127.0.0.1:18082";
        AppConfig.Sengled.BASE_URL = "http://127.0.0.1:18083";
        AppConfig.Netatmo.BASE_URL = "http://127.0.0.1:18084";
        AppConfig.Momit.BASE_URL = "http://127.0.0.1:18085";
        AppConfig.S3.ENDPOINT = "http://127.0.0.1:18086";
        AppConfig.Nest.FIREBASE_URL = "http://127.0.0.1:18087";

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MqttService.class), service.onBind(new Intent()));
        if (MqttHandler.instance != null) {
            MqttHandler.instance.disconnect();
            MqttHandler.instance = null;
        }
        if (App.inactiveTimer != null) {
            App.inactiveTimer.cancel();
        }
        App.setCurrentActivity(null);
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what
                        + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            idle(50);
        }
    }

    /** Runs the main looper for this long, in step with real time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public static boolean toastShown(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the activity that the given one started, as Android would: waits for the start, then
     * creates, starts and resumes it.
     */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type, long timeoutMillis) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        }, timeoutMillis);
        return Robolectric.buildActivity(type, started[0]).setup();
    }
}
