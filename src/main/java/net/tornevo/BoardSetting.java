/*
 * Shows the preference screen inflated from the board_setting XML resource, and keeps the static
 * active flag true only while this screen is between onStart and onStop.
 */
package net.tornevo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BoardSetting extends PreferenceActivity {

    static boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.board_setting);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
