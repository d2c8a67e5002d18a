/*
 * Plays both the push sender and the device under Robolectric; PushTest uses it, and its run test
 * can be run alone. launch starts the app through IntroActivity, settings writes preferences, push
 * hands a data message to a fresh MyFirebaseMessagingService and drains the main looper, and
 * notifications exposes the notification manager. run builds one scenario from a properties file,
 * delivers its push and prints what the app did.
 */
package net.tornevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** Plays the push server and the device: mvn -q test -Dtest=RunApp -Dpush=FILE */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * prefs is the test application's default shared preferences, the same store MainActivity
     * writes the badge to.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final List<MediaPlayer> sounds = new ArrayList<>();
    ActivityController<MainActivity> main;

    MainActivity launch(Intent intent) {
        // Every media source gets 1000 ms of media info, and each player the app creates is
        // recorded so that callers can ask whether any is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Robolectric.buildActivity(IntroActivity.class, intent).setup();
        // The activity is built from the intent IntroActivity started, so extras reach
        // MainActivity through the same forwarding step.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return main.get();
    }

    void settings(Map<String, String> settings) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            // Only the exact strings "true" and "false" become booleans; anything else, such as
            // "5" or "Y", is stored as a string.
            if (e.getValue().equals("true") || e.getValue().equals("false")) {
                editor.putBoolean(e.getKey(), Boolean.parseBoolean(e.getValue()));
            } else {
                editor.putString(e.getKey(), e.getValue());
            }
        }
        editor.apply();
    }

    void push(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("server@fcm.googleapis.com").setData(data).build();
        // A fresh service instance handles each push; idling the main looper then runs work posted
        // during handling, such as local broadcasts to the banner receiver.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void run() throws Exception {
        Properties file = new Properties();
        // The path comes from -Dpush; without it the path is null and the reader throws.
        file.load(new FileReader(System.getProperty("push")));
        Map<String, String> settings = new TreeMap<>(), data = new TreeMap<>();
        for (String key : file.stringPropertyNames()) {
            // The five-character prefix is cut off, so pref.all_noti=true becomes the setting
            // all_noti.
            if (key.startsWith("pref.")) settings.put(key.substring(5), file.getProperty(key));
            if (key.startsWith("data.")) data.put(key.substring(5), file.getProperty(key));
        }
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Written after launch, so MainActivity's reset of badge to "0" happens first and any
        // pref.badge value wins.
        settings(settings);
        // app.background stops MainActivity, so its active flag is false and no banner receiver is
        // registered.
        if (Boolean.parseBoolean(file.getProperty("app.background"))) main.pause().stop();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(Boolean.parseBoolean(file.getProperty("device.locked")));
        // Discards broadcasts and activity starts left over from launch, with the empty loop
        // draining started activities, so the report shows only the push.
        shadowOf(app).clearBroadcastIntents();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        try {
            // A failing push is printed instead of thrown, so the rest of the report still
            // appears.
            push(data);
        } catch (Exception e) {
            System.out.println("exception: " + e);
        }
        for (StatusBarNotification s : notifications().getActiveNotifications()) {
            Notification n = s.getNotification();
            String style = n.extras.getString(Notification.EXTRA_TEMPLATE, "");
            // The style is the template class name after its last '$', so a name ending in
            // Notification$BigTextStyle prints BigTextStyle; no template prints normal.
            System.out.println("notification " + s.getId() + ": title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " ticker=" + n.tickerText
                    + " style=" + (style.isEmpty() ? "normal" : style.substring(style.lastIndexOf('$') + 1))
                    + " small_icon=" + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + " large_icon=" + (n.getLargeIcon() == null ? "none" : ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getWidth() + "px")
                    + " priority=" + n.priority);
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + i.getAction() + " " + i.getExtras());
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + i.getComponent().getShortClassName() + " " + i.getExtras());
        }
        TextView headsup = main.get().findViewById(R.id.main_headsup);
        if (headsup.getVisibility() == View.VISIBLE) System.out.println("heads-up banner: " + headsup.getText().toString().replace("\n", " | "));
        // "taken" means a wake lock was created at some point, even if it has since been released.
        System.out.println("wake lock: " + (ShadowPowerManager.getLatestWakeLock() != null ? "taken" : "none"));
        System.out.println("ringtone: " + (sounds.stream().anyMatch(MediaPlayer::isPlaying) ? "playing" : "silent"));
        System.out.println("vibrated: " + shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() + " ms");
        System.out.println("badge setting: " + prefs.getString("badge", ""));
    }
}
