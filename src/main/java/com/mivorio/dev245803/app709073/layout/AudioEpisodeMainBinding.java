/*
 * Data binding for the layout whose root carries the tag layout/audio_episode_main_0. bind checks
 * that tag, and the constructor then maps ten views into the public fields, wrapping the app bar
 * and music controls stubs in ViewStubProxy objects. The layout has no variables or observed
 * fields, so a binding pass only clears the dirty flag and forwards to whichever stub bindings
 * have been inflated.
 */
package com.mivorio.dev245803.app709073.layout;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.view.View;

import com.mivorio.dev245803.app709073.R;

public final class AudioEpisodeMainBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to their slot in the bindings array. Slots 0 and 1 are not listed because
     * those two views are located by the tag they carry, which the constructor then clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    public final ViewStubProxy appBarStub;
    public final android.widget.ImageView backgroundImage;
    public final android.widget.FrameLayout bannerAdStaticContainer;
    public final android.view.View bannerDivider;
    public final android.view.View bannerScrim;
    public final android.support.v4.widget.Space bannerScrimStart;
    public final android.widget.LinearLayout contentAdLayout;
    public final android.support.v4.widget.DrawerLayout drawerLayout;
    public final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * -1 has every bit set, so the binding counts as pending from creation; the constructor's
     * invalidateAll then sets the value to 1.
     */
    private long mDirtyFlags = -1;

    private AudioEpisodeMainBinding(android.databinding.DataBindingComponent bindingComponent, View root_) {
        super(bindingComponent, root_, 0);
        // 10 is the slot count. Each index used below is either a value in sViewsWithIds (2 to 9)
        // or one of the tagged views (0 and 1).
        final Object[] bindings = mapBindings(bindingComponent, root_, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new ViewStubProxy((android.view.ViewStub) bindings[3]);
        // The proxy needs its containing binding so that, once the stub inflates, the new layout
        // can be bound with this binding's component.
        this.appBarStub.setContainingBinding(this);
        this.backgroundImage = (android.widget.ImageView) bindings[2];
        this.bannerAdStaticContainer = (android.widget.FrameLayout) bindings[8];
        this.bannerDivider = (android.view.View) bindings[7];
        this.bannerScrim = (android.view.View) bindings[6];
        this.bannerScrimStart = (android.support.v4.widget.Space) bindings[5];
        this.contentAdLayout = (android.widget.LinearLayout) bindings[9];
        this.drawerLayout = (android.support.v4.widget.DrawerLayout) bindings[0];
        // The tag served only to locate this view during mapBindings, and it is cleared once the
        // view has been found.
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new ViewStubProxy((android.view.ViewStub) bindings[4]);
        this.musicControlsStub.setContainingBinding(this);
        // Stores this binding on the root view so that it can later be looked up from that view.
        setRootTag(root_);
        // Marks the binding dirty and schedules the first executeBindings.
        invalidateAll();
    }

    public static AudioEpisodeMainBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view inflated from a different layout fails here, and the message includes its actual
        // tag.
        if (!"layout/audio_episode_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AudioEpisodeMainBinding(bindingComponent, view);
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
        }
        return false;
    }

    @Override
    protected final void executeBindings() {
        // The flag is cleared before the stubs are rebound. An invalidateAll that arrives during
        // the pass therefore sets it again and gets its own pass.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
        // A stub that has not been inflated has no binding yet and is skipped.
        if (this.appBarStub.getBinding() != null) {
            this.appBarStub.getBinding().executePendingBindings();
        }
        if (this.musicControlsStub.getBinding() != null) {
            this.musicControlsStub.getBinding().executePendingBindings();
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Returns true from construction or invalidateAll until executeBindings runs, and the flag
        // is read under the same lock that writes it.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
