package com.firebase.client;

/**
 * Receives events about the data at a Firebase location.
 */
public interface ValueEventListener {

    /**
     * Called with the data at this Firebase location.
     *
     * @param snapshot A snapshot of the data at this location.
     */
    public void onDataChange(DataSnapshot snapshot);

    /**
     * Called when the listener is cancelled.
     *
     * @param firebaseError An error indicating the nature of the failure
     */
    public void onCancelled(FirebaseError firebaseError);
}
