/*
 * Copies its launch intent's extras onto an intent for MainActivity, starts that activity and
 * finishes at once, so only MainActivity remains.
 */
package net.tornevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
