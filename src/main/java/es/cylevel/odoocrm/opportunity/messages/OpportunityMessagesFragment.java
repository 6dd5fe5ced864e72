/*
 * Lists an opportunity's mail messages in pages of ten, fetched from the server through
 * OdooConnection. Each load runs in a static LoadMessagesTask that holds the fragment weakly and
 * writes straight into its fields on the UI thread. Three fields carry the shared state: loading
 * blocks overlapping starts, loadedCount is the offset of the next page, and messages is the list
 * the adapter shows. The first load starts in onActivityCreated; scrolling to the last loaded row
 * fetches the next page, swipe-to-refresh clears and starts over, and an error shows a reload
 * button. Tapping a row that has content opens a FullMessageFragment on the back stack.
 */
package es.cylevel.odoocrm.opportunity.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.models.MailMessage;
import es.cylevel.odoocrm.models.MailMessageRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class OpportunityMessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MessagesAdapter.OnMessageClickListener {

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LoadMessagesTask loadTask;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout messagesContainer;
    /**
     * The adapter keeps this same list object, so tasks append to it and call notifyDataSetChanged
     * instead of replacing it.
     */
    private List<MailMessage> messages;
    private int opportunityId;
    private LinearLayoutManager layoutManager;
    private MessagesAdapter adapter;
    private View errorLayout;
    /**
     * Set after the first successful load and never cleared in this class, so loadMessages fetches
     * at most once; later pages and refreshes start their tasks directly.
     */
    private boolean loaded;
    /**
     * Set true in a task's onPreExecute and back to false in onPostExecute or showError; the
     * scroll listener and reloadMessages check it before starting a load.
     */
    private boolean loading;
    /**
     * Count of rows requested so far, used as the offset of the next page. It grows by 10 on each
     * success whatever the page held, and returns to 0 on refresh or error.
     */
    private int loadedCount;
    private View notFoundView;

    public OpportunityMessagesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment OpportunityMessagesFragment.
     */
    public static OpportunityMessagesFragment newInstance(int opportunityId) {
        OpportunityMessagesFragment fragment = new OpportunityMessagesFragment();
        Bundle args = new Bundle();
        args.putInt("opportunityIdArg", opportunityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            opportunityId = getArguments().getInt("opportunityIdArg");
            // The list is created once per fragment instance, so it outlives a rebuilt view and
            // keeps the pages already loaded.
            messages = new ArrayList<>();
        } else {
            Toast.makeText(context,getString(R.string.error_warning_loading_opportunity_messages),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages_opportunities_list, container, false);
        context = rootView.getContext();
        recyclerView = rootView.findViewById(R.id.recycler_view_messages_opportunity);
        progressBar = rootView.findViewById(R.id.progressbar_messages_opportunity);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_opportunity_messages_list);
        messagesContainer =  rootView.findViewById(R.id.container_opportunity_messages_list);
        errorLayout = rootView.findViewById(R.id.error_layout_opportunity_messages_list);
        notFoundView = rootView.findViewById(R.id.opportunity_messages_not_found);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // When the view is rebuilt, a new adapter wraps the same messages list, and because loaded
        // is already true the first page is not fetched again.
        adapter = new MessagesAdapter(messages, this);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this);

        setupScrollListener();
        setupReloadButton();
        loadMessages();
    }

    /**
     * Lanza la tarea para cargar los Mensajes de la oportunidad.
     */
    private void loadMessages() {
        // Skips the fetch when a first page has already arrived or a task is running.
        if(!loaded && !loading) {
            loadTask = new LoadMessagesTask(this, opportunityId);
            loadTask.execute();
        }
    }

    /**
     * Configura el listener para detectar cuando se termina de hacer scroll y cargar más mensajes.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerview, int dx, int dy) {
                super.onScrolled(recyclerview, dx, dy);
                if(!loading) {
                    // Example: after the first page, loadedCount is 10; when row 9 becomes the
                    // last visible row, 9 + 1 equals 10 and the page at offset 10 is requested. If
                    // a page brings fewer rows, say 4, loadedCount still becomes 10 while the last
                    // row is 3, so no further page is requested.
                    int currentViewPosition = layoutManager.findLastVisibleItemPosition();
                    if(loadedCount == (currentViewPosition+1)) {
                        // A cancelled task gets onCancelled instead of onPostExecute, so an older
                        // task cannot also append its page.
                        cancelLoadTask();
                        loadTask = new LoadMessagesTask(OpportunityMessagesFragment.this, opportunityId);
                        loadTask.execute();
                    }
                }
            }
        });
    }

    /**
     * Configura el listener para el botón de recarga cuando ha ocurrido un error.
     */
    private void setupReloadButton() {
        Button reloadButton = rootView.findViewById(R.id.btReloadData);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current loadedCount, which showError has reset to 0, so a reload
                // begins again at the first page.
                cancelLoadTask();
                loadTask = new LoadMessagesTask(OpportunityMessagesFragment.this, opportunityId);
                loadTask.execute();
            }
        });
    }

    /**
     * Tarea para obtener los mensajes de la oportunidad.
     */
    public static class LoadMessagesTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<OpportunityMessagesFragment> fragmentRef;
        private AppPreferences settings;
        private OdooConnection odooClient;
        private List<MailMessage> fetchedMessages;
        private String errorMessage;
        private int opportunityId;

        /**
         * The second argument is stored as opportunityId and passed last to getMessagesOpportunity. Every
         * caller in this class passes the opportunity id.
         */
        public LoadMessagesTask(OpportunityMessagesFragment fragment, int opportunityId) {
            fragmentRef = new WeakReference<>(fragment);
            this.opportunityId = opportunityId;
            // Preferences are fetched here on the UI thread through fragment.context, which
            // onCreateView must already have set; doInBackground only reads from settings.
            settings = AppPreferences.getInstance(fragment.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OpportunityMessagesFragment fr = fragmentRef.get();
            if(fr!=null) {
                // Set here on the UI thread, so the flag blocks new loads as soon as this one
                // starts.
                fr.loading = true;
                fr.errorLayout.setVisibility(View.GONE);
                fr.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A task cancelled before its work began returns at once, and AsyncTask then calls
            // onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return null;
            }

            OpportunityMessagesFragment fr = fragmentRef.get();
            if(fr!=null) {
                try {
                    // A new connection is built for every page from the stored server address,
                    // database and login, and is dropped again when the task ends.
                    odooClient = new OdooConnection(
                            settings.getUrlCrmOdoo(),
                            settings.getDatabaseName(),
                            settings.getEmailLogin(),
                            settings.getPasswordLogin(),
                            "object");
                    // Requests up to ten messages starting at the fragment's loadedCount, with
                    // only the listed fields, for this task's opportunity id.
                    fetchedMessages = MailMessageRepository.getMessagesOpportunity(
                            odooClient,
                            settings.getUidOdoo(),
                            10,
                            fr.loadedCount,
                            Arrays.asList(
                                "id",
                                "body",
                                "date",
                                "author_id",
                                "author_avatar",
                                "res_id",
                                "subtype_id"
                            ),
                            opportunityId);

                    return true;
                } catch (MalformedURLException | XMLRPCException e) {
                    // An empty errorMessage makes showError fall back to the generic error string
                    // resource.
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // false covers both a failed request and a fragment that was already collected; in the
            // latter case showError finds no fragment and leaves the UI alone.
            if(!success) {
                showError();
                return;
            }

            OpportunityMessagesFragment fr = fragmentRef.get();
            if(fr!= null) {
                fr.loading = false;
                fr.loadTask = null;
                fr.loaded = true;

                // Añadir los datos obtenidos a messages.
                fr.messages.addAll(fetchedMessages);
                // Advances by the page size requested, not by fetchedMessages.size(), which the
                // scroll listener's equality test depends on.
                fr.loadedCount += 10;

                fr.adapter.notifyDataSetChanged();
                fr.progressBar.setVisibility(View.GONE);
                fr.swipeRefresh.setRefreshing(false);

                // The not-found view appears only when this page is empty and the adapter holds no
                // rows at all; an empty later page keeps the existing rows visible.
                if((fetchedMessages == null || fetchedMessages.size() == 0) && fr.recyclerView.getAdapter().getItemCount() == 0) {
                    fr.messagesContainer.setVisibility(View.GONE);
                    fr.notFoundView.setVisibility(View.VISIBLE);
                }
                else {
                    fr.notFoundView.setVisibility(View.GONE);
                    fr.messagesContainer.setVisibility(View.VISIBLE);
                }
            }
            odooClient = null;
        }

        /**
         * Muestra el mensaje de error en la ui de la carga de datos.
         */
        private void showError() {
            OpportunityMessagesFragment fr = fragmentRef.get();
            if(fr != null) {
                fr.loading = false;
                // An error discards every loaded page and resets the offset, so the next attempt
                // starts from the first page.
                fr.loadedCount = 0;
                fr.messages.clear();
                fr.swipeRefresh.setRefreshing(false);
                fr.adapter.notifyDataSetChanged();
                String errorMsg = (!errorMessage.isEmpty()) ? errorMessage : fr.getString(R.string.error_warning_loading_opportunity_messages);
                TextView errorText = fr.rootView.findViewById(R.id.errorLoadData);
                errorText.setText(errorMsg);
                fr.messagesContainer.setVisibility(View.GONE);
                fr.progressBar.setVisibility(View.GONE);
                fr.errorLayout.setVisibility(View.VISIBLE);
            }
            odooClient = null;
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            // Both cancel callbacks clear the fragment's task field while it still holds this task,
            // so a newer task started meanwhile stays there for cancelLoadTask.
            clearTaskReference();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            clearTaskReference();
            super.onCancelled(aBoolean);
        }

        /**
         * Quita la referencia a esta tarea.
         */
        private void clearTaskReference() {
            OpportunityMessagesFragment fr = fragmentRef.get();
            if(fr!=null && fr.loadTask == this)
                fr.loadTask = null;
            odooClient = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cancelling keeps a running fetch from reaching onPostExecute and writing into this
        // fragment after it is detached; the adapter's decoded avatars are released too.
        cancelLoadTask();
        adapter.clearAvatarCache();
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Click en una fila del mensaje.
     * @param message Data del mensaje.
     */
    @Override
    public void onMessageClick(MailMessage message) {
        // Rows with an empty body open nothing, and getMessageContent must return non-null here.
        if(!message.getMessageContent().isEmpty()) {
            // Replaces the whole opportunity container, not just this list; the back stack entry
            // restores the list on back press.
            Objects.requireNonNull(getFragmentManager())
                    .beginTransaction().replace(R.id.root_view_opportunity_info, FullMessageFragment.newInstance(message)).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    @Override
    public void onRefresh() {
        reloadMessages();
    }

    /**
     * Resetea la data de los mensajes y llama al metodo para recargar los mensajes.
     */
    private void reloadMessages() {
        // While a load runs the swipe is ignored, and the running task's onPostExecute or
        // showError turns the spinner off.
        if(!loading) {
            swipeRefresh.setRefreshing(true);
            // Clearing the list and the offset before the new task starts makes the refresh fetch
            // from offset 0.
            messages.clear();
            adapter.notifyDataSetChanged();
            loadedCount = 0;
            cancelLoadTask();
            loadTask = new LoadMessagesTask(this, opportunityId);
            loadTask.execute();
        }
    }

    /**
     * Cancela la tarea para obtener los mensajes de la oportunidad (si está en ejecución).
     */
    private void cancelLoadTask() {
        // A task that has already finished is left alone; otherwise cancel(true) also interrupts
        // the worker thread if it is mid-request.
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
    }
}
