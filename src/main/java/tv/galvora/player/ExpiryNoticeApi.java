/*
 * Wraps the notification builder and channel constructors, which exist only from API 26, so
 * callers must check the SDK level first.
 */
package tv.galvora.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class ExpiryNoticeApi {
  public static Notification.Builder newBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
