/*
 * Shows one push message in a dialog-style screen, started by the messaging service with title,
 * content, profile, src, address, keypass and ID extras. Images load in background tasks: the big
 * picture first, then the profile image scaled to 64dp. The open button cancels the matching
 * notification by its ID and opens IntroActivity with the message address, and another control
 * turns popups off in preferences.
 */
package net.tornevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class Popup extends Activity {

    Intent intent_back;
    /**
     * "none" marks a value not supplied; it is both the default here and what the service sends
     * for a missing profile or picture.
     */
    String title,profile,content,address,keypass,src;
    /**
     * ID of the notification posted with this popup, used to cancel it when the message is opened.
     */
    int dummyuniqueInt;
    ImageView pro,img;
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup);

        context = this;
        // These defaults stay when the activity starts without a title extra, since the other
        // extras are read only when title is present.
        title="none";
        profile="none";
        content="none";
        address="none";
        keypass="none";
        src="none";
        intent_back = getIntent();
        if(intent_back.hasExtra("title")) {
            dummyuniqueInt = intent_back.getIntExtra("dummyuniqueInt", 0);
            title = intent_back.getStringExtra("title");
            content = intent_back.getStringExtra("content");
            profile = intent_back.getStringExtra("profile");
            address = intent_back.getStringExtra("address");
            keypass = intent_back.getStringExtra("keypass");
            src = intent_back.getStringExtra("src");
        }

        TextView title_v = findViewById(R.id.popup_title);
        TextView popup_change_setting_v = findViewById(R.id.popup_change_setting);
        TextView content_v = findViewById(R.id.popup_message);

        Button popup_positive_button = findViewById(R.id.popup_positive_button);
        Button popup_close_button = findViewById(R.id.popup_close_button);
        pro = findViewById(R.id.popup_pro);
        img = findViewById(R.id.popup_img);

        // Without a picture the image view is hidden and only the profile loads; with one, the
        // picture loads first and DownloadImage starts the profile download after it.
        if(src.equals("none")) {
            img.setVisibility(View.GONE);
            if(!profile.equals("none")) {
                new DownloadProf().execute(profile);
            }
        } else {
            new DownloadImage().execute(src);
            // Content is shortened when a picture takes the room: 50 characters become the first
            // 40 plus "...", while exactly 41 stay whole.
            if(content!=null && content.length()>41) {
                content = content.substring(0,40)+"...";
            }
        }
        title_v.setText(title);
        content_v.setText(content);

        popup_change_setting_v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Turns popups off for later messages, then shows a notice whose OK button and
                // cancel both close this screen.
                prefs.edit().putBoolean("popup_noti",false).apply();
                showAlertMessage(getString(R.string.notice),getString(R.string.to_popup),getString(R.string.ok),"finish","none","none","finish");
            }
        });

        popup_positive_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification shown with this popup, since the message is being
                // opened here.
                notificationManager.cancel(dummyuniqueInt);

                Intent intent = new Intent(Popup.this, IntroActivity.class);
                intent.putExtra("sort", "push");
                intent.putExtra("address", address);
                intent.putExtra("keypass", keypass);
                startActivity(intent);
                finish();
            }
        });
        popup_close_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }


    /**
     * Downloads and decodes an image, returning null on any exception; it blocks, so it is called
     * from the AsyncTasks' background work.
     */
    private Bitmap GetImageFromURL(String strImageURL){
        Bitmap imgBitmap = null;

        try
        {
            URL url = new URL(strImageURL);
            URLConnection conn = url.openConnection();
            conn.connect();

            // Content length is -1 when the server does not send it
            int nSize = conn.getContentLength();
            // A known size such as 20000 bytes becomes the buffer size, covering the whole body;
            // an unknown size falls back to 8192.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize > 0 ? nSize : 8192);
            imgBitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return imgBitmap;
    }



    /**
     * Shows a dialog unless the activity is finishing: the positive button always finishes the
     * activity, a negative button is added unless No is "none", and a Cancel value of "finish"
     * closes the activity when the dialog is cancelled.
     */
    public void showAlertMessage(String Title,String Message,String Ok,final String Ok_act,String No,final String No_act,final String Cancel) {
        if (!isFinishing()) {
            AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
            builderAlert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(Title).setMessage(Message);


            builderAlert.setPositiveButton(Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            if(!No.equals("none")) {
                builderAlert.setNegativeButton(No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            if(!Cancel.equals("none")) {
                builderAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Cancel.equals("finish")) {
                            finish();
                        }
                    }
                });
            }
            builderAlert.show();
        }
    }


    /**
     * Loads the profile image off the main thread and scales its longer side to 64dp, the same way
     * the service sizes the notification icon.
     */
    private class DownloadProf extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String...urls) {
            Bitmap bitmap = GetImageFromURL(urls[0]);
            // A failed download returns null, which leaves the profile view empty in
            // onPostExecute.
            if (bitmap == null) {
                return null;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float multiplier = metrics.density;
            float max_size=64.0f;
            float scale;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                scale=max_size*multiplier/bitmap.getWidth();
            } else {
                scale=max_size*multiplier/bitmap.getHeight();
            }
            bitmap=Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()*scale),(int)(bitmap.getHeight()*scale),false);
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result){
            pro.setImageBitmap(result);
        }
    }

    private class DownloadImage extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String...urls) {
            return GetImageFromURL(urls[0]);
        }
        @Override
        protected void onPostExecute(Bitmap result){
            // The profile download starts only after the picture is set, so the two downloads run
            // one after the other.
            img.setImageBitmap(result);
            if(!profile.equals("none")) {
                new DownloadProf().execute(profile);
            }
        }
    }

}
