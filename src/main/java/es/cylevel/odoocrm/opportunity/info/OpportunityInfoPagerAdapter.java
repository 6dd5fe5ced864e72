/*
 * Supplies the opportunity detail pager with its two pages, building a new fragment for a position
 * on each getItem call and passing every page the same opportunity id.
 */
package es.cylevel.odoocrm.opportunity.info;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.cylevel.odoocrm.opportunity.messages.MessagesRootFragment;

class OpportunityInfoPagerAdapter extends FragmentPagerAdapter {
    private int opportunityId;
    private Context context;
    /**
     * Must match the cases in getItem(). Any position past 1 gets null from getItem().
     */
    private static int pageCount = 2;

    public OpportunityInfoPagerAdapter(FragmentManager fm, Context context, int opportunityId) {
        super(fm);
        this.context = context;
        this.opportunityId = opportunityId;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return OpportunityMainInfoFragment.newInstance(opportunityId);
            case 1:
                // The messages page also receives its own position, which is 1 here.
                return MessagesRootFragment.newInstance(opportunityId, position);
        }

        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No titles are given; the activity puts icons on the tabs instead.
        return null;
    }
}
