package com.caltanix.sdk;

import com.firebase.client.Firebase;

/**
 * Allows for updates to Camera values.
 */
public class CameraSetter {
    private final Firebase mFirebaseRef;

    CameraSetter(Firebase firebaseRef) {
        mFirebaseRef = firebaseRef;
    }

    /**
     * Joins the segments devices, cameras, deviceId and subKey in that order. Both setters use
     * this to address one field of one camera.
     */
    private static String getPath(String deviceId, String subKey) {
        return new Utils.PathBuilder()
                .append("devices")
                .append("cameras")
                .append(deviceId)
                .append(subKey)
                .build();
    }

    /**
     * Change the on/off state of streaming for this Camera.
     *
     * @param deviceId    The id of the Camera
     * @param isStreaming The new streaming state (true means "on", false means "off")
     */
    public void setIsStreaming(String deviceId, boolean isStreaming) {
        String path = getPath(deviceId, "is_streaming");
        // Writes without any confirmation. Use the overload below to learn when the write
        // completes.
        mFirebaseRef.child(path).setValue(isStreaming);
    }

    /**
     * Change the on/off state of streaming for this Camera.
     *
     * @param deviceId    The id of the Camera
     * @param isStreaming The new streaming state (true means "on", false means "off")
     * @param listener    a listener for the confirmation of the set
     */
    public void setIsStreaming(String deviceId, boolean isStreaming, CompletionListener listener) {
        String path = getPath(deviceId, "is_streaming");
        // NestCompletionListener adapts the Firebase completion callback to the given listener.
        mFirebaseRef.child(path).setValue(isStreaming, new NestCompletionListener(listener));
    }

}
