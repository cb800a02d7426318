/*
 * Service that, on each start with a non-null intent, registers a receiver for download-complete
 * broadcasts, and stops itself once its handler gets a BROADCASTRECEIVED message. onCreate builds
 * that handler with this service as its callback and stores it in a static field, so other code
 * can post the stop message without holding the service.
 */
package service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import receiver.DownloadCompleteReceiver;

public class InstallService extends Service implements Handler.Callback {

    public static final int BROADCASTRECEIVED = 0x1;
    /**
     * Null until onCreate runs, and replaced each time a new instance of the service is created.
     */
    public static Handler handler;

    public InstallService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        if (intent != null) {

            DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Each start with an intent registers one more receiver instance.
            registerReceiver(downloadCompleteReceiver, filter);

        }
        // START_STICKY lets the system restart the service with a null intent, and the null check
        // above then skips registration.
        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean flag = false;

        // Any other what value leaves flag false, so the Handler falls back to its own
        // handleMessage.
        switch (msg.what) {
            case BROADCASTRECEIVED:
                stopSelf();
                flag = true;
                break;
        }

        return flag;
    }
}
