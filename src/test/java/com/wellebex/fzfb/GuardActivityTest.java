/*
 * Walks GuardActivity's two-page first-run guide. A tap on the first page only advances the pager.
 * A tap on the second records in the "config" preferences that the guide was seen for version 1.0,
 * starts PageBaseActivity on the local index page and finishes the guide. The started intent then
 * launches PageBaseActivity, which must show its title and load that same URL in its WebView.
 */
package com.wellebex.fzfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {

    @Test
    public void tappingThroughTheGuideRecordsThisVersionAndOpensTheMainPage() {
        Application app = RuntimeEnvironment.getApplication();
        GuardActivity guard = Robolectric.buildActivity(GuardActivity.class).setup().get();
        // The pager is assumed to be the content view's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) guard.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());

        pager.getChildAt(0).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Null shows that the first tap only pages and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        pager.getChildAt(1).performClick();
        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        // With a default of true, this also fails if the key was never written.
        assertFalse(config.getBoolean("isFirst", true));
        assertEquals("1.0", config.getString("version", null));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PageBaseActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("url").endsWith("/data/www/index.html"));
        assertTrue(guard.isFinishing());
        PageBaseActivity page = Robolectric.buildActivity(PageBaseActivity.class, main).setup().get();
        assertEquals("首页", page.getTitle().toString());
        assertEquals(main.getStringExtra("url"), shadowOf((android.webkit.WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }
}
