/*
 * Edits a ticket type loaded by the id extra, which is 0 when the screen is opened without one.
 * onCreate fills the three fields from the loaded record. Save trims the prefix and refuses it
 * with a toast when existPrefix reports it taken; otherwise it copies the fields into the same
 * record, saves it through ticketSAVE and closes. Delete, shown only for a nonzero id, removes the
 * type at once and closes.
 */
package elrotia.pulvitickets;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// adds a ticket type (opened without an id) or edits and deletes one (opened with its id)
public class ticketListEditActivity extends AppCompatActivity {

    /**
     * Built when the activity object is constructed, before onCreate, with the activity as its
     * context.
     */
    private final database myDatabase = new database(this);
    private database.ticketRecord myTicketRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_list_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myTicketRecord = myDatabase.getTicketRecord(getIntent().getIntExtra("id", 0));

        final EditText txtDescription = findViewById(R.id.txtDescription);
        final EditText txtPrefix = findViewById(R.id.txtPrefix);
        final EditText txtCounter = findViewById(R.id.txtCounter);
        txtDescription.setText(myTicketRecord.description);
        txtPrefix.setText(myTicketRecord.prefix);
        txtCounter.setText(String.valueOf(myTicketRecord.counter));

        Button btSave = findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Trimming happens before the check, so " A " is tested and saved as "A" and
                // clashes with an existing A.
                String cPrefix = txtPrefix.getText().toString().trim();
                // The record's own id goes with the prefix. On a clash the screen stays open with
                // the typed values.
                if (myDatabase.existPrefix(cPrefix, myTicketRecord.idTicketList)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.existPrefix), Toast.LENGTH_LONG).show();
                    return;
                }
                String cCounter = txtCounter.getText().toString();
                myTicketRecord.description = txtDescription.getText().toString();
                myTicketRecord.prefix = cPrefix;
                // An empty counter is stored as 0, so the first Next on that type gives turn 1.
                myTicketRecord.counter = cCounter.isEmpty() ? 0 : Integer.parseInt(cCounter);
                myDatabase.ticketSAVE(myTicketRecord);
                finish();
            }
        });

        Button btDelete = findViewById(R.id.btDelete);
        btDelete.setVisibility(myTicketRecord.idTicketList == 0 ? View.GONE : View.VISIBLE);
        btDelete.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                myDatabase.ticketDELETE(myTicketRecord.idTicketList);
                finish();
            }
        });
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
