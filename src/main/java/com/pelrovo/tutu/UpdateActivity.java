/*
 * Runs the in-app update screen: it shows the installed version, checks a remote JSON file for a
 * newer build and, if the user agrees, hands the package to the system DownloadManager. The check
 * and the download each run on a fresh worker thread and report back only by posting one of the
 * five message codes to a Handler built in onCreate, so handleMessage does all view changes on the
 * UI thread. The check must succeed before a download is offered, because it fills
 * remoteVersionName and the static downloadUrl and sets isUpdate, which switches the check button
 * from checking to showing the update dialog.
 */
package com.pelrovo.tutu;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import service.InstallService;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {

    private String remoteVersionName = "";
    /**
     * Message codes that the worker threads post and handleMessage switches on; each needs a
     * distinct value.
     */
    public static final int IS_NEW = 0x000001;
    public static final int NEED_UPDATE = 0x000002;
    public static final int NET_ERROR = 0x000003;
    public static final int URL_ERROR = 0x000004;
    public static final int DOWNLOAD_START = 0x000005;
    /**
     * Set by checkUpdate from the server reply and read by DownloadThread; stays null until a
     * check has parsed a reply.
     */
    public static String downloadUrl;
    @InitView(R.id.btn_check)
    Button buttonCheck;
    @InitView(R.id.layout_back)
    LinearLayout buttonBack;
    @InitView(R.id.text_ditail)
    TextView textDitail;
    @InitView(R.id.text_version)
    TextView textVersion;
    /**
     * Becomes true only after a check finds a higher remote versionCode, and is never reset here.
     */
    boolean isUpdate = false;
    Toast toast;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ViewInject.processAnnotation(this);
        // The Handler is made on the main thread, so messages posted from the worker threads are
        // handled on the UI thread.
        handler = new Handler(this);
        // One shared Toast is handed to Tools.showToast for every message in this screen.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        buttonCheck.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        initTextVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Shows the version as "V " plus versionName; if the package lookup fails, the failure text
     * goes to the detail view.
     */
    public void initTextVersion() {
        try {
            textVersion.setText("V " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }catch (PackageManager.NameNotFoundException e) {
            textDitail.setText(R.string.get_version_failed);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_check:
                // Until a check has found a newer version, a click starts a network check off the
                // UI thread; after that, the same button opens the update dialog.
                if (!isUpdate) {
                    new Thread(new checkUpdate()).start();
                    return;
                }
                showUpdateDialog();
                break;
            case R.id.layout_back:
                finish();
                break;
        }
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.find_new_version)
                .setMessage(R.string.needUpdate)
                .setNegativeButton(R.string.remind_me_later, null)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Download();
                    }
                })
                .show();
    }

    /**
     * Starts the download on a worker thread, since it builds a request and writes preferences.
     */
    public void Download() {
        new Thread(new DownloadThread()).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case IS_NEW:
                buttonCheck.setText(R.string.updateCheck);
                Tools.showToast(getResources().getString(R.string.isNew), toast);
                return true;
            // remoteVersionName was set by the check thread before this message was posted, so it
            // is already filled in here.
            case NEED_UPDATE:
                textDitail.setText(getResources().getString(R.string.newVersionFirst) + " " + remoteVersionName);
                buttonCheck.setText(R.string.doUpdate);
                return true;
            case NET_ERROR:
                Tools.showToast(getResources().getString(R.string.updateError), toast);
                return true;
            case URL_ERROR:
                Tools.showToast(getResources().getString(R.string.urlError), toast);
                return true;
            case DOWNLOAD_START:
                Tools.showToast(getResources().getString(R.string.downing), toast);
                return true;
        }
        return false;
    }

    /**
     * Enqueues downloadUrl with DownloadManager, stores the returned download id and starts
     * InstallService, which reads that id.
     */
    class DownloadThread implements Runnable {
        @Override
        public void run() {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri resource = Uri.parse(downloadUrl);
            DownloadManager.Request request;

            // The Request constructor throws IllegalArgumentException for a URI it will not take,
            // such as one that is not http or https; that is reported as URL_ERROR and nothing is
            // enqueued.
            try {
                request = new DownloadManager.Request(resource);
            } catch (IllegalArgumentException e) {
                handler.sendEmptyMessage(URL_ERROR);
                return;
            }

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));

            request.setMimeType(mimeString);
            // The flags are OR-ed bits, so either mobile data or Wi-Fi may carry the download.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setTitle(getResources().getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            int index = downloadUrl.lastIndexOf("/");
            String fName = downloadUrl.substring(index+1);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName);

            // Remember the download id so InstallService can pick up the finished file
            SpfManager spfManager = new SpfManager(getApplicationContext());
            HashMap<String, String> updateInfo = new HashMap<String, String>();
            // enqueue returns the download id, which is stored as a string under "downId" and must
            // be written before InstallService is started.
            updateInfo.put("downId", String.valueOf(downloadManager.enqueue(request)));
            spfManager.setPref(spfManager.getPref(spfManager.UPDATEINFO), updateInfo);

            Intent intent = new Intent(UpdateActivity.this, InstallService.class);
            startService(intent);

            handler.sendEmptyMessage(DOWNLOAD_START);
        }
    }

    /**
     * Fetches the version file named by the getNewVersion string resource, reads its "product"
     * object and compares its versionCode with the installed one.
     */
    class checkUpdate implements Runnable {
        @Override
        public void run() {
            try {
                String Url = getResources().getString(R.string.getNewVersion);
                long localVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                URL versionUrl = new URL(Url);
                HttpURLConnection connection = (HttpURLConnection) versionUrl.openConnection();
                // A 5 second connect limit and a 10 second read limit keep the worker thread from
                // hanging on a dead network.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // All lines are joined without separators before parsing, which is harmless
                    // for JSON.
                    String temp, result = "";
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonVersion = jsonObject.getJSONObject("product");
                    if (jsonVersion != null) {
                        long remoteVersionCode = jsonVersion.getLong("versionCode");
                        // Both fields are stored before any message is posted, so handleMessage
                        // and DownloadThread see them.
                        remoteVersionName = jsonVersion.getString("versionName");
                        downloadUrl = jsonVersion.getString("downloadUrl");
                        // Only a strictly higher code means an update, so equal codes count as up
                        // to date.
                        if (remoteVersionCode > localVersionCode) {
                            handler.sendEmptyMessage(NEED_UPDATE);
                            isUpdate = true;
                        } else {
                            handler.sendEmptyMessage(IS_NEW);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(NET_ERROR);
                }
            } catch (JSONException | IOException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(NET_ERROR);
            }
        }
    }
}
