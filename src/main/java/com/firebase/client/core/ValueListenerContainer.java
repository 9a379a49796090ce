/*
 * Adapts a ValueEventListener to the ListenerContainer contract. Each change becomes a VALUE
 * EventData whose snapshot covers the whole query location, and the event runner hands that
 * snapshot to onDataChange. The container responds only to VALUE events and reports cancellation
 * through onCancelled.
 */
package com.firebase.client.core;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ValueListenerContainer extends ListenerContainer {

    private final ValueEventListener eventListener;

    public ValueListenerContainer(ValueEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public EventData createEvent(Change change, Query query) {

        // Unlike child containers, this reference is the query path itself, because the snapshot
        // holds the full value there.
        Firebase ref = new Firebase(query.getRepo(), query.getPath());

        // The type is fixed to VALUE whatever the change's own event type is.
        EventData data = new EventData(Constants.EventType.VALUE, this);
        data.setSnapshotNode(new DataSnapshot(ref, change.getSnapshotNode()));

        return data;
    }

    @Override
    public boolean equals(ListenerContainer eventRegistration) {
        // Equal only to another value container that wraps an equal listener.
        if(eventRegistration instanceof ValueListenerContainer) {
            ValueListenerContainer valueListenerContainer = (ValueListenerContainer) eventRegistration;
            return valueListenerContainer.eventListener.equals(this.eventListener);
        }
        return false;
    }

    @Override
    public Runnable getCancelEventRunner(final FirebaseError error) {
        return new Runnable() {
            public void run() {
                eventListener.onCancelled(error);
            }
        };
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {
            public void run() {
                eventListener.onDataChange(eventData.getSnapshot());
            }
        };
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType == Constants.EventType.VALUE;
    }

    @Override
    public String toString() {
        return "Value Event Listener";
    }
}
