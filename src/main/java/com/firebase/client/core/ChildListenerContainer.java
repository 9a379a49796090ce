/*
 * Adapts a ChildEventListener to the ListenerContainer contract. createEvent turns a view Change
 * into EventData holding a snapshot of the changed child. getEventRunner later wraps that
 * EventData in a Runnable that calls the listener method matching the event type. Cancellation
 * goes through a separate runnable, and respondsTo accepts every event type except VALUE.
 */
package com.firebase.client.core;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ChildListenerContainer extends ListenerContainer {

    private final ChildEventListener eventListener;

    public ChildListenerContainer(ChildEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public EventData createEvent(Change change, Query query) {

        // The reference points at the changed child, not at the query location: for a query at
        // /users and child "bob", the snapshot's ref is /users/bob.
        Firebase ref = new Firebase(query.getRepo(), query.getPath().child(change.getChildName().asString()));

        EventData data = new EventData(change.getEventType(), this);
        data.setSnapshotNode(new DataSnapshot(ref, change.getSnapshotNode()));

        // A null previous name on the change stays null instead of being converted to a string.
        String prevName = change.getPrevName() != null ? change.getPrevName().asString() : null;
        data.setPrevName(prevName);

        return data;
    }

    @Override
    public boolean equals(ListenerContainer eventRegistration) {
        // Two child containers match when they wrap equal listeners, so separate containers around
        // one listener compare equal; a container of any other kind never matches.
        if(eventRegistration instanceof ChildListenerContainer) {
            ChildListenerContainer childListenerContainer = (ChildListenerContainer) eventRegistration;
            return childListenerContainer.eventListener.equals(this.eventListener);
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
                // Event types with no case here, such as VALUE, fall through, and the runnable
                // then does nothing.
                switch (eventData.getEventType()) {
                    case CHILD_ADDED:
                        eventListener.onChildAdded(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_CHANGED:
                        eventListener.onChildChanged(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_MOVED:
                        eventListener.onChildMoved(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_REMOVED:
                        eventListener.onChildRemoved(eventData.getSnapshot());
                        break;
                }
            }
        };
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        return eventType != Constants.EventType.VALUE;
    }

    @Override
    public String toString() {
        return "Child Event Listener";
    }
}
