/*
 * Builds one full-screen image per guide drawable, pages through them in a ViewPager, and treats
 * each tap as next. The page views are made once and kept in pages, so the adapter only adds and
 * removes them.
 */
package com.wellebex.fzfb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.GmuManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide pages (drawables guide_1 … guide_N), shown on a first start or after a new version.
 * A tap on the last page records this version in prefs "config" and opens the main page.
 */
public class GuardActivity extends FragmentActivity {
    private final List<ImageView> pages = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Probes guide_1, guide_2 and so on, and stops at the first name with no drawable (id 0).
        // E.g. with guide_1 to guide_3 present and no guide_4 there are three pages, and a gap
        // such as a missing guide_2 ends the list at one.
        for (int i = 1, id; (id = GeneralUtil.getResid("guide_" + i, this)) != 0; i++) {
            ImageView page = new ImageView(this);
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            page.setImageResource(id);
            page.setOnClickListener(v -> next());
            pages.add(page);
        }
        pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Returns the view itself as the page key, which isViewFromObject matches by
                // identity.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    private void next() {
        // E.g. with three pages, taps on pages 0 and 1 move on and a tap on page 2 finishes.
        if (pager.getCurrentItem() < pages.size() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            return;
        }
        SharedPreferences.Editor config = getSharedPreferences("config", MODE_PRIVATE).edit();
        config.putBoolean("isFirst", false);
        config.putString("version", GeneralUtil.getSysVersion(this));
        // commit writes at once, before the main page opens and this activity finishes.
        config.commit();
        GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
        finish();
    }
}
