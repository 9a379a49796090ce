/*
 * Wraps a child key string and gives it an order: fromString decides once, via
 * Utilities.tryParseInt, whether the key is numeric, and a numeric key becomes an IntegerChildName
 * that carries the parsed int. compareTo puts numeric names before text names, orders numeric
 * names by value and orders text names lexicographically. Equality and hashing look only at the
 * text, so two names with the same text are equal whatever their kind.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class ChildName implements Comparable<ChildName>{

    private final String name;

    private ChildName(String name) {
        this.name = name;
    }

    /**
     * A key that tryParseInt turns into a value becomes the integer subclass; any other key,
     * including one that fails to parse, stays a plain name.
     */
    public static ChildName fromString(String childKey) {
        Integer intValue = Utilities.tryParseInt(childKey);
        if (intValue != null) {
            return new IntegerChildName(childKey, intValue);
        } else {
            return new ChildName(childKey);
        }
    }

    public String asString() {
        return name;
    }

    /**
     * Base defaults; only IntegerChildName overrides these, and intValue is read only after isInt
     * returns true.
     */
    protected boolean isInt() {
        return false;
    }

    protected int intValue() {
        return 0;
    }

    @Override
    public int compareTo(ChildName o) {
        if (isInt()) {
            if (o.isInt()) {
                int diff = Utilities.compareInts(intValue(), o.intValue());
                // Integer names with equal numeric value are ordered by text length, shorter
                // first, so names whose text differs do not tie at 0 on value alone.
                if (diff == 0) {
                    return Utilities.compareInts(name.length(), o.name.length());
                } else {
                    return diff;
                }
            } else {
                // integer names sort before string names
                return -1;
            }
        } else if (o.isInt()) {
            return 1;
        } else {
            // Two plain names compare by String.compareTo, so "apple" sorts before "banana".
            return name.compareTo(o.name);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChildName)) {
            return false;
        } else {
            ChildName otherName = (ChildName)o;
            return this.name.equals(otherName.name);
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "ChildName(\"" + name + "\")";
    }

    private static class IntegerChildName extends ChildName {
        private final int intValue;
        IntegerChildName(String name, int intValue) {
            super(name);
            this.intValue = intValue;
        }

        @Override
        protected int intValue() {
            return this.intValue;
        }

        @Override
        protected boolean isInt() {
            return true;
        }

        @Override
        public String toString() {
            return "IntegerChildName(\"" + super.name + "\")";
        }
    }
}
