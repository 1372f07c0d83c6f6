/*
 * Holds the pages and tab titles of a FragmentPagerAdapter in two parallel lists. Each addFragment
 * call appends to both lists, so index i is both the page and the title at position i. The page
 * count is the size of the fragment list.
 */
package com.tech.buzen.medicalchineseapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for the tabs: each fragment is added with its title and its arguments.
 */
public class MedicalTabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public MedicalTabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Arguments are attached before the fragment is stored, so they are in place when the pager
     * first creates its view. The title is added in the same step, which keeps the two lists the
     * same length.
     */
    public void addFragment(Fragment fragment, String title, Bundle args) {
        fragment.setArguments(args);
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
