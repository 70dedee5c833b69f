/*
 * Installs an offered update, but first checks whether the app may install packages. If it may
 * not, it shows a dialog whose button opens the system settings screen for that permission, and it
 * stops there. Otherwise it downloads the APK through Store.downloadUpdate into the cache while a
 * progress dialog follows the percent callback. When the download ends, a non-null error is shown
 * in a dialog and a null one means success, so the file is handed to the system installer as a
 * FileProvider content URI.
 */
package com.cyronix.messenger.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;

import java.io.File;

/**
 * Installs the update the server offers: the APK is downloaded (with progress, checked by the Store)
 * and handed to the system installer. Android first needs the app's permission to install packages.
 */
public final class Updater {
    private Updater() {
    }

    /** Under cacheDir/share, the folder the FileProvider serves. */
    private static final String APK = "share/update.apk";

    public static void start(Activity activity) {
        // Granting the permission in settings does not resume this method, so the user has to
        // start the update again afterwards.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.update_allow_install)
                    .setPositiveButton(R.string.update_action, (d, w) -> activity.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        File target = new File(activity.getCacheDir(), APK);
        // The share folder may not exist yet, and the download writes into it.
        target.getParentFile().mkdirs();

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Views.dp(activity, 24);
        content.setPadding(pad, Views.dp(activity, 8), pad, 0);
        TextView text = new TextView(activity);
        text.setText(activity.getString(R.string.update_downloading_percent, 0));
        content.addView(text);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 lets the percent from the callback go straight into setProgress.
        bar.setMax(100);
        content.addView(bar);
        // The dialog cannot be cancelled, so it stays up until the completion callback dismisses
        // it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_downloading)
                .setView(content)
                .setCancelable(false)
                .show();

        // The first callback gets progress percents and the second gets the outcome, where null
        // means the file is complete.
        Store.get().downloadUpdate(target, percent -> {
            bar.setProgress(percent);
            text.setText(activity.getString(R.string.update_downloading_percent, percent));
        }, error -> {
            dialog.dismiss();
            // No further dialog or activity is started from an activity that is already finishing.
            if (activity.isFinishing()) return;
            if (error != null) {
                new MaterialAlertDialogBuilder(activity)
                        .setMessage(activity.getString(R.string.update_failed, error))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            // The authority must match the FileProvider the app declares, which is the package
            // name plus ".files"; otherwise getUriForFile fails.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", target);
            // The installer gets read access to the content URI only through this flag.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        });
    }
}
