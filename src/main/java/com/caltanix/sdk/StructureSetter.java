package com.caltanix.sdk;

import com.firebase.client.Firebase;

/**
 * Allows for updates to Structure values.
 */
public class StructureSetter {
    private final Firebase mFirebaseRef;

    StructureSetter(Firebase firebaseRef) {
        mFirebaseRef = firebaseRef;
    }

    /**
     * Change the away state ("home" or "away") of this Structure.
     */
    public void setAway(String structureId, String away, CompletionListener listener) {
        String path = new Utils.PathBuilder()
                .append("structures")
                .append(structureId)
                .append("away")
                .build();
        mFirebaseRef.child(path).setValue(away, new NestCompletionListener(listener));
    }
}
