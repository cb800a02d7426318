/*
 * Reacts to a download-finished broadcast: if its id equals the one stored under downId in the
 * UPDATEINFO preferences, it unregisters itself, signals InstallService's handler and opens the
 * package installer on the downloaded file.
 */
package receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import service.InstallService;

import util.SpfManager;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        // Falls back to -1 when the broadcast carries no id.
        long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences spf;
        SpfManager spManager = new SpfManager(context.getApplicationContext());
        spf = spManager.getPref(spManager.UPDATEINFO);
        // downId is stored as a string; if the key is missing, parseLong receives null and throws
        // NumberFormatException.
        long downloadId = Long.parseLong((String) spf.getAll().get("downId"));
        if (0 != downloadId && downManager != null) {
            if (downloadApkId != downloadId) {
                return;
            }
            // Unregistering after the first match stops later completions from reaching this
            // instance; this needs the receiver to have been registered on this context.
            context.unregisterReceiver(this);
            //提示弹出框消失
            if(InstallService.handler != null){
                InstallService.handler.sendEmptyMessage(InstallService.BROADCASTRECEIVED);
            }
            Uri downloadFileUri = downManager
                    .getUriForDownloadedFile(downloadId);
            Intent install = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(downloadFileUri,
                    "application/vnd.android.package-archive");
            context.startActivity(install);
        }
    }
}
