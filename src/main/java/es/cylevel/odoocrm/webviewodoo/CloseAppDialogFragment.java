/*
 * Shows a close-app dialog that the user cannot dismiss without choosing, and reports the chosen
 * button to the hosting activity. The host is stored as the listener in onAttach, called by the
 * two button handlers built in onCreateDialog, and cleared in onDetach. The host activity must
 * therefore implement CloseAppListener, or attaching the fragment fails.
 */
package es.cylevel.odoocrm.webviewodoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

import es.cylevel.odoocrm.R;

public class CloseAppDialogFragment extends DialogFragment {

    /**
     * Non-null only between onAttach and onDetach; the button handlers call it without a null
     * check.
     */
    CloseAppListener listener;


    public interface CloseAppListener {
        void onCloseConfirmed(DialogFragment dialog);
        void onCloseCancelled(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that does not implement the interface fails this cast; the exception is
            // logged and rethrown with a clearer message, which aborts the attachment.
            listener = (CloseAppListener) (Activity)context;
        }catch (ClassCastException e){
            Crashlytics.logException(e);
            throw new ClassCastException(context.toString() + " must implement CloseAppListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(),R.style.MyDialogCloseAppTheme);
        mBuilder.setMessage(R.string.dialog_close_app_title)
               .setPositiveButton(R.string.dialog_close_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        listener.onCloseConfirmed(CloseAppDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.dialog_close_app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCloseCancelled(CloseAppDialogFragment.this);
                    }
                });
        AlertDialog mDialog = mBuilder.create();
        // Both calls are needed: setCancelable stops the back key from closing the fragment's
        // dialog, and setCanceledOnTouchOutside stops taps outside it, so only the two buttons can
        // close it.
        setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    @Override
    public void onDetach(){
        listener = null;
        super.onDetach();
    }
}
