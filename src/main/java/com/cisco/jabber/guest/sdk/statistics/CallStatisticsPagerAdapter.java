/*
 * Provides three statistics pages to a view pager, one fragment per media type, with each page
 * position equal to its type id (video 0, audio 1, presentation 2).
 */
package com.cisco.jabber.guest.sdk.statistics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class CallStatisticsPagerAdapter extends FragmentPagerAdapter {

    static final int ID_VIDEO = 0;
    static final int ID_AUDIO = 1;
    static final int ID_PRESENTATION = 2;

    private static final int PAGER_COUNT = 3;

    public CallStatisticsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return CallStatisticsFragment.newInstance(getItemTypeByPosition(position));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

    /**
     * Both mappings are the identity because the ID constants are the page positions; reordering
     * pages means changing these two methods and the constants together.
     */
    public int getItemTypeByPosition(int position) {
        return position;
    }

    public int getPositionByType(int type) {
        return type;
    }
}
