/*
 * Hosts a WebView and a hidden heads-up banner, and loads the address extra when launched with
 * sort "push". While started, it receives local "headsup" broadcasts whose title, content and
 * address fill and show the banner; tapping the banner hides it and loads that address. Each start
 * also stores badge "0" and passes 0 to MyFirebaseMessagingService.setBadge. The single menu item
 * opens BoardSetting.
 */
package net.tornevo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class MainActivity extends Activity {

    static boolean active = false;
    WebView webView;
    TextView headsup_v;
    /**
     * The receiver writes this and the banner click reads it, so it holds the address of the
     * latest broadcast; it is null until the first one arrives.
     */
    String headsup_address;

    private final BroadcastReceiver headsupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            headsup_address = intent.getStringExtra("address");
            headsup_v.setText(intent.getStringExtra("title") + "\n" + intent.getStringExtra("content"));
            headsup_v.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        webView = findViewById(R.id.main_webview);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        headsup_v = findViewById(R.id.main_headsup);
        headsup_v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                headsup_v.setVisibility(View.GONE);
                webView.loadUrl(headsup_address);
            }
        });

        Intent intent = getIntent();
        // Comparing from the constant means a missing sort extra, which yields null, cannot throw.
        if ("push".equals(intent.getStringExtra("sort"))) {
            webView.loadUrl(intent.getStringExtra("address"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // The receiver is registered here and unregistered in onStop, so banners arrive only while
        // the activity is visible; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(headsupReceiver, new IntentFilter("headsup"));
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("badge", "0").apply();
        MyFirebaseMessagingService.setBadge(this, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(headsupReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, BoardSetting.class));
        return true;
    }
}
