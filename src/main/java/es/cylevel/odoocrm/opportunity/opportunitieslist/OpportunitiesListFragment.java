/*
 * Shows the opportunities of one CRM stage as a paged list, fetched from an Odoo server over
 * XML-RPC by a background task 15 records at a time. OpportunitiesLoadTask reads the fragment's
 * offset on its worker thread. Back on the main thread it appends the page to the opportunities
 * list that the adapter displays, then advances offset. The loading, loaded and loadError flags
 * are shared between the fragment's triggers (creation, filters from the host activity, scrolling
 * to the end, swipe and the reload button) and the task callbacks. The host must be an
 * OpportunitiesListActivity that also implements OnFragmentInteractionListener, since the code
 * casts the context to both.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.models.OpportunityRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.info.OpportunityInfoActivity;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpportunitiesListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        OpportunityListAdapter.OnItemClickListener {
    private OnFragmentInteractionListener listener;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private OpportunityListAdapter adapter;

    private String stageName;
    private int stageId;

    private List<Opportunity> opportunities;

    /**
     * Index of the first record the next request asks for; each successful page adds the page size
     * to it, and reload, new filters and errors set it back to 0.
     */
    private int offset;
    private boolean loading;
    /**
     * Once true, loadOpportunities does nothing, so the first page is fetched only once per
     * fragment instance.
     */
    private boolean loaded;
    private boolean loadError;

    private Context context;

    private OpportunitiesLoadTask loadTask;
    private SwipeRefreshLayout swipeRefresh;

    private View rootView;
    private ProgressBar progressBar;
    private View errorLayout;
    private View notFoundLayout;

    private SearchOpportunityFilter filters;

    /**
     * The filter object last sent to a task; applyFilters compares against it by reference, so a
     * new object with the same values still counts as a change.
     */
    private SearchOpportunityFilter lastFilters;

    public OpportunitiesListFragment() {
    }

    /**
     * onCreate reads the stage back with these same two keys, so the spelling of each key must
     * match there.
     */
    public static OpportunitiesListFragment newInstance(String name, int stageId) {
        OpportunitiesListFragment fragment = new OpportunitiesListFragment();
        Bundle args = new Bundle();
        args.putString("opportunityStageName", name);
        args.putInt("OpportunityStageId", stageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static with a weak reference so a running request does not keep a destroyed fragment alive;
     * the fragment's fields are read through that reference on each callback and touched only when
     * it is still present.
     */
    public static class OpportunitiesLoadTask extends AsyncTask<Void, Void, Boolean> {
        private OdooConnection client;
        private SearchOpportunityFilter filters;
        private WeakReference<OpportunitiesListFragment> fragmentRef;
        private AppPreferences session;
        private List<Opportunity> results;
        private int stageId;
        private int limit;
        private String errorMessage;

        OpportunitiesLoadTask(OpportunitiesListFragment fragment, int stageId, int limit, SearchOpportunityFilter filter) {
            fragmentRef = new WeakReference<>(fragment);
            this.stageId = stageId;
            this.limit = limit;
            this.filters = filter;
            // The preferences are looked up here, on the main thread, while the fragment's context
            // is known to be available.
            session = AppPreferences.getInstance(fragment.getContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OpportunitiesListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Set on the main thread as the task starts, so a scroll or refresh right after it
                // already sees the load. It stays true until deliverResult or showError clears it;
                // reload and the scroll listener check it to avoid overlapping requests.
                fragment.loading = true;
            }
            if (fragment != null && fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A task cancelled before it ran returns at once; AsyncTask then calls onCancelled
            // instead of onPostExecute, so the null result is never unboxed.
            if (isCancelled()) {
                return null;
            }
            OpportunitiesListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // A new connection is made for every page, using the stored login from the
                    // preferences.
                    client = new OdooConnection(session.getUrlCrmOdoo(), session.getDatabaseName(),
                            session.getEmailLogin(), session.getPasswordLogin(), "object");

                    // With no filter set, the query is just stage_id equal to this stage and type
                    // equal to opportunity, newest deadline first.
                    if (fragment.isEmptyFilter(filters)) {
                        List<List<Object>> domain = new ArrayList<>();
                        domain.add(new ArrayList<>(Arrays.asList("stage_id", "=", stageId)));
                        domain.add(new ArrayList<>(Arrays.asList("type", "=", "opportunity")));
                        results = OpportunityRepository.searchOpportunities(client, session.getUidOdoo(), domain,
                                Arrays.asList("name", "partner_id", "user_id", "planned_revenue", "probability", "approved", "stage_id",
                                        "priority", "date_deadline"),
                                fragment.offset, limit, "date_deadline desc", session.getUidOdoo());
                    } else {
                        // The filter object comes from the activity, so this writes the stage into
                        // that shared object before it is sent.
                        filters.setStageId(fragment.stageId);
                        results = OpportunityRepository.searchOpportunitiesByFilters(client, session.getUidOdoo(), filters,
                                Arrays.asList("name", "partner_id", "user_id", "planned_revenue", "probability", "approved", "stage_id",
                                        "priority", "date_deadline"),
                                fragment.offset, limit, "date_deadline", "desc");
                    }

                    return true;
                } catch (ErrorResponseOdooException ex) {
                    Crashlytics.logException(ex);
                    // The server's own message is kept so showError can display it to the user.
                    errorMessage = ex.getMessage();
                } catch (MalformedURLException | XMLRPCException ex) {
                    // An empty message makes showError fall back to its default text.
                    errorMessage = "";
                    Crashlytics.logException(ex);
                    return false;
                }
            }
            // Also reached when the fragment is gone, or after an ErrorResponseOdooException,
            // which keeps its message and falls through to here.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            handleCancelled(aBoolean);
        }

        /**
         * Runs on the main thread. On success it appends the page, advances offset by the page
         * size and hides the progress and error views; on failure it hands over to showError.
         */
        protected void deliverResult(Boolean success) {
            super.onPostExecute(success);
            OpportunitiesListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadTask = null;
                if (success) {
                    fragment.loadError = false;
                    fragment.loading = false;
                    if (fragment.errorLayout != null) {
                        fragment.errorLayout.setVisibility(View.GONE);
                    }
                    fragment.loaded = true;

                    fragment.opportunities.addAll(results);
                    // Offset grows by the requested limit, not by the count returned. With a
                    // 10-record page, offset becomes 15 while the list holds 10, so the scroll
                    // check (last visible position 9, plus 1, gives 10) never matches and no
                    // further page is asked for.
                    fragment.offset += limit;
                    fragment.adapter.notifyDataSetChanged();
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.swipeRefresh.setRefreshing(false);

                    // This reflects the whole list, so an empty later page keeps the not-found
                    // panel hidden.
                    if (fragment.opportunities.isEmpty()) {
                        fragment.notFoundLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.notFoundLayout.setVisibility(View.GONE);
                    }
                } else {
                    showError();
                    return;
                }
            }
            client = null;
        }

        /**
         * Drops everything loaded so far and resets offset, so the next reload starts again from
         * the first page.
         */
        private void showError() {
            OpportunitiesListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadError = true;
                fragment.loading = false;
                fragment.offset = 0;
                fragment.opportunities.clear();
                fragment.adapter.notifyDataSetChanged();
                fragment.progressBar.setVisibility(View.GONE);
                // An empty message, as set for URL and XML-RPC errors, selects the default text.
                String msg = !errorMessage.isEmpty() ? errorMessage : "Hubo algún problema al obtener oportunidades de su CRM";
                TextView errorText = fragment.rootView.findViewById(R.id.errorLoadData);
                errorText.setText(msg);
                fragment.errorLayout.setVisibility(View.VISIBLE);
                fragment.rootView.findViewById(R.id.progressBarOpportunitiesFragment).setVisibility(View.GONE);
                fragment.swipeRefresh.setRefreshing(false);
            }
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            resetState();
            super.onCancelled();
        }

        /**
         * Called from the result-carrying cancel callback, so both cancel paths go through
         * resetState.
         */
        protected void handleCancelled(Boolean result) {
            resetState();
            super.onCancelled(result);
        }

        /**
         * This is shared by both cancel callbacks so the fragment never keeps a reference to a
         * cancelled task. A newer task already held by the fragment is left alone.
         */
        private void resetState() {
            OpportunitiesListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.loadTask == this) {
                fragment.loadTask = null;
            }
            client = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        opportunities = new ArrayList<>();
        if (getArguments() != null) {
            stageName = getArguments().getString("opportunityStageName");
            stageId = getArguments().getInt("OpportunityStageId");
        }

        // The first page is requested here, before the view exists, so the fetch can run while the
        // layout is built.
        loadOpportunities();
    }

    private void loadOpportunities() {
        // The list is emptied before the request, since deliverResult only appends to it.
        if (!loaded && !loading) {
            opportunities.clear();
            cancelLoad();
            loadTask = new OpportunitiesLoadTask(this, stageId, 15, filters);
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_opportunities_list, container, false);

        layoutManager = new LinearLayoutManager(rootView.getContext());

        recyclerView = rootView.findViewById(R.id.opportunityRecyclerView);

        progressBar = rootView.findViewById(R.id.progressBarOpportunitiesFragment);
        errorLayout = rootView.findViewById(R.id.errorLayoutOpportunityFragment);
        notFoundLayout = rootView.findViewById(R.id.notFoundOpportunitiesWithFilters);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefresh = rootView.findViewById(R.id.swipeRefreshOpportunitiesList);
        // Seteamos un listener para manejar el evento scroll hacia abajo por un largo periodo
        swipeRefresh.setOnRefreshListener(this);

        // Seteamos el layout manager
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OpportunityListAdapter(context, opportunities, this);

        recyclerView.setAdapter(adapter);

        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable shape = ContextCompat.getDrawable(context, R.drawable.line_divider);

        if (shape != null) {
            decoration.setDrawable(shape);
        }

        recyclerView.addItemDecoration(decoration);

        setupScrollListener();

        setupReloadButton();

        if (loadError) {
            errorLayout.setVisibility(View.VISIBLE);
        }

        // Runs last, after the adapter and listeners are attached, because it may clear the list
        // and notify the adapter.
        applyFilters();
    }

    private void applyFilters() {
        // A null filter from the activity leaves the load started in onCreate running.
        SearchOpportunityFilter filters = ((OpportunitiesListActivity) context).getFilter();
        if (filters != null) {
            cancelLoad();
            // On first creation lastFilters is still null, so any non-null filter replaces the
            // load started in onCreate with a filtered first page.
            if (filters != lastFilters) {
                opportunities.clear();
                offset = 0;
                adapter.notifyDataSetChanged();
                loadTask = new OpportunitiesLoadTask(this, stageId, 15, filters);
                loadTask.execute();
                lastFilters = filters;
            } else {
                // Same filter object as before: nothing new is fetched, and an empty list shows
                // the not-found panel.
                if (opportunities == null || opportunities.size() == 0)
                    notFoundLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupReloadButton() {
        Button reloadButton = rootView.findViewById(R.id.btReloadData);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swipe is enabled again, the error panel hidden and the progress bar shown before
                // the request, and then reload runs its own checks.
                swipeRefresh.setEnabled(true);
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                reload();
            }
        });
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page when the last visible row is the last one requested. After
                // the first page offset is 15, so when row 14 becomes visible, 14 + 1 equals 15
                // and page two (records 15 to 29) is requested.
                if (!loading && offset == (layoutManager.findLastVisibleItemPosition() + 1)) {
                    // The current filter is read again on each page, so the filter in the activity
                    // at that moment is the one sent with the request.
                    SearchOpportunityFilter filters = ((OpportunitiesListActivity) context).getFilter();
                    cancelLoad();
                    loadTask = new OpportunitiesLoadTask(OpportunitiesListFragment.this, stageId, 15, filters);
                    loadTask.execute();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        reload();
    }

    private void reload() {
        // A pull while a load runs starts nothing; the running load's deliverResult or showError
        // stops the refresh indicator.
        if (!loading) {
            swipeRefresh.setRefreshing(true);
            // The list is cleared and offset reset so the new first page replaces the old rows
            // instead of being appended.
            opportunities.clear();
            adapter.notifyDataSetChanged();
            offset = 0;
            cancelLoad();
            SearchOpportunityFilter filters = ((OpportunitiesListActivity) context).getFilter();
            loadTask = new OpportunitiesLoadTask(this, stageId, 15, filters);
            loadTask.execute();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here as well as in onCreate because onAttach runs first, and the casts to
        // OpportunitiesListActivity use this field.
        this.context = context;
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cancels the request while the fragment still holds it, so the task does not report into
        // a fragment that has been detached.
        cancelLoad();
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled left loading set, so it starts again from the same offset
        // and clears it when it ends.
        if (loading && (loadTask == null || loadTask.isCancelled())) {
            loadTask = new OpportunitiesLoadTask(this, stageId, 15, ((OpportunitiesListActivity) context).getFilter());
            loadTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        // The in-flight request is dropped when the fragment stops, and onStart requests it again.
        // It is cancelled again on detach and destroy.
        cancelLoad();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Este evento se ejecuta cada vez que se selecciona un item del RecyclerView.
     *
     * @param position Este valor indica la posición de la oportunidad seleccionada.
     */
    @Override
    public void onItemClick(int position) {
        // The position indexes the same list the adapter shows, so it matches the row that was
        // tapped.
        Opportunity opportunity = opportunities.get(position);

        Intent intent = new Intent(context, OpportunityInfoActivity.class);
        // Only the record id is passed; OpportunityInfoActivity reads it under this key.
        intent.putExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", opportunity.getId());
        startActivity(intent);
    }

    /**
     * True when no criterion is set: null filter, or every text null or empty, both revenues
     * negative, both dates 0, priority 0, no tags and isMyOpportunities false. A min revenue of
     * 0.0 therefore counts as a set filter.
     */
    private boolean isEmptyFilter(SearchOpportunityFilter filters) {
        if (filters == null)
            return true;

        return (filters.getOpportunityName() == null || filters.getOpportunityName().equals("")) &&
                (filters.getPartnerName() == null || filters.getPartnerName().equals("")) &&
                (filters.getIndustryName() == null || filters.getIndustryName().equals("")) &&
                (filters.getPhone() == null || filters.getPhone().equals("")) &&
                (filters.getMinRevenue() < 0.0) && (filters.getMaxRevenue() < 0.0) && filters.getInitDate() == 0L &&
                filters.getEndDate() == 0L && filters.getPriority() == 0 &&
                (filters.getTags() == null || filters.getTags().size() == 0) && !filters.isMyOpportunities();
    }

    /**
     * Cancels with interruption only while the task is pending or running. The loading flag is
     * left as it is, which onStart uses to restart the request.
     */
    private void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    public interface OnFragmentInteractionListener {}
}
