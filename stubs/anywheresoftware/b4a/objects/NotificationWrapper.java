// Stand-in for the B4A runtime class NotificationWrapper, written from this project's callers.
package anywheresoftware.b4a.objects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.B4AApplication;

public class NotificationWrapper extends AbsObjectWrapper<Notification> {
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;
    private boolean sound = true;
    private String icon = "icon";

    public void Initialize2(int importance) { this.importance = importance; }
    public void setSound(boolean sound) { this.sound = sound; }
    public void setIcon(String icon) { this.icon = icon; }

    public void SetInfoNew(BA ba, CharSequence title, CharSequence body, Object activity) {
        Context c = BA.applicationContext;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "channel_" + importance;
            NotificationChannel channel = new NotificationChannel(id, B4AApplication.getLabelName(), importance);
            if (!sound) channel.setSound(null, null);
            c.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            b = new Notification.Builder(c, id);
        } else {
            // Below API 26, Sound and the importance are ignored here; B4A adds the default sound
            // when Sound is true.
            b = new Notification.Builder(c);
        }
        Intent open = new Intent(c, (Class<?>) activity);
        b.setSmallIcon(c.getResources().getIdentifier(icon, "drawable", c.getPackageName()))
                .setContentTitle(title).setContentText(body)
                .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        setObject(b.build());
    }
}
