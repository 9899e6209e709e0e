/*
 * Checks that booting under Robolectric creates MivorioApplication, leaves Analytics with an
 * active session, and puts an app_launch event first in a.getEvents(), carrying the package name
 * as its package_name parameter.
 */
package com.mivorio.dev245803.app709073;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

    @Test
    public void bootStartsTheAnalyticsSessionAndLogsTheLaunch() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertTrue(Analytics.isSessionActive());
        a.Event launch = a.getEvents().get(0);
        assertEquals("app_launch", launch.name);
        assertEquals("com.mivorio.dev245803.app709073", launch.params.get("package_name"));
    }
}
