package es.cylevel.odoocrm.contact.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Shows a partner's messages in pages of 10. Scrolling to the end loads the next page, and swipe
 * refresh reloads from offset 0.
 */
public class ContactMessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        MessagesAdapter.MessageClickListener {

    private static final String PARTNER_ID = "partnerIdParam";

    /**
     * Tarea asíncrona para obtener los mensajes del contacto del servidor Odoo.
     */
    private MessagesLoadTask loadTask;

    // Lista de mensajes cargados
    private List<MailMessage> messages;
    // Si se está cargando
    private boolean loading;
    // Si ya se han cargado los mensajes
    private boolean loaded;
    // Identificador del partner
    private int partnerId;

    // Posición desde donde empezar a cargar más mensajes
    private int offset;
    private LinearLayoutManager layoutManager;
    private Context context;
    private View rootView;
    // Lista de mensajes
    private RecyclerView recyclerView;
    // Contenedor del Layout con los mensajes o vista vacía
    private LinearLayout messagesContainer;
    // Layout con el botón para reiniciar la carga de datos
    private View errorLayout;
    // Vista que se pinta si el contacto no tiene mensajes
    private View emptyLayout;
    // Icono que muestra al cargar los datos
    private ProgressBar progressBar;
    // Refresca los mensajes del contacto
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessagesAdapter adapter;


    public ContactMessagesFragment() {
    }

    public static ContactMessagesFragment newInstance(int partnerId) {
        ContactMessagesFragment fragment = new ContactMessagesFragment();
        Bundle args = new Bundle();
        args.putInt(PARTNER_ID, partnerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // messages is created only here, so it stays null when the fragment has no arguments.
        if (getArguments() != null) {
            partnerId = getArguments().getInt(PARTNER_ID);
            // Inicializa la lista de los mensajes
            messages = new ArrayList<>();
        } else {
            Toast.makeText(context, getString(R.string.error_warning_loading_contact_messages),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_messages_contact_list, container, false);

        // context comes from the inflated view; MessagesLoadTask reads it when it is built.
        context = rootView.getContext();
        // Tomamos referencia del listado de mensajes
        recyclerView = rootView.findViewById(R.id.recycler_view_messages_contact);
        // Icono de carga de información
        progressBar = rootView.findViewById(R.id.progressbar_messages_contact);
        // Referencia al swipeRefreshLayout
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshContactMessagesList);
        // Referencia al contenedor del rootView
        messagesContainer = rootView.findViewById(R.id.container_contact_messages_list);
        // Referencia al layout de error
        errorLayout = rootView.findViewById(R.id.errorLayoutContactMessagesList);
        // Referencia a la vista vacía
        emptyLayout = rootView.findViewById(R.id.contact_messages_not_found);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // LinearLayoutManager, usado también por el listener de scroll
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Creación del Adapter
        adapter = new MessagesAdapter(messages, this);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Listener para cargar nuevos mensajes
        setupScrollListener();

        // Añadir el event listener al botón del layout de error
        setupReloadButton();

        // Runs last, so the adapter, listeners and views exist before any result arrives.
        loadMessages();
    }

    /**
     * Lanza la carga de datos de los mensajes del partner
     */
    private void loadMessages() {
        // Starts only the first load. Once loaded is true it does nothing; later pages come from
        // the scroll listener, the reload button or a refresh.
        if (!loaded && !loading) {
            loadTask = new MessagesLoadTask(this, partnerId);
            loadTask.execute();
        }
    }

    /**
     * Listener para añadir el scroll abajo para cargar más datos.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Triggers when the last visible index + 1 equals offset, meaning the last loaded
                // row is on screen and the page was full. Example: after page one offset is 10,
                // and seeing item 9 loads from offset 10. If a page returned fewer than 10, offset
                // stays ahead of the row count and no more loads fire.
                if (!loading && offset == layoutManager.findLastVisibleItemPosition() + 1) {
                    // Cancelo la tarea asincrona de carga y vuelvo a lanzarla
                    cancelLoadTask();
                    loadTask = new MessagesLoadTask(ContactMessagesFragment.this, partnerId);
                    loadTask.execute();
                }
            }
        });
    }

    /**
     * Añadir el event listener al botón del layout de error
     */
    private void setupReloadButton() {
        // Añadir el event listener al botón del layout de error
        Button reloadButton = rootView.findViewById(R.id.btReloadData);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelo la tarea asincrona de carga y vuelvo a lanzarla
                cancelLoadTask();
                loadTask = new MessagesLoadTask(ContactMessagesFragment.this, partnerId);
                // The reload button always restarts the load, even while one is running.
                loadTask.execute();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cancelo la tarea asíncrona
        cancelLoadTask();
        // Libera el cache
        adapter.clearBitmapCache();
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
     * Para el SwipeRefresh
     */
    @Override
    public void onRefresh() {
        refreshMessages();
    }

    /**
     * Recarga mensajes del contacto
     */
    private void refreshMessages() {
        // Ignored while loading. Otherwise it empties the list and offset first, so the new first
        // page replaces the old rows instead of being appended to them.
        if (!loading) {
            swipeRefreshLayout.setRefreshing(true);
            messages.clear();
            adapter.notifyDataSetChanged();
            offset = 0;
            // Cancelo la tarea asincrona de carga y vuelvo a lanzarla
            cancelLoadTask();
            loadTask = new MessagesLoadTask(ContactMessagesFragment.this, partnerId);
            loadTask.execute();
        }
    }

    /**
     * Mostrar detalle del mensaje del usuario
     *
     * @param message
     */
    @Override
    public void onMessageClick(MailMessage message) {
        // Si el mensaje tiene contenido se muestra su detalle, si no se considerará inválido
        if (!message.getMessageContent().isEmpty()) {
            // Transición de apertura del fragment
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .replace(R.id.root_view_contact_info, MessageDetailFragment.newInstance(message)).addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }

    /**
     * Cancelar la tarea asíncrona si sigue funcionado.
     */
    private void cancelLoadTask() {
        // cancel(true) also interrupts the background thread. A finished task is left alone.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * Tarea asíncrona para cargar los mensajes del partner desde la BBDD de Odoo.
     */
    public static class MessagesLoadTask extends AsyncTask<Void, Void, Boolean> {
        private AppPreferences session;
        private OdooConnection connection;
        // Mensaje de error a mostrar
        private String errorMessage;
        private List<MailMessage> loadedMessages;
        private int partnerId;
        private WeakReference<ContactMessagesFragment> fragmentRef;

        public MessagesLoadTask(ContactMessagesFragment fragment, int partnerId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.partnerId = partnerId;
            // fragment.context must already be set, so the task can only be built after
            // onCreateView.
            this.session = AppPreferences.getInstance(fragment.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ContactMessagesFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Set on the UI thread before the task is queued and cleared in handleResult or
                // showError.
                fragment.loading = true;
                fragment.errorLayout.setVisibility(View.GONE);
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Se conecta al servidor de Odoo para obtener los siguientes 10 mensajes del contacto.
         *
         * @param params No contiene datos
         * @return Boolean Success si se ha cargado correctamente, de lo contrario devuelve false
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // A cancelled task goes to onCancelled(Boolean) instead of onPostExecute, so this null
            // never reaches handleResult.
            if (isCancelled()) {
                return null;
            }

            ContactMessagesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }

            try {
                // Obtenemos una sesión en el object para poder solicitar información
                // de mensajes desde XML_RPC
                connection = new OdooConnection(session.getUrlCrmOdoo(),
                        session.getDatabaseName(),
                        session.getEmailLogin(),
                        session.getPasswordLogin(),
                        "object");

                // Page size 10 matches the offset step of 10 in handleResult; change both
                // together.
                loadedMessages = MailMessageRepository.getMessagesPartner(connection,
                        session.getUidOdoo(), 10,
                        fragment.offset, Arrays.asList("id", "body", "date", "author_id", "author_avatar", "res_id", "subtype_id"),
                        this.partnerId);
            } catch (MalformedURLException | XMLRPCException e) {
                // An empty errorMessage makes showError show the generic string resource.
                errorMessage = "";
                Crashlytics.logException(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled(Boolean success) {
            handleCancelled(success);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }

        protected void handleResult(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {

                ContactMessagesFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.loading = false;
                    fragment.loadTask = null;
                    fragment.loaded = true;

                    // Añade a la lista los mensajes cargados
                    fragment.messages.addAll(loadedMessages);
                    // offset advances by the full page size even when fewer messages arrived. That
                    // is what stops the scroll listener from asking again.
                    fragment.offset = fragment.offset + 10;
                    fragment.adapter.notifyDataSetChanged();

                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.swipeRefreshLayout.setRefreshing(false);

                    // Si no hay mensajes se muestra que no hay mensajes
                    if ((loadedMessages == null || loadedMessages.size() == 0) &&
                            fragment.recyclerView.getAdapter().getItemCount() == 0) {
                        fragment.messagesContainer.setVisibility(View.GONE);
                        fragment.emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.emptyLayout.setVisibility(View.GONE);
                        fragment.messagesContainer.setVisibility(View.VISIBLE);
                    }
                }
                connection = null;
            }
        }

        private void showError() {
            ContactMessagesFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loading = false;
                // An error drops all loaded pages and resets offset, so the next load starts again
                // from the first page.
                fragment.offset = 0;
                fragment.messages.clear();
                fragment.swipeRefreshLayout.setRefreshing(false);
                fragment.adapter.notifyDataSetChanged();

                String msg = !errorMessage.isEmpty() ? errorMessage :
                        fragment.getString(R.string.error_warning_loading_contact_messages);
                TextView errorMessageTextView = fragment.rootView.findViewById(R.id.errorLoadData);
                errorMessageTextView.setText(msg);

                fragment.messagesContainer.setVisibility(View.GONE);
                fragment.progressBar.setVisibility(View.GONE);
                fragment.errorLayout.setVisibility(View.VISIBLE);
            }

            this.connection = null;
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        protected void handleCancelled(Boolean success) {
            clearTaskReference();
            super.onCancelled(success);
        }

        /**
         * Called by both cancel callbacks. It unlinks the task from the fragment, unless a newer
         * task is already stored there, and drops the connection.
         */
        private void clearTaskReference() {
            ContactMessagesFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.loadTask == this) {
                fragment.loadTask = null;
            }
            this.connection = null;
        }
    }
}
