/*
 * Shows one partner in two swipeable tabs, a details page and a messages page, under a toolbar
 * with an up arrow. onCreate sets the layout, builds the toolbar, then reads the partner id from
 * the launching intent and hands it to ContactInfoPagerAdapter; without an id the screen closes
 * before any tab exists. The tabs carry icons instead of titles, and a listener recolours them as
 * the selection changes. Both the up arrow and the back key go through onBackPressed.
 */
package es.cylevel.odoocrm.contact.info;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsContextWrapper;

import es.cylevel.odoocrm.R;

import java.util.Objects;

public class ContactInfoActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ContactInfoPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout.OnTabSelectedListener tabSelectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        setupToolbar();
        setupViewPager();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Iconics library handle icon fonts in the views this
        // activity inflates.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarContactInfo);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { // enable overriding up behaviour
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Intercept the press of the back button to control with what fragment
        // should remain displayed in the back stack
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {

        // getItem builds a new fragment for the given page, so this check really tests the page
        // index: page 0 yields ContactMainInfoFragment and closes the activity, while page 1 falls
        // back to the default back handling.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof ContactMainInfoFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.viewPagerContactInfo);

        // The default of 0 doubles as the "no id" marker, so an intent without this extra lands in
        // the error branch.
        int partnerId = getIntent().getIntExtra("PARTNER_ID_SHEET", 0);

        if (partnerId == 0) {
            Toast.makeText(this, getResources().getString(R.string.errorIdContactInfo), Toast.LENGTH_LONG).show();
            finish();
            // Returning here leaves pagerAdapter and tabLayout unset, so nothing below may run
            // without an id.
            return;
        }

        pagerAdapter = new ContactInfoPagerAdapter(getSupportFragmentManager(), this, partnerId);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        tabLayout = findViewById(R.id.tabsContactInfo);
        // setupWithViewPager creates one tab per adapter page, which is why tabs 0 and 1 exist for
        // setupTabIcons; since getPageTitle returns null they show only their icons.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
    }

    private void setupTabIcons() {
        // The first tab starts in the selected colour because the pager opens on page 0, and the
        // second starts in the unselected one.
        IconicsDrawable icon = new IconicsDrawable(this);
        icon = icon.icon(FontAwesome.Icon.faw_id_badge1);
        icon = icon.color(ContextCompat.getColor(this, R.color.selected_icon_tablayout_contact));
        icon = icon.sizeDp(24);

        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(icon);

        icon = new IconicsDrawable(this);
        icon = icon.icon(FontAwesome.Icon.faw_comments1);
        icon = icon.color(ContextCompat.getColor(this, R.color.unselected_icon_tablayout_contact));
        icon = icon.sizeDp(24);

        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(icon);

        // Only the tint of the existing drawables changes: the selected tab turns to the accent
        // colour and the one left turns to the disabled colour.
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Objects.requireNonNull(tab.getIcon()).setTint(ContextCompat.getColor(ContactInfoActivity.this, R.color.accent));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Objects.requireNonNull(tab.getIcon()).setTint(ContextCompat.getColor(ContactInfoActivity.this, R.color.disabled_icon_contact_info_card));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    protected void onDestroy() {
        // Without a partner id the screen closes before the tabs are built.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        super.onDestroy();
    }

}
