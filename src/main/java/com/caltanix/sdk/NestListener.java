package com.caltanix.sdk;

import java.util.ArrayList;

/**
 * Holds the listener interfaces of the Nest API: authentication, and updates of cameras, devices
 * and all data.
 */
public interface NestListener {

    /**
     * Told the outcome of authWithToken, and later of a revoke of the authorization.
     */
    interface AuthListener {
        void onAuthSuccess();

        void onAuthFailure(NestException exception);

        void onAuthRevoked();
    }

    /**
     * Receives every camera on each change.
     */
    interface CameraListener {
        void onUpdate(ArrayList<Camera> cameras);
    }

    /**
     * Receives every device, grouped by type, on each change.
     */
    interface DeviceListener {
        void onUpdate(DeviceUpdate update);
    }

    /**
     * Receives the structures and the thermostats on each change.
     */
    interface GlobalListener {
        void onUpdate(GlobalUpdate update);
    }
}
