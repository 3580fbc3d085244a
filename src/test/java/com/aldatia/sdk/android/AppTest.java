/*
 * Checks that Robolectric's application start-up, which runs before the test, set App's instance
 * and configured Adjust and NPPlayGameSDK from the values in the test resources: an app token, an
 * empty default tracker, the app name and app id 1001.
 */
package com.aldatia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.adjust.sdk.Adjust;
import com.aldatia.authclient_three.NPPlayGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startUpInitialisesAttributionAndPlayGameSdkFromResources() {
        assertSame(RuntimeEnvironment.getApplication(), App.getIntance());
        assertEquals("adjusttoken01", Adjust.getConfig().getAppToken());
        assertEquals("", Adjust.getConfig().getDefaultTracker());
        assertEquals("Aldatia Game", NPPlayGameSDK.getInstance().getAppName());
        assertEquals("1001", NPPlayGameSDK.getInstance().getAppId());
    }
}
