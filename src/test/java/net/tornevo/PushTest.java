package net.tornevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Application app = RuntimeEnvironment.getApplication();

    List<Notification> push(String type, String title, String content, String etc) {
        RemoteMessage message = new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("type", type).addData("title", title).addData("content", content)
                .addData("address", "http://board.test/1").addData("badge", "5")
                .addData("keypass", "kp").addData("etc", etc).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void commentPushIsShownAsNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("all_noti", true).putString("badge", "0").apply();
        List<Notification> shown = push("Comment", "New comment", "Nice post",
                "falseab&#banoneab&#banormalab&#banoneab&#baTickerab&#banoneab&#banickab&#bafalse");
        assertEquals(1, shown.size());
        assertEquals("New comment", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nice post", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
