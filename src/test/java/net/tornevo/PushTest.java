/*
 * Exercises the app end to end through RunApp: each test stores preferences, delivers a data push
 * to MyFirebaseMessagingService and checks the resulting notifications, broadcasts, started
 * activities, popup, banner, wake lock or alerts. Before each test, MainActivity is launched and a
 * local HTTP server serves a 200x100 PNG that is used as the image and profile address. Counts are
 * cumulative, because push returns every active notification, not only the new one.
 */
package net.tornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    final RunApp host = new RunApp();
    MainActivity main;
    HttpServer server;
    String image, plain;

    @Before
    public void open() throws Exception {
        // MainActivity starts first, so its onStart has already stored badge "0" before any push
        // arrives.
        main = host.launch(new Intent(Intent.ACTION_MAIN));
        host.settings(Map.of("all_noti", "true", "small_icon", "Y"));
        // Port 0 lets the system pick a free port, and the real port is read back into the image
        // address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Every path returns the same 200x100 PNG, which is what the size checks below
            // measure.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        image = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
        plain = etc("none", "normal", "none", "nick", "none");
    }

    @After
    public void close() {
        server.stop(0);
    }

    /**
     * Joins eight fields with the separator ab&#ba, in this order: a profile flag that is "false"
     * only for "none", the profile address, the style, the image address, the ticker "Ticker", the
     * bottom text, the nick and the banner kind. For example,
     * etc("none","normal","none","nick","none") begins "falseab&#banoneab&#banormal".
     */
    String etc(String profile, String style, String bottom, String nick, String banner) {
        return String.join("ab&#ba", profile.equals("none") ? "false" : "true", profile, style, image, "Ticker", bottom, nick, banner);
    }

    StatusBarNotification[] push(String type, String title, String content, String etc) {
        // Cleared first so that badgeSent reads this push's broadcast at index 0.
        shadowOf(host.app).clearBroadcastIntents();
        host.push(Map.of("type", type, "title", title, "content", content,
                "address", "http://board.test/1", "badge", "5", "keypass", "kp", "etc", etc));
        return host.notifications().getActiveNotifications();
    }

    StatusBarNotification[] push(String type, String etc) {
        return push(type, "Title", "Content", etc);
    }

    static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    int badgeSent() {
        // Reads badge_count from the first broadcast, or -1 if that extra is absent; with no
        // broadcast at all, get(0) throws.
        return shadowOf(host.app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1);
    }

    @Test
    public void pushIsShownAndItsTapOpensTheAddress() {
        Notification n = push("Comment", "New comment", "Nice post", plain)[0].getNotification();
        assertEquals("New comment", text(n, Notification.EXTRA_TITLE));
        assertEquals("Nice post", text(n, Notification.EXTRA_TEXT));
        assertEquals("Ticker", n.tickerText.toString());
        assertEquals("comment", host.app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity loads the address only when the extras carry sort "push", so this also
        // checks that the tap intent passes them through IntroActivity.
        MainActivity opened = host.launch(tap);
        assertEquals("http://board.test/1", shadowOf((android.webkit.WebView) opened.findViewById(R.id.main_webview)).getLastLoadedUrl());
        assertEquals("0", host.prefs.getString("badge", ""));
    }

    @Test
    public void stylesAndIcons() {
        host.settings(Map.of("small_icon", "N"));
        // A real profile address turns the flag to "true", and the served 200x100 PNG is expected
        // back as a large icon 24 pixels high.
        Notification n = push("Comment", etc(image, "big_text", "Bottom", "nick", "none"))[0].getNotification();
        assertEquals("Bottom", text(n, Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("ic_stat_name", host.app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals(24, ((BitmapDrawable) n.getLargeIcon().loadDrawable(host.app)).getBitmap().getHeight());
        host.notifications().cancelAll();
        // Nothing here serves the loopback port 1 address, so the profile fetch cannot succeed; a
        // 48-pixel-high large icon is still expected, and big_picture still sets a picture.
        n = push("Comment", etc("http://127.0.0.1:1/none.png", "big_picture", "none", "nick", "none"))[0].getNotification();
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(48, ((BitmapDrawable) n.getLargeIcon().loadDrawable(host.app)).getBitmap().getHeight());
    }

    @Test
    public void badge() {
        assertEquals(0, push("RefreshBadge", plain).length);
        assertEquals(5, badgeSent());
        push("Vote", plain);
        // A Vote push is expected to count up from the stored "0" to 1 instead of using the pushed
        // 5, and to store "1".
        assertEquals(1, badgeSent());
        assertEquals("1", host.prefs.getString("badge", ""));
        host.settings(Map.of("ncenterlite", "Y"));
        push("Vote", plain);
        assertEquals(5, badgeSent());
    }

    @Test
    public void filters() {
        // settings changes only the keys it is given, so later steps keep earlier keys such as
        // choose_board_keyword.
        host.settings(Map.of("all_noti", "false"));
        assertEquals(0, push("Comment", plain).length);
        // Filtering on the keyword "sale": a Document that matches in neither title nor content is
        // dropped, while a match in the title or the content is shown.
        host.settings(Map.of("all_noti", "true", "choose_board_keyword", "true", "notification_board_keyword_setting", "sale"));
        assertEquals(0, push("Document", "Hello", "World", plain).length);
        assertEquals(1, push("Market", "Big sale", "World", plain).length);
        assertEquals(2, push("Product", "Hello", "On sale now", plain).length);
        host.settings(Map.of("notification_board_keyword_setting", "sale,free"));
        assertEquals(2, push("Document", "Hello", "World", plain).length);
        assertEquals(3, push("Document", "Hello", "For free", plain).length);
        // Brackets count as plain text here: read as a regex class, "[new]" would match the e in
        // "Hello", yet the count stays 3 until the content holds "[new]" itself.
        host.settings(Map.of("notification_board_keyword_setting", "[new]"));
        assertEquals(3, push("Document", "Hello", "World", plain).length);
        assertEquals(4, push("Document", "Hello", "A [new] world", plain).length);
        // "(new" is not a valid regex, yet it matches "Free (new" without failing.
        host.settings(Map.of("notification_board_keyword_setting", "sale,(new"));
        assertEquals(5, push("Document", "Hello", "Free (new", plain).length);
        // A Message push is expected to show even though neither its title nor its content holds a
        // keyword.
        assertEquals(6, push("Message", "Hello", "World", plain).length);
        // With the nick filter on and the push nick "nick" in the list, Comment pushes add
        // nothing, whether "nick" stands alone or follows "troll".
        host.settings(Map.of("choose_board_nick", "true", "notification_board_nick_setting", "nick"));
        assertEquals(6, push("Comment", plain).length);
        host.settings(Map.of("notification_board_nick_setting", "troll,nick"));
        assertEquals(6, push("Comment", plain).length);
        host.settings(Map.of("choose_board_nick", "false"));
        assertEquals(6, push("Delete", plain).length);
    }

    @Test
    public void lockedAppHidesThePush() {
        host.settings(Map.of("lock", "true", "lock_use", "true", "popup_noti", "true"));
        Notification n = push("Message", etc(image, "big_picture", "none", "nick", "popup"))[0].getNotification();
        // The real title and text are replaced by "Tornevo" and the gcm_newmsg2 string, and no
        // style template is set despite big_picture.
        assertEquals("Tornevo", text(n, Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.gcm_newmsg2), text(n, Notification.EXTRA_TEXT));
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    Popup popup(String style) {
        // Each call turns popups back on, since the change-setting button switches them off, and
        // turns duplication off.
        host.settings(Map.of("popup_noti", "true", "push_duplication", "false"));
        push("Comment", "Title", "A text that is much longer than forty characters in all", etc(image, style, "none", "nick", "popup"));
        // Makes AsyncTask work run inline on the calling thread, so it has finished once the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Popup> controller = Robolectric.buildActivity(Popup.class, shadowOf(host.app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void popupShowsThePush() {
        Popup popup = popup("big_picture");
        assertEquals("Title", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        // In big_picture style the message is cut to its first 40 characters plus "...": the
        // 55-character content keeps text only up to "forty ch".
        assertEquals("A text that is much longer than forty ch...", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        // The picture keeps the served 200-pixel width, while the profile image is expected to be
        // 64 pixels wide.
        assertEquals(200, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.popup_img)).getDrawable()).getBitmap().getWidth());
        assertEquals(64, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.popup_pro)).getDrawable()).getBitmap().getWidth());
        popup = popup("normal");
        assertEquals("A text that is much longer than forty characters in all", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.popup_img).getVisibility());
    }

    @Test
    public void popupButtons() {
        Popup popup = popup("normal");
        // The positive button is expected to clear every notification, start IntroActivity with
        // the push address and keypass, and finish the popup.
        popup.findViewById(R.id.popup_positive_button).performClick();
        assertEquals(0, host.notifications().getActiveNotifications().length);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://board.test/1", open.getStringExtra("address"));
        assertEquals("kp", open.getStringExtra("keypass"));
        assertTrue(popup.isFinishing());

        popup = popup("normal");
        popup.findViewById(R.id.popup_change_setting).performClick();
        // popup_noti is already false before the dialog is confirmed.
        assertFalse(host.prefs.getBoolean("popup_noti", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());

        popup = popup("normal");
        popup.findViewById(R.id.popup_close_button).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void headsUp() {
        host.settings(Map.of("headsup_noti", "true"));
        // While MainActivity is started, a headsup push keeps default priority and instead shows
        // the in-app banner, with title and content joined by a newline.
        assertEquals(Notification.PRIORITY_DEFAULT, push("Comment", etc("none", "normal", "none", "nick", "headsup"))[0].getNotification().priority);
        TextView banner = main.findViewById(R.id.main_headsup);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Title\nContent", banner.getText().toString());
        banner.performClick();
        assertEquals("http://board.test/1", shadowOf((android.webkit.WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
        host.notifications().cancelAll();
        // Stopping MainActivity clears its active flag and unregisters the banner receiver; the
        // next headsup push is then expected at maximum priority.
        host.main.pause().stop();
        assertEquals(Notification.PRIORITY_MAX, push("Comment", etc("none", "big_text", "none", "nick", "headsup"))[0].getNotification().priority);
    }

    @Test
    public void wakeScreenOnlyWhenLocked() {
        host.settings(Map.of("wakelock_noti", "true"));
        push("Comment", plain);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        push("Comment", plain);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // No wake lock was created while the keyguard was unlocked; once it is locked, a lock is
        // created but is no longer held after the push is handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Returns "sound", "vibrate", both joined, or "" for one Comment push. Vibration is cancelled
     * and the recorded players are cleared first, so only this push's alerts count.
     */
    String alert(String setting, int ringerMode) {
        host.settings(Map.of("sound_vib_setting", setting, "notifications_ringtone", "content://settings/system/notification_sound"));
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        host.sounds.clear();
        push("Comment", plain);
        return (host.sounds.stream().anyMatch(MediaPlayer::isPlaying) ? "sound" : "") + (shadowOf(vibrator).isVibrating() ? "vibrate" : "");
    }

    @Test
    public void soundAndVibration() {
        // In normal ringer mode, settings 1 to 4 mean both, sound, vibrate and neither; vibrate
        // mode drops the sound, and silent mode drops both.
        assertEquals("soundvibrate", alert("1", AudioManager.RINGER_MODE_NORMAL));
        assertEquals("sound", alert("2", AudioManager.RINGER_MODE_NORMAL));
        assertEquals("vibrate", alert("3", AudioManager.RINGER_MODE_NORMAL));
        assertEquals("", alert("4", AudioManager.RINGER_MODE_NORMAL));
        assertEquals("vibrate", alert("1", AudioManager.RINGER_MODE_VIBRATE));
        assertEquals("", alert("1", AudioManager.RINGER_MODE_SILENT));
    }

    @Test
    public void pushDuplicationOffReplacesTheLastNotification() {
        push("Comment", plain);
        assertEquals(2, push("Comment", plain).length);
        host.notifications().cancelAll();
        host.settings(Map.of("push_duplication", "false"));
        push("Comment", plain);
        StatusBarNotification[] shown = push("Comment", plain);
        assertEquals(1, shown.length);
        // With push_duplication false, the second push replaces the first under the fixed id
        // 497713.
        assertEquals(497713, shown[0].getId());
    }

    @Test
    public void settingsScreenHoldsWhatTheServiceReads() {
        main.onOptionsItemSelected(new RoboMenuItem());
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BoardSetting.class.getName(), settings.getComponent().getClassName());
        PreferenceScreen screen = Robolectric.buildActivity(BoardSetting.class, settings).setup().get().getPreferenceScreen();
        for (String key : new String[]{"all_noti", "popup_noti", "headsup_noti", "wakelock_noti", "push_duplication", "choose_board_keyword", "choose_board_nick"})
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
        assertTrue(((CheckBoxPreference) screen.findPreference("push_duplication")).isChecked());
        // The first small_icon value is "Y" and the fourth sound_vib_setting value is "4", the
        // same strings the tests above store.
        assertEquals("Y", ((ListPreference) screen.findPreference("small_icon")).getEntryValues()[0]);
        assertEquals("4", ((ListPreference) screen.findPreference("sound_vib_setting")).getEntryValues()[3]);
        assertTrue(screen.findPreference("notifications_ringtone") instanceof RingtonePreference);
        assertTrue(screen.findPreference("notification_board_keyword_setting") instanceof EditTextPreference);
        assertTrue(screen.findPreference("notification_board_nick_setting") instanceof EditTextPreference);
    }
}
