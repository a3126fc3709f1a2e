/*
 * Shows and stores the settings that the board and remote screens read from pulviTicketsPref.
 * onCreate fills each field from its stored value, or from the same default the readers use, and
 * onPause writes the fields back, so hiding the screen saves it. The five number settings are
 * handled by index over three parallel arrays.
 */
package elrotia.pulvitickets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

// the settings that the board and the remote screens read, kept in pulviTicketsPref
public class settingsActivity extends AppCompatActivity {

    // the number settings, their defaults as their readers have them, and their fields
    private static final String[] numberKeys = {"serverPort", "serverHostA", "serverHostB", "serverHostC", "serverHostD"};
    /**
     * Index i of numberKeys, numberDefaults and numberFields describes one setting; these defaults
     * match remoteListActivity's getInt calls, so an unset value shows what the readers actually
     * use.
     */
    private static final int[] numberDefaults = {9002, 192, 168, 1, 2};
    private static final int[] numberFields = {R.id.txtServerPort, R.id.txtServerHostA, R.id.txtServerHostB, R.id.txtServerHostC, R.id.txtServerHostD};

    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPref = getSharedPreferences("pulviTicketsPref", MODE_PRIVATE);

        ((EditText) findViewById(R.id.txtTurnSpeakPrefix)).setText(sharedPref.getString("turnSpeakPrefix", getResources().getString(R.string.nowServing)));
        ((CompoundButton) findViewById(R.id.swRemoteControl)).setChecked(sharedPref.getBoolean("remoteControl", false));
        for (int i = 0; i < numberKeys.length; i++) {
            ((EditText) findViewById(numberFields[i])).setText(String.valueOf(sharedPref.getInt(numberKeys[i], numberDefaults[i])));
        }
    }

    // when the activity is hidden
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("turnSpeakPrefix", ((EditText) findViewById(R.id.txtTurnSpeakPrefix)).getText().toString());
        editor.putBoolean("remoteControl", ((CompoundButton) findViewById(R.id.swRemoteControl)).isChecked());
        for (int i = 0; i < numberKeys.length; i++) {
            String cNumber = ((EditText) findViewById(numberFields[i])).getText().toString();
            // An emptied field leaves the stored number unchanged instead of writing 0; the
            // settingsKept test checks this for the port.
            if (!cNumber.isEmpty()) {
                editor.putInt(numberKeys[i], Integer.parseInt(cNumber));
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a screen resumed next already reads the new values.
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
