/*
 * Supplies industry suggestions to an autocomplete field. Each filter pass queries the Odoo server
 * for industries whose name matches the typed text, using the credentials stored in
 * AppPreferences. performFiltering fetches the list off the UI thread, publishResults installs it
 * in industries, and getCount, getIndustry and getView all read that list. Item ids are only
 * positions in the list currently held.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import android.content.Context;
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
import es.cylevel.odoocrm.models.PartnerIndustry;
import es.cylevel.odoocrm.models.PartnerIndustryRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adaptador para el filtro de AutoCompleteTextView por nombre de Industria de contacto por nombre de industria
 */
public class IndustryAdapter extends BaseAdapter implements Filterable {
    private Context context;

    /**
     * Replaced as a whole by publishResults and never appended to.
     */
    private List<PartnerIndustry> industries = new ArrayList<>();

    public IndustryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return industries.size();
    }

    @Override
    public Object getItem(int position) {
        return getIndustry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A position outside the current list throws IndexOutOfBoundsException, as List.get does.
     */
    public PartnerIndustry getIndustry(int position) {
        return industries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and a new row is inflated only when none is passed in.
        // If the inflater service is unavailable, convertView stays null and null is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.contact_industry_dropdown_item, parent, false);
            }
        }
        if (convertView != null) {
            TextView industryName = convertView.findViewById(R.id.partnerIndustryNameDropdown);
            industryName.setText(getIndustry(position).getName());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, as when the field is cleared, makes no server call and yields
                // results with count 0.
                if (constraint != null) {
                    try {
                        AppPreferences session = AppPreferences.getInstance(context);
                        // A new connection is built from the saved URL, database and login on
                        // every filter pass; nothing is kept between keystrokes.
                        OdooConnection client = new OdooConnection(
                                session.getUrlCrmOdoo(),
                                session.getDatabaseName(),
                                session.getEmailLogin(),
                                session.getPasswordLogin(), "object");
                        // The domain nests three lists. For the input "cons" it is [[["name",
                        // "ilike", "cons"]]], a single term, where ilike is the case-insensitive
                        // contains match of Odoo domains.
                        List<List<List<Object>>> domain = new ArrayList<>();
                        List<List<Object>> terms = new ArrayList<>();
                        List<Object> nameTerm = new ArrayList<>();
                        nameTerm.add("name");
                        nameTerm.add("ilike");
                        nameTerm.add(constraint.toString());
                        terms.add(nameTerm);
                        domain.add(terms);
                        List<String> fields = Arrays.asList("id", "name");
                        List<PartnerIndustry> industryList = PartnerIndustryRepository
                                .searchPartnerIndustries(client,
                                session.getUidOdoo(),
                                domain, fields, 10,
                                0, "");
                        filterResults.values = industryList;
                        filterResults.count = industryList.size();
                    } catch (MalformedURLException | XMLRPCException e) {
                        Toast.makeText(context, "ERROR", Toast.LENGTH_LONG).show();
                        filterResults.values = Collections.emptyList();
                        filterResults.count = 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. A non-empty result replaces the list and redraws the
                // dropdown. An empty or failed result only invalidates the data set and leaves the
                // previous list in place.
                if (results != null && results.count > 0) {
                    // The cast matches what performFiltering stores whenever count is above zero,
                    // a List<PartnerIndustry> from the repository.
                    industries = (List<PartnerIndustry>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
