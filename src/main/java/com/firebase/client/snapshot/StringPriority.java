/*
 * String priority. It sorts above null and numeric priorities and below deferred values, while two
 * strings compare by String.compareTo.
 */
package com.firebase.client.snapshot;

public class StringPriority implements NodePriority {

    private final String value;

    public StringPriority(String value) {
        this.value = value;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    /**
     * Null and numbers sort below a string, and a deferred value sorts above it. Two strings
     * compare by String.compareTo.
     */
    @Override
    public int compareTo(NodePriority other) {
        if (other.isNull()) {
            // String > Null
            return 1;
        } else if (other instanceof DoublePriority) {
            // String > Double
            return 1;
        } else if (other instanceof StringPriority) {
            String otherP = ((StringPriority)other).value;
            // String.compareTo compares UTF-16 code units, so "B" sorts before "a".
            return this.value.compareTo(otherP);
        } else {
            // String < DeferredValue
            return -1;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StringPriority)) {
            return false;
        } else {
            StringPriority stringPriority = (StringPriority) other;
            // Equality uses the text, which matches hashCode built from the same string.
            return other == this || this.value.equals(stringPriority.value);
        }
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String getHash() {
        // The "string:" prefix keeps a string hash distinct from a numeric priority whose digits
        // look the same.
        return "string:" + this.value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
