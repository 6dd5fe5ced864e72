/*
 * Hosts the messages tab of an opportunity. newInstance stores the opportunity id and the tab
 * index in the arguments, and onCreate reads them back. onCreateView inflates a holder layout and,
 * only when the tab index is 1, places an OpportunityMessagesFragment for that id into
 * root_view_opportunity_info.
 */
package es.cylevel.odoocrm.opportunity.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.cylevel.odoocrm.R;

import java.util.Objects;

public class MessagesRootFragment extends Fragment {

    private int opportunityId;
    private int tabPosition;

    public MessagesRootFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * @return A new instance of fragment MessagesRootFragment.
     */
    public static MessagesRootFragment newInstance(int opportunityId, int tabPosition) {
        MessagesRootFragment fragment = new MessagesRootFragment();
        Bundle args = new Bundle();
        args.putInt("opportunity_id_arg", opportunityId);
        args.putInt("position_tablayout_fragment", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            opportunityId = getArguments().getInt("opportunity_id_arg");
            // If the arguments are absent, both fields keep their default of 0, so onCreateView
            // adds no message list.
            tabPosition = getArguments().getInt("position_tablayout_fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages_opportunity_root, container, false);
        if(tabPosition == 1) {
            // getFragmentManager returns the manager that holds this fragment, not a child
            // manager, and requireNonNull throws if there is none. replace removes whatever sits
            // in that container, so each call installs a fresh list.
            FragmentTransaction transaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
            transaction.replace(R.id.root_view_opportunity_info, OpportunityMessagesFragment.newInstance(opportunityId));
            transaction.commit();
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
