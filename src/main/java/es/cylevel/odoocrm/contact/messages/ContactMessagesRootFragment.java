/*
 * Hosts the contact messages tab: it inflates an empty root layout and, for tab position 1 only,
 * swaps the messages list for that contact into the container. The contact id and tab position
 * come in through the arguments bundle written by newInstance and are read back in onCreate,
 * before onCreateView needs them.
 */
package es.cylevel.odoocrm.contact.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.cylevel.odoocrm.R;

import java.util.Objects;

/**
 * Root for the contact messages tab; the messages list is placed into it only when it is shown at
 * tab position 1.
 */
public class ContactMessagesRootFragment extends Fragment {

    private int contactId;
    private int tabPosition;

    /**
     * Android needs a public no-argument constructor to re-create the fragment, which is why
     * values travel in the arguments bundle and not in constructor parameters.
     */
    public ContactMessagesRootFragment() { }

    /**
     * The arguments bundle survives re-creation, so contactId and tabPosition are restored even
     * when the system rebuilds the fragment.
     */
    public static ContactMessagesRootFragment newInstance(int id,int tabPosition) {
        ContactMessagesRootFragment fragment = new ContactMessagesRootFragment();
        Bundle args = new Bundle();
        args.putInt("contact_id_arg",id);
        args.putInt("position_tablayout_fragment",tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Keys must match those written in newInstance; without arguments both fields stay 0
            // and no messages fragment is added.
            contactId = getArguments().getInt("contact_id_arg");
            tabPosition = getArguments().getInt("position_tablayout_fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_messages_contact_root, container, false);

        // At any other position the root layout is returned with nothing placed in it.
        if (tabPosition == 1){

            //Reemplazamos el contenedor por el fragmento de mensajes del contacto
            FragmentTransaction ft = Objects.requireNonNull(getFragmentManager()).beginTransaction();

            // replace removes whatever fragment already sits in that container before adding the
            // new messages fragment.
            ft.replace(R.id.root_view_contact_info, ContactMessagesFragment.newInstance(contactId));

            // commit only schedules the transaction, and it runs later on the main thread.
            ft.commit();

        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
