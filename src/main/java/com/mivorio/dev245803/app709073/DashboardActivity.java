package com.mivorio.dev245803.app709073;

// Base of the start screen: it is the root of the navigation, so it has no parent to go up to.
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyColor) {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
