package org.cytaren.carservice.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Builders for the app's alert dialogs.
 */
public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * The context must be an activity using an AppCompat theme.
     */
    public static AlertDialog.Builder getDefaultBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showOkDialog(Context context, @StringRes int messageResId) {
        getDefaultBuilder(context)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
