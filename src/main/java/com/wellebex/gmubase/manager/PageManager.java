package com.wellebex.gmubase.manager;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's pages: its live activities, which {@link HybridCore} tracks. A page opened through
 * {@link GmuManager#openGmu} has the GMU's URL as its id (extra "pageId").
 */
public class PageManager {
    private final List<Activity> pages;

    PageManager(List<Activity> pages) {
        this.pages = pages;
    }

    /** The page with that id, or null. */
    public Object getPage(String id) {
        for (Activity page : pages) {
            if (id.equals(page.getIntent().getStringExtra("pageId"))) {
                return page;
            }
        }
        return null;
    }

    public Object getCurrentPage() {
        return getCurrentActivity();
    }

    /** The activity that shows the page: the page itself, or the activity of a fragment page. */
    public FragmentActivity getContainerActivity(Object page) {
        if (page instanceof Fragment) {
            return ((Fragment) page).getActivity();
        }
        return page instanceof FragmentActivity ? (FragmentActivity) page : null;
    }

    /** The activity on top, or null when the app shows none. */
    public Activity getCurrentActivity() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** Closes every page. */
    public void clearAllPages() {
        for (Activity page : new ArrayList<>(pages)) {
            page.finish();
        }
    }
}
