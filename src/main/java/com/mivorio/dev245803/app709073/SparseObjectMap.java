/*
 * Int-keyed get and put of SparseItem values, as implemented by SparseObjectArray.
 */
package com.mivorio.dev245803.app709073;

public interface SparseObjectMap {
    SparseItem get(int key);
    void put(int key, SparseItem value);
}
