/*
 * Numeric priority, stored as a primitive double. It sorts above null and below string and
 * deferred-value priorities, and two numbers compare by Double.compareTo.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class DoublePriority implements NodePriority {

    private final double value;

    /**
     * The Double is unboxed here, so passing null throws NullPointerException.
     */
    public DoublePriority(Double value) {
        this.value = value.doubleValue();
    }

    @Override
    public boolean isNull() {
        return false;
    }

    /**
     * Order across kinds is null < number < string < deferred value.
     */
    @Override
    public int compareTo(NodePriority other) {
        if (other.isNull()) {
            // Double > Null
            return 1;
        } else if (other instanceof StringPriority || other instanceof DeferredValuePriority) {
            // Double < String, Double < DeferredValue
            return -1;
        } else {
            Double doubleOtherP = Double.valueOf(((DoublePriority) other).value);
            // Double.compareTo puts NaN above every number and -0.0 below 0.0, so the ordering is
            // total.
            return Double.valueOf(this.value).compareTo(doubleOtherP);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DoublePriority)) {
            return false;
        } else {
            DoublePriority doublePriority = (DoublePriority) other;
            // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
            // how Double.hashCode treats them.
            return other == this || Double.compare(this.value, doublePriority.value) == 0;
        }
    }

    @Override
    public int hashCode() {
        return Double.valueOf(this.value).hashCode();
    }

    @Override
    public String getHash() {
        // The "number:" prefix keeps a numeric hash distinct from a string priority with the same
        // text.
        return "number:" + Utilities.doubleToHashString(this.value);
    }

    @Override
    public Object getValue() {
        return Double.valueOf(this.value);
    }

}
