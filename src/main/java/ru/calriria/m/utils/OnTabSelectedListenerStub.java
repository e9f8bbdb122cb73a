package ru.calriria.m.utils;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab listener that ignores every event; subclasses override the ones they need.
 */
public class OnTabSelectedListenerStub implements TabLayout.OnTabSelectedListener {

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
