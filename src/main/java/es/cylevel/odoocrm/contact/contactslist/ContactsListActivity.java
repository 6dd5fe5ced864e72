/*
 * Shows the Odoo partner list page by page and lets the user filter, refresh, select and remove
 * rows. onCreate wires the views, drawer and adapter, then reloadPartners starts a
 * LoadPartnersTask. The task reads the activity's session, filter and offset on a background
 * thread. Back on the UI thread it appends one page to the shared partners list and advances
 * offset by pageSize. The loading flag and the loadTask field are shared between the activity and
 * the task. Scrolling to the last loaded row asks for the next page, while refresh, filter changes
 * and errors reset offset to zero and empty the list.
 */
package es.cylevel.odoocrm.contact.contactslist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.info.ContactInfoActivity;
import es.cylevel.odoocrm.contact.searchcontacts.ContactSearchParams;
import es.cylevel.odoocrm.contact.searchcontacts.SearchContactsActivity;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.login.LoginActivity;
import es.cylevel.odoocrm.map.GoogleMapsActivity;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.opportunitieslist.OpportunitiesListActivity;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.webviewodoo.OdooWebViewCrmActivity;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own pull-to-refresh listener and as the adapter's row action listener, so icon
 * clicks, taps and long presses all come back here by position.
 */
public class ContactsListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,ContactsListAdapter.OnItemActionListener {

    private static final int pageSize = 20;  //tamaño de página

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactsListAdapter adapter;
    /**
     * The same instance is passed to the adapter, and is later cleared and appended to in place,
     * each time followed by notifyDataSetChanged.
     */
    private List<Partner> partners;
    /**
     * Task loading the current page, or null once handleResult or clearState has run;
     * cancelLoadTask uses it to stop a running request before a new one starts.
     */
    private LoadPartnersTask loadTask;
    /**
     * True from a task's onPreExecute until its result or error is handled; while true, the scroll
     * listener and reloadPartners start nothing.
     */
    private boolean loading;
    /**
     * Index of the first partner not yet requested, passed to the search as its offset; it moves
     * 0, 20, 40 as pages arrive, and goes back to 0 on reload, filter change or error.
     */
    private int offset;
    private SwipeRefreshLayout swipeRefresh;
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    private AppPreferences session;
    /**
     * Selects the filtered or the unfiltered search in the task; clearing it leaves the filter
     * object in place.
     */
    private boolean filtered;
    private View filtersBar;
    private ImageView clearFiltersIcon;
    private View errorLayout;
    private TextView errorText;
    private Button reloadButton;
    /**
     * Criteria returned by the search screen, sent back to it as previous_contact_filters so it
     * can show the previous choice.
     */
    private ContactSearchParams filter;
    private TextView filtersText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_list);

        session = AppPreferences.getInstance(getApplicationContext());
        partners = new ArrayList<>();

        // Views are bound first because the toolbar, drawer, swipe listener and recycler setup
        // below all use them.
        bindViews();
        setupToolbar();
        setupDrawer(savedInstanceState);

        swipeRefresh.setOnRefreshListener(this);

        adapter = new ContactsListAdapter(this, partners, this);
        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.line_divider);
        // The custom divider is applied only when the resource resolves; otherwise the decoration
        // keeps its default drawable.
        if ( drawable != null ) decoration.setDrawable(drawable);

        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter( adapter );

        setupScrollListener();

        actionModeCallback = new ActionModeCallback();

        setupReloadButton();

        setupClearFilters();

        // loading is still false at this point, so reloadPartners is not skipped and the first
        // page starts at once.
        reloadPartners();
    }

    private void bindViews(){
        toolbar = findViewById(R.id.toolbarPartnersList);
        progressBar = findViewById(R.id.progressBarPartnersList);
        recyclerView = findViewById(R.id.recycler_view_partner_list);
        swipeRefresh = findViewById(R.id.swipeRefreshPartnersList);
        clearFiltersIcon = findViewById(R.id.icRemoveFiltersPartners);
        filtersBar = findViewById(R.id.layoutBarFiltersPartners);

        //Layout para tratar del error
        errorLayout = findViewById(R.id.errorLayoutPartnersList);
        errorText = findViewById(R.id.errorLoadData);
        filtersText = findViewById(R.id.textViewDeleteFiltersPartnerList);
        reloadButton = findViewById(R.id.btReloadData);
    }

    //Llamado por la actividad de filtros
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when the filter menu item opens the search screen; any
        // other result code leaves the list and filters unchanged.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK){
                // A null filter means no criteria came back, so the filters bar is hidden and the
                // unfiltered search is used.
                filter = data.getParcelableExtra("filterPartner");
                if (filter != null){
                    filtered = true;
                }else{
                    filtered = false;
                    filtersBar.setVisibility(View.GONE);
                }
                // loading is forced to false and the running task cancelled so page zero of the
                // new search replaces any page in flight; reloadPartners would instead ignore the
                // request while loading.
                loading = false;
                offset = 0;
                partners.clear();
                adapter.notifyDataSetChanged();

                cancelLoadTask();

                loadTask = new LoadPartnersTask(this, pageSize);
                loadTask.execute();
            }
        }
    }

    private void setupClearFilters() {
        clearFiltersIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag is cleared, so the old criteria still reach the search screen next
                // time; if a page is loading, reloadPartners does nothing and the rows already
                // shown stay.
                filtersBar.setVisibility(View.GONE);
                filtered = false;
                ContactsListActivity.this.reloadPartners();
            }
        });
    }

    private void setupToolbar(){
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){

            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();

        return true;

    }

    private void setupDrawer(Bundle savedInstanceState){
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity( this )
                .withTranslucentStatusBar(true)
                .withHeaderBackground( R.drawable.background_navdrawer)
                .build();
        // Items get identifiers 1 to 5, but the click handler below switches on the position
        // argument rather than on those identifiers.
        new DrawerBuilder()
                .withActivity( this )
                .withToolbar( toolbar )
                .withActionBarDrawerToggle( true )
                .withActionBarDrawerToggleAnimated(true)
                .withSavedInstance(savedInstanceState)
                .withTranslucentStatusBar(false)
                .withAccountHeader( headerResult )
                .withSelectedItem(-1L)
                .addDrawerItems(
                new PrimaryDrawerItem().withIdentifier(1L).withName(R.string.itemPartners).withIcon(FontAwesome.Icon.faw_users).withSelectable(false)
                ,new PrimaryDrawerItem().withIdentifier(2L).withName(R.string.itemOpportunities).withIcon(FontAwesome.Icon.faw_star1).withSelectable(false)
                , new PrimaryDrawerItem().withIdentifier(3L).withName(R.string.itemMap ).withIcon(FontAwesome.Icon.faw_map_marked_alt).withSelectable(false)
                ,new PrimaryDrawerItem().withIdentifier(4L).withName(R.string.itemOdooAccess).withIcon(FontAwesome.Icon.faw_cloud).withSelectable(false)
                , new PrimaryDrawerItem().withIdentifier(5L).withName(R.string.itemLogOff).withIcon(FontAwesome.Icon.faw_sign_out_alt).withSelectable(false)
            ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Case 1 does nothing; returning false in every case leaves the drawer
                        // library's default click handling in place.
                        switch (position){
                            case 1:

                                break;
                            case 2: startActivity(new Intent(ContactsListActivity.this,OpportunitiesListActivity.class));
                                break;
                            case 3: startActivity(new Intent(ContactsListActivity.this,GoogleMapsActivity.class));
                                break;
                            case 4:     Intent intent = new Intent(ContactsListActivity.this,OdooWebViewCrmActivity.class);
                                //Enviamos el email y password introducidos por el usuario
                                intent.putExtra("email-login",session.getEmailLogin());
                                intent.putExtra("password-login",session.getPasswordLogin());
                                startActivity(intent);
                                break;
                            // The session is cleared before the login screen opens; this activity
                            // is not finished here and stays on the back stack.
                            case 5: session.clearSession();
                                startActivity(new Intent(ContactsListActivity.this,LoginActivity.class));
                                break;
                            default: break;
                        }
                        return false;
                    }
                }).build();
    }

    private void setupScrollListener(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //Si aún no se esta obteniendo más partners, obtenemos los siguientes. Cumpliendo que empezamos por el primero de la siguiente página (por tanto el final de la anterior + 1)
                if ( !loading && offset == layoutManager.findLastVisibleItemPosition() + 1 ){
                    cancelLoadTask();
                    loadTask = new LoadPartnersTask(ContactsListActivity.this, pageSize);
                    loadTask.execute();
                }
            }
        });

    }

    /**
     * Starts over from offset zero with an empty list, showing both the swipe spinner and the
     * progress bar; a call made while a page is loading is dropped, not queued.
     */
    private void reloadPartners(){
        if ( !loading ){
            swipeRefresh.setRefreshing(true);
            partners.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            offset = 0;
            cancelLoadTask();
            loadTask = new LoadPartnersTask(this, pageSize);
            loadTask.execute();
        }
    }

    private void setupReloadButton(){
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showError disabled pull-to-refresh and showed the error panel, so both are
                // undone before retrying.
                swipeRefresh.setEnabled(true);
                errorLayout.setVisibility(View.GONE);
                reloadPartners();

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar_list_partners, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The current filter, possibly null, goes to the search screen; its answer comes back
        // through onActivityResult with request code 1.
        if (id == R.id.action_filter_partners) {
            Intent intent = new Intent(this, SearchContactsActivity.class);
            intent.putExtra("previous_contact_filters",filter);
            startActivityForResult(intent,1);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onRefresh() {
        reloadPartners();
    }

    @Override
    public void onIconClick(int position) {
        // The action mode is started on the first selection and reused until onDestroyActionMode
        // sets it back to null.
        if ( actionMode == null ) actionMode = startSupportActionMode(actionModeCallback);
        updateSelection(position);
    }

    @Override
    public void onMessageClick(int position) {
        // While any row is selected, a tap changes the selection instead of opening the contact;
        // otherwise the partner id is sent as PARTNER_ID_SHEET.
        if ( adapter.getSelectedCount() > 0 ){
            toggleSelection(position);
        }else {
            Partner selectedPartner = partners.get(position);
            Intent intent = new Intent(this,ContactInfoActivity.class);
            intent.putExtra("PARTNER_ID_SHEET",selectedPartner.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(int position) {
        toggleSelection(position);
    }

    private void toggleSelection(int position){
        if ( actionMode == null ) actionMode = startSupportActionMode(actionModeCallback);
        updateSelection(position);
    }

    /**
     * Both callers make sure actionMode is non-null first. When the count drops to 0, finish
     * triggers onDestroyActionMode; otherwise the title shows the count, e.g. "3" after three rows
     * are picked.
     */
    private void updateSelection(int position){
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if ( count == 0 ){
            actionMode.finish();
        }else{
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode_list_partners, menu);

            // Pull-to-refresh is off during selection so a reload cannot empty the list while
            // positions are selected.
            swipeRefresh.setEnabled(false);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed by this call.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch ( item.getItemId() ){

                case R.id.action_delete:
                    deleteSelectedPartners();
                    mode.finish();
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs after the delete action, after the last row is deselected, and when the user
            // dismisses the mode; nulling actionMode makes the next selection start a new mode.
            adapter.uncheckAll();

            swipeRefresh.setEnabled(true);

            actionMode = null;

            // endFlipBack is posted to the RecyclerView, so it runs after this callback has
            // returned rather than inside it.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.endFlipBack();
                }
            });
        }
    }

    private void deleteSelectedPartners(){
        adapter.endFlipBack();
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        // Removal runs from the last selected entry back to the first. For ascending positions
        // such as [2, 5], row 5 goes before row 2, so index 2 still points at the intended row.
        for ( int i = selectedPositions.size() -1; i >= 0; i-- ){
            adapter.removeItem( selectedPositions.get(i));
        }
        adapter.notifyDataSetChanged();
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

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so no page is
        // applied to this activity after it is destroyed.
        cancelLoadTask();
        super.onDestroy();
    }

    private void cancelLoadTask(){
        // Finished tasks are left alone; cancel(true) may also interrupt the thread running
        // doInBackground.
        if ( loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity; every access goes through
     * activityRef and is skipped once that reference has been cleared.
     */
    public static class LoadPartnersTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ContactsListActivity> activityRef;
        private int pageSize;
        private List<Partner> partners;
        private OdooConnection connection;
        private String errorMessage;


        LoadPartnersTask(ContactsListActivity context, Integer pageSize){
            activityRef = new WeakReference<>(context);
             this.pageSize = pageSize;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ContactsListActivity activity = activityRef.get();
            if ( activity != null ) {
                // Set on the UI thread before the task is queued; handleResult or showError sets
                // it back to false.
                activity.loading = true;
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it runs returns null here; AsyncTask then calls onCancelled,
            // not onPostExecute, so handleResult never sees that null.
            if ( isCancelled() ) return null;

            ContactsListActivity activity = activityRef.get();
            if (  activity != null ){
                try {
                    // A new connection is built for every page from the session's URL, database
                    // and credentials, and released again in handleResult or clearState.
                    connection = new OdooConnection(activity.session.getUrlCrmOdoo(), activity.session.getDatabaseName(),
                            activity.session.getEmailLogin(), activity.session.getPasswordLogin(),
                            "object");
                    // Si no se filtran los contactos.
                    if (!activity.filtered) {
                        // The unfiltered search passes an empty domain and one ordering string.
                        // The filtered one also asks for partner_latitude and partner_longitude,
                        // and passes field and direction separately.
                        partners = PartnerRepository.searchPartners(connection, activity.session.getUidOdoo()
                                , Collections.emptyList()
                                , Arrays.asList("name","industry_id","street","city","state_id"
                                    ,"is_customer","company_type")
                                ,activity.offset,pageSize,"comercial asc");
                    }else{
                        // Si se filtran los contactos.
                        partners = PartnerRepository.searchPartnersByFilters(activity.filter,connection,activity.session.getUidOdoo(),
                                Arrays.asList("name","industry_id","street","city","state_id",
                                        "partner_latitude","partner_longitude","is_customer","company_type")
                                ,activity.offset,pageSize,"comercial","asc");
                    }

                    return true;
                } catch (ErrorResponseOdooException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch ( MalformedURLException | XMLRPCException e ) {
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            }
            // Reached when the activity has already been collected, so there is nothing to read
            // the session or offset from.
            return false;
        }

        @Override
        protected void onCancelled() {
            clearState();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean success) {
            clearState();
            super.onCancelled(success);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            handleResult(success);
        }

        /**
         * loadTask is cleared first so later loads do not try to cancel this finished task. On
         * success the page is appended and loading ends. offset moves by pageSize even if fewer
         * rows came back.
         */
        protected void handleResult(Boolean success){
            super.onPostExecute( success );

            ContactsListActivity activity = activityRef.get();
            if (  activity != null ){
                activity.loadTask = null;
                if ( !success ){
                    showError();
                    return;
                }else{
                    activity.partners.addAll(partners);
                    activity.adapter.notifyDataSetChanged();
                    activity.loading = false;
                    activity.offset += pageSize;
                    activity.swipeRefresh.setRefreshing( false );
                    activity.progressBar.setVisibility( View.GONE );
                    // The bar text depends on this page alone: an empty page shows the not-found
                    // message, any other the applied-filters message.
                    if (  activity.filtered ){
                        if (partners != null && partners.isEmpty()){
                            activity.filtersText.setText(R.string.not_found_partners_with_filters);
                        }else{
                            activity.filtersText.setText(R.string.applied_filters_partners);
                        }
                        activity.filtersBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            this.connection = null;
        }

        /**
         * Resets to an empty list at offset zero and turns off pull-to-refresh, leaving the reload
         * button as the way to retry; clearing loading lets that button's reloadPartners call go
         * through.
         */
        private void showError(){
            ContactsListActivity activity = activityRef.get();
            if (  activity != null ){
                activity.loading = false;
                activity.offset = 0;
                activity.partners.clear();
                activity.adapter.notifyDataSetChanged();
                activity.swipeRefresh.setEnabled(false);
                activity.progressBar.setVisibility( View.GONE );

                // An empty errorMessage, set for URL or XML-RPC failures, falls back to the
                // built-in text.
                activity.errorText.setText(!errorMessage.isEmpty() ? this.errorMessage : "Hubo algún problema al obtener clientes de su CRM");
                //Mostramos el error
                activity.errorLayout.setVisibility(View.VISIBLE);
            }
            cancel( true );
        }

        /**
         * Clearing loadTask lets the next load start without trying to cancel this one; a newer
         * task already stored there is left in place.
         */
        private void clearState(){
            ContactsListActivity activity = activityRef.get();
            if (  activity != null && activity.loadTask == this ){
                activity.loadTask = null;
            }
            this.connection = null;
        }
    }

}
