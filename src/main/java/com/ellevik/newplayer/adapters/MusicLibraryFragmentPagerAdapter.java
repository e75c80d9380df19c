/*
 * Holds a list of page descriptions filled in by the owning screen and serves them to a view
 * pager. getCount and getPageTitle read that list directly, and getItem turns an entry into a new
 * fragment from its stored class name and arguments. Pages should be added before the pager reads
 * the count.
 */
package com.ellevik.newplayer.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per add() call, in call order. Pages are fragments created by class name in the
 * activity's support fragment manager; a title resource of 0 means the page has no title.
 */
public class MusicLibraryFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used both to instantiate the fragments and to resolve title strings.
     */
    private final FragmentActivity mActivity;
    private final ArrayList<Page> mPages = new ArrayList<Page>();

    public MusicLibraryFragmentPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        mActivity = activity;
    }

    public void add(String className, int titleRes) {
        add(className, titleRes, null);
    }

    public void add(String className, int titleRes, Bundle args) {
        // Pages are only appended; there is no way to remove or reorder them.
        mPages.add(new Page(className, titleRes, args));
    }

    @Override
    public Fragment getItem(int position) {
        final Page page = mPages.get(position);
        // FragmentPagerAdapter calls this only when its fragment manager has no fragment for that
        // position yet, so each call builds a fresh instance.
        return Fragment.instantiate(mActivity, page.mClassName, page.mArgs);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final int titleRes = mPages.get(position).mTitleRes;
        return titleRes != 0 ? mActivity.getString(titleRes) : null;
    }

    private static final class Page {
        final String mClassName;
        final int mTitleRes;
        final Bundle mArgs;

        Page(String className, int titleRes, Bundle args) {
            mClassName = className;
            mTitleRes = titleRes;
            mArgs = args;
        }
    }
}
