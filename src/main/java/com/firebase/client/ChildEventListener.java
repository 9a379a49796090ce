package com.firebase.client;

/**
 * Receives events about the children of a Firebase location.
 */

public interface ChildEventListener {

    /**
     * Called when a child is added.
     *
     * @param snapshot a snapshot of the contents of the newly added child
     * @param previousChildName key name of the preceding child, or null
     */
    public void onChildAdded(DataSnapshot snapshot, String previousChildName);

    /**
     * Called when a child changes.
     *
     * @param snapshot A snapshot of the data at this childs location.
     * @param previousChildName key name of the preceding child, or null
     */
    public void onChildChanged(DataSnapshot snapshot, String previousChildName);

    /**
     * Called when a child is removed.
     *
     * @param snapshot A snapshot of the data contained in the removed Firebase reference
     */
    public void onChildRemoved(DataSnapshot snapshot);

    /**
     * Called when a child is moved.
     *
     * @param snapshot A snapshot of the data at the reordered childs' location.
     * @param previousChildName key name of the preceding child, or null
     */
    public void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /**
     * Called when the listener is cancelled.
     *
     * @param firebaseError An explanation of the failure to read
     */
    public void onCancelled(FirebaseError firebaseError);
}
