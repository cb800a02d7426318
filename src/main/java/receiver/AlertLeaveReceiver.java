/*
 * Posts a notification that parking time ends in 30 minutes; tapping it opens ConfirmActivity with
 * a code_status extra.
 */
package receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelrovo.tutu.R;
import com.pelrovo.tutu.ConfirmActivity;

public class AlertLeaveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("全民Pa:");	//设置标题
        builder.setContentText("您的停车时间还剩30分钟，请及时离场，谢谢！");

        builder.setAutoCancel(true);

        Intent intentD = new Intent(context,ConfirmActivity.class);
        // The extra code_status = "accessSuccess" is what separates this launch from the entry
        // alert, which sends ConfirmActivity no extras.
        Bundle bundle = new Bundle();
        bundle.putString("code_status","accessSuccess");
        intentD.putExtras(bundle);

        PendingIntent pIntent = PendingIntent.getActivity(context,2, intentD,PendingIntent.FLAG_ONE_SHOT );
        builder.setContentIntent(pIntent);

        // Request code and notification id are both 2, so this alert neither replaces nor is
        // replaced by the id 1 entry alert.
        manager.notify(2,builder.build());	// 这里需要注意id与其他的Notification的id问题
    }
}
