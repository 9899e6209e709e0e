/*
 * Abstract base for content providers that keeps transaction state in a ThreadLocal Boolean,
 * giving each calling thread its own value.
 */
package com.mivorio.dev245803.app709073;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive;

    public SQLiteContentProvider() {
        transactionActive = new ThreadLocal<Boolean>();
    }
}
