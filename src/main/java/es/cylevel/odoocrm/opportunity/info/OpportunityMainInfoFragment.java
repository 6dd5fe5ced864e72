/*
 * Shows the main details of one opportunity together with its activity and quotation counts, each
 * fetched by its own background task from the Odoo server stored in the app preferences. The id
 * comes from the arguments set by newInstance. onCreateView binds the views, and onActivityCreated
 * wires the reload and phone clicks and then calls loadData, which cancels any running tasks and
 * starts all three. Every task keeps only a weak reference to the fragment, reads the connection
 * settings through it in the background and writes into its views on the UI thread. A failed main
 * load shows an error layout with a reload button, while a failed count shows '-' in its badge.
 */
package es.cylevel.odoocrm.opportunity.info;

import android.content.Context;
import android.content.res.Resources;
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
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.models.OpportunityRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.partner.PartnerUtils;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * The fragment holds no loaded data of its own; everything shown lives in the views, which the
 * nested tasks write into directly through its private fields.
 */
public class OpportunityMainInfoFragment extends Fragment {
    private TextView nameText;
    private TextView activitiesCountText;
    private ProgressBar activitiesProgress;
    private ImageView activitiesBackground;

    private TextView quotationsCountText;
    private ProgressBar quotationsProgress;
    private ImageView quotationsBackground;

    private TextView revenueText;
    private TextView probabilityText;
    private TextView stageText;

    private TextView partnerNameText;

    private TextView addressText;
    private TextView phoneText;
    private TextView emailText;
    private TextView websiteText;
    private TextView industryText;
    private TextView deadlineText;

    private MaterialRatingBar ratingBar;

    private View loadingView;
    private View errorLayout;

    private Button reloadButton;
    /**
     * Each task field holds the latest task started by loadData; a task nulls its field only while
     * it is still the one stored, so a cancelled older task never clears a newer one.
     */
    private OpportunityLoadTask opportunityTask;
    private ActivitiesCountTask activitiesTask;
    private QuotationsCountTask quotationsTask;

    private int opportunityId;
    private NestedScrollView scrollView;
    private View rootView;
    private AppPreferences odooSettings;
    /**
     * Set in onAttach, which runs before onCreate, so it is already available when the preferences
     * are fetched there.
     */
    private Context context;

    public static OpportunityMainInfoFragment newInstance(int opportunityId) {
        OpportunityMainInfoFragment fragment = new OpportunityMainInfoFragment();

        Bundle args = new Bundle();

        // The key must match the one read back in onCreate.
        args.putInt("opportunity_id", opportunityId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments opportunityId stays 0.
        if (getArguments() != null) {
            opportunityId = getArguments().getInt("opportunity_id");
        }

        // Kept so the background tasks can read the server URL, database, login, password and uid
        // from it.
        odooSettings = AppPreferences.getInstance(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the view fields used by these calls are already bound.
        setupReloadButton(opportunityId);

        setupPhoneClick();

        // Runs every time the fragment's view is created, so the data is fetched again each time;
        // nothing is restored from savedInstanceState.
        loadData(opportunityId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_opportunity_main_info, container, false);

        nameText = rootView.findViewById(R.id.name_opportunity_sheet);

        activitiesCountText = rootView.findViewById(R.id.num_activities_opportunity_sheet);
        activitiesProgress = rootView.findViewById(R.id.progress_bar_num_activities_opportunity_sheet);
        activitiesBackground = rootView.findViewById(R.id.image_bg_button_num_activities_opportunity_sheet);

        quotationsCountText = rootView.findViewById(R.id.num_quotations_opportunity_sheet);
        quotationsProgress = rootView.findViewById(R.id.progress_bar_num_quotations_opportunity_sheet);
        quotationsBackground = rootView.findViewById(R.id.image_bg_button_num_quotations_opportunity_sheet);

        revenueText = rootView.findViewById(R.id.revenue_opportunity_sheet);

        probabilityText = rootView.findViewById(R.id.probability_opportunity_sheet);

        stageText = rootView.findViewById(R.id.stage_opportunity_sheet);

        partnerNameText = rootView.findViewById(R.id.partner_name_partner_sheet);

        addressText = rootView.findViewById(R.id.address_opportunity_sheet);
        phoneText = rootView.findViewById(R.id.phone_opportunity_sheet);
        emailText = rootView.findViewById(R.id.email_opportunity_sheet);
        websiteText = rootView.findViewById(R.id.website_opportunity_sheet);

        industryText = rootView.findViewById(R.id.industry_opportunity_sheet);

        deadlineText = rootView.findViewById(R.id.datedeadline_opportunity_sheet);

        ratingBar = rootView.findViewById(R.id.ratingbar_priority_opportunity_sheet);

        scrollView = rootView.findViewById(R.id.scrollView_opportunity_main_info);
        errorLayout = rootView.findViewById(R.id.error_layout_opportunity_sheet);
        reloadButton = rootView.findViewById(R.id.btReloadData);
        // scrollView, loadingView and errorLayout are the loaded, loading and failed states that
        // the main load task switches between.
        loadingView = rootView.findViewById(R.id.progress_bar_opportunity_sheet);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so it
        // stops writing into this fragment's views.
        cancelOpportunityTask();

        cancelActivitiesTask();

        cancelQuotationsTask();

        super.onDetach();
    }

    private void setupReloadButton(final int idOpportunity) {
        // The id is captured from onActivityCreated, so reload always fetches the same
        // opportunity.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadData runs each task's onPreExecute synchronously, so the loading indicators
                // are already showing by the time the error layout is hidden.
                loadData(idOpportunity);
                errorLayout.setVisibility(View.GONE);
            }
        });
    }

    private void setupPhoneClick() {
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the displayed text, which is '-' when the opportunity has no phone, so the
                // placeholder goes through the same numeric check.
                String phone = phoneText.getText().toString();

                if (ValidationUtils.isNumeric(phone)) {
                    PartnerUtils.dialPhone(phone, context);
                } else {
                    Toast.makeText(context, R.string.partner_without_phone, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void loadData(int opportunityId) {
        // Cancelling first means a reload never leaves two tasks of one kind writing to the same
        // views.
        cancelOpportunityTask();

        cancelActivitiesTask();

        cancelQuotationsTask();

        opportunityTask = new OpportunityLoadTask(this, opportunityId);
        // execute uses AsyncTask's default serial executor, so the three background parts run one
        // after another in the order started; each onPreExecute runs at once on this thread.
        opportunityTask.execute();

        activitiesTask = new ActivitiesCountTask(this, opportunityId);
        activitiesTask.execute();

        quotationsTask = new QuotationsCountTask(this, opportunityId);
        quotationsTask.execute();
    }

    private void cancelOpportunityTask() {
        // A FINISHED task is left alone; otherwise cancel(true) may also interrupt its background
        // thread.
        if (opportunityTask != null && opportunityTask.getStatus() != AsyncTask.Status.FINISHED) {
            opportunityTask.cancel(true);
        }
    }

    private void cancelActivitiesTask() {
        if (activitiesTask != null && activitiesTask.getStatus() != AsyncTask.Status.FINISHED) {
            activitiesTask.cancel(true);
        }
    }

    private void cancelQuotationsTask() {
        if (quotationsTask != null && quotationsTask.getStatus() != AsyncTask.Status.FINISHED) {
            quotationsTask.cancel(true);
        }
    }

    /**
     * Loads one opportunity record and fills the main sheet with it, or shows the error layout;
     * being static and holding a weak reference, a running task does not keep the fragment from
     * being collected.
     */
    public static class OpportunityLoadTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<OpportunityMainInfoFragment> fragmentRef;
        private OdooConnection client;
        private int opportunityId;
        /**
         * When empty, showError shows the built-in message; otherwise it shows this text.
         */
        private String errorMessage;
        private List<Opportunity> opportunities;

        /**
         * Only the id is copied here; everything else is read from the fragment when the task
         * runs.
         */
        OpportunityLoadTask(OpportunityMainInfoFragment fragment, int opportunityId) {
            fragmentRef = new WeakReference<>(fragment);
            this.opportunityId = opportunityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Hides the sheet and shows the spinner until the result arrives; the sheet
                // reappears only on success.
                fragment.scrollView.setVisibility(View.GONE);
                fragment.loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread but reads the preferences object through the fragment; a
            // fragment that is already collected makes the task report failure.
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                try {
                    // A new connection is built for each run from the stored server URL, database
                    // name, login and password.
                    client = new OdooConnection(fragment.odooSettings.getUrlCrmOdoo(), fragment.odooSettings.getDatabaseName(), fragment.odooSettings.getEmailLogin(), fragment.odooSettings.getPasswordLogin(), "object");

                    List<List<Object>> domain = new ArrayList<>();
                    // The filter is a list holding one condition, ["id", "=", opportunityId].
                    domain.add(new ArrayList<>(Arrays.asList("id", "=", opportunityId)));

                    opportunities = OpportunityRepository.searchOpportunities(
                            client,
                            fragment.odooSettings.getUidOdoo(),
                            domain,
                            Arrays.asList("name", "partner_id", "street", "city", "state_id", "zip",
                                    "phone", "email_from", "website", "industry_id", "date_deadline", "priority",
                                    "planned_revenue", "probability", "stage_id"),
                            0,
                            1,
                            "id asc",
                            fragment.odooSettings.getUidOdoo()
                    );

                    // true only means the call completed; an empty result is handled later in
                    // showResult.
                    return true;
                } catch (ErrorResponseOdooException err) {
                    // Errors are logged to Crashlytics before being turned into a false result.
                    Crashlytics.logException(err);

                    // A server error response keeps its message so the error layout can show it.
                    errorMessage = err.getMessage();

                    return false;
                } catch (MalformedURLException | XMLRPCException err) {
                    // Connection-level failures clear the message so the built-in one is used.
                    errorMessage = "";

                    Crashlytics.logException(err);

                    return false;
                }
            }

            // Reached only when the fragment was already collected.
            return false;
        }

        /**
         * Both onCancelled variants clear the fragment's reference to this task through
         * clearTaskReference.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            handleCancel(aBoolean);
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();

            super.onCancelled();
        }

        protected void handleCancel(Boolean aBoolean) {
            clearTaskReference();

            // The base onCancelled(Boolean) in turn calls the no-argument onCancelled, so
            // clearTaskReference runs a second time, which changes nothing because the field no
            // longer points to this task.
            super.onCancelled(aBoolean);
        }

        @Override
        protected void onPostExecute(Boolean successfulConnectionToServer) {
            showResult(successfulConnectionToServer);
        }

        /**
         * A successful call that returns no record, e.g. a deleted opportunity, shows the error
         * layout with its reload button, as a failed call does.
         */
        protected void showResult(Boolean successfulConnectionToServer) {
            super.onPostExecute(successfulConnectionToServer);

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (successfulConnectionToServer) {
                    // A successful call with a null or empty list means no record matched the id.
                    if (opportunities != null && opportunities.size() > 0) {
                        // Set opportunity data
                        bindOpportunity(fragment, opportunities.get(0));
                    } else {
                        errorMessage = "";
                        showError();
                    }
                } else {
                    showError();
                }
            }
        }

        /**
         * Runs on the UI thread and copies each field of the record into the sheet, writing '-'
         * where a value is missing, then swaps the spinner for the sheet.
         */
        private void bindOpportunity(OpportunityMainInfoFragment fragment, Opportunity opportunity) {
            // Set opportunity name
            fragment.nameText.setText(opportunity.getName());

            // Revenue and probability are turned into text with String.valueOf before being placed
            // into the format patterns of their string resources, so no locale number formatting
            // is applied to them.
            Resources resources = fragment.getResources();

            // Set opportunity planned revenue
            fragment.revenueText.setText(String.format(resources.getString(R.string.revenue_value_opportunity_sheet), String.valueOf(opportunity.getPlannedRevenue())));

            // Set opportunity probability
            fragment.probabilityText.setText(String.format(resources.getString(R.string.probability_value_opportunity_sheet), String.valueOf(opportunity.getProbability())));

            // Set opportunity stage name
            String stageName = "-";

            // Stage, partner and industry fall back to '-' when either the related record or its
            // name is null.
            if (opportunity.getStage() != null) {
                if (opportunity.getStage().getName() != null) {
                    stageName = opportunity.getStage().getName();
                }
            }

            fragment.stageText.setText(stageName);

            // Set opportunity partner name
            String partnerName = "-";

            if (opportunity.getPartner() != null) {
                if (opportunity.getPartner().getName() != null) {
                    partnerName = opportunity.getPartner().getName();
                }
            }

            fragment.partnerNameText.setText(partnerName);

            // Set opportunity address
            String street = opportunity.getStreet();
            String zipCode = opportunity.getPostalCode();
            String city = opportunity.getCity();
            String state = "";

            if (opportunity.getState() != null) {
                // getName may give null here; the null check below treats that the same as an
                // empty state.
                state = opportunity.getState().getName();
            }

            // Parts are joined with ", " and the state is wrapped in parentheses. For example,
            // street "Main 1", zip "28001", city "Madrid" and state "M" give "Main 1, 28001,
            // Madrid, (M)". Empty parts are skipped with their separator, e.g. "28001, Madrid". If
            // every part is empty the result is "-".
            StringBuilder address = new StringBuilder();

            if (street != null && !street.equals("")) {
                address.append(street);
            }

            if (zipCode != null && !zipCode.equals("")) {
                address.append(address.length() > 0 ? ", " : "").append(zipCode);
            }

            if (city != null && !city.equals("")) {
                address.append(address.length() > 0 ? ", " : "").append(city);
            }

            if (state != null && !state.equals("")) {
                address.append(address.length() > 0 ? ", " : "").append("(").append(state).append(")");
            }

            if (address.toString().equals("")) {
                address.append("-");
            }

            fragment.addressText.setText(address.toString());

            // Set opportunity phone
            String phone = "-";

            // Phone, email and website are compared with "" directly, so these getters must not
            // return null; only an empty string becomes '-'.
            if (!opportunity.getPhone().equals("")) {
                phone = opportunity.getPhone();
            }

            fragment.phoneText.setText(phone);

            // Set opportunity email
            String email = "-";

            if (!opportunity.getEmail().equals("")) {
                email = opportunity.getEmail();
            }

            fragment.emailText.setText(email);

            // Set opportunity website
            String website = "-";

            if (!opportunity.getWebsite().equals("")) {
                website = opportunity.getWebsite();
            }

            fragment.websiteText.setText(website);

            // Set opportunity industry
            String industry = "-";

            if (opportunity.getIndustry() != null) {
                if (opportunity.getIndustry().getName() != null) {
                    industry = opportunity.getIndustry().getName();
                }
            }

            fragment.industryText.setText(industry);

            // Set opportunity deadline expected date
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(fragment.context);
            // Uses the device's short date format, taken from the fragment's context.
            String deadlineExpectedDate = "-";

            if (opportunity.getDateDeadline() != null) {
                deadlineExpectedDate = dateFormat.format(opportunity.getDateDeadline());
            }

            fragment.deadlineText.setText(deadlineExpectedDate);

            // Set opportunity priority rating bar
            fragment.ratingBar.setProgress(opportunity.getPriority());

            // The sheet becomes visible only here, and the count tasks check this to decide
            // whether to show their toasts.
            fragment.scrollView.setVisibility(View.VISIBLE);
            fragment.loadingView.setVisibility(View.GONE);
        }

        private void showError() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.loadingView.setVisibility(View.GONE);

                // Used when errorMessage is empty, that is for connection failures and for a
                // missing record.
                String message = "Hubo algún problema al obtener datos de esta oportunidad";

                if (!errorMessage.isEmpty()) {
                    message = errorMessage;
                }

                TextView errorLoadData = fragment.rootView.findViewById(R.id.errorLoadData);
                errorLoadData.setText(message);

                fragment.errorLayout.setVisibility(View.VISIBLE);

                // Called from inside onPostExecute, so the result has already been delivered when
                // the task is cancelled here.
                cancel(true);
            }
        }

        /**
         * Clears the fragment's reference to this task, unless a newer task has replaced it, and
         * drops the connection. Cancel handling reaches this; the normal post-execute path does not.
         */
        private void clearTaskReference() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.opportunityTask == this) {
                fragment.opportunityTask = null;
            }

            client = null;
        }
    }

    /**
     * Fetches the number of activities linked to the opportunity and shows it on the activities
     * badge, or '-' on failure.
     */
    public static class ActivitiesCountTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<OpportunityMainInfoFragment> fragmentRef;
        private OdooConnection client;
        private int opportunityId;
        /**
         * Written on the worker thread in doInBackground and read on the UI thread in showResult;
         * AsyncTask makes the background write visible to onPostExecute.
         */
        private int activitiesCount;

        ActivitiesCountTask(OpportunityMainInfoFragment fragment, int opportunityId) {
            fragmentRef = new WeakReference<>(fragment);
            this.opportunityId = opportunityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.activitiesBackground.setVisibility(View.GONE);
                fragment.activitiesProgress.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the count's layout space while the spinner is shown.
                fragment.activitiesCountText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                try {
                    client = new OdooConnection(fragment.odooSettings.getUrlCrmOdoo(), fragment.odooSettings.getDatabaseName(), fragment.odooSettings.getEmailLogin(), fragment.odooSettings.getPasswordLogin(), "object");

                    activitiesCount = OpportunityRepository.getNumberActivitiesOpportunity(client, fragment.odooSettings.getUidOdoo(), opportunityId);

                    return true;
                } catch (MalformedURLException | XMLRPCException | IndexOutOfBoundsException err) {
                    Crashlytics.logException(err);

                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Same cancel path as OpportunityLoadTask: clearTaskReference runs, then the base
            // onCancelled(Boolean) calls onCancelled(), which runs it again with no further
            // effect.
            handleCancel(aBoolean);
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();

            super.onCancelled();
        }

        protected void handleCancel(Boolean aBoolean) {
            clearTaskReference();

            super.onCancelled(aBoolean);
        }

        @Override
        protected void onPostExecute(Boolean successfulConnectionToServer) {
            showResult(successfulConnectionToServer);
        }

        protected void showResult(Boolean successfulConnectionToServer) {
            super.onPostExecute(successfulConnectionToServer);

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (successfulConnectionToServer) {
                    fragment.activitiesProgress.setVisibility(View.GONE);
                    fragment.activitiesBackground.setVisibility(View.VISIBLE);
                    fragment.activitiesCountText.setVisibility(View.VISIBLE);
                    // Shows the count as a plain integer; for example, 3 activities give "3".
                    fragment.activitiesCountText.setText(String.valueOf(activitiesCount));
                } else {
                    showError();
                }
            }
        }

        private void showError() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // On failure the badge comes back with '-' in place of the count, so it never
                // stays stuck on the spinner.
                fragment.activitiesProgress.setVisibility(View.GONE);
                fragment.activitiesBackground.setVisibility(View.VISIBLE);
                fragment.activitiesCountText.setText("-");
                fragment.activitiesCountText.setVisibility(View.VISIBLE);

                // The toast appears only once the main sheet is visible; while the sheet is still
                // loading or has failed, only the '-' badge marks the problem.
                if (fragment.scrollView.getVisibility() == View.VISIBLE) {
                    Toast.makeText(fragment.context, "Hubo algún problema al obtener el número de actividades de la oportunidad", Toast.LENGTH_LONG).show();
                }

                cancel(true);
            }
        }

        private void clearTaskReference() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.activitiesTask == this) {
                fragment.activitiesTask = null;
            }

            // Drops the connection so the cancelled task no longer holds it.
            client = null;
        }
    }

    /**
     * Mirrors ActivitiesCountTask for the quotations badge, with its own views, task field and
     * error toast.
     */
    public static class QuotationsCountTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<OpportunityMainInfoFragment> fragmentRef;
        private OdooConnection client;
        private int opportunityId;
        private int quotationsCount;

        QuotationsCountTask(OpportunityMainInfoFragment fragment, int opportunityId) {
            fragmentRef = new WeakReference<>(fragment);
            this.opportunityId = opportunityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.quotationsBackground.setVisibility(View.GONE);
                fragment.quotationsProgress.setVisibility(View.VISIBLE);
                fragment.quotationsCountText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                try {
                    client = new OdooConnection(fragment.odooSettings.getUrlCrmOdoo(), fragment.odooSettings.getDatabaseName(), fragment.odooSettings.getEmailLogin(), fragment.odooSettings.getPasswordLogin(), "object");

                    // Runs on the worker thread; the count is read later in showResult.
                    quotationsCount = OpportunityRepository.getNumberQuotationsOpportunity(client, fragment.odooSettings.getUidOdoo(), opportunityId);

                    return true;
                } catch (MalformedURLException | XMLRPCException | IndexOutOfBoundsException err) {
                    Crashlytics.logException(err);

                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            handleCancel(aBoolean);
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();

            super.onCancelled();
        }

        protected void handleCancel(Boolean aBoolean) {
            clearTaskReference();

            super.onCancelled(aBoolean);
        }

        @Override
        protected void onPostExecute(Boolean successfulConnectionToServer) {
            showResult(successfulConnectionToServer);
        }

        protected void showResult(Boolean successfulConnectionToServer) {
            super.onPostExecute(successfulConnectionToServer);

            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (successfulConnectionToServer) {
                    fragment.quotationsProgress.setVisibility(View.GONE);
                    fragment.quotationsBackground.setVisibility(View.VISIBLE);
                    fragment.quotationsCountText.setText(String.valueOf(quotationsCount));
                    fragment.quotationsCountText.setVisibility(View.VISIBLE);
                } else {
                    showError();
                }
            }
        }

        private void showError() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Same fallback as the activities badge: the spinner is hidden and '-' is shown.
                fragment.quotationsProgress.setVisibility(View.GONE);
                fragment.quotationsBackground.setVisibility(View.VISIBLE);
                fragment.quotationsCountText.setText("-");
                fragment.quotationsCountText.setVisibility(View.VISIBLE);

                // As with activities, the toast needs the main sheet to be visible already.
                if (fragment.scrollView.getVisibility() == View.VISIBLE) {
                    Toast.makeText(fragment.context, "Hubo algún problema al obtener el número de presupuestos de la oportunidad", Toast.LENGTH_LONG).show();
                }

                cancel(true);
            }
        }

        private void clearTaskReference() {
            OpportunityMainInfoFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.quotationsTask == this) {
                // Clears the field only if a reload has not already stored a newer task.
                fragment.quotationsTask = null;
            }

            // Drops the connection held since doInBackground.
            client = null;
        }
    }
}
