/*
 * Feeds contact-name suggestions to an autocomplete field. Each filter pass asks the Odoo server,
 * through PartnerRepository.searchPartnersNames and the credentials in AppPreferences, for
 * partners whose name matches the typed text. The adapter then lists the returned Partner records
 * by name. performFiltering fetches on a worker thread, publishResults installs the result in
 * partners, and getCount, getPartner and getView read it.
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
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adaptador para el filtro de AutoCompleteTextView por nombre registros de contactos
 */
public class PartnerNameAdapter extends BaseAdapter implements Filterable {

    private Context context;

    /**
     * Replaced as a whole on each non-empty result; item ids are just positions in it.
     */
    private List<Partner> partners = new ArrayList<>();

    public PartnerNameAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return partners.size();
    }

    @Override
    public Object getItem(int position) {
        return getPartner(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Partner getPartner(int position) {
        return partners.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates partner_name_dropdown_item only when no recycled view is given. With no
        // inflater service the method returns null.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.partner_name_dropdown_item, parent, false);
            }
        }
        if (convertView != null) {
            TextView partnerName = convertView.findViewById(R.id.partnerNameDropdown);
            partnerName.setText(getPartner(position).getName());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint makes no server call and yields count 0.
                if (constraint != null) {
                    try {
                        AppPreferences session = AppPreferences.getInstance(context);
                        OdooConnection client = new OdooConnection(
                                session.getUrlCrmOdoo(),
                                session.getDatabaseName(),
                                session.getEmailLogin(),
                                session.getPasswordLogin(), "object");
                        // The text goes with the "ilike" operator, Odoo's case-insensitive
                        // contains match, so typing "ANA" also matches "Mariana".
                        List<Partner> partnerList = PartnerRepository.searchPartnersNames(client,
                                session.getUidOdoo(),
                                constraint.toString(),
                                "ilike",
                                10);
                        filterResults.values = partnerList;
                        filterResults.count = partnerList.size();
                    } catch (MalformedURLException | XMLRPCException e) {
                        Toast.makeText(context, context.getString(R.string.error_get_contact_names_autocomplete),
                                Toast.LENGTH_LONG).show();
                        filterResults.values = Collections.emptyList();
                        filterResults.count = 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result invalidates the dropdown without touching partners. Only a
                // non-empty result swaps in the new list and notifies a change.
                if (results != null && results.count > 0) {
                    partners = (List<Partner>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
