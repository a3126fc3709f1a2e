/*
 * Shows and announces the current turn: the on-screen buttons and a small TCP server both move a
 * ticket type's counter through database, and updateTurn turns the returned record into the
 * displayed text and the spoken phrase. The turn text and phrase live in fields, are saved to
 * shared preferences in onPause and are read back in onResume. onResume also starts the server
 * when remote control is enabled and picks which controls to show from the number of ticket types.
 * A background thread refreshes the date and time labels every second until onDestroy interrupts
 * it, and the server thread passes display updates to the UI thread through runOnUiThread.
 */
package elrotia.pulvitickets;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class mainActivity extends AppCompatActivity {

    private ToneGenerator toneGen1;
    private TextToSpeech TTS1;
    private SharedPreferences sharedPref;

    /**
     * "----" only shows until onResume, which replaces it with the saved value or an empty string.
     */
    private String turnText = "----";
    private String turnSpeak = "";
    private String turnSpeakPrefix = "";

    /**
     * Assigned on the server thread and closed in onPause; closing it makes the blocked accept
     * throw, which ends the server loop through its IOException handler.
     */
    private ServerSocket myServerSocket;
    private Thread myClock;

    /**
     * Both are created while the activity object is constructed, with the activity itself as
     * context.
     */
    private final database myDatabase = new database(this);
    private final tools_generic myTools = new tools_generic(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        AdView mAdView = findViewById(R.id.adView);
        myTools.initAdView(mAdView);

        sharedPref = getSharedPreferences("pulviTicketsPref", MODE_PRIVATE);

        // Initialize the tones to speak
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        // The engine starts asynchronously, and the language is set to the device locale only when
        // onInit does not report ERROR.
        TTS1 = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    TTS1.setLanguage(Locale.getDefault());
                }
            }
        });

        // timer for clock
        myClock = new Thread(){
            @Override
            public void run(){
                try{
                    // The thread sleeps before its first update, so the labels fill one second
                    // after start; interrupt() from onDestroy breaks the sleep with
                    // InterruptedException, which quietly ends the loop.
                    while(!isInterrupted()){
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                // The views are looked up and the formatters built on every tick;
                                // the date is shown as day/month/year and the time as 24-hour
                                // hours:minutes.
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat cDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                TextView currentDate = findViewById(R.id.currentDate);
                                currentDate.setText(cDateFormat.format(c.getTime()));
                                SimpleDateFormat cTimeFormat = new SimpleDateFormat("HH:mm");
                                TextView currentTime = findViewById(R.id.currentTime);
                                currentTime.setText(cTimeFormat.format(c.getTime()));
                            }
                        });
                    }
                } catch (InterruptedException e){
                }
            }
        };
        myClock.start();

        ImageButton btEdit = findViewById(R.id.btEditMain);
        btEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Opens the editor on the lowest-id ticket type, the same row the next and
                // previous buttons move.
                myTools.openActivityWithID(ticketListEditActivity.class, myDatabase.getFirstRecordID());
            }
        });

        ImageButton btNext = findViewById(R.id.btNextMain);
        btNext.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Next and previous act only on the lowest-id ticket type; onResume shows these
                // buttons only when exactly one type exists.
                updateTurn(myDatabase.turnNext(myDatabase.getFirstRecordID()));
            }
        });

        ImageButton btPrevious = findViewById(R.id.btPreviousMain);
        btPrevious.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                updateTurn(myDatabase.turnPrevious(myDatabase.getFirstRecordID()));
            }
        });

        ImageButton btAdd = findViewById(R.id.btAddMain);
        btAdd.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                myTools.openActivity(ticketListEditActivity.class);
            }
        });
    }

    // menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // action choice
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_item_speak:
                speak();
                return true;

            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_item_rc:
                myTools.openActivity(remoteListActivity.class);
                return true;

            case R.id.menu_item_settings:
                myTools.openActivity(settingsActivity.class);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // when the activity is destroyed
    @Override
    protected void onDestroy() {
        // Only the clock thread is stopped here; the server thread ends when onPause closes its
        // socket.
        myClock.interrupt();
        toneGen1.release();
        if(TTS1 !=null){
            TTS1.stop();
            TTS1.shutdown();
        }

        super.onDestroy();
    }

    // when the activity is displayed
    @Override
    protected void onResume() {
        super.onResume();

        // Empty defaults mean nothing is shown or spoken until a turn is called.
        turnText = sharedPref.getString("turnText", "");
        turnSpeak = sharedPref.getString("turnSpeak", "");

        // The spoken prefix falls back to the nowServing string and also serves as the title
        // label.
        turnSpeakPrefix = sharedPref.getString("turnSpeakPrefix", getResources().getString(R.string.nowServing));
        TextView lblTitle = findViewById(R.id.lblTurnsTitle);
        lblTitle.setText(turnSpeakPrefix);

        // A new server thread starts on every resume, on the port from preferences (default 9002).
        if(sharedPref.getBoolean("remoteControl", false)){
            int serverPort = sharedPref.getInt("serverPort", 9002);
            startServer(serverPort);
            Toast.makeText(this, getResources().getString(R.string.connect), Toast.LENGTH_LONG).show();
        } else {
            Log.e("server", "offline");
        }

        updateDisplay();

        ImageButton btEdit = findViewById(R.id.btEditMain);
        ImageButton btNext = findViewById(R.id.btNextMain);
        ImageButton btPrevious = findViewById(R.id.btPreviousMain);
        ImageButton btAdd = findViewById(R.id.btAddMain);
        ListView ticketsList = findViewById(R.id.ticketsList);

        // With 0 types only Add shows; with 1 type the edit, next, previous and add buttons act on
        // that type; with 2 or more all buttons are hidden and the list shows instead.
        switch(myDatabase.getTicketsListCount()){
            case 0:
                btEdit.setVisibility(View.GONE);
                btNext.setVisibility(View.GONE);
                btPrevious.setVisibility(View.GONE);
                btAdd.setVisibility(View.VISIBLE);
                ticketsList.setVisibility(View.GONE);
                break;
            case 1:
                btEdit.setVisibility(View.VISIBLE);
                btNext.setVisibility(View.VISIBLE);
                btPrevious.setVisibility(View.VISIBLE);
                btAdd.setVisibility(View.VISIBLE);
                ticketsList.setVisibility(View.GONE);
                break;
            default:
                btEdit.setVisibility(View.GONE);
                btNext.setVisibility(View.GONE);
                btPrevious.setVisibility(View.GONE);
                btAdd.setVisibility(View.GONE);
                ticketsList.setVisibility(View.VISIBLE);
        }
    }

    // when the activity is hidden
    @Override
    protected void onPause() {
        super.onPause();

        // Only turnText and turnSpeak are written; turnSpeakPrefix is read from preferences in
        // onResume but not saved here.
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("turnText", turnText);
        editor.putString("turnSpeak", turnSpeak);

        editor.apply();

        try {
            if(myServerSocket != null){
                myServerSocket.close();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnect), Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // speak or play the displayed turn
    private void speak() {
        // Nothing plays before a turn has been called; the 500 ms pip and the speech start
        // together, and QUEUE_FLUSH drops any phrase still being spoken.
        if (!turnSpeak.isEmpty()) {
            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 500);
            TTS1.speak(turnSpeakPrefix + " " + turnSpeak, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void updateDisplay() {
        // display the change data on the screen
        TextView currentTicket = findViewById(R.id.lblTurnsNumber);
        currentTicket.setText(turnText);

        ListView ticketsListView = findViewById(R.id.ticketsList);
        // A new adapter is built from the database on each call, so counter changes show up in the
        // list.
        ticketsListView.setAdapter(myDatabase.getTicketsListAdapter());
    }

    public void updateTurn(database.ticketRecord myTicketRecord){
        // For example, prefix A, counter 7 and description Bank give display text "A" plus
        // myTools.digit(7, 3), and spoken text "A7, Bank" after the prefix phrase.
        turnText = myTicketRecord.prefix + myTools.digit(myTicketRecord.counter, 3);
        turnSpeak = myTicketRecord.prefix + myTicketRecord.counter + ", " + myTicketRecord.description;

        updateDisplay();
        speak();
    }

    /**
     * Runs the accept loop on its own thread; each connection carries one request line and gets
     * one reply line.
     */
    public void startServer(final int serverPort){
        Log.e("connect", tools_generic.getIPAddress(true) + ":" + Integer.toString(serverPort));

        Thread myServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String cRecvTrim;
                try {
                    // If binding the port fails, the IOException is caught below and the thread
                    // logs "disconnect" and ends.
                    myServerSocket = new ServerSocket(serverPort);

                    // The loop runs until a client sends STOP in any letter case; that line is
                    // handled and answered like any other before the loop ends.
                    do{
                        Socket s = myServerSocket.accept(); // wait for connection
                        BufferedReader myServerInputStream = new BufferedReader(new InputStreamReader(s.getInputStream()));

                        cRecvTrim = myServerInputStream.readLine();
                        if (cRecvTrim == null) cRecvTrim = ""; // the client closed without a line
                        Log.e("recv", cRecvTrim);

                        int cIdTicketList = 0;
                        String cSendTxt = "error";

                        // "getList" returns "*" plus the getTicketsList string; any other line is
                        // one command character followed by a prefix, so "+A" moves A to its next
                        // turn.
                        if (cRecvTrim.equals("getList")) {
                            cSendTxt = "*" + myDatabase.getTicketsList();
                        } else {
                            // An empty line gives id 0 and the reply "error"; a one-character line
                            // looks up the empty prefix.
                            cIdTicketList = cRecvTrim.isEmpty() ? 0 : myDatabase.getIdByPrefix(cRecvTrim.substring(1));

                            if (cIdTicketList > 0) {
                                database.ticketRecord myTicketRecord = new database.ticketRecord();

                                // Any first character other than -, + or = leaves the record empty
                                // (id 0), so nothing changes and the reply stays "error".
                                final String cSendCommand = cRecvTrim.substring(0, 1);
                                if (cSendCommand.equals("-")) {
                                    myTicketRecord = myDatabase.turnPrevious(cIdTicketList);
                                }
                                if (cSendCommand.equals("+")) {
                                    myTicketRecord = myDatabase.turnNext(cIdTicketList);
                                }
                                if (cSendCommand.equals("=")) {
                                    myTicketRecord = myDatabase.getTicketRecord(cIdTicketList);
                                }

                                if (myTicketRecord.idTicketList > 0) {
                                    final database.ticketRecord finalTicketRecord = myTicketRecord;
                                    // The database work stays on this thread; only updateTurn,
                                    // which touches views and speech, runs on the UI thread.
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            updateTurn(finalTicketRecord);
                                        }
                                    });
                                    // For example, A at counter 7 replies "=A" followed by
                                    // myTools.digit(7, 3); the remote shows everything after "=".
                                    cSendTxt = "=" + myTicketRecord.prefix + myTools.digit(myTicketRecord.counter, 3);
                                }

                            } else {
                                Log.e("server", "prefix not exist");
                            }
                        }

                        try {
                            // Each reply is written about one second after its request has been
                            // handled.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        PrintWriter myServerOutputStream = new PrintWriter(s.getOutputStream());

                        myServerOutputStream.println(cSendTxt);
                        myServerOutputStream.flush();
                        myServerOutputStream.close();
                        s.close();
                    } while (!cRecvTrim.equalsIgnoreCase("STOP"));

                    // Reached only after a STOP line; an accept failure, including one caused by
                    // onPause closing the socket, jumps to the catch instead.
                    myServerSocket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("server", "disconnect");
            }
        });
        myServerThread.start();
    }
}
