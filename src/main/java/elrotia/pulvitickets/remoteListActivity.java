/*
 * Fetches the board server's ticket types each time the screen resumes and lets the user pick one
 * to control. onResume builds the address from the shared preferences. A background thread sends
 * getList, reads one line and hands it to showList on the UI thread; a failed connection, or a
 * missing or empty answer, shows the sendError toast instead. showList fills prefixes and the
 * adapter side by side, and a row click sends the prefix at the same index to
 * remoteControlActivity as the extra "text".
 */
package elrotia.pulvitickets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

// asks the board's server for its ticket types and opens the remote control on the one picked
public class remoteListActivity extends AppCompatActivity {

    /**
     * Kept index-aligned with ticketsAdapter: row n shows prefixes.get(n), so showList changes
     * both together.
     */
    private final ArrayList<String> prefixes = new ArrayList<>();
    private ArrayAdapter<String> ticketsAdapter;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPref = getSharedPreferences("pulviTicketsPref", MODE_PRIVATE);

        ticketsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView remoteList = findViewById(R.id.remoteList);
        remoteList.setAdapter(ticketsAdapter);
        remoteList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Intent intent = new Intent(remoteListActivity.this, remoteControlActivity.class);
                intent.putExtra("text", prefixes.get(position));
                startActivity(intent);
            }
        });
    }

    // when the activity is displayed
    @Override
    protected void onResume() {
        super.onResume();
        final String host = sharedPref.getInt("serverHostA", 192) + "." + sharedPref.getInt("serverHostB", 168) + "."
                + sharedPref.getInt("serverHostC", 1) + "." + sharedPref.getInt("serverHostD", 2);
        final int port = sharedPref.getInt("serverPort", 9002);

        // Android refuses network calls on the main thread, so the exchange runs here and only the
        // UI work is posted back.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try (Socket s = new Socket(host, port)) {
                    PrintWriter outStream = new PrintWriter(s.getOutputStream());
                    outStream.println("getList");
                    // The PrintWriter has no autoflush, so without this the request stays buffered
                    // and the server never sees the line.
                    outStream.flush();
                    final String cRecvTrim = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    // readLine gives null when the server closes without a line; throwing sends
                    // that case, like an empty line, down the same toast path as a failed
                    // connection.
                    if (cRecvTrim == null || cRecvTrim.isEmpty()) throw new IOException("no answer");

                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            showList(cRecvTrim);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sendError), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    // the answer is * then, for each ticket type, prefix%description&
    private void showList(String cRecvTrim) {
        prefixes.clear();
        ticketsAdapter.clear();
        // substring(1) drops the leading '*', and split drops the empty piece after the last '&':
        // "*A%Desk A&B%Desk B&" gives prefixes [A, B] and rows "A - Desk A", "B - Desk B".
        for (String cTicket : cRecvTrim.substring(1).split("&")) {
            // The limit keeps a '%' inside a description whole; a piece with no '%' is skipped in
            // both lists, which keeps them aligned.
            String[] cFields = cTicket.split("%", 2);
            if (cFields.length == 2) {
                prefixes.add(cFields[0]);
                ticketsAdapter.add(cFields[0] + " - " + cFields[1]);
            }
        }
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
