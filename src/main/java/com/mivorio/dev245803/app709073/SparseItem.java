package com.mivorio.dev245803.app709073;

// An item kept in a SparseObjectMap
public interface SparseItem {
}
