/*
 * Receives Firebase data messages and turns them into launcher badge updates or notifications,
 * filtered by the user's preference settings. onMessageReceived either only refreshes the badge or
 * runs the keyword and nickname filters. A message that passes goes to DownImage, which reads
 * sound, lock and icon settings into fields and downloads the profile and big-picture bitmaps,
 * then calls sendNotification. sendNotification reads those fields, so it depends on DownImage
 * running first for the same message. The etc payload is split on "ab&#ba"; its positions carry
 * the profile flag and URL, style, picture URL, ticker, bottom text, sender nick and banner mode.
 */
package net.tornevo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only its first six characters are used, parsed into the fixed notification ID used when
     * duplicate notifications are turned off.
     */
    String Key = "49771351809252679765993776992509";
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Expanded image of a big_picture notification, set by DownImage and read by sendNotification;
     * it starts as the launcher icon for each message.
     */
    private Bitmap bmBigPicture = null;
    /**
     * Large icon of the notification, replaced by the scaled profile image when one downloads.
     */
    private Bitmap bmSmallPicture = null;
    /**
     * Small-icon drawable resource chosen by DownImage from the message type and the small_icon
     * setting.
     */
    int bmIcon;
    boolean is_english=false;
    /**
     * Profile flag parsed from etc[0]; sendNotification also uses it to decide whether to pass the
     * profile URL on to the popup or heads-up.
     */
    boolean profile=false;
    /**
     * Server-sent badge count, parsed in onMessageReceived and reused by sendNotification when
     * ncenterlite is Y.
     */
    int badge=0;

    /**
     * Keypass from the message, forwarded as an extra to every screen the push can open.
     */
    String keypass_f;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // All values are read from the data map, so a key absent from the payload yields null
        // here.
        String content = remoteMessage.getData().get("content");
        String title = remoteMessage.getData().get("title");
        String address = remoteMessage.getData().get("address");
        String etc = remoteMessage.getData().get("etc");
        String type = remoteMessage.getData().get("type");
        String badge_s = remoteMessage.getData().get("badge");
        keypass_f = remoteMessage.getData().get("keypass");

        badge = Integer.parseInt(badge_s);
        // A RefreshBadge message only sets the launcher badge to the sent count and shows nothing.
        if(type.equals("RefreshBadge")) {
            setBadge(this,badge);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With all_noti off or unset, no notification is shown for any type other than
            // RefreshBadge.
            boolean all_noti = prefs.getBoolean("all_noti", false);

            if(all_noti) {
                boolean choose_board_keyword = prefs.getBoolean("choose_board_keyword", false);
                String notification_board_keyword_setting_s = prefs.getString("notification_board_keyword_setting", "").trim();
                boolean choose_board_nick = prefs.getBoolean("choose_board_nick", false);
                String notification_board_nick_setting_s = prefs.getString("notification_board_nick_setting", "").trim();

                boolean go_push = false;


                // Types other than Document, Product and Market always pass this first filter; the
                // keyword filter applies only to those three board types.
                if (!type.equals("Document") && !type.equals("Product") && !type.equals("Market")) {
                    go_push = true;
                } else {
                    // When the keyword filter is on and non-empty, a board post passes only if its
                    // title or content contains at least one keyword; with the filter off or
                    // empty, it passes.
                    if (choose_board_keyword && (!TextUtils.isEmpty(notification_board_keyword_setting_s))) {
                        // A comma anywhere means a list: "sale,free" splits into "sale" and
                        // "free", and a title or content containing either sets go_push.
                        // Pattern.quote makes each keyword match literally, and the match is
                        // case-sensitive.
                        if (notification_board_keyword_setting_s.matches(".*,.*")) {
                            String[] array = notification_board_keyword_setting_s.split(",");
                            for (int i = 0; i < array.length; i++) {
                                if (content.matches(".*" + Pattern.quote(array[i]) + ".*")) {
                                    go_push = true;
                                }
                                if (title.matches(".*" + Pattern.quote(array[i]) + ".*")) {
                                    go_push = true;
                                }
                            }
                        } else {
                            // Without a comma the whole setting is one keyword.
                            if (content.matches(".*" + Pattern.quote(notification_board_keyword_setting_s) + ".*")) {
                                go_push = true;
                            }
                            if (title.matches(".*" + Pattern.quote(notification_board_keyword_setting_s) + ".*")) {
                                go_push = true;
                            }
                        }
                    } else {
                        go_push = true;
                    }
                }

                // The nickname filter runs after the keyword filter and can only clear go_push: a
                // message whose sender nick, the seventh etc field, equals a listed nick is
                // suppressed, for every message type.
                if ((choose_board_nick) && (!TextUtils.isEmpty(notification_board_nick_setting_s))) {
                    String[] array_etc = etc.split("ab&#ba");
                    String nick = array_etc[6];

                    // Nicks are compared whole and case-sensitive, so "abc,xyz" blocks exactly
                    // "abc" and "xyz".
                    if (notification_board_nick_setting_s.matches(".*,.*")) {
                        String[] array = notification_board_nick_setting_s.split(",");
                        for (int i = 0; i < array.length; i++) {
                            if (nick.equals(array[i])) {
                                go_push = false;
                            }
                        }
                    } else {
                        if (nick.equals(notification_board_nick_setting_s)) {
                            go_push = false;
                        }
                    }
                }


                // Delete messages never produce a notification, whatever the filters decided.
                if (type.equals("Delete")) {
                    go_push = false;
                }

                // Only a message that passes every filter reaches the download and display path.
                if (go_push)
                    DownImage(title, content, address, etc, type);
            }

        }

    }




    /**
     * Sends the launcher badge-count broadcast with the count, package name and launcher activity
     * class; nothing is sent when no launcher activity of this package is found.
     */
    public static void setBadge(Context context, int count) {

        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);

    }

    /**
     * Queries all MAIN/LAUNCHER activities and returns the class name of the first whose package
     * matches this app's, ignoring case, or null if none does.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }



    /**
     * Copies of the current message's values, kept in fields for the rest of the display path.
     */
    String title_f;
    String content_f;
    String address_f;
    String etc_f;
    String type_f;
    /**
     * statuss and statusv are the sound and vibration switches derived from sound_vib_setting;
     * lock and lock_use together hide the message text.
     */
    boolean statuss,statusv,lock,lock_use;
    String ringtoneUri;
    /**
     * Locally kept badge count, read from the badge preference string and incremented in
     * sendNotification.
     */
    int savedBadge;
    /**
     * Loads the display settings and images for one message into fields, then posts it through
     * sendNotification; the image downloads run within this call.
     */
    private void DownImage(String title,String content,String address,String etc,String type) {
        title_f=title;
        content_f=content;
        address_f=address;
        etc_f=etc;
        type_f=type;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both switches are reset first, so a sound_vib_setting value other than 1 to 4 leaves
        // sound and vibration off.
        statuss=false;
        statusv=false;
        lock=prefs.getBoolean("lock",false);
        lock_use=prefs.getBoolean("lock_use",false);

        is_english=getResources().getBoolean(R.bool.isen);

        String small_icon = prefs.getString("small_icon","");
        ringtoneUri = prefs.getString("notifications_ringtone", "");
        // The badge count is stored as a string preference and parsed here.
        savedBadge = Integer.parseInt(prefs.getString("badge", ""));
        String sound_vib = prefs.getString("sound_vib_setting", "");

        // Setting 1 enables sound and vibration, 2 sound only, 3 vibration only, 4 neither.
        if(sound_vib.equals("1")) {
            statuss=true;
            statusv=true;
        }
        if(sound_vib.equals("2")) {
            statuss=true;
            statusv=false;
        }
        if(sound_vib.equals("3")) {
            statuss=false;
            statusv=true;
        }
        if(sound_vib.equals("4")) {
            statuss=false;
            statusv=false;
        }


        // Per-type small icons are used only from API 20 (KITKAT_WATCH) up with small_icon set to
        // Y; otherwise the generic status icon is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (small_icon.equals("Y")) {
                switch (type_f) {
                    case "Document":
                    case "Product":
                    case "Market":
                        bmIcon = R.drawable.newpost;
                        break;
                    case "Comment":
                        bmIcon = R.drawable.comment;
                        break;
                    case "Message":
                        bmIcon = R.drawable.message;
                        break;
                    case "Document-notice":
                    case "Push":
                    case "PushMember":
                        bmIcon = R.drawable.notice;
                        break;
                    case "Vote":
                        bmIcon = R.drawable.recommand;
                        break;
                    default:
                        bmIcon = R.drawable.ic_stat_name;
                        break;
                }
            } else {
                bmIcon = R.drawable.ic_stat_name;
            }
        } else {
            bmIcon = R.drawable.ic_stat_name;
        }


        // The launcher icon is the default for both images, so they are set even when no download
        // happens.
        bmBigPicture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        bmSmallPicture = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        String[] array_etc=etc.split("ab&#ba");


        // etc[0] is parsed with Boolean.parseBoolean, so any text other than "true" in any letter
        // case means no profile image.
        profile = Boolean.parseBoolean(array_etc[0]);
        if(profile) {
            Bitmap bitmap_profile = getBitmapfromUrl(array_etc[1]);
            // Keep the launcher icon when the profile image could not be downloaded
            if (bitmap_profile != null) {
                // Scales the longer side to 64 density-independent pixels, keeping the aspect
                // ratio: at density 3.0 a 300x200 image gets scale 64*3/300 = 0.64 and becomes
                // 192x128.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float multiplier = metrics.density;
                float max_size = 64.0f;
                float scale;
                if (bitmap_profile.getWidth() > bitmap_profile.getHeight()) {
                    scale = max_size * multiplier / bitmap_profile.getWidth();
                } else {
                    scale = max_size * multiplier / bitmap_profile.getHeight();
                }
                bmSmallPicture = Bitmap.createScaledBitmap(bitmap_profile, (int) (bitmap_profile.getWidth() * scale), (int) (bitmap_profile.getHeight() * scale), false);
            }
        }

        // For the big_picture style the picture at etc[3] replaces the launcher icon as the
        // expanded image.
        if(array_etc[2].equals("big_picture")) {
            bmBigPicture = getBitmapfromUrl(array_etc[3]);
        }

        // Called last, so sendNotification sees every field set above.
        sendNotification(title_f, content_f,address_f,etc_f);
    }


        /**
         * Downloads and decodes an image over HTTP on the calling thread, returning null when the
         * URL, connection or stream throws; BitmapFactory can also return null for data it cannot
         * decode.
         */
        public Bitmap getBitmapfromUrl(String imageUrl) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return bitmap;
        }

        /**
         * Display style from etc[2]: big_picture, big_text or normal; forced to normal when the
         * lock hides the message.
         */
        String push_style;
        /**
         * Builds and posts the notification, updates the badge, optionally opens the popup screen
         * or forwards a heads-up to the running MainActivity, then plays sound or vibration by
         * ringer mode; it relies on the fields DownImage filled.
         */
        private void sendNotification(String title,String content,String address,String etc) {



            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String[] array_etc=etc.split("ab&#ba");

            push_style = array_etc[2];
            String ticker=array_etc[4];
            String bottom_text=array_etc[5];
            // A bottom text of "none" drops the summary line from the big_text style.
            boolean use_bottom_text=true;
            if(bottom_text.equals("none"))
                use_bottom_text=false;
            String banner=array_etc[7];


            Intent intent = new Intent(this, IntroActivity.class);

            // With lock and lock_use both on, the real title, content and sender image give way to
            // generic text and the launcher icon, and style and banner fall back so no message
            // detail is shown.
            if(lock && lock_use) {
                title=getString(R.string.app_name);
                content=getString(R.string.gcm_newmsg2);
                bmSmallPicture = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                push_style="normal";
                banner="false";
            }



            String ncenterlite = prefs.getString("ncenterlite", "");
            boolean popup_noti = prefs.getBoolean("popup_noti", false);
            boolean headsup_noti = prefs.getBoolean("headsup_noti", false);
            boolean wakelock_noti = prefs.getBoolean("wakelock_noti", false);


            // With ncenterlite Y the server count is shown; otherwise the local count goes up by
            // one and is saved, so 4 becomes 5 on the badge and in the badge preference.
            if(ncenterlite.equals("Y")) {
                setBadge(this,badge);
            } else {
                int badge_final = savedBadge+1;
                setBadge(this, badge_final);
                String badge_save = Integer.toString(badge_final);
                prefs.edit().putString("badge", badge_save).apply();
            }

            // push_duplication defaults to true: each notification gets a random ID and stays
            // separate; when false, every notification uses the same fixed ID and replaces the
            // previous one.
            boolean push_duplication = prefs.getBoolean("push_duplication",true);
            int fixedUniqueInt =  Integer.parseInt(Key.substring(0,6));

            intent.putExtra("sort", "push");
            intent.putExtra("address", address);
            intent.putExtra("keypass",keypass_f);
            // CLEAR_TOP reuses an IntroActivity already in the task instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int rgbcolor = Color.GREEN;


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            // Records in preferences that a notification was posted.
            prefs.edit().putBoolean("active_notification",true).apply();

            Random random_duplication = new Random();
            // A value from 0 to 543253; it is also the PendingIntent request code below.
            int dummyuniqueInt = random_duplication.nextInt(543254);
            // The chosen notification ID travels with the intent so the opened screen can cancel
            // this notification by it.
            if(!push_duplication) {
                intent.putExtra("dummyuniqueInt", fixedUniqueInt);
            } else {
                intent.putExtra("dummyuniqueInt", dummyuniqueInt);
            }
            boolean headsup = false;

            // The popup screen opens only when the message asks for it and popup_noti is on; the
            // notification is still posted below.
            if(banner.equals("popup") && popup_noti) {
                Intent intent_popup = new Intent(this, Popup.class);
                // Starting an activity from a Service needs NEW_TASK; when neither MainActivity
                // nor BoardSetting is active, CLEAR_TASK also clears the existing task first.
                if(!MainActivity.active && !BoardSetting.active) {
                    intent_popup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent_popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent_popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // "none" tells Popup to skip the profile or picture download.
                if(profile) {
                    intent_popup.putExtra("profile", array_etc[1]);
                } else {
                    intent_popup.putExtra("profile", "none");
                }
                if(push_style.equals("big_picture")) {
                    intent_popup.putExtra("src", array_etc[3]);
                } else {
                    intent_popup.putExtra("src", "none");
                }
                intent_popup.putExtra("title", title);
                intent_popup.putExtra("content", content);
                intent_popup.putExtra("keypass", keypass_f);
                intent_popup.putExtra("address", address);
                if(!push_duplication) {
                    intent_popup.putExtra("dummyuniqueInt", fixedUniqueInt);
                } else {
                    intent_popup.putExtra("dummyuniqueInt", dummyuniqueInt);
                }
                startActivity(intent_popup);
            } else if(banner.equals("headsup") && headsup_noti) {
                // While MainActivity is active, the heads-up goes out as a local broadcast for the
                // app to show itself; otherwise, from Lollipop up, the notification itself is
                // raised to heads-up.
                if(MainActivity.active) {
                    Intent headsup_i = new Intent("headsup");

                    if (profile) {
                        headsup_i.putExtra("profile", array_etc[1]);
                    } else {
                        headsup_i.putExtra("profile", "none");
                    }

                    headsup_i.putExtra("title", title);
                    headsup_i.putExtra("content", content);
                    headsup_i.putExtra("keypass", keypass_f);
                    headsup_i.putExtra("address", address);
                    if (!push_duplication) {
                        headsup_i.putExtra("dummyuniqueInt", fixedUniqueInt);
                    } else {
                        headsup_i.putExtra("dummyuniqueInt", dummyuniqueInt);
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(headsup_i);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        headsup = true;
                    }
                }
            }


            // When the screen is locked and wakelock_noti is on, PushWakeLock's CPU lock is
            // acquired and released right away.
            boolean wakescreen = PushWakeLock.isScreenlocknow(this);

            if(wakescreen && wakelock_noti) {
                PushWakeLock.acquireCpuWakeLock(this);
                PushWakeLock.releaseCpuLock();
            }



            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so the
            // extras always come from this message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, dummyuniqueInt, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Expanded styles are used from Jelly Bean up; older versions get the plain layout.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                switch (push_style) {
                    case "big_picture":
                        notificationBuilder.setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(bmIcon)
                                .setLargeIcon(bmSmallPicture)
                                .setTicker(ticker)
                                .setLights(rgbcolor, 700, 700)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmBigPicture).setBigContentTitle(title).setSummaryText(content));
                        // Heads-up messages get the current time, maximum priority and a vibrate
                        // pattern, which lets the system show them as heads-up on Lollipop and
                        // later.
                        if(headsup)
                            notificationBuilder.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[0]);
                        break;
                    case "big_text":
                        notificationBuilder.setContentTitle(title)
                                .setContentText(content)
                                .setSmallIcon(bmIcon)
                                .setLargeIcon(bmSmallPicture)
                                .setTicker(ticker)
                                .setLights(rgbcolor, 700, 700)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        if(use_bottom_text)
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content).setSummaryText(bottom_text).setBigContentTitle(title));
                        else {
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(title));
                        }
                        if(headsup)
                            notificationBuilder.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[0]);
                        break;
                    case "normal":
                        notificationBuilder.setSmallIcon(bmIcon).
                                setLargeIcon(bmSmallPicture).
                                setContentTitle(title).
                                setContentText(content).
                                setTicker(ticker).
                                setLights(rgbcolor, 700, 700).
                                setAutoCancel(true).
                                setContentIntent(pendingIntent);
                        if(headsup)
                            notificationBuilder.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_MAX).setVibrate(new long[0]);
                        break;
                }

                // The random ID keeps notifications separate; the fixed ID makes each replace the
                // last.
                if(push_duplication) {
                    notificationManager.notify(dummyuniqueInt, notificationBuilder.build());
                } else {
                    notificationManager.notify(fixedUniqueInt, notificationBuilder.build());
                }
            } else {
                notificationBuilder.setSmallIcon(bmIcon).
                        setLargeIcon(bmSmallPicture).
                        setContentTitle(title).
                        setContentText(content).
                        setTicker(ticker).
                        setLights(rgbcolor, 700, 700).
                        setAutoCancel(true).
                        setContentIntent(pendingIntent);
                if(push_duplication) {
                    notificationManager.notify(dummyuniqueInt, notificationBuilder.build());
                } else {
                    notificationManager.notify(fixedUniqueInt, notificationBuilder.build());
                }
            }


            // Sound and vibration are played here by hand rather than through the builder,
            // following the ringer mode: silent plays nothing, normal honors both switches, and
            // vibrate mode only vibrates.
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:

                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    // The ringtone plays only when sound is on and a ringtone URI is saved.
                    if(statuss && (!ringtoneUri.isEmpty())) {
                        RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(ringtoneUri)).play();
                    }
                    if(statusv) {

                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates once for 500 ms.
                        v.vibrate(500);
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if(statusv) {

                    Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                    }
                    break;
            }


        }
}
