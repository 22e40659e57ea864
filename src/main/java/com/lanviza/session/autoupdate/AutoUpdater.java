/*
 * Offers an app update through a dialog and installs it. setUpdateInfo supplies the version and
 * download URL, and showDialog presents the choice on an activity. One button finishes with LATER;
 * the other downloads the file to the cache directory and starts the package installer. The
 * listener hears when the download starts and ends, gets exactly one onUpdateFinished call with
 * the outcome, and may add intent flags.
 */
package com.lanviza.session.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import com.lanviza.core.network.Endpoint;
import com.lanviza.library.http.ResponseCallback;
import java.io.File;
import org.json.JSONObject;

public class AutoUpdater {
    public interface Listener {
        void onUpdateFinished(int type);

        void onDownloadStarted();

        void onDownloadCompleted();

        Integer getFlags();
    }

    /**
     * Distinct bit values: 1, 2 and 4.
     */
    public static final int DOWNLOAD_FAILED = 1, LATER = 2, INSTALL_STARTED = 4;
    private final Listener listener;
    private String newVersion, url;
    private AlertDialog dialog;
    // stays true while a paused activity hides the dialog: the next resumed one shows it
    private boolean showing;

    public AutoUpdater(Listener l) {
        listener = l;
    }

    /**
     * True from showDialog until a button outcome, including while no activity holds the dialog.
     */
    public boolean isDialogShowing() {
        return showing;
    }

    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    /**
     * With a null activity, only the intent to show is recorded. Any earlier dialog is dismissed
     * before a new one is built, so two never stack.
     */
    public void showDialog(Activity a, ActivityInfo i) {
        showing = true;
        if (a == null) return;
        dismissDialog();
        // The application context is kept for the download and install, so they do not depend on
        // the activity that showed the dialog.
        Context c = a.getApplicationContext();
        // The dialog is not cancelable, so it closes only through one of its buttons.
        dialog =
                new AlertDialog.Builder(a)
                        .setTitle("Update")
                        .setMessage("Version " + newVersion + " is available.")
                        .setCancelable(false)
                        .setNegativeButton("Later", (d, w) -> finish(LATER))
                        .setPositiveButton("Update", (d, w) -> download(c))
                        .show();
    }

    /**
     * Missing fields become null. Call this before showDialog so the message and the download have
     * values.
     */
    public void setUpdateInfo(JSONObject d) {
        newVersion = d.optString("newVersion", null);
        url = d.optString("downloadUrl", null);
    }

    public String getNewVersion() {
        return newVersion;
    }

    private void finish(int type) {
        showing = false;
        listener.onUpdateFinished(type);
    }

    private void download(Context c) {
        showing = false;
        listener.onDownloadStarted();
        // The file is always update.apk in the cache directory, so a later download replaces the
        // earlier one.
        File f = new File(c.getCacheDir(), "update.apk");
        new Endpoint(url)
                .download(
                        url,
                        f,
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(String path) {
                                listener.onDownloadCompleted();
                                // NEW_TASK is needed because c is an application context, not an
                                // activity. The listener may add further flags.
                                Intent i =
                                        new Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(
                                                        Uri.fromFile(f),
                                                        "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Integer flags = listener.getFlags();
                                if (flags != null) i.addFlags(flags);
                                c.startActivity(i);
                                finish(INSTALL_STARTED);
                            }

                            @Override
                            public void onFailure(Throwable e, String r) {
                                finish(DOWNLOAD_FAILED);
                            }
                        });
    }
}
