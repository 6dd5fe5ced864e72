/*
 * Supplies name suggestions for an AutoCompleteTextView by asking the Odoo server for matching
 * opportunities as the user types. The Filter builds a connection from the stored session,
 * searches opportunities whose name contains the text, and hands up to 10 results to
 * publishResults, which replaces the list that getCount, getItem and getView read. On a connection
 * or call error, a toast is posted and the result is empty.
 */
package es.cylevel.odoocrm.opportunity.searchopportunities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.models.OpportunityRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adaptador para el filtro de AutoCompleteTextView por nombre de oportunidad
 */
public class OpportunityNameAdapter extends BaseAdapter implements Filterable {

    private Context context;

    /**
     * This list is replaced as a whole in publishResults and never changed in place; it starts
     * empty, so the adapter shows nothing before the first search.
     */
    private List<Opportunity> opportunities = new ArrayList<>();

    public OpportunityNameAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return opportunities.size();
    }

    @Override
    public Object getItem(int position) {
        return getOpportunity(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position is used, and it changes with each new result
        // list.
        return position;
    }

    public Opportunity getOpportunity(int position) {
        return opportunities.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only its text is updated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.opportunity_name_dropdown_item, parent, false);
        }
        TextView opportunityName = convertView.findViewById(R.id.opportunityNameDropdown);
        opportunityName.setText(getOpportunity(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint skips the server call and returns count 0, which
                // publishResults treats as no results.
                if (constraint != null) {
                    try {
                        // A new connection is built for each query from the stored session, so a
                        // login saved later is used without rebuilding the adapter.
                        AppPreferences session = AppPreferences.getInstance(context);
                        OdooConnection client = new OdooConnection(
                                session.getUrlCrmOdoo(),
                                session.getDatabaseName(),
                                session.getEmailLogin(),
                                session.getPasswordLogin(), "object");
                        // [[["name", "ilike", text], ["type", "=", "opportunity"]]]
                        List<List<Object>> terms = new ArrayList<>();
                        terms.add(new ArrayList<Object>(Arrays.asList("name", "ilike", constraint.toString())));
                        // Odoo joins the terms of a domain with AND, and ilike matches without
                        // regard to case anywhere in the name. For example, typing "acme" matches
                        // an opportunity named "Big ACME deal" only if its type is "opportunity".
                        terms.add(new ArrayList<Object>(Arrays.asList("type", "=", "opportunity")));
                        List<List<List<Object>>> domain = new ArrayList<>();
                        domain.add(terms);
                        // Limit 10 and offset 0 ask for the first 10 opportunities.
                        List<Opportunity> opportunityList = OpportunityRepository.searchReadOpportunities(
                                client, session.getUidOdoo(), domain, Arrays.asList("name"),
                                10, 0, "name asc");
                        filterResults.values = opportunityList;
                        filterResults.count = opportunityList.size();
                    } catch (MalformedURLException | XMLRPCException e) {
                        showError();
                        filterResults.values = Collections.emptyList();
                        filterResults.count = 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the previous list is kept and the adapter is only invalidated,
                // which tells the dropdown its data is no longer valid.
                if (results != null && results.count > 0) {
                    // The cast is unchecked; it holds because performFiltering always stores a
                    // List of Opportunity in values.
                    opportunities = (List<Opportunity>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This text is what the field shows when a suggestion is picked.
                return ((Opportunity) resultValue).getName();
            }
        };
    }

    /**
     * The filter runs on a worker thread, so the toast is posted to the main thread.
     */
    private void showError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.error_get_opportunity_names_autocomplete,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
