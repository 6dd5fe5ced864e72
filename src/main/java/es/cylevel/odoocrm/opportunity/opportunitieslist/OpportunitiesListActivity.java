/*
 * Shows the Odoo CRM's opportunity stages as tabs, with one list page per stage. onCreate, the
 * reload button, onRestart and a returned search filter each start a LoadStagesTask. The task
 * connects with the saved login and fetches the stages in the background, then either builds a
 * StagesPagerAdapter wired to the TabLayout or shows the error layout. The activity and its task
 * share loadTask, progressBar and errorLayout; the task holds the activity only weakly. Each start
 * point cancels any unfinished task first, so one load at a time updates the views. The chosen
 * filter is kept in filter and read through getFilter.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.models.StageOpportunity;
import es.cylevel.odoocrm.models.StageOpportunityRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunitiesActivity;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpportunitiesListActivity extends AppCompatActivity implements OpportunitiesListFragment.OnFragmentInteractionListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Stays null until a stage load succeeds, which is why onActivityResult checks it before
     * notifying.
     */
    public StagesPagerAdapter stagesAdapter;
    /**
     * Set from the search screen's result and cleared in onDestroy; null until the user confirms a
     * filter.
     */
    public SearchOpportunityFilter filter;

    /**
     * Points to the running stage load, or null once it finished or was cancelled; each new load
     * replaces it after cancelling the old one.
     */
    private LoadStagesTask loadTask;
    private ProgressBar progressBar;
    private View errorLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opportunities_list);

        // These views are looked up before the first load because LoadStagesTask reaches into
        // these fields from onPreExecute and onPostExecute.
        errorLayout = findViewById(R.id.errorLayoutOpportunitiesList);
        progressBar = findViewById(R.id.progressBarLoadingStages);

        setupToolbar();
        setupReloadButton();

        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
        loadTask = new LoadStagesTask(this, this.filter);
        loadTask.execute();

    }

    private void setupToolbar(){
        this.toolbar = findViewById(R.id.toolbarFilterPartners);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes back like the system back key and then finishes the activity as well.
        onBackPressed();
        finish();
        return true;
    }

    private void setupReloadButton(){
        Button btReloadStages = findViewById(R.id.btReloadData);
        btReloadStages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes what the error path hid (error layout off, progress bar and pager back
                // on) before starting a fresh load.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                View viewPagerStages = findViewById(R.id.viewpagerStages);
                viewPagerStages.setVisibility(View.VISIBLE);

                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadStagesTask(OpportunitiesListActivity.this, filter);
                loadTask.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar_list_opportunities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the search screen with request code 1, which onActivityResult matches to pick up
        // the chosen filter.
        if(id == R.id.action_filter_opportunities) {
            Intent filterOpportunityIntent = new Intent(this, SearchOpportunitiesActivity.class);
            startActivityForResult(filterOpportunityIntent,1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a confirmed result from the search screen (request code 1) carries a filter; a
        // cancelled search leaves the current filter and pages as they are.
        if(requestCode == 1 && resultCode == RESULT_OK){
            this.filter = data.getParcelableExtra("filterOpportunity");
            // Stops an unfinished stage load before a new one starts with the new filter.
            cancelLoadTask();
            // No adapter yet when the stage load failed or was cancelled by onStop.
            if (this.stagesAdapter != null) {
                this.stagesAdapter.notifyDataSetChanged();
            }
            loadTask = new LoadStagesTask(this, filter);
            loadTask.execute();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showStages(List<StageOpportunity> stages){

        // Get the ViewPager and set it's StagesPagerAdapter so that it can display items
        viewPager = findViewById(R.id.viewpagerStages);
        // A new adapter is built on every successful load, replacing the previous one and its
        // prebuilt fragments.
        stagesAdapter = new StagesPagerAdapter(getSupportFragmentManager(),stages);
        viewPager.setAdapter(stagesAdapter);

        stagesAdapter.notifyDataSetChanged();

        // Give the TabLayout the ViewPager
        tabLayout = findViewById(R.id.tabsStagesOpportunities);
        // setupWithViewPager takes the tab labels from getPageTitle, so each tab shows its stage
        // name.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Pages one OpportunitiesListFragment per stage; the fragments are created once in the
     * constructor in the order of the stage list, and getItem hands back those same instances.
     */
    class StagesPagerAdapter extends FragmentPagerAdapter {

        private List<StageOpportunity> stages;
        private List<OpportunitiesListFragment> fragments;

        StagesPagerAdapter(FragmentManager fm, List<StageOpportunity> stages) {
            super(fm);
            this.stages = stages;
            if(fragments == null){
                fragments = new ArrayList<>();
                for(StageOpportunity stage : this.stages){
                    fragments.add(OpportunitiesListFragment.newInstance(stage.getName(), stage.getId()));
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return this.getFragment(position);
        }

        public OpportunitiesListFragment getFragment(int position){
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from the stage list, which matches the fragment list built from
            // it one to one.
            return this.stages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.stages.get(position).getName();
        }
    }

    public SearchOpportunityFilter getFilter() {
        return this.filter;
    }

    /**
     * Static and holding the activity through a WeakReference, so a pending load does not keep a
     * finished activity in memory; each callback checks that the activity is still there before
     * touching views.
     */
    public static class LoadStagesTask extends AsyncTask<Void,Void,Boolean>{

        private OdooConnection client;
        private AppPreferences session;
        private String errorMessage;
        private List<StageOpportunity> stages;
        private WeakReference<OpportunitiesListActivity> activityRef;

        LoadStagesTask(OpportunitiesListActivity activity, SearchOpportunityFilter filter){
            activityRef = new WeakReference<>(activity);
            // Login settings are fetched on the calling main thread and kept for doInBackground.
            session = AppPreferences.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OpportunitiesListActivity activity = activityRef.get();
            if(activity != null){
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it started returns at once; a cancelled AsyncTask reports to
            // onCancelled instead of onPostExecute, so this null is never unboxed there.
            if(isCancelled()) return null;

            OpportunitiesListActivity activity = activityRef.get();
            if(activity != null){
                try{
                    // The connection is built on each run from the stored URL, database, e-mail
                    // and password for the "object" endpoint, and dropped again in onPostExecute
                    // or on cancel.
                    client = new OdooConnection(session.getUrlCrmOdoo(),session.getDatabaseName(),session.getEmailLogin(), session.getPasswordLogin(), "object");

                    // Requests the stages with only the "name" field and the "sequence" ordering;
                    // the tab order follows the order of the returned list.
                    stages = StageOpportunityRepository.getAllStages(client,session.getUidOdoo(), Collections.emptyList(),
                            Collections.singletonList("name"), 0, 0, "sequence");
                    return true;

                }catch (MalformedURLException | XMLRPCException e) {
                    // On a bad URL or an XML-RPC failure the exception goes to Crashlytics and a
                    // fixed message is kept; returning false sends onPostExecute down the error
                    // path.
                    errorMessage = "Hubo algún problema al obtener oportunidades de su CRM";
                    Crashlytics.logException(e);
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            OpportunitiesListActivity activity = activityRef.get();
            if(activity != null){
                client = null;
                // Clearing loadTask here lets later cancelLoadTask calls skip this finished task.
                activity.loadTask = null;


                // The error path hides the pager and shows the error layout, whose reload button
                // runs the load again.
                if (!result) {
                    activity.progressBar.setVisibility(View.GONE);
                    // Falls back to the same fixed message when errorMessage is empty.
                    String finalError = !errorMessage.isEmpty() ? errorMessage : "Hubo algún problema al obtener oportunidades de su CRM";
                    activity.errorLayout.setVisibility(View.VISIBLE);
                    TextView errorLoadStages = activity.findViewById(R.id.errorLoadData);
                    errorLoadStages.setText(finalError);
                    View viewPagerStages = activity.findViewById(R.id.viewpagerStages);
                    viewPagerStages.setVisibility(View.GONE);
                } else {
                    // Pages are built before the progress bar is hidden.
                    activity.showStages(stages);
                    activity.progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Both cancel callbacks clear the activity's pointer to this task, unless it already
         * points to a newer one.
         */
        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        private void clearTaskReference() {
            OpportunitiesListActivity activity = activityRef.get();
            if(activity != null && activity.loadTask == this){
                activity.loadTask = null;
            }
            this.client = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished load so it stops updating this activity's views.
        cancelLoadTask();
        this.filter = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // The progress bar still shows when onStop cancelled the stage load, so it starts again.
        if (progressBar.getVisibility() == View.VISIBLE) {
            loadTask = new LoadStagesTask(this, filter);
            loadTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Stops the load once the screen is no longer visible. Its only effect would be on these
        // views, and onRestart starts it again.
        cancelLoadTask();
        super.onStop();
    }

    private void cancelLoadTask(){
        // A task that already finished is left alone; cancel(true) also interrupts the background
        // thread if the request is running.
        if(this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED){
            this.loadTask.cancel(true);
        }
    }
}
