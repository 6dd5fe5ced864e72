/*
 * Shows a date picker dialog that starts on the current date and passes the chosen date to the
 * listener given to newInstance, which must be used so the listener is set before onCreateDialog
 * runs.
 */
package es.cylevel.odoocrm.uicomponents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog opened on today's date; the chosen date goes to the given listener.
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Kept only as a field, not in the fragment arguments, so a fragment the framework recreates
     * through the no-argument constructor has a null listener.
     */
    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based, which is the numbering DatePickerDialog expects, so it is
        // passed unchanged.
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), listener, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }
}
