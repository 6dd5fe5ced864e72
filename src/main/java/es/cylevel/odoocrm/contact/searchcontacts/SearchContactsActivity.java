/*
 * Lets the user build a contact search filter and hands it back to the calling screen as a
 * ContactSearchParams extra. Two of the fields autocomplete from the Odoo server and one from
 * Google Places, alongside a radius seek bar, a contact-type spinner and an open-opportunities
 * switch. Picking a contact starts PartnerLoaderTask, which fetches that contact, fills the other
 * fields and locks them. Picking a place resolves its coordinates asynchronously, and any later
 * edit of the place text discards them. The listeners, validateFilters and buildFilters share
 * selectedPlaceLocation, placeChosen, selectedPartner and partnerTask, and filters passed in on
 * launch are restored once every view is set up.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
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
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.map.LocationHelper;
import es.cylevel.odoocrm.map.PlacesAutocompleteAdapter;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerIndustry;
import es.cylevel.odoocrm.models.PartnerRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.uicomponents.DelayAutoCompleteTextView;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.KeyboardUtils;
import es.cylevel.odoocrm.utils.PermissionHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchContactsActivity extends AppCompatActivity {

	private AppPreferences session;

	private DelayAutoCompleteTextView partnerNameInput;
	private DelayAutoCompleteTextView industryInput;
	private EditText phoneInput;
	private AutoCompleteTextView placeInput;
	private IndicatorSeekBar radiusSeekBar;
	private TextView radiusLabel;
	private Spinner customerTypeSpinner;
	private ArrayAdapter<ContactTypeFilter> customerTypeAdapter;
	private LabeledSwitch openOpportunitiesSwitch;

	/**
	 * Coordinates of the tapped Places suggestion. Null until its lookup succeeds, and reset by
	 * any text change in placeInput.
	 */
	private LatLng selectedPlaceLocation;
	/**
	 * Device position delivered later by the LocationHelper callback. Stays null if permission was
	 * missing or no location arrived.
	 */
	private LatLng currentLocation;
	/**
	 * Set when a contact is picked from the name suggestions. While set, validateFilters accepts
	 * place text that has no coordinates.
	 */
	private Partner selectedPartner;
	/**
	 * True as soon as a place suggestion is tapped, even before its coordinates arrive;
	 * buildFilters counts it as a set filter.
	 */
	private boolean placeChosen;

	private GeoDataClient geoDataClient;
	private PlacesAutocompleteAdapter placesAdapter;
	/**
	 * The running contact lookup, or null once it has finished or been cancelled.
	 */
	private PartnerLoaderTask partnerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contacts);
		session = AppPreferences.getInstance(getApplicationContext());
		// requestLocation returns null here. Any location reaches currentLocation later, through
		// its callback.
		currentLocation = requestLocation();
		setupToolbar();
		// Views must be bound before the setup methods below use them. setupCustomerTypes must
		// precede restoreFilters, which looks up the spinner position in customerTypeAdapter.
		bindViews();
		setupRadiusSeekBar();
		setupClearButtons();
		setupIndustryInput();
		setupPartnerInput();
		setupPlaceInput();
		setupCustomerTypes();
		restoreFilters();
	}

	private void bindViews() {
		partnerNameInput = findViewById(R.id.partnerNameFilterPartners);
		industryInput = findViewById(R.id.industryNameFilterPartners);
		phoneInput = findViewById(R.id.phoneFilterPartners);
		placeInput = findViewById(R.id.placeFilterPartners);
		radiusSeekBar = findViewById(R.id.seekBarRadiusFilterPartner);
		radiusLabel = findViewById(R.id.textViewRadiusPartnerFilter);
		customerTypeSpinner = findViewById(R.id.customerTypeSpinnerFilterPartners);
		openOpportunitiesSwitch = findViewById(R.id.contacts_with_open_opportunities_switch);
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbarFilterPartners);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves like Back, so the screen closes without setting RESULT_OK.
		onBackPressed();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_toolbar_filter_partners, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.icon_apply_partner_filter_toolbar:
				if (!validateFilters()) {
					return true;
				}
				// The launching intent is reused as the result and carries the filter under
				// "filterPartner". buildFilters returns null when nothing is set, so the caller
				// can receive a null extra.
				Intent result = getIntent();
				result.putExtra("filterPartner", buildFilters());
				setResult(RESULT_OK, result);
				finish();
				return true;
			case R.id.icon_delete_partner_filter_toolbar:
				// clearFilters resets the values and the place state. enableFields then unlocks
				// any fields a picked contact had locked, empties the phone and restores the name
				// colour.
				clearFilters();
				enableFields();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean validateFilters() {
		// Typed place text needs a picked suggestion unless it came from a chosen contact. A
		// tapped suggestion whose lookup is still pending or failed counts as unpicked. For
		// example, typing "Soria" without tapping a suggestion fails the first check. Tapping a
		// suggestion but leaving the radius at 0 fails the second check.
		if (selectedPlaceLocation == null && !placeInput.getText().toString().isEmpty() &&
				selectedPartner == null) {
			Toast.makeText(this, getString(R.string.required_place_suggested_by_Google_search_contacts),
					Toast.LENGTH_LONG).show();
			return false;
		} else if ( selectedPlaceLocation != null && radiusSeekBar.getProgress() == 0) {
			Toast.makeText(this, getString(R.string.required_distance_search_contacts),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private ContactSearchParams buildFilters() {
		String partnerName = partnerNameInput.getText().toString();
		String partnerIndustry = industryInput.getText().toString();
		String phoneContact = phoneInput.getText().toString();
		ContactTypeFilter selectedContactType = (ContactTypeFilter) customerTypeSpinner.getSelectedItem();
		// With every filter at its default (empty texts, no place tapped, radius 0, type ALL,
		// switch off) the result is null, meaning no filtering.
		if (partnerName.isEmpty() && partnerIndustry.isEmpty() && !placeChosen && phoneContact.isEmpty() &&
				radiusSeekBar.getProgress() == 0 && selectedContactType != null &&
				selectedContactType.getType() == ContactTypeFilter.ContactType.ALL &&
				!openOpportunitiesSwitch.isOn()) {
			return null;
		}
		ContactSearchParams contactSearchParams = new ContactSearchParams();
		contactSearchParams.setPartnerName(partnerName);
		contactSearchParams.setIndustryName(partnerIndustry);
		contactSearchParams.setPhone(phoneContact);
		contactSearchParams.setPlace(placeInput.getText().toString());
		// The location comes from the picked place first, then the device position, then a fixed
		// coordinate written in the code.
		if (selectedPlaceLocation != null) {
			contactSearchParams.setUserLocation(selectedPlaceLocation);
		} else if (currentLocation != null) {
			contactSearchParams.setUserLocation(currentLocation);
		} else {
			contactSearchParams.setUserLocation(new LatLng(42.4557282, -2.4648865));
		}
		// Progress is passed as is; 0 stands for any distance, matching the label that
		// setupRadiusSeekBar shows.
		contactSearchParams.setDistance(radiusSeekBar.getProgress());
		contactSearchParams.setContactTypeFilter(selectedContactType);
		contactSearchParams.setContactType(selectedContactType.getType());
		contactSearchParams.setWithOpenOpportunities(openOpportunitiesSwitch.isOn());
		return contactSearchParams;
	}

	private LatLng requestLocation() {
		LatLng result = null;
		// Without fine-location permission, it only asks for it, with request code 1, and makes no
		// location request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			PermissionHelper.requestPermission(this, 1,
					Manifest.permission.ACCESS_FINE_LOCATION, true);
		} else {
			LocationHelper.requestLastLocation(this, new LocationHelper.LocationCallback() {
				@Override
				public void onLocationReceived(LatLng location) {
					currentLocation = location;
				}
			});
		}
		return result;
	}

	private void clearFilters() {
		partnerNameInput.setText("");
		industryInput.setText("");
		placeInput.setText("");
		radiusSeekBar.setProgress(0.0f);
		radiusLabel.setText(R.string.a_cualquier_distancia);
		selectedPartner = null;
		// Cancelling stops a pending lookup from refilling the fields that were just cleared,
		// because a cancelled AsyncTask skips onPostExecute.
		cancelPartnerTask();
		openOpportunitiesSwitch.setOn(false);
		customerTypeSpinner.setSelection(0);
		selectedPlaceLocation = null;
		placeChosen = false;
	}

	private void setupRadiusSeekBar() {
		// The initial 0 progress gets the "any distance" label here, as onSeeking gives it while
		// dragging.
		if (radiusSeekBar.getProgress() == 0) {
			radiusLabel.setText(R.string.a_cualquier_distancia);
		}
		radiusSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				if (seekParams.progress == 0) {
					radiusLabel.setText(R.string.a_cualquier_distancia);
				} else {
					// Any non-zero progress fills the seekbar_distance format; at 25 the number
					// "25" is put into that string.
					radiusLabel.setText(String.format(getResources().getString(R.string.seekbar_distance),
							String.valueOf(seekParams.progress)));
				}
			}

			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
		});
	}

	private void setupClearButtons() {
		// Clearing the name also cancels the chosen partner's lookup, and unlocks and empties the
		// fields that were filled from it.
		findViewById(R.id.ic_delete_partner_name_filters).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				partnerNameInput.setText("");
				enableFields();
				// clearFilters empties the name again and resets everything else, so this click
				// leaves the whole form at its defaults.
				clearFilters();
				selectedPartner = null;
			}
		});

		findViewById(R.id.ic_delete_partner_industry_filters).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				industryInput.setText("");
				// Each of these three buttons drops selectedPartner, so place text must again come
				// from a picked suggestion to pass validateFilters.
				selectedPartner = null;
			}
		});

		findViewById(R.id.ic_delete_phone_filters).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneInput.setText("");
				selectedPartner = null;
			}
		});

		findViewById(R.id.ic_delete_place_filters).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeInput.setText("");
				selectedPartner = null;
			}
		});
	}

	private void setupIndustryInput() {
		// Industry suggestions are fetched only once at least 4 characters have been typed.
		industryInput.setThreshold(4);
		industryInput.setAdapter(new IndustryAdapter(this));
		industryInput.setLoadingIndicator(findViewById(R.id.pb_loading_indicator_industry));
		industryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				KeyboardUtils.hideKeyboard(SearchContactsActivity.this);
				PartnerIndustry selectedIndustry = (PartnerIndustry) adapterView.getItemAtPosition(position);
				// Only the chosen industry's name is kept, as the field's text.
				industryInput.setText(selectedIndustry.getName());
			}
		});
	}

	private void setupPartnerInput() {
		// Contact names are fetched only after 5 characters.
		partnerNameInput.setThreshold(5);
		partnerNameInput.setAdapter(new PartnerNameAdapter(this));
		partnerNameInput.setLoadingIndicator(findViewById(R.id.pb_loading_indicator_partner));
		partnerNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				//Necesito cogr el nombre del contacto, su industria, su telefono y su ciudad
				KeyboardUtils.hideKeyboard(SearchContactsActivity.this);
				// The picked record only holds what the name search returned, so
				// loadPartnerDetails fetches the rest. The fields are locked at once, before that
				// fetch ends.
				selectedPartner = (Partner) adapterView.getItemAtPosition(position);
				partnerNameInput.setText(selectedPartner.getName());
				loadPartnerDetails(selectedPartner);
				disableFieldsForPartner();
			}
		});
	}

	private void disableFieldsForPartner() {
		// Locks every filter except the name, since their values now come from the contact;
		// enableFields reverses this.
		findViewById(R.id.layoutContainerAutoCompletePartnerIndustry).setEnabled(false);
		findViewById(R.id.layoutContainerPhonePartner).setEnabled(false);
		findViewById(R.id.layoutContainerAutoCompletePlace).setEnabled(false);
		industryInput.setEnabled(false);
		phoneInput.setEnabled(false);
		placeInput.setEnabled(false);
		radiusSeekBar.setEnabled(false);
		industryInput.setHorizontallyScrolling(true);
		customerTypeSpinner.setEnabled(false);
		openOpportunitiesSwitch.setEnabled(false);
	}

	private void enableFields() {
		findViewById(R.id.layoutContainerAutoCompletePartnerIndustry).setEnabled(true);
		findViewById(R.id.layoutContainerPhonePartner).setEnabled(true);
		findViewById(R.id.layoutContainerAutoCompletePlace).setEnabled(true);
		industryInput.setEnabled(true);
		// Re-enabling also empties industry, phone and place, dropping whatever a contact lookup
		// wrote into them.
		industryInput.setText("");
		phoneInput.setEnabled(true);
		phoneInput.setText("");
		placeInput.setEnabled(true);
		placeInput.setText("");
		radiusSeekBar.setEnabled(true);
		// Undoes the green colour that PartnerLoaderTask.onPreExecute set on the name.
		partnerNameInput.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
		customerTypeSpinner.setEnabled(true);
		openOpportunitiesSwitch.setEnabled(true);
	}

	private void loadPartnerDetails(Partner partner) {
		// Cancelling first keeps an older, slower lookup from overwriting the newer contact's
		// fields.
		cancelPartnerTask();
		partnerTask = new PartnerLoaderTask(this, partner.getId());
		partnerTask.execute();
	}

	static class PartnerLoaderTask extends AsyncTask<Void, Void, Partner> {
		/**
		 * A weak reference lets a closed activity be collected while the task runs; each callback
		 * checks get() and does nothing when it is null.
		 */
		private WeakReference<SearchContactsActivity> activityRef;
		private OdooConnection client;
		private int partnerId;
		private String errorMessage;

		public PartnerLoaderTask(SearchContactsActivity activity, int partnerId) {
			this.activityRef = new WeakReference<>(activity);
			this.partnerId = partnerId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SearchContactsActivity activity = activityRef.get();
			if (activity != null) {
				// The name stays green until enableFields resets its colour.
				activity.partnerNameInput.setTextColor(ContextCompat.getColor(activity, R.color.green_odoo));
				activity.openOpportunitiesSwitch.setOn(false);
			}
		}

		@Override
		protected Partner doInBackground(Void... voids) {
			// Catches a cancel that arrived before the worker thread started.
			if (isCancelled()) {
				return null;
			}
			SearchContactsActivity activity = activityRef.get();
			Partner result = null;
			if (activity != null) {
				try {
					client = new OdooConnection(
							activity.session.getUrlCrmOdoo(),
							activity.session.getDatabaseName(),
							activity.session.getEmailLogin(),
							activity.session.getPasswordLogin(),
							"object");
					List<List<Object>> domain = new ArrayList<>();
					// Odoo ANDs the two terms, so a contact that is not active = true yields no
					// result, and the error toast follows.
					domain.add(Arrays.asList("id", "=", partnerId));
					domain.add(Arrays.asList("active", "=", true));
					// Fetches the name plus only the fields that onPostExecute copies into the
					// form.
					List<String> fields = Arrays.asList("name", "industry_id", "street", "city", "phone");
					List<Partner> partners = PartnerRepository.searchPartners(client,
							activity.session.getUidOdoo(), domain, fields, 0, 0, "");
					// An empty result leaves result null, which onPostExecute reports as an error.
					if (partners.size() > 0) {
						result = partners.get(0);
					}
				} catch (ErrorResponseOdooException e) {
					// The message only marks that a failure happened; the toast shows a fixed
					// string.
					errorMessage = e.getMessage();
				} catch (MalformedURLException | XMLRPCException e) {
					// Transport errors are logged, and onPostExecute shows the same error as for
					// a server error.
					errorMessage = "";
					Crashlytics.logException(e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Partner partner) {
			super.onPostExecute(partner);
			client = null;
			SearchContactsActivity activity = activityRef.get();
			if (activity != null) {
				// The task clears its own slot, so cancelPartnerTask ignores it afterwards.
				activity.partnerTask = null;
				// A missing contact and either kind of caught exception all end in this toast.
				if (partner == null || errorMessage != null) {
					Toast.makeText(activity,
							activity.getString(R.string.error_get_contact_all_data_autocomplete_name_contact_filter),
							Toast.LENGTH_LONG).show();
				} else {
					// A null industry or phone leaves that field unchanged.
					if (partner.getPartnerIndustry() != null) {
						activity.industryInput.setText(partner.getPartnerIndustry().getName());
					}
					if (partner.getPhone() != null) {
						activity.phoneInput.setText(partner.getPhone());
					}
					// Only text is set here, and setting it drops any picked place's coordinates
					// (see setupPlaceInput). validateFilters accepts this text because
					// selectedPartner is set.
					activity.placeInput.setText(String.format(activity.getResources()
								.getString(R.string.autocomplete_place_direction),
							partner.getCity(), partner.getStreet()));
					// The radius goes back to 0 while the bar stays locked. With distance 0,
					// restoreFilters later will not treat the contact's address text as a picked
					// place.
					activity.radiusSeekBar.setProgress(0.0f);
					activity.radiusLabel.setText(R.string.a_cualquier_distancia);
				}
			}
		}

		/**
		 * The default onCancelled(Result) calls onCancelled(), so clearTaskReference may run twice; it
		 * only nulls references, so repeating it changes nothing.
		 */
		@Override
		protected void onCancelled() {
			clearTaskReference();
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Partner partner) {
			clearTaskReference();
			super.onCancelled(partner);
		}

		/**
		 * Nulling the activity's reference means cancelPartnerTask never acts on a task that has
		 * already ended. It is nulled only while it still holds this task, not a newer one.
		 */
		private void clearTaskReference() {
			SearchContactsActivity activity = activityRef.get();
			if (activity != null && activity.partnerTask == this) {
				activity.partnerTask = null;
			}
			client = null;
		}
	}


	private void setupPlaceInput() {
		// Taps go to PlaceSelectedListener, which resolves the coordinates of the chosen place.
		placeInput.setOnItemClickListener(new PlaceSelectedListener());
		// Any change of the text drops the picked place. A tapped suggestion sets its text before
		// PlaceSelectedListener runs, so only the current text's suggestion keeps coordinates.
		placeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				selectedPlaceLocation = null;
				placeChosen = false;
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		geoDataClient = Places.getGeoDataClient(this);
		// The ES country code limits suggestions to Spain.
		AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
				.setCountry("ES").build();
		final LatLngBounds bounds = new LatLngBounds(
				new LatLng(-40, -168), new LatLng(71, 136));
		placesAdapter = new PlacesAutocompleteAdapter(this, geoDataClient,
				bounds, typeFilter);
		placeInput.setAdapter(placesAdapter);
	}

	class PlaceSelectedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Set at once, before coordinates are known. Until the lookup succeeds,
			// selectedPlaceLocation stays null.
			placeChosen = true;
			final String placeId = placesAdapter.getPrediction(position).getPlaceId();

			// The lookup is asynchronous; the listener below runs when it completes.
			Task<PlaceBufferResponse> placeResult = geoDataClient.getPlaceById(placeId);
			placeResult.addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
				@Override
				public void onComplete(Task<PlaceBufferResponse> task) {
					// If the lookup fails, selectedPlaceLocation stays unset (the suggestion's text
					// dropped the previous one) and the error is shown and logged.
					try {
						// Updating UI
						KeyboardUtils.hideKeyboard(SearchContactsActivity.this);
						// Puts the cursor at the start so the beginning of a long address is
						// visible.
						placeInput.setSelection(0);
						PlaceBufferResponse places = task.getResult();
						if (places != null) {
							// Only the first place in the buffer is used.
							Place place = places.get(0);
							if (place != null) {
								selectedPlaceLocation = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
							}
							// The buffer is released after its coordinates have been copied into a
							// new LatLng.
							places.release();
						}
					} catch (RuntimeRemoteException e) {
						Toast.makeText(SearchContactsActivity.this,
								getString(R.string.error_get_location_filters_contact),
								Toast.LENGTH_SHORT).show();
						Crashlytics.logException(e);
					}
				}
			});
		}
	}

	private void setupCustomerTypes() {
		// The order of this list sets the spinner positions; clearFilters selects position 0.
		List<ContactTypeFilter> contactTypes = ContactTypeFilterList.createAll(this);
		customerTypeAdapter = new ArrayAdapter<>(this,
				R.layout.spinner_item_customer_type_filter_search_contacts, contactTypes);
		customerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customerTypeSpinner.setAdapter(customerTypeAdapter);
	}

	private void restoreFilters() {
		// Filters from an earlier search, passed by the caller; absent on a first search.
		ContactSearchParams contactFilters = getIntent().getParcelableExtra("previous_contact_filters");
		if (contactFilters != null) {
			String contactName, contactIndustry, contactPhone, contactPlace;
			// Null strings become empty ones, so the fields and the isEmpty check below never see
			// null.
			contactName = contactFilters.getPartnerName() == null ? "" : contactFilters.getPartnerName();
			partnerNameInput.setText(contactName);
			contactIndustry = contactFilters.getIndustryName() == null ? "" : contactFilters.getIndustryName();
			industryInput.setText(contactIndustry);
			contactPhone = contactFilters.getPhone() == null ? "" : contactFilters.getPhone();
			phoneInput.setText(contactPhone);
			contactPlace = contactFilters.getPlace() == null ? "" : contactFilters.getPlace();
			// setText fires the place watcher, which nulls the coordinates, so they can only be
			// restored after this line.
			placeInput.setText(contactPlace);
			// A place handed back with a radius was a picked suggestion, and its coordinates
			// went back as the location.
			if (!contactPlace.isEmpty() && contactFilters.getDistance() > 0) {
				selectedPlaceLocation = contactFilters.getUserLocation();
				placeChosen = true;
			}
			// getPosition finds the saved filter by equals in the adapter's list.
			customerTypeSpinner.setSelection(customerTypeAdapter
					.getPosition(contactFilters.getContactTypeFilter()));
			if (contactFilters.isWithOpenOpportunities()) {
				openOpportunitiesSwitch.setOn(true);
			}
			// The saved distance is cast to the float that the seek bar takes.
			radiusSeekBar.setProgress((float) contactFilters.getDistance());
		}
	}

	private void cancelPartnerTask() {
		// A task that is absent or finished is left alone. cancel(true) may interrupt the worker
		// thread, and a cancelled task never reaches onPostExecute.
		if (partnerTask != null && partnerTask.getStatus() != AsyncTask.Status.FINISHED) {
			partnerTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen resumes, instead of letting it open
		// on the first text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
