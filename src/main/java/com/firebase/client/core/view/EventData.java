/*
 * Bundles one event for delivery: its type and target listener container are fixed at
 * construction, while the snapshot and previous child name are filled in later through setters and
 * stay null until then.
 */
package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;

public class EventData {

    private ListenerContainer eventListener;
    private Constants.EventType eventType;
    private String prevName;
    private DataSnapshot snapshot;

    public EventData(Constants.EventType eventType, ListenerContainer listener) {
        this.eventType = eventType;
        this.eventListener = listener;
    }

    public ListenerContainer getEventListener() {
        return this.eventListener;
    }

    /**
     * Lets the listener container build the runnable, handing over this object so the runner can
     * read its type, snapshot and previous name.
     */
    public Runnable getEventRunner() {
        return this.eventListener.getEventRunner(this);
    }

    public Constants.EventType getEventType() {
        return eventType;
    }

    public String getPrevName() {
        return prevName;
    }

    public DataSnapshot getSnapshot() {
        return snapshot;
    }

    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }

    public void setSnapshotNode(DataSnapshot snapshotNode) {
        this.snapshot = snapshotNode;
    }
}
