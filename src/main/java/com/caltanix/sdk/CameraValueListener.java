/*
 * Turns each child of a camera snapshot into a Camera and hands the whole list to the
 * CameraListener on every data change; cancellation is ignored.
 */
package com.caltanix.sdk;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;

/**
 * Listens for camera data and passes the updated cameras to the listener.
 */
class CameraValueListener implements ValueEventListener {
    private final NestListener.CameraListener mListener;

    CameraValueListener(NestListener.CameraListener listener) {
        mListener = listener;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A new list is built on each change, so the listener always gets the full current set, or
        // an empty list when the snapshot has no children.
        ArrayList<Camera> cameras = new ArrayList<Camera>();

        for (DataSnapshot c : snapshot.getChildren()) {
            Camera value = c.getValue(Camera.class);
            cameras.add(value);
        }

        mListener.onUpdate(cameras);
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        // Nothing to do.
    }
}
