/*
 * Lists the opportunities of one partner, received as the "partnerFromSheet" extra, in pages of
 * five fetched from Odoo. loadOpportunities clears the list and starts again from offset 0, and
 * the scroll listener asks for the next page once the last loaded row is visible. Both start a
 * LoadContactOpportunitiesTask, which queries in the background, appends its page, moves offset on
 * and clears loading. The activity and task share loading, offset, the opportunity list and
 * loadTask. An empty first page closes the screen with a toast; a failure clears the list and
 * shows the error layout with a reload button; a tapped row opens OpportunityInfoActivity.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.models.OpportunityRepository;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.info.OpportunityInfoActivity;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpportunityListContact extends AppCompatActivity
        implements OpportunityListAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener{

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private TextView errorText;
    private View errorLayout;
    private Button reloadButton;
    private AppPreferences appPreferences;
    private Partner partner;
    private LoadContactOpportunitiesTask loadTask;
    /**
     * True while a page request is in flight, and blocks both scroll paging and full reloads. It
     * is set and cleared on the main thread.
     */
    private boolean loading;

    private LinearLayoutManager layoutManager;
    private OpportunityListAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is cleared and appended in place, never
     * replaced.
     */
    private List<Opportunity> opportunities;
    /**
     * Number of rows already requested; it grows by the page size after each successful page and
     * is the query offset of the next request.
     */
    private int offset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_opportunities_of_contact);
        appPreferences = AppPreferences.getInstance(getApplicationContext());
        partner = getIntent().getParcelableExtra("partnerFromSheet");

        bindViews();
        setupToolbar();
        setupRecyclerView();

    }

    private void bindViews(){
        toolbar = findViewById(R.id.toolbarListOpportunitiesOfPartner);
        progressBar = findViewById(R.id.progressBarListOpportunitiesOfPartner);
        recyclerView = findViewById(R.id.recyclerViewListOpportunitiesOfPartner);
        swipeRefresh = findViewById(R.id.swipeRefreshOpportunitiesListOfPartner);
        errorText = findViewById(R.id.errorLoadData);
        errorLayout = findViewById(R.id.errorLayoutListOpportunitiesOfPartner);
        reloadButton = findViewById(R.id.btReloadData);
    }

    private void setupToolbar(){
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void setupRecyclerView(){

        swipeRefresh.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        opportunities = new ArrayList<>();
        adapter = new OpportunityListAdapter(this, opportunities, this);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable lineDivider = ContextCompat.getDrawable(this, R.drawable.line_divider);
        if(lineDivider != null){
            dividerItemDecoration.setDrawable(lineDivider);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        setupScrollListener();
        setupReloadButton();

        // The first page is requested as soon as the list is set up.
        loadOpportunities();
    }

    private void setupScrollListener(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the last loaded item becomes visible
                if(!loading && offset == (layoutManager.findLastVisibleItemPosition() + 1)){

                    cancelLoadTask();
                    loadTask = new LoadContactOpportunitiesTask(OpportunityListContact.this, partner, 5);
                    loadTask.execute();
                }
            }
        });
    }

    private void setupReloadButton(){
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetOnError switches swipe refresh off; it is turned back on here before
                // retrying.
                swipeRefresh.setEnabled(true);

                errorLayout.setVisibility(View.GONE);

                loadOpportunities();
            }
        });
    }

    private void loadOpportunities(){
        // While a page is in flight the call does nothing, so a pull to refresh cannot start a
        // second request.
        if (!loading) {

            swipeRefresh.setRefreshing(true);
            // The list is emptied and offset reset before the task starts, because the task reads
            // activity.offset as its query offset.
            opportunities.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            offset = 0;
            cancelLoadTask();
            loadTask = new LoadContactOpportunitiesTask(this, partner, 5);
            loadTask.execute();
        }
    }

    @Override
    public void onRefresh() {
        loadOpportunities();
    }

    @Override
    public void onItemClick(int position) {
        // position is the adapter position, which indexes this same list.
        Opportunity opportunity = opportunities.get(position);
        Intent intentOpportunityInfo = new Intent(OpportunityListContact.this, OpportunityInfoActivity.class);
        // The detail screen receives only the opportunity id.
        intentOpportunityInfo.putExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", opportunity.getId());
        startActivity(intentOpportunityInfo);
    }


    /**
     * Static and holding the activity through a WeakReference, so a pending request does not keep
     * a finished activity in memory; callbacks skip view work once it is gone.
     */
    public static class LoadContactOpportunitiesTask extends AsyncTask<Void,Void,Boolean>{

        private OdooConnection client;
        private WeakReference<OpportunityListContact> activityRef;
        private Partner partner;
        private String errorMessage;
        private int pageSize;
        private List<Opportunity> opportunities;

        public LoadContactOpportunitiesTask(OpportunityListContact activity, Partner partnerSelected, int pageSize){
            this.partner = partnerSelected;
            this.pageSize = pageSize;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OpportunityListContact activity = activityRef.get();
            if(activity != null){
                activity.loading = true;
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns at once when cancelled before starting; a cancelled task reports to
            // onCancelled, so this null never reaches onPostExecute.
            if (isCancelled()) return null;

            OpportunityListContact activity = activityRef.get();

            if(activity != null){
                try {
                    // Connection settings come from the activity's AppPreferences, read here on
                    // the background thread.
                    this.client = new OdooConnection(activity.appPreferences.getUrlCrmOdoo(), activity.appPreferences.getDatabaseName(), activity.appPreferences.getEmailLogin(), activity.appPreferences.getPasswordLogin(), "object");

                    List<List<Object>> filters = new ArrayList<>();
                    // Each filter is an Odoo domain triple of field, operator and value; this one
                    // keeps only records of type "opportunity".
                    filters.add(new ArrayList<>(Arrays.asList("type","=","opportunity")));
                    // For a company, "child_of" also matches opportunities of its child contacts;
                    // for a person only an exact partner_id match counts.
                    if(this.partner.isCompany()){
                        filters.add(new ArrayList<>(Arrays.asList("partner_id","child_of", this.partner.getId())));
                    }else {
                        filters.add(new ArrayList<>(Arrays.asList("partner_id", "=", this.partner.getId())));
                    }

                    // Requests the listed fields for pageSize rows starting at the activity's
                    // current offset, latest deadline first.
                    this.opportunities = OpportunityRepository.searchOpportunities(this.client,activity.appPreferences.getUidOdoo(), filters,
                            Arrays.asList("name", "partner_id", "user_id", "planned_revenue", "probability", "approved", "stage_id"
                                    , "priority", "date_deadline"), activity.offset, this.pageSize, "date_deadline desc", activity.appPreferences.getUidOdoo());

                    return true;
                } catch (ErrorResponseOdooException e) {
                    Crashlytics.logException(e);
                    // An Odoo error response shows its own message on the error screen; other
                    // failures leave the message empty so resetOnError falls back to the string
                    // resource.
                    this.errorMessage = e.getMessage();
                    return false;
                }catch (MalformedURLException | XMLRPCException e){
                    Crashlytics.logException(e);
                    this.errorMessage = "";
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            OpportunityListContact activity = activityRef.get();
            if(activity != null){
                // Clearing loadTask first means a later cancelLoadTask skips this finished task.
                activity.loadTask = null;

                if (!result) {
                    resetOnError();
                } else {
                    // Only an empty first page means the partner has no opportunities
                    if (this.opportunities.size() == 0 && activity.offset == 0) {
                        activity.showNoOpportunities();
                    } else {
                        // An empty later page also lands here: nothing is added but offset still
                        // grows, which ends scroll paging.
                        activity.opportunities.addAll(this.opportunities);
                        activity.adapter.notifyDataSetChanged();
                        activity.loading = false;
                        // Offset grows by the requested page size, not by the number of rows
                        // received.
                        activity.offset += pageSize;
                        activity.swipeRefresh.setRefreshing(false);
                        activity.progressBar.setVisibility(View.GONE);
                    }
                }
            }
            client = null;
        }

        /**
         * Puts the screen into its error state: list emptied, offset back to 0, loading cleared,
         * swipe refresh disabled until the reload button turns it back on, and the error text
         * shown.
         */
        private void resetOnError() {
            OpportunityListContact activity = activityRef.get();
            if(activity != null){
                activity.loading = false;
                activity.offset = 0;
                activity.opportunities.clear();
                activity.adapter.notifyDataSetChanged();
                activity.swipeRefresh.setEnabled(false);
                activity.swipeRefresh.setRefreshing(false);
                activity.progressBar.setVisibility(View.GONE);
                String finalError = !this.errorMessage.isEmpty() ? this.errorMessage : activity.getResources().getString(R.string.error_getting_partner_opportunities_list);
                activity.errorText.setText(finalError);
                activity.errorLayout.setVisibility(View.VISIBLE);
            }
            cancel(true);
        }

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

        /**
         * Drops the activity's reference to the task and the connection once the task is
         * cancelled.
         */
        private void clearTaskReference(){
            OpportunityListContact activity = activityRef.get();
            if(activity != null){
                activity.loadTask = null;
            }
            this.client = null;
        }

    }

    /**
     * An empty first page ends the screen: the toast tells the user why and the activity finishes.
     */
    private void showNoOpportunities(){
        Toast.makeText(this, R.string.partner_without_opportunities, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished page load when the screen is destroyed.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void cancelLoadTask(){
        // A finished task is left alone; cancel(true) also interrupts a request that is still
        // running.
        if(this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED){
            this.loadTask.cancel(true);
        }
    }

}
