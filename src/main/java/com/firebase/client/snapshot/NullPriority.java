/*
 * Singleton for the absent priority. It sorts below every other kind, equals any NullPriority, and
 * has a null value and a null hash.
 */
package com.firebase.client.snapshot;

public class NullPriority implements NodePriority {

    private static final NullPriority INSTANCE = new NullPriority();

    private NullPriority() {
        // During static initialisation INSTANCE is still null, so the first construction succeeds;
        // any later construction throws.
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already initialized!");
        }
    }

    public static NullPriority getInstance() {
        return INSTANCE;
    }

    @Override
    public int compareTo(NodePriority other) {
        if (other.isNull()) {
            return 0;
        } else {
            // Null is less than everything but null
            return -1;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NullPriority;
    }

    @Override
    public String getHash() {
        // Unlike the other kinds, which return prefixed strings, this returns null.
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
