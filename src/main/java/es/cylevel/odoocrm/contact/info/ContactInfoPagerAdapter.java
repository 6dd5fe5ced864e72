/*
 * Supplies the two pages of the partner screen: page 0 is the partner details fragment and page 1
 * the messages fragment, both built for the same partner id, and any other position gives null.
 */
package es.cylevel.odoocrm.contact.info;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.cylevel.odoocrm.contact.messages.ContactMessagesRootFragment;

class ContactInfoPagerAdapter extends FragmentPagerAdapter {

    private int partnerId;
    private Context context;
    private static int PAGE_COUNT = 2;

    public ContactInfoPagerAdapter(FragmentManager fm, Context context, int partnerId) {
        super(fm);
        this.context = context;
        this.partnerId = partnerId;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        switch (position) {
            case 0:
                result = ContactMainInfoFragment.newInstance(partnerId);
                break;
            case 1:
                // The page index goes along too, so the messages fragment always receives 1.
                result = ContactMessagesRootFragment.newInstance(partnerId, position);
                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
