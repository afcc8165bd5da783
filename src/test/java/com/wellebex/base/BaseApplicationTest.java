/*
 * Checks that the application, once Robolectric has created it, has set up its database, its DAO
 * session, the framework core and its static settings. It also checks that the framework's config
 * store supports write, read and delete for one key.
 */
package com.wellebex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.manager.HybridCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void theApplicationStartsTheFrameworkDatabaseAndSettings() {
        // Robolectric creates the manifest's application class, which is why this cast holds.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The database file already exists on disk once the application has been created.
        assertTrue(app.getDatabasePath("cfzd-db").isFile());
        assertNotNull(app.getDaoSession());
        assertEquals(app, HybridCore.getInstance().getContext());
        // An opaque ARGB colour, with alpha FF.
        assertEquals(0xFF1E5AA8, BaseApplication.PRIMARYCOLOR);
        assertEquals("true", BaseApplication.GM_ENABLE);
        assertTrue(BaseApplication.GM_CA_CENTS.length > 0);

        // the framework's config store round trip, under the keys the app set
        HybridCore.getInstance().writeConfig("S_PRIVACY_VERSION", "{\"value\":\"1\"}");
        assertEquals("{\"value\":\"1\"}", HybridCore.getInstance().readConfig("S_PRIVACY_VERSION"));
        HybridCore.getInstance().deleteConfig("S_PRIVACY_VERSION");
        // Once deleted, the key reads back as null, not as an empty string.
        assertNull(HybridCore.getInstance().readConfig("S_PRIVACY_VERSION"));
    }
}
