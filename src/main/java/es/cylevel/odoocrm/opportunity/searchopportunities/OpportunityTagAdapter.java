/*
 * Supplies tag suggestions for an autocomplete field by querying crm.lead.tag on the Odoo server
 * as the user types. The Filter builds a connection from the stored session, runs a name search
 * limited to 10 tags, and hands the list to publishResults, which replaces the one read by
 * getCount, getItem and getView. Rows use the layout given to the constructor, which must contain
 * android.R.id.text1. On a connection or call error, a toast is posted and the result is empty.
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
import es.cylevel.odoocrm.models.TagOpportunity;
import es.cylevel.odoocrm.models.TagOpportunityRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adaptador para el autocompletado de etiquetas (crm.lead.tag) de oportunidad. Cada fila es el
 * layout recibido, con el nombre de la etiqueta en su TextView android.R.id.text1.
 */
public class OpportunityTagAdapter extends BaseAdapter implements Filterable {

    private Context context;

    private int layout;

    /**
     * This list is replaced as a whole in publishResults and never changed in place; it starts
     * empty, so nothing shows before the first search.
     */
    private List<TagOpportunity> tags = new ArrayList<>();

    public OpportunityTagAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return getTag(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public TagOpportunity getTag(int position) {
        return tags.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only its text is updated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // If the given layout has no android.R.id.text1, this is null and setText throws
        // NullPointerException.
        TextView tagName = convertView.findViewById(android.R.id.text1);
        tagName.setText(getTag(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint skips the server call and gives count 0, so the list is left
                // as it was.
                if (constraint != null) {
                    try {
                        // The connection is built again from the session on each query, so it
                        // always uses the stored login.
                        AppPreferences session = AppPreferences.getInstance(context);
                        OdooConnection client = new OdooConnection(
                                session.getUrlCrmOdoo(),
                                session.getDatabaseName(),
                                session.getEmailLogin(),
                                session.getPasswordLogin(), "object");
                        // [[["name", "ilike", text]]]
                        List<List<Object>> terms = new ArrayList<>();
                        // The text is trimmed before the search, so " urgent " searches for
                        // "urgent". ilike matches anywhere in the name without regard to case, and
                        // this single term is the whole domain.
                        terms.add(new ArrayList<Object>(Arrays.asList("name", "ilike", constraint.toString().trim())));
                        List<List<List<Object>>> domain = new ArrayList<>();
                        domain.add(terms);
                        // Only the name field is fetched, sorted by name, and at most 10 tags come
                        // back, starting from offset 0.
                        List<TagOpportunity> tagList = TagOpportunityRepository.searchReadTagsOpportunity(
                                client, session.getUidOdoo(), domain, Arrays.asList("name"),
                                10, 0, "name asc");
                        filterResults.values = tagList;
                        filterResults.count = tagList.size();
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
                // With zero results the old tags stay in place and the adapter is only
                // invalidated, so the dropdown treats its data as no longer valid.
                if (results != null && results.count > 0) {
                    // The cast is unchecked; it holds because performFiltering always stores a
                    // List of TagOpportunity in values.
                    tags = (List<TagOpportunity>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The tag name is what the field shows when a suggestion is picked.
                return ((TagOpportunity) resultValue).getName();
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
                Toast.makeText(context, R.string.error_get_tags_autocomplete, Toast.LENGTH_LONG).show();
            }
        });
    }
}
