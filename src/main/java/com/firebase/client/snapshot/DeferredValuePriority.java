/*
 * Priority kind that holds a map of deferred values; it is never null, and its hash string embeds
 * the map's toString.
 */
package com.firebase.client.snapshot;

import java.util.Map;

/**
 * Priority that holds a deferred value map.
 */
public class DeferredValuePriority implements NodePriority {
    private final Map<Object,Object> value;

    public DeferredValuePriority(Map<Object,Object> value) {
        this.value = value;
    }

    @Override
    public int compareTo(NodePriority other) {
        // Ranks above every other kind and returns 0 against any deferred value, so two different
        // maps compare equal here even though equals returns false for them.
        return (other instanceof DeferredValuePriority ? 0 : 1);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeferredValuePriority)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return value.equals(((DeferredValuePriority) other).value);
    }

    @Override
    public String getHash() {
        return "deferredValue:" + value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public boolean isNull() {
        return false;
    }
}
