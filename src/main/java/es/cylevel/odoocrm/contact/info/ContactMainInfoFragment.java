/*
 * Loads one partner from the Odoo server and fills a card with its logo, name, address, phone,
 * email, website and industry, plus the number of its opportunities. Two AsyncTasks do the work,
 * PartnerLoadTask for the record and OpportunitiesCountTask for the count; loadData cancels any
 * unfinished pair and starts both, first from onActivityCreated and again from the reload button.
 * Each task reaches the fragment only through a WeakReference and skips view work once it is gone,
 * and onDetach cancels both. The loaded partner and count stay on the fragment for the
 * opportunities click handler.
 */
package es.cylevel.odoocrm.contact.info;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerIndustry;
import es.cylevel.odoocrm.models.PartnerRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.opportunity.opportunitieslist.OpportunityListContact;
import es.cylevel.odoocrm.partner.PartnerUtils;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

public class ContactMainInfoFragment extends Fragment {

    private int partnerId;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already pass it to
     * AppPreferences.
     */
    private Context context;
    /**
     * Supplies the server URL, database name, login, password and uid that both tasks use to
     * connect.
     */
    private AppPreferences session;
    private View rootView;

    // Views of the layout
    private View progressLayout;
    private NestedScrollView scrollView;
    private View errorLayout;
    private ImageView logoView;
    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView websiteView;
    private TextView industryView;
    private TextView opportunitiesView;
    private ProgressBar opportunitiesProgress;
    private View opportunitiesContainer;
    private Button reloadButton;
    /**
     * Written by OpportunitiesCountTask; it stays 0 until the count arrives, so a tap before then
     * shows the no-opportunities message.
     */
    private int opportunitiesCount;
    /**
     * Set only after a successful partner load and null until then, which the opportunities click
     * handler checks.
     */
    private Partner partner;

    /**
     * Kept so loadData and onDetach can cancel a task that has not finished.
     */
    private PartnerLoadTask partnerTask;
    private OpportunitiesCountTask opportunitiesTask;

    public ContactMainInfoFragment(){
    }

    /**
     * The id travels in the arguments bundle so it is still there when the system recreates the
     * fragment; onCreate reads it back under the same key.
     */
    public static ContactMainInfoFragment newInstance(int id) {
        ContactMainInfoFragment fragment = new ContactMainInfoFragment();
        Bundle args = new Bundle();
        args.putInt("partner_id", id);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        // Receives the partner ID in the arguments
        if (getArguments() != null) {
            // Without arguments partnerId keeps 0, and both tasks then query with that id.
            partnerId = getArguments().getInt("partner_id");
        }
        session = AppPreferences.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contact_main_info, container, false);

        // Only the views are looked up here; listeners and loading wait for onActivityCreated.
        logoView = rootView.findViewById(R.id.ic_contact_logo);
        progressLayout = rootView.findViewById(R.id.layoutProgressContantInfo);
        scrollView = rootView.findViewById(R.id.scrollViewContactInfo);
        errorLayout = rootView.findViewById(R.id.errorLayoutContactInfo);
        nameView = rootView.findViewById(R.id.nameContactInfo);
        addressView = rootView.findViewById(R.id.streetContactInfo);
        phoneView = rootView.findViewById(R.id.phoneContactInfo);
        emailView = rootView.findViewById(R.id.emailContactInfo);
        websiteView = rootView.findViewById(R.id.webContactInfo);
        industryView = rootView.findViewById(R.id.industryContactInfo);
        opportunitiesView = rootView.findViewById(R.id.numberOpportunitiesContactInfo);
        opportunitiesProgress = rootView.findViewById(R.id.progressBarNumOpportunitiesContactInfo);
        opportunitiesContainer = rootView.findViewById(R.id.containerNumberOpportunitiesContactInfo);
        reloadButton = rootView.findViewById(R.id.btReloadData);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        // cancel(true) means onPostExecute is no longer delivered to a fragment that is leaving
        // its activity; the tasks also check their weak reference before touching views.
        cancelPartnerTask();
        cancelOpportunitiesTask();
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup of the click listener for the reload button
        setReloadListener(partnerId);

        // Setup of the click listener for the phone view
        setPhoneClickListener();

        // Set the click listener to the number of opportunities of the partner
        setOpportunitiesClickListener();

        // Runs after onCreateView, because both tasks' onPreExecute change views found there.
        loadData(partnerId);
    }

    /**
     * Set the click listener to the reload data button
     * @param idPartner the id of the partner
     */
    private void setReloadListener(int idPartner) {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // idPartner is the same id given to the first load, so a reload repeats the same
                // two queries.
                loadData(idPartner);
            }
        });
    }

    private void setPhoneClickListener() {
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text already on screen, so the check sees whatever fillPartnerViews
                // put there, including its "-" for a missing phone.
                String phoneNumber = phoneView.getText().toString();
                if (ValidationUtils.isNumeric(phoneNumber)) {
                    PartnerUtils.dialPhone(phoneNumber, context);
                } else {
                    Toast.makeText(context, R.string.partner_without_phone, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setOpportunitiesClickListener() {
        opportunitiesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Order matters: a zero count wins even when a partner is loaded, and a nonzero
                // count without a partner, as after a failed details load, shows the error toast.
                if (opportunitiesCount == 0) {
                    Toast.makeText(context,
                            getResources().getString(R.string.partner_without_opportunities),
                            Toast.LENGTH_SHORT).show();
                } else if (partner != null) {
                    Intent intent = new Intent(context, OpportunityListContact.class);
                    // The whole Partner object travels as an extra, so Partner has to be
                    // Parcelable or Serializable for this putExtra call to compile.
                    intent.putExtra("partnerFromSheet", partner);

                    startActivity(intent);
                } else {
                    Toast.makeText(context, getResources().getString(R.string.error_getting_partner_opportunities_list),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Launch the AsyncTask to get the data
     * @param idPartner the id of the partner
     */
    private void loadData(int idPartner) {
        // Cancelling first keeps an older pair from writing its results over a newer load when
        // reload is tapped mid-load.
        cancelPartnerTask();
        cancelOpportunitiesTask();
        partnerTask = new PartnerLoadTask(this, idPartner);
        // execute runs onPreExecute at once on this thread, so the partner task shows the progress
        // layout before the count task's onPreExecute hides the error layout; with the default
        // serial executor the count query starts only after the partner load finishes.
        partnerTask.execute();

        opportunitiesTask = new OpportunitiesCountTask(this, idPartner);
        opportunitiesTask.execute();
    }

    private void cancelPartnerTask() {
        if (partnerTask != null &&
                partnerTask.getStatus() != AsyncTask.Status.FINISHED) {
            partnerTask.cancel(true);
        }
    }

    private void cancelOpportunitiesTask() {
        if (opportunitiesTask != null &&
                opportunitiesTask.getStatus() != AsyncTask.Status.FINISHED) {
            opportunitiesTask.cancel(true);
        }
    }

    /**
     * Specific Async Task to load the collection of partners
     */
    private static class PartnerLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference lets the fragment be collected while a request is in flight; every step
         * re-reads it and does nothing if it is gone.
         */
        private WeakReference<ContactMainInfoFragment> fragmentRef;
        private OdooConnection odooClient;
        private List<Partner> partners;
        private int partnerId;
        private String errorMessage;

        PartnerLoadTask(ContactMainInfoFragment fragment, int id) {
            fragmentRef = new WeakReference<>(fragment);
            partnerId = id;
        }

        /**
         * Before starting the process, it shows the progress section
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The card stays hidden until fillPartnerViews has set every field.
                fragment.progressLayout.setVisibility(View.VISIBLE);
                fragment.scrollView.setVisibility(View.GONE);
            }
        }

        /**
         * It connects with the Odoo API and retrieves the list of the partners
         * @param params Void
         * @return true or false
         */
        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it started skips the network call entirely.
            if (isCancelled()) {
                return null;
            }

            final ContactMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // A new connection is built on every run from the values stored in the session.
                try {
                    // Do the connection with the CRM
                    odooClient = new OdooConnection(
                            fragment.session.getUrlCrmOdoo(),
                            fragment.session.getDatabaseName(),
                            fragment.session.getEmailLogin(),
                            fragment.session.getPasswordLogin(),
                            "object");

                    // conditions to filter the collection of partners
                    List idCriteria = Arrays.asList("id", "=", partnerId);
                    // The two conditions must both match, so an inactive partner gives an empty
                    // list, not a server error.
                    List activeCriteria = Arrays.asList("active", "=", true);
                    // Example for partner 42: [["id","=",42],["active","=",true]]. The search then
                    // orders matches by id ascending, and onPostExecute uses only the first
                    // element.
                    List criteria = Arrays.asList(idCriteria, activeCriteria);

                    // List of attributes to load
                    List<String> fields = Arrays.asList("name", "street",
                            "zip", "city", "state_id", "phone",
                            "email", "website", "industry_id", "is_customer",
                            "company_type", "is_company");

                    // Call to method that should return the collection of partners
                    partners = PartnerRepository.searchPartners(odooClient, fragment.session.getUidOdoo(),
                            criteria, fields, 0, 1, "id asc");

                    return true;
                } catch (ErrorResponseOdooException e) {
                    // A server-side error carries a readable message, which showError puts in
                    // place of the generic text.
                    errorMessage =  e.getMessage();
                    return false;
                } catch (MalformedURLException | XMLRPCException e) {
                    // An empty message makes showError fall back to the generic error string; the
                    // exception itself only goes to Crashlytics.
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            }

            // Reached only when the fragment was already collected; onPostExecute then finds it
            // gone too and does nothing.
            return false;
        }

        /**
         * When the process finishes, fills the views with the partner or shows the error
         * @param success true or false
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            final ContactMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (!success) {
                    showError();
                } else {
                    // An empty result, e.g. an archived partner, shows the generic error.
                    if (partners != null && partners.size() > 0) {
                        // Storing the partner is what lets a tap on the opportunities count open
                        // the list.
                        fragment.partner = partners.get(0);
                        fillPartnerViews(fragment, partners.get(0));
                    } else {
                        errorMessage = "";
                        showError();
                    }
                }
            }
        }

        private void showError() {
            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // A server error shows its own message, while the empty message from a connection
                // failure or an empty result shows the error_get_contact_data string.
                String error = !errorMessage.isEmpty() ?
                        errorMessage :
                        fragment.getString(R.string.error_get_contact_data);
                TextView msgView = fragment.rootView.findViewById(R.id.errorLoadData);
                msgView.setText(error);
                // Only the progress layout is hidden here; the scroll view is still gone from
                // onPreExecute, so the error layout takes the place of the whole card.
                fragment.progressLayout.setVisibility(View.GONE);
                fragment.errorLayout.setVisibility(View.VISIBLE);

                cancel(true);
            }
        }

        private void fillPartnerViews(ContactMainInfoFragment fragment, Partner partner) {
            // Uses the context kept by onAttach rather than asking the fragment for one.
            PartnerUtils.applyPartnerIcon(fragment.context, fragment.logoView, partner);
            fragment.nameView.setText(partner.getName());
            String valueAddress = "";
            String streetAddress = partner.getStreet();
            String postal = partner.getPostalCode();
            String cityAddress = partner.getCity();
            String stateAddress = "";
            if (partner.getState() != null) {
                stateAddress = partner.getState().getName();
            }

            // Parts join with ", " in street, postal code, city, state order, skipping null or
            // empty ones. Example: street "Gran Vía 1", postal "28013", no city, state "Madrid"
            // gives "Gran Vía 1, 28013, Madrid".
            StringBuilder strBuilderAddress = new StringBuilder();

            if (streetAddress != null && !streetAddress.equals("")) {
                strBuilderAddress.append(streetAddress);
            }

            if (postal != null && !postal.equals("")) {
                strBuilderAddress.append(", ").append(postal);
            }

            if (cityAddress != null && !cityAddress.equals("")) {
                strBuilderAddress.append(", ").append(cityAddress);
            }

            if (stateAddress != null && !stateAddress.equals("")) {
                strBuilderAddress.append(", ").append(stateAddress);
            }

            valueAddress = strBuilderAddress.toString();
            // When every part is missing the view shows "-", the same placeholder the other fields
            // use.
            if (valueAddress.equals("")) {
                valueAddress = "-";
            }
            fragment.addressView.setText(valueAddress);

            // Unlike the address parts, phone, email and website are compared with equals
            // directly, so these getters must return non-null values.
            String phone = partner.getPhone();
            if (phone.equals("")) {
                fragment.phoneView.setText("-");
            } else {
                fragment.phoneView.setText(phone);
            }

            String email = partner.getEmail();
            if (email.equals("")) {
                fragment.emailView.setText("-");
            } else {
                fragment.emailView.setText(email);
            }

            String web = partner.getWebsite();
            if (web.equals("")) {
                fragment.websiteView.setText("-");
            } else {
                fragment.websiteView.setText(web);
            }

            PartnerIndustry industry = partner.getPartnerIndustry();
            String industryValue = "-";
            // Either a missing industry or an industry without a name leaves the "-" placeholder.
            if (industry != null && industry.getName() != null) {
                industryValue = industry.getName();
            }
            fragment.industryView.setText(industryValue);

            // Swapping the layouts last means the card appears only once every field is filled.
            fragment.progressLayout.setVisibility(View.GONE);
            fragment.scrollView.setVisibility(View.VISIBLE);
        }

        /**
         * Overrides the cancel method to link it with the detach reference
         */
        @Override
        protected void onCancelled() {
            // Both onCancelled variants release the fragment so its task field goes back to null
            // once the task stops, unless a newer task already holds it.
            clearTaskReference();
            super.onCancelled();
        }

        /**
         * Overrides the cancel method to link it with the detach reference
         * @param result the result of the task
         */
        @Override
        protected void onCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        /**
         * Deattach de task from it fragment
         */
        private void clearTaskReference() {
            ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.partnerTask == this) {
                fragment.partnerTask = null;
            }

            // Dropping the connection lets it be collected even while the task object is still
            // referenced.
            odooClient = null;
        }
    }

    /**
     * Specific Async Task to load the number of opportunities of one partner
     */
    private static class OpportunitiesCountTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Same weak reference rule as PartnerLoadTask: nothing is touched once the fragment is
         * collected.
         */
        private WeakReference<ContactMainInfoFragment> fragmentRef;
        private OdooConnection odooClient;
        private int count;
        private int partnerId;

        OpportunitiesCountTask(ContactMainInfoFragment fragment, int id) {
            fragmentRef = new WeakReference<>(fragment);
            partnerId = id;
        }

        /**
         * Before starting the process, it shows the progress section
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Hiding errorLayout here also clears an earlier error when a reload starts a new
                // pair of tasks.
                fragment.opportunitiesView.setVisibility(View.GONE);
                fragment.opportunitiesProgress.setVisibility(View.VISIBLE);
                fragment.errorLayout.setVisibility(View.GONE);
            }
        }

        /**
         * It connects with the Odoo API and retrieves the number of opportunities
         * @param params Void
         * @return true or false
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if(isCancelled()) {
                return null;
            }

            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Do the connection
                    odooClient = new OdooConnection(
                            fragment.session.getUrlCrmOdoo(),
                            fragment.session.getDatabaseName(),
                            fragment.session.getEmailLogin(),
                            fragment.session.getPasswordLogin(),
                            "object");

                    // The method should return the number of opportunities of a partner
                    count = PartnerRepository.getNumOpportunitiesPartner(
                            odooClient, fragment.session.getUidOdoo(), partnerId);
                    // The count is copied onto the fragment so the click handler can tell zero
                    // from nonzero without reading the view text.
                    fragment.opportunitiesCount = count;

                    return true;
                } catch (MalformedURLException | XMLRPCException | IndexOutOfBoundsException e) {
                    Crashlytics.logException(e);
                    return false;
                }
            }

            return false;
        }

        /**
         * When the process finishes, shows the number of opportunities or the error
         * @param success true or false
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (!success) {
                    showError();
                } else {
                    fragment.opportunitiesProgress.setVisibility(View.GONE);
                    // Only the count area changes; the card's visibility is left to
                    // PartnerLoadTask.
                    fragment.opportunitiesView.setText(String.valueOf(count));
                    fragment.opportunitiesView.setVisibility(View.VISIBLE);
                }
            }
        }

        private void showError() {
            final ContactMainInfoFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.opportunitiesProgress.setVisibility(View.GONE);
                // The shared error layout is shown even when the details loaded, and the count
                // shows "-" in place of the spinner.
                fragment.errorLayout.setVisibility(View.VISIBLE);
                fragment.opportunitiesView.setText("-");
                fragment.opportunitiesView.setVisibility(View.VISIBLE);

                // The scroll view is visible only after PartnerLoadTask filled it, so the toast is
                // added only in that case; when the partner load failed too, the error layout
                // already holds its message.
                if (fragment.scrollView.getVisibility() == View.VISIBLE) {
                    String error = fragment.getString(R.string.error_get_contact_number_opportunities);
                    Toast.makeText(fragment.context, error, Toast.LENGTH_LONG).show();
                }

                cancel(true);
            }
        }

        /**
         * Overrides the cancel method to link it with the detach reference
         */
        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        /**
         * Overrides the cancel method to link it with the detach reference
         * @param result the result of the task
         */
        @Override
        protected void onCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        /**
         * Deattach de task from it fragment
         */
        private void clearTaskReference() {
            ContactMainInfoFragment fragment = fragmentRef.get();
            // The field is cleared only when it still points to this task, so a newer task started
            // by a reload stays reachable for cancelling.
            if (fragment != null && fragment.opportunitiesTask == this) {
                fragment.opportunitiesTask = null;
            }

            odooClient = null;
        }
    }
}
