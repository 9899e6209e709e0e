package com.mivorio.dev245803.app709073.layout;

import android.databinding.k;
import android.databinding.l;
import android.view.View;

import com.mivorio.dev245803.app709073.R;

public final class AudioEpisodeMainBinding extends k {
    private static final k.b sIncludes = null;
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

    public final l appBarStub;
    public final android.widget.ImageView backgroundImage;
    public final android.widget.FrameLayout bannerAdStaticContainer;
    public final android.view.View bannerDivider;
    public final android.view.View bannerScrim;
    public final android.support.v4.widget.Space bannerScrimStart;
    public final android.widget.LinearLayout contentAdLayout;
    public final android.support.v4.widget.DrawerLayout drawerLayout;
    public final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    public final l musicControlsStub;
    private long mDirtyFlags = -1;

    private AudioEpisodeMainBinding(android.databinding.d bindingComponent, View root_) {
        super(bindingComponent, root_, 0);
        final Object[] bindings = a(bindingComponent, root_, 10, sIncludes, sViewsWithIds);
        this.appBarStub = new l((android.view.ViewStub) bindings[3]);
        this.appBarStub.e_3 = this;
        this.backgroundImage = (android.widget.ImageView) bindings[2];
        this.bannerAdStaticContainer = (android.widget.FrameLayout) bindings[8];
        this.bannerDivider = (android.view.View) bindings[7];
        this.bannerScrim = (android.view.View) bindings[6];
        this.bannerScrimStart = (android.support.v4.widget.Space) bindings[5];
        this.contentAdLayout = (android.widget.LinearLayout) bindings[9];
        this.drawerLayout = (android.support.v4.widget.DrawerLayout) bindings[0];
        this.drawerLayout.setTag(null);
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[1];
        this.coordinatorLayout.setTag(null);
        this.musicControlsStub = new l((android.view.ViewStub) bindings[4]);
        this.musicControlsStub.e_3 = this;
        b_(root_);
        d();
    }

    public static AudioEpisodeMainBinding bind(View view, android.databinding.d bindingComponent) {
        if (!"layout/audio_episode_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AudioEpisodeMainBinding(bindingComponent, view);
    }

    @Override
    protected final boolean a(int localFieldId, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final boolean a(int variableId, Object variable) {
        switch (variableId) {
        }
        return false;
    }

    @Override
    protected final void c() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
        if (this.appBarStub.b != null) {
            this.appBarStub.b.b();
        }
        if (this.musicControlsStub.b != null) {
            this.musicControlsStub.b.b();
        }
    }

    @Override
    public final void d() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        g();
    }

    @Override
    public final boolean e() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
