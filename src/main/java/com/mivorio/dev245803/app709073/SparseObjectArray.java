/*
 * Stores SparseItem values in a fixed-capacity array indexed directly by key, allocating the array
 * on the first in-range put. size is one past the highest key ever given a non-null value, and get
 * and toString stay within that bound, while equals and hashCode also use the whole array.
 */
package com.mivorio.dev245803.app709073;

import java.util.Arrays;

public final class SparseObjectArray implements SparseObjectMap
{
    private SparseItem[] values;
    private int size;
    private int capacity;

    public SparseObjectArray() {
        this(10);
    }

    /**
     * Sets capacity only; a capacity of 0 or less makes every put a no-op.
     */
    public SparseObjectArray(int size) {
        capacity = size;
    }

    @Override
    public final SparseItem get(int key) {
        if (key < 0 || key >= size || values == null) {
            return null;
        }
        return values[key];
    }

    @Override
    public final void put(int key, SparseItem value) {
        // Out-of-range keys are dropped silently: with capacity 10, put(12, x) does nothing, while
        // put(3, x) sets size to 4.
        if (key < 0 || key >= capacity) {
            return;
        }
        if (values == null) {
            values = new SparseItem[capacity];
        }
        values[key] = value;
        // Storing null clears the slot but never lowers size.
        if(value != null && key >= size) {
            size = key + 1;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if(!getClass().equals(o.getClass()))
            return false;
        final SparseObjectArray other = (SparseObjectArray)o;
        if (!EqualityUtils.areEqual(size, other.size) )
            return false;
        if (!Arrays.equals(values, other.values) )
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from size, so two instances with equal contents but different sizes usually hash
        // apart.
        int hash = size + 851;
        hash = HashCodeUtils.hash(hash, values);
        return hash;
    }

    @Override
    public final String toString() {
        String result = getClass().getName() + "{";
        for (int x = 0; x < size; x++) {
            if (x > 0)
                result += ", ";
            if(values[x] == null)
                result += x + ":null";
            else
                result += x + ":" + values[x].toString();
        }
        result += "}";
        return result;
    }
}
