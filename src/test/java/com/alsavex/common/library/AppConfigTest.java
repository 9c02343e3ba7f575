package com.alsavex.common.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void shippedSettingsReachAppConfig() {
        // as the application sets up the core at start
        Analytics.init(RuntimeEnvironment.getApplication(), false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";

        AppConfig config = AppConfig.getInstance();
        assertEquals("127.0.0.1:8090", config.getEndpoint());
        assertEquals("127.0.0.1", config.getHostName());
        assertEquals("localhost", config.getXmppDomain());
        assertFalse(config.isUseHttps());
    }
}
