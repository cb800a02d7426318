/*
 * Posts a notification asking whether to share today's parking space, opening ShareSpaceActivity
 * when tapped.
 */
package receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrovo.tutu.R;
import com.pelrovo.tutu.ShareSpaceActivity;

/**
 *  定时广播事件，弹出分享的通知
 */
public class ShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("全民Pa：");	//设置标题
        builder.setContentText("是否需要分享今日车位信息？");

        builder.setAutoCancel(true);

        Intent intentD = new Intent(context,ShareSpaceActivity.class);
        // Request code 1 matches AlertAccessReceiver's, but the target activity differs, so the
        // two pending intents stay separate.
        PendingIntent pIntent = PendingIntent.getActivity(context,1, intentD,PendingIntent.FLAG_ONE_SHOT );
        builder.setContentIntent(pIntent);

        // Notification id 0 is not used by the other receivers, so this prompt does not replace
        // their alerts; auto-cancel removes it once tapped.
        manager.notify(0,builder.build());	// 这里需要注意id与其他的Notification的id问题
    }
}
