/*
 * Supplies place suggestions to an auto-complete text field from a Places GeoDataClient. When the
 * widget filters, performFiltering calls fetchPredictions, which sends the typed text with the
 * bounds and AutocompleteFilter set in the constructor and then waits for the answer.
 * publishResults swaps the returned list into predictions and tells the view to redraw. getView
 * shows each prediction as two lines, primary and secondary text, and convertResultToString turns
 * a chosen prediction into its full text.
 */
package es.cylevel.odoocrm.map;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import es.cylevel.odoocrm.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adapter whose rows come from the predictions list that its filter fills. getCount, getItem and
 * getView read predictions, which stays empty until a filter publishes a non-empty result.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * One shared span is passed to getPrimaryText and getSecondaryText, which apply it to the
     * parts of the text that match the typed query.
     */
    private static final CharacterStyle BOLD_STYLE = new StyleSpan(Typeface.BOLD);

    /**
     * The client, bounds and filter are set once in the constructor and passed unchanged to every
     * prediction request.
     */
    private GeoDataClient geoDataClient;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    /**
     * publishResults replaces this list as a whole, and an empty or failed result leaves the
     * previous list in place.
     */
    private ArrayList<AutocompletePrediction> predictions = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        // Because this returns the prediction itself, convertResultToString receives an
        // AutocompletePrediction when a row is chosen.
        return getPrediction(position);
    }

    public PlacesAutocompleteAdapter(Context context, GeoDataClient geoDataClient, LatLngBounds bounds, AutocompleteFilter filter) {
        // The two-line system layout supplies both text1 and text2, which getView fills; text1 is
        // also the view ArrayAdapter writes into.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.geoDataClient = geoDataClient;
        this.bounds = bounds;
        this.filter = filter;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction getPrediction(int position) {
        // Throws IndexOutOfBoundsException for any position that is not below getCount.
        return predictions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or reuses the row and sets text1 from getItem; both texts are then
        // overwritten below with the styled prediction text.
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getPrediction(position);

        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);
        textView1.setText(item.getPrimaryText(BOLD_STYLE));
        textView2.setText(item.getSecondaryText(BOLD_STYLE));

        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; the framework runs performFiltering on a worker
        // thread and publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                // A null constraint skips the request and yields an empty list with count 0.
                if (constraint != null) {
                    filterData = fetchPredictions(constraint);
                }
                results.values = filterData;
                // fetchPredictions returns null when there is no result or reading it fails, so
                // the count falls back to 0.
                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces predictions; otherwise the view is told its
                // data is invalid.
                if ((results != null) && (results.count > 0)) {
                    predictions = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // getFullText(null) gives the whole place text without any span, and this
                    // becomes the text for the chosen row.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    // Blocks until the prediction request finishes, so it must run off the main thread
    private ArrayList<AutocompletePrediction> fetchPredictions(CharSequence constraint) {
        Task<AutocompletePredictionBufferResponse> results = geoDataClient.getAutocompletePredictions(constraint.toString(), bounds, filter);
        try {
            // Errors are logged here. A failed request's result is still read below, while a
            // timeout or an interruption leaves no result to read.
            Tasks.await(results, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Crashlytics.logException(e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!results.isComplete()) return null;
        }
        try {
            // freezeAndClose copies each prediction out of the buffer and releases the buffer, so
            // the returned list outlives the response.
            return DataBufferUtils.freezeAndClose(results.getResult());
        } catch (RuntimeExecutionException e) {
            // A request that completed with a failure lands here because getResult throws; a short
            // error toast is shown and null is returned.
            Toast.makeText(this.getContext(), R.string.error_get_autocomplete_places, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
            return null;
        }
    }

}
