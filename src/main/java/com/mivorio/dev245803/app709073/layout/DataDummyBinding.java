/*
 * Data binding for the layout tagged layout/data_dummy_0, whose only view is its root
 * LinearLayout. It observes three local fields and accepts a fixed set of variable ids without
 * storing them. Each field change sets its own dirty bit, invalidateAll sets 0x80, and
 * executeBindings only clears the flags.
 */
package com.mivorio.dev245803.app709073.layout;

import android.databinding.ViewDataBinding;
import android.view.View;

public final class DataDummyBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because the only view, the root, is found through its tag and needs no id lookup.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public final android.widget.LinearLayout root;
    private long mDirtyFlags = -1;

    private DataDummyBinding(android.databinding.DataBindingComponent bindingComponent, View root_) {
        // 3 is the number of observed local fields, matching the three cases routed in
        // onFieldChange.
        super(bindingComponent, root_, 3);
        // The bindings array has a single slot, which holds the root.
        final Object[] bindings = mapBindings(bindingComponent, root_, 1, sIncludes, sViewsWithIds);
        this.root = (android.widget.LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root_);
        invalidateAll();
    }

    public static DataDummyBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/data_dummy_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DataDummyBinding(bindingComponent, view);
    }

    /**
     * Only field id 0 counts here. It sets bit 0x1 and returns true so that a rebind is scheduled,
     * and any other field id returns false.
     */
    private boolean onFirstFieldChange(int fieldId) {
        switch (fieldId) {
            case 0 :{
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Works like the first handler but sets bit 0x2, for local field 1.
     */
    private boolean onSecondFieldChange(int fieldId) {
        switch (fieldId) {
            case 0 :{
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets bit 0x4, for local field 2.
     */
    private boolean onThirdFieldChange(int fieldId) {
        switch (fieldId) {
            case 0:{
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId chooses the handler. For example, 1 goes to onSecondFieldChange and sets
        // 0x2, and ids outside 0 to 2 return false.
        switch (localFieldId) {
            case 0 :
                return onFirstFieldChange(fieldId);
            case 1 :
                return onSecondFieldChange(fieldId);
            case 2 :
                return onThirdFieldChange(fieldId);
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // The listed ids are reported as handled, but the value is neither stored nor bound. Every
        // other id returns false.
        switch (variableId) {
            case 18:
            case 23:
            case 25:
            case 37:
            case 46:
            case 47:
            case 49:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final void executeBindings() {
        // The layout has nothing bound, so a pass only clears every dirty bit.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // 0x80 is separate from the field bits 0x1, 0x2 and 0x4, so a full invalidation stays
            // distinct from field changes.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Any set bit, whether from a field or from invalidateAll, counts as pending.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
