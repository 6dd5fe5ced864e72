/*
 * Hosts the two-page detail screen for one opportunity whose id comes from the launching intent.
 * onCreate sets up the toolbar first and then the pager. The adapter supplies the main-info
 * fragment for page 0 and a messages fragment for page 1. The TabLayout is bound to the pager and
 * given icons only, and a tab-selection listener recolours those icons as the user switches pages
 * until onDestroy removes it. Back and up navigation both go through onBackPressed.
 */
package es.cylevel.odoocrm.opportunity.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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

public class OpportunityInfoActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabListener;
    private OpportunityInfoPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opportunity_info);

        setupToolbar();

        setupViewPager();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Iconics library take part in layout inflation for
        // this activity; attachBaseContext runs before onCreate, so it applies to every view
        // inflated afterwards.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_opportunity_info);

        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            // Shows the up arrow; a press on it arrives in onSupportNavigateUp.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through onBackPressed so it follows the same page-dependent rule as the
        // back key; returning true reports the navigation as handled.
        onBackPressed();

        return true;
    }

    /**
     * Only the fragment's type matters here. getItem() builds a fresh fragment for the position, so
     * the check is true exactly when page 0 is current. On page 0 the activity closes directly; on any
     * other page the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof OpportunityMainInfoFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.viewpager_opportunity_info);

        Intent intent = getIntent();

        // A missing extra yields the default 0, which is treated the same as having no
        // opportunity.
        int idOpportunity = intent.getIntExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", 0);

        if (idOpportunity == 0) {
            Toast.makeText(this, getResources().getString(R.string.errorIdOpportunityInfo), Toast.LENGTH_LONG).show();

            finish();
            // Returning here skips building the adapter and tabs, so pagerAdapter and tabLayout
            // stay null for this instance.
            return;
        }

        pagerAdapter = new OpportunityInfoPagerAdapter(getSupportFragmentManager(), OpportunityInfoActivity.this, idOpportunity);

        viewPager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();

        tabLayout = findViewById(R.id.tabs_opportunity_info);
        // setupWithViewPager creates one tab per adapter page, so it must follow setAdapter; the
        // adapter gives null titles, so the tabs show only the icons added next.
        tabLayout.setupWithViewPager(viewPager);

        setupTabIcons();
    }

    private void setupTabIcons() {
        IconicsDrawable iconDetails = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_id_badge1).color(ContextCompat.getColor(this, R.color.selected_icon_tablayout_contact)).sizeDp(24);
        // Tab 0 starts in the selected colour and tab 1 in the unselected one; getTabAt returns
        // null if the adapter had fewer pages, and requireNonNull turns that into an immediate
        // exception.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(iconDetails);

        IconicsDrawable iconMessages = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_comments1).color(ContextCompat.getColor(this, R.color.unselected_icon_tablayout_contact)).sizeDp(24);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(iconMessages);

        tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // After the first switch, icons are tinted with the accent colour when selected
                // and the disabled colour when not, which are separate colour resources from the
                // ones used for the initial icons.
                Objects.requireNonNull(tab.getIcon()).setTint(ContextCompat.getColor(OpportunityInfoActivity.this, R.color.accent));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Objects.requireNonNull(tab.getIcon()).setTint(ContextCompat.getColor(OpportunityInfoActivity.this, R.color.disabled_icon_tablayout_opportunity_info));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is added once, in onCreate via setupTabIcons, and removed here. Without an
        // id onCreate closes the screen before the tabs are built, so tabLayout is still null.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(tabListener);
        }
        super.onDestroy();
    }
}
