/*
 * Helps activities obtain the location permission and a working GPS. requestPermission asks the
 * system directly, or, when Android says a rationale is due, first shows LocationPermissionDialog,
 * whose OK button makes the request. The activity's permission-result callback can then use
 * isPermissionGranted to read the outcome, and PermissionDeniedDialog can explain a refusal. Both
 * dialogs store a shouldFinish flag in their arguments; if it is still set on dismissal, they show
 * a toast and finish the host activity. showGpsDialogIfDisabled separately offers to open the
 * location settings when the GPS provider is off.
 */
package es.cylevel.odoocrm.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import es.cylevel.odoocrm.R;

public abstract class PermissionHelper {


    /**
     * requestCode is handed back to the activity's permission-result callback. On the rationale
     * path the dialog always requests ACCESS_FINE_LOCATION, whichever permission was passed in.
     */
    public static void requestPermission(AppCompatActivity activity, int requestCode,
                                         String permission, boolean shouldFinish) {

        // This is true after the user has denied the permission once without choosing not to be
        // asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            LocationPermissionDialog.newInstance(requestCode, shouldFinish)
                    .show(activity.getSupportFragmentManager(), "Permisos");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Scans the parallel arrays from the permission-result callback, and the first matching name
     * decides the result. For example, with names [CAMERA, ACCESS_FINE_LOCATION] and results
     * [GRANTED, DENIED], asking about ACCESS_FINE_LOCATION stops at index 1 and returns false. A
     * name that is absent, or empty arrays, also give false.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static void showGpsDialogIfDisabled(LocationManager locationManager, final Context context) {

        // Only the GPS provider is checked, so network-based location being on does not count as
        // enabled.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGpsEnabled) {

            AlertDialog.Builder gpsAlertDialogBuilder =
                    new AlertDialog.Builder(context)
                            .setTitle("Configuración")
                            .setMessage("El GPS está desactivado. ¿Deseas acceder al menú de configuración para activarlo?");
            gpsAlertDialogBuilder.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NEW_TASK is set because context may not be an Activity, and starting an
                    // activity from a non-activity context needs that flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            });
            // Cancel only closes the dialog. GPS stays off and the caller is not told.
            gpsAlertDialogBuilder.setNegativeButton(R.string.dialog_close_app_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // When GPS is already on, nothing is shown.
            gpsAlertDialogBuilder.show();
        }

    }

    /**
     * Rationale dialog shown before asking again for fine location.
     */
    public static class LocationPermissionDialog extends DialogFragment {

        /**
         * Read back from the arguments in onCreateDialog, so the value is restored after the
         * fragment is recreated.
         */
        private boolean shouldFinish = false;

        /**
         * The values travel in the arguments bundle rather than in constructor parameters, so they
         * survive the framework recreating the fragment.
         */
        public static LocationPermissionDialog newInstance(int requestCode, boolean shouldFinish) {

            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putBoolean("finish", shouldFinish);

            LocationPermissionDialog fragment = new LocationPermissionDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle bundle = getArguments();
            final int requestCode = bundle.getInt("requestCode");
            shouldFinish = bundle.getBoolean("finish");

            return new AlertDialog.Builder(getActivity())
                    .setMessage("La aplicación necesita permiso para la localización de tu dispositivo para mostrarte " +
                            "tus clientes")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                            // Clearing the flag means that closing the dialog after OK leaves the
                            // activity running. Cancel, back or tapping outside leave the flag
                            // set, so onDismiss finishes the activity when shouldFinish was
                            // requested.
                            shouldFinish = false;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Runs on every dismissal path. Only the OK button in onCreateDialog clears the flag
            // first.
            if (shouldFinish) {
                Toast.makeText(getActivity(), "Permiso ubicación denegado", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Explains that location permission is off. It has only an OK button, so when shouldFinish is
     * true, every way of closing it finishes the activity.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private boolean shouldFinish = false;

        public static PermissionDeniedDialog newInstance(boolean shouldFinish) {

            Bundle args = new Bundle();
            args.putBoolean("finish", shouldFinish);

            PermissionDeniedDialog fragment = new PermissionDeniedDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            Bundle bundle = getArguments();
            // Unlike LocationPermissionDialog, nothing ever clears this flag after it is read.
            shouldFinish = bundle.getBoolean("finish");

            return new AlertDialog.Builder(getActivity())
                    .setMessage("Tu dispositivo tiene el permiso de localización desactivado. La aplicación lo necesita " +
                            "para mostrarte tus clientes ")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (shouldFinish) {
                Toast.makeText(getActivity(), "Permiso ubicación denegado", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }


}
