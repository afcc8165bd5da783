package com.wellebex.miniapp;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * A mini-app page shown as an activity: its navigation bar over its content. The extra
 * "miniAppConfig" (a bundle) is the page's config; its "navigationBarTitleText" is the bar's title.
 * The extras "pageId" and "appId" are the page's id and its mini-app's (see PageManager, HybridCore).
 */
public class LMAActivity extends FragmentActivity implements ILMAPage {
    private LMANavigationBar navigationBar;
    private Bundle miniAppConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        miniAppConfig = getIntent().getBundleExtra("miniAppConfig");
        // A missing extra gives an empty config. The title is then null and save2MiniAppConfig
        // still works.
        if (miniAppConfig == null) {
            miniAppConfig = new Bundle();
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        navigationBar = new LMANavigationBar(this);
        navigationBar.setTitle(miniAppConfig.getString("navigationBarTitleText"));
        page.addView(navigationBar);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.lma_content);
        // Height 0 with weight 1 gives the content all the height left under the bar.
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    @Override
    public LMANavigationBar getNavigationBar() {
        return navigationBar;
    }

    /**
     * Only valid after onCreate, which creates miniAppConfig.
     */
    public void save2MiniAppConfig(String key, String value) {
        miniAppConfig.putString(key, value);
        // Written back into the intent so that later reads of the extra see the change, even when
        // the extra was missing at start.
        getIntent().putExtra("miniAppConfig", miniAppConfig);
    }
}
