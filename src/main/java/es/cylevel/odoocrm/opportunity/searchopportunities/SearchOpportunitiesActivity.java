/*
 * Screen where the user fills in opportunity search criteria and returns them to the caller as a
 * SearchOpportunityFilter. onCreate wires each input: autocomplete fields for opportunity,
 * partner, industry, place and tags, date fields that open a picker, clear icons and a switch.
 * Picking an opportunity suggestion starts a background SearchOpportunityTask, which fetches that
 * opportunity from Odoo over XML-RPC and copies its values into the other inputs. The apply menu
 * item turns the inputs into a filter in buildFilter, returns it as the "filterOpportunity" extra
 * with RESULT_OK and finishes. The delete item empties the inputs, and pausing, stopping or
 * destroying the screen cancels any running lookup.
 */
package es.cylevel.odoocrm.opportunity.searchopportunities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.hootsuite.nachos.NachoTextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.searchcontacts.IndustryAdapter;
import es.cylevel.odoocrm.contact.searchcontacts.PartnerNameAdapter;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.map.LocationHelper;
import es.cylevel.odoocrm.map.PlacesAutocompleteAdapter;
import es.cylevel.odoocrm.models.Opportunity;
import es.cylevel.odoocrm.models.OpportunityRepository;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerIndustry;
import es.cylevel.odoocrm.models.TagOpportunity;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.uicomponents.DatePickerFragment;
import es.cylevel.odoocrm.uicomponents.DelayAutoCompleteTextView;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.DateUtils;
import es.cylevel.odoocrm.utils.KeyboardUtils;
import es.cylevel.odoocrm.utils.PermissionHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class SearchOpportunitiesActivity extends AppCompatActivity {


    /**
     * At most one lookup runs at a time. The task resets this to null itself when it finishes or
     * is cancelled, unless a newer lookup has already taken its place.
     */
    private SearchOpportunityTask searchTask;

    /**
     * Singleton preferences holding the Odoo URL, database, login, password and uid that the
     * lookup task reads to open its connection.
     */
    private AppPreferences session;

    /**
     * Written by the lookup task from its background thread with the last fetched opportunity, or
     * null when none matched.
     */
    private Opportunity foundOpportunity;
    /**
     * Filled later by the location callback started in requestUserLocation; it stays null while
     * permission is missing or before any location arrives.
     */
    private LatLng userLocation;
    /**
     * Set by PlaceClickListener only once the tapped place's details have loaded; placeSelected is
     * set as soon as a suggestion is tapped, before that load completes.
     */
    private LatLng placeLocation;
    private boolean placeSelected;
    /**
     * Kept as a field so PlaceClickListener can map a tapped position back to its prediction and
     * place id.
     */
    private PlacesAutocompleteAdapter placesAdapter;
    private GeoDataClient geoDataClient;
    /**
     * Mirrors the switch state and is copied into the filter by buildFilter; it starts false.
     */
    private boolean isMyOpportunities;

    private DelayAutoCompleteTextView opportunityNameInput;
    private DelayAutoCompleteTextView partnerNameInput;
    private DelayAutoCompleteTextView industryInput;
    private EditText phoneInput;
    private AutoCompleteTextView placeInput;
    private EditText minRevenueInput;
    private EditText maxRevenueInput;
    private EditText initDateInput;
    private EditText endDateInput;
    private MaterialRatingBar priorityRatingBar;
    private NachoTextView tagsInput;
    private ImageView clearOpportunityNameIcon;
    private ImageView clearPartnerNameIcon;
    private ImageView clearIndustryIcon;
    private ImageView clearPhoneIcon;
    private ImageView clearPlaceIcon;
    private ImageView clearMinRevenueIcon;
    private ImageView clearMaxRevenueIcon;
    private ImageView clearInitDateIcon;
    private ImageView clearEndDateIcon;
    private LabeledSwitch switchMyOpportunities;

    /**
     * findViews must run before every setup method, since they all use the view fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_opportunities);

        session = AppPreferences.getInstance(getApplicationContext());
        userLocation = requestUserLocation();
        setupToolbar();
        findViews();
        setupOpportunityNameInput();
        setupPartnerNameInput();
        setupIndustryInput();
        setupPlaceInput();
        setupDateInputs();
        setupTagsInput();
        setupClearIcons();
        setupMyOpportunitiesSwitch();
    }

    private void findViews() {
        opportunityNameInput = findViewById(R.id.opportunityNameFiltersOpportunity);
        partnerNameInput = findViewById(R.id.partnerNameFiltersOpportunity);
        industryInput = findViewById(R.id.industryNameFiltersOpportunity);
        phoneInput = findViewById(R.id.phoneFilterPartners);
        placeInput = findViewById(R.id.placeFiltersOpportunity);
        minRevenueInput = findViewById(R.id.minRevenueFiltersOpportunity);
        maxRevenueInput = findViewById(R.id.maxRevenueFiltersOpportunity);
        initDateInput = findViewById(R.id.initDateFiltersOpportunity);
        endDateInput = findViewById(R.id.endDateFiltersOpportunity);
        priorityRatingBar = findViewById(R.id.ratingbarPriorityFiltersOpportunity);
        tagsInput = findViewById(R.id.tagsFiltersOpportunity);
        clearOpportunityNameIcon = findViewById(R.id.icDeleteOpportunityNameFiltersOpportunity);
        clearPartnerNameIcon = findViewById(R.id.icDeletePartnerNameFiltersOpportunity);
        clearIndustryIcon = findViewById(R.id.icDeletePartnerIndustryFiltersOpportunity);
        clearPhoneIcon = findViewById(R.id.ic_delete_phone_filters);
        clearPlaceIcon = findViewById(R.id.icDeletePlaceFiltersOpportunity);
        clearMinRevenueIcon = findViewById(R.id.icDeleteMinRevenueFiltersOpportunity);
        clearMaxRevenueIcon = findViewById(R.id.icDeleteMaxRevenueFiltersOpportunity);
        clearInitDateIcon = findViewById(R.id.icDeleteInitDateFiltersOpportunity);
        clearEndDateIcon = findViewById(R.id.icDeleteEndDateFiltersOpportunity);
        switchMyOpportunities = findViewById(R.id.switchMyOpportunitiesFilter);
    }


    /**
     * Without fine location permission it asks for it with request code 1; otherwise it requests
     * the last known location, which arrives through the callback and is written straight into
     * userLocation. Both branches return null, so the caller gets no location from the return
     * value itself.
     */
    private LatLng requestUserLocation() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, 1,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            LocationHelper.requestLastLocation(this, new LocationHelper.LocationCallback() {
                @Override
                public void onLocationReceived(LatLng location) {
                    userLocation = location;
                }
            });
        }
        return null;
    }

    /**
     * Installs the layout's toolbar as the action bar and shows the up arrow, which
     * onSupportNavigateUp treats like the back button.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarFilterOpportunities);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Going up goes through onBackPressed, so no RESULT_OK or filter is sent back on this path.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar_filter_opportunities, menu);
        return true;
    }

    /**
     * The delete item only empties the inputs and keeps the screen open; the apply item hands the
     * filter back and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.icon_delete_opportunity_filter_toolbar:
                clearFilters();
                return true;
            case R.id.icon_apply_opportunity_filter_toolbar:
                // The launching intent is reused as the result data, so any extras it arrived with
                // go back to the caller along with the filter.
                Intent data = getIntent();
                data.putExtra("filterOpportunity", buildFilter());
                setResult(Activity.RESULT_OK, data);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every input at the moment of the call; the place text is not read here. A revenue
     * field that is empty or not a number, such as "" or "abc", becomes -1.0, while "1500" becomes
     * 1500.0. Date texts are converted to milliseconds by DateUtils with this context. The zone id
     * of the device date format is stored alongside them.
     */
    private SearchOpportunityFilter buildFilter() {
        String opportunityName = opportunityNameInput.getText().toString();
        String partnerName = partnerNameInput.getText().toString();
        String industry = industryInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String minRevenue = minRevenueInput.getText().toString();
        String maxRevenue = maxRevenueInput.getText().toString();
        String initDate = initDateInput.getText().toString();
        String endDate = endDateInput.getText().toString();
        // Rating bar progress, which is 0 when nothing has been rated or after clearFilters.
        int priority = priorityRatingBar.getProgress();
        List<String> tags = tagsInput.getChipValues();

        SearchOpportunityFilter filter = new SearchOpportunityFilter();
        filter.setOpportunityName(opportunityName);
        filter.setPartnerName(partnerName);
        filter.setIndustryName(industry);
        filter.setPhone(phone);
        try {
            filter.setMinRevenue(Double.parseDouble(minRevenue));
        } catch (NumberFormatException nfe) {
            filter.setMinRevenue(Double.valueOf(-1.0));
        }
        try {
            filter.setMaxRevenue(Double.parseDouble(maxRevenue));
        } catch (NumberFormatException nfe) {
            filter.setMaxRevenue(Double.valueOf(-1.0));
        }
        filter.setInitDate(DateUtils.parseDateToMillis(initDate, this));
        filter.setEndDate(DateUtils.parseDateToMillis(endDate, this));
        filter.setTimeZoneId(DateFormat.getDateFormat(this).getTimeZone().getID());
        filter.setPriority(priority);
        filter.setTags(tags);
        filter.setMyOpportunities(isMyOpportunities);

        return filter;
    }

    /**
     * Empties the text inputs and tag chips and sets priority to 0; the switch state and the
     * stored place coordinates are not touched here.
     */
    private void clearFilters() {
        opportunityNameInput.setText("");
        partnerNameInput.setText("");
        industryInput.setText("");
        phoneInput.setText("");
        placeInput.setText("");
        minRevenueInput.setText("");
        maxRevenueInput.setText("");
        initDateInput.setText("");
        endDateInput.setText("");
        priorityRatingBar.setProgress(0);
        tagsInput.setText("");
    }

    /**
     * Suggestions appear after 5 typed characters. Tapping one writes its name into the field and
     * starts a SearchOpportunityTask for the picked id, whose result fills the other inputs.
     */
    private void setupOpportunityNameInput() {
        opportunityNameInput.setThreshold(5);
        opportunityNameInput.setAdapter(new OpportunityNameAdapter(this));
        opportunityNameInput.setLoadingIndicator(
                findViewById(R.id.pbLoadingOpportunityNameFiltersOpportunity));
        opportunityNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(SearchOpportunitiesActivity.this);
                Opportunity opportunity = (Opportunity) parent.getItemAtPosition(position);
                opportunityNameInput.setText(opportunity.getName());
                // Any older lookup still running is cancelled first; otherwise it could finish
                // after the new one and overwrite the inputs with the wrong opportunity.
                cancelSearchTask();
                searchTask = new SearchOpportunityTask(SearchOpportunitiesActivity.this,
                        opportunity.getId());
                searchTask.execute();
            }
        });
    }

    /**
     * Partner suggestions start at 5 characters; a pick only copies the partner's name into the
     * field and starts no lookup.
     */
    private void setupPartnerNameInput() {
        partnerNameInput.setThreshold(5);
        partnerNameInput.setAdapter(new PartnerNameAdapter(this));
        partnerNameInput.setLoadingIndicator(
                findViewById(R.id.pbLoadingPartnerNameFiltersOpportunity));
        partnerNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(SearchOpportunitiesActivity.this);
                Partner partner = (Partner) parent.getItemAtPosition(position);
                partnerNameInput.setText(partner.getName());
            }
        });
    }

    /**
     * Industry suggestions start at 4 characters; a pick only copies the industry name into the
     * field.
     */
    private void setupIndustryInput() {
        industryInput.setThreshold(4);
        industryInput.setAdapter(new IndustryAdapter(this));
        industryInput.setLoadingIndicator(
                findViewById(R.id.pbLoadingPartnerIndustryFiltersOpportunity));
        industryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtils.hideKeyboard(SearchOpportunitiesActivity.this);
                PartnerIndustry industry = (PartnerIndustry) parent.getItemAtPosition(position);
                industryInput.setText(industry.getName());
            }
        });
    }

    /**
     * Place suggestions come from the Places GeoDataClient and are limited to country code ES by
     * the autocomplete filter. The adapter also gets a bounds object built from a southwest and a
     * northeast LatLng corner. PlaceClickListener turns a tapped suggestion into coordinates.
     */
    private void setupPlaceInput() {
        placeInput.setOnItemClickListener(new PlaceClickListener());
        // The listener is registered before this client exists, but it reads the client only when
        // a suggestion is tapped, by which point it has been assigned.
        geoDataClient = Places.getGeoDataClient(this);

        AutocompleteFilter filter = new AutocompleteFilter.Builder()
                .setCountry("ES")
                .build();

        final LatLngBounds BOUNDS_WORLD = new LatLngBounds(new LatLng(-40, -168),
                new LatLng(71, 136));

        placesAdapter = new PlacesAutocompleteAdapter(this, geoDataClient, BOUNDS_WORLD, filter);
        placeInput.setAdapter(placesAdapter);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening for these fields, so dates are entered by
     * tapping and choosing in the picker.
     */
    private void setupDateInputs() {
        initDateInput.setInputType(InputType.TYPE_NULL);
        initDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(initDateInput);
            }
        });

        endDateInput.setInputType(InputType.TYPE_NULL);
        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endDateInput);
            }
        });
    }

    /**
     * Opens a date picker and writes the chosen day into the given view, which must be an
     * EditText, formatted with the device's short date format. The picker's month is zero-based,
     * like Calendar.MONTH, so it is set unchanged: March 5 arrives as month 2 and is stored as 2.
     * The Calendar starts from the current instant, so its time of day is that of the moment of
     * picking, but only the date is written.
     */
    private void showDatePicker(final View view) {
        DatePickerFragment datePicker = DatePickerFragment.newInstance(new DatePickerDialog
                .OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);
                java.text.DateFormat format = DateFormat.getDateFormat(SearchOpportunitiesActivity
                        .this);
                String date = format.format(c.getTime());
                ((EditText) view).setText(date);

            }
        });
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Tag suggestions start at 3 characters, and a typed ';' ends a chip. A picked suggestion is
     * appended to the chips already there and the whole list is written back: chips [a, b] plus a
     * pick of c gives [a, b, c].
     */
    private void setupTagsInput() {
        OpportunityTagAdapter adapter = new OpportunityTagAdapter(this,
                android.R.layout.simple_dropdown_item_1line);
        tagsInput.setThreshold(3);
        tagsInput.setAdapter(adapter);
        tagsInput.addChipTerminator(';', 0);
        tagsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TagOpportunity tag = (TagOpportunity) parent.getItemAtPosition(position);
                List<String> tags = tagsInput.getChipValues();
                tags.add(tag.getName());
                tagsInput.setText(tags);
            }
        });
    }


    /**
     * Each icon empties only its own field; priority, tags and the switch have no clear icon.
     */
    private void setupClearIcons() {
        clearOpportunityNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opportunityNameInput.setText("");
            }
        });

        clearPartnerNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                partnerNameInput.setText("");
            }
        });

        clearIndustryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                industryInput.setText("");
            }
        });

        clearPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneInput.setText("");
            }
        });

        clearPlaceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeInput.setText("");
            }
        });

        clearMinRevenueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minRevenueInput.setText("");
            }
        });

        clearMaxRevenueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maxRevenueInput.setText("");
            }
        });

        clearInitDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initDateInput.setText("");
            }
        });

        clearEndDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDateInput.setText("");
            }
        });
    }

    /**
     * Keeps isMyOpportunities equal to the switch state: turning it on makes the next buildFilter
     * send true.
     */
    private void setupMyOpportunitiesSwitch() {
        switchMyOpportunities.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView labeledSwitch, boolean isOn) {
                if (isOn) {
                    isMyOpportunities = true;
                } else {
                    isMyOpportunities = false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Applied on every resume, so the keyboard stays hidden whenever the screen comes back, not
     * just the first time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The lookup is cancelled at pause, stop and destroy; later calls do nothing when there is no
     * task or it has finished, so repeating them is harmless.
     */
    @Override
    protected void onPause() {
        cancelSearchTask();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        cancelSearchTask();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelSearchTask();
        super.onDestroy();
    }

    /**
     * cancel(true) allows the worker thread to be interrupted mid-request; after it, AsyncTask
     * calls onCancelled instead of onPostExecute, so the inputs are not filled.
     */
    private void cancelSearchTask() {
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
            searchTask.cancel(true);
    }


    /**
     * Fetches one opportunity by id off the main thread and copies its values into the activity's
     * inputs. It is static and holds the activity through a WeakReference, so a running task does
     * not keep a closed activity in memory. Each step that touches the activity first checks that
     * the reference is still live.
     */
    static class SearchOpportunityTask extends AsyncTask<Void, Void, Opportunity> {

        /**
         * Created for each run in doInBackground and set to null when the task ends, whether it
         * finished or was cancelled.
         */
        private OdooConnection client;

        private WeakReference<SearchOpportunitiesActivity> activityRef;
        private int opportunityId;

        public SearchOpportunityTask(SearchOpportunitiesActivity activity, int id) {
            this.activityRef = new WeakReference<>(activity);
            opportunityId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the opportunity with the matching id, or null when the task was cancelled, the
         * activity is gone or nothing matched. A connection error calls cancel(true) and returns
         * null, so onCancelled runs and no toast appears; only an empty result reaches
         * handleResult and shows the error toast. MalformedURLException and XMLRPCException are
         * reported to Crashlytics, ErrorResponseOdooException is not.
         */
        @Override
        protected Opportunity doInBackground(Void... params) {
            if (isCancelled()) return null;
            SearchOpportunitiesActivity activity = activityRef.get();
            if (activity != null) {
                Opportunity foundOpportunity = null;
                try {
                    client = new OdooConnection(activity.session.getUrlCrmOdoo(),
                            activity.session.getDatabaseName(), activity.session.getEmailLogin(),
                            activity.session.getPasswordLogin(), "object");
                    List<List<Object>> criteria = new ArrayList<>();
                    // One Odoo domain condition, as field, operator and value: id 42 gives [["id",
                    // "=", 42]].
                    List<Object> criterion = Arrays.<Object>asList("id", "=", opportunityId);
                    criteria.add(criterion);
                    // The opportunity's name is not requested, since the input already holds it
                    // from the chosen suggestion.
                    List<String> fields = Arrays.asList("partner_id", "partner_name", "industry_id",
                            "phone", "planned_revenue", "stage_id", "date_deadline",
                            "priority", "tag_ids");
                    List<Opportunity> result = OpportunityRepository.searchOpportunities(client,
                            activity.session.getUidOdoo(), criteria, fields, 0, 1,
                            "id asc", activity.session.getUidOdoo());
                    // First row, or null when the search came back empty; the activity's field is
                    // set here too, from the background thread.
                    foundOpportunity = result.size() > 0 ? result.get(0) : null;
                    activity.foundOpportunity = foundOpportunity;
                    return activity.foundOpportunity;
                } catch (ErrorResponseOdooException e) {
                    cancel(true);
                    return null;
                } catch (MalformedURLException | XMLRPCException e) {
                    Crashlytics.logException(e);
                    cancel(true);
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Opportunity opportunity) {
            handleResult(opportunity);
        }

        /**
         * Runs on the main thread after a lookup that was not cancelled. If the activity is still
         * alive it clears the activity's task field and the connection, then shows an error toast
         * for a null result or fills the inputs otherwise.
         */
        protected void handleResult(Opportunity opportunity) {
            super.onPostExecute(opportunity);
            SearchOpportunitiesActivity activity = activityRef.get();
            if (activity != null) {
                client = null;
                activity.searchTask = null;

                if (opportunity == null) {
                    Toast.makeText(activity, activity.getString(R.string
                            .error_get_opportunity_from_autocomplete_opportunity_name), Toast
                            .LENGTH_LONG).show();
                } else {
                    fillFields(opportunity, activity);
                }
            }
        }

        /**
         * Overwrites the inputs with the fetched values. Both revenue bounds get the planned
         * revenue and both date fields the deadline, so a filter built right after has equal
         * bounds, such as revenue 5000.0 giving min 5000.0 and max 5000.0. Industry, phone and
         * dates are left as they were when the fetched value is missing.
         */
        private void fillFields(Opportunity opportunity,
                                SearchOpportunitiesActivity activity) {
            String partnerName = opportunity.getPartnerName();
            if (partnerName != null) {
                activity.partnerNameInput.setText(partnerName);
            }
            // This second setText replaces the first, so only this expression decides the field:
            // the linked partner's name, else partner_name, else "". With no linked partner and
            // partner_name "ACME", the field shows "ACME".
            activity.partnerNameInput.setText(opportunity.getPartner() != null
                    ? opportunity.getPartner().getName()
                    : (partnerName == null ? "" : partnerName));
            PartnerIndustry industry = opportunity.getIndustry();
            if (industry != null && industry.getName() != null) {
                activity.industryInput.setText(industry.getName());
            }
            if (opportunity.getPhone() != null) {
                activity.phoneInput.setText(opportunity.getPhone());
            }
            activity.minRevenueInput.setText(String.valueOf(opportunity.getPlannedRevenue()));
            activity.maxRevenueInput.setText(String.valueOf(opportunity.getPlannedRevenue()));

            if (opportunity.getDateDeadline() != null) {
                String date = DateFormat.getDateFormat(activity).format(
                        opportunity.getDateDeadline().getTime());
                activity.initDateInput.setText(date);
                activity.endDateInput.setText(date);
            }
            // The priority value maps directly onto the rating bar's progress.
            activity.priorityRatingBar.setProgress(opportunity.getPriority());

            // Chips are replaced only when the opportunity has at least one tag; otherwise the
            // current chips stay.
            List<TagOpportunity> tagList = opportunity.getTags();
            if (tagList != null && tagList.size() > 0) {
                List<String> tags = new ArrayList<>();
                for (TagOpportunity t : tagList) {
                    tags.add(t.getName());
                }
                activity.tagsInput.setText(tags);
            }
        }


        /**
         * AsyncTask's default onCancelled(result) calls this no-argument form, so through
         * handleCancelled resetState runs twice per cancellation. That is harmless, because it
         * only clears references.
         */
        @Override
        protected void onCancelled() {
            resetState();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Opportunity opportunity) {
            handleCancelled(opportunity);
        }

        protected void handleCancelled(Opportunity fetchedOpportunity) {
            resetState();
            super.onCancelled(fetchedOpportunity);
        }

        /**
         * The identity check stops an older task from clearing a newer one: cancel A, start B, and
         * when A's onCancelled runs later it leaves searchTask = B.
         */
        private void resetState() {
            SearchOpportunitiesActivity activity = activityRef.get();
            if (activity != null && activity.searchTask == this) activity.searchTask = null;
            client = null;
        }
    }

    /**
     * An inner class, so it can reach the activity's adapter, client and fields. It resolves a
     * tapped place prediction to coordinates through getPlaceById, whose answer arrives
     * asynchronously in the completion listener.
     */
    class PlaceClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marked before the details request, so this flag is already true even if the lookup
            // later fails.
            placeSelected = true;
            final String placeId = placesAdapter.getPrediction(position).getPlaceId();

            Task<PlaceBufferResponse> placeResult = geoDataClient.getPlaceById(placeId);
            placeResult.addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
                @Override
                public void onComplete(Task<PlaceBufferResponse> task) {
                    try {
                        KeyboardUtils.hideKeyboard(SearchOpportunitiesActivity.this);
                        // Move the cursor back to the start of the text
                        placeInput.setSelection(0);
                        // A failure that raises RuntimeRemoteException is caught below: it shows a
                        // short toast, logs to Crashlytics and leaves placeLocation unchanged.
                        PlaceBufferResponse places = task.getResult();
                        if (places != null) {
                            Place place = places.get(0);
                            if (place != null)
                                placeLocation = new LatLng(place.getLatLng().latitude,
                                        place.getLatLng().longitude);
                            // A new LatLng is built from the place before this release, so nothing
                            // from the buffer is kept after the call.
                            places.release();
                        }
                    } catch (RuntimeRemoteException e) {
                        Toast.makeText(SearchOpportunitiesActivity.this,
                                getString(R.string.error_get_location_filters_opportunities),
                                Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }
}
