/*
 * Remote control for a device running the turn server: each button sends one line, made of a
 * command character and the ticket prefix from the intent, to the host and port in shared
 * preferences, and shows the turn the server answers with. A Timer counts seconds on screen, and
 * the count goes back to 0 whenever a turn reply arrives, so it shows the time since the last
 * change. Each press starts a new thread for the network work, while a Handler made on the UI
 * thread posts view changes back, hiding the buttons during a send. The last shown turn is saved
 * in onPause and restored in onResume.
 */
package elrotia.pulvitickets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class remoteControlActivity extends AppCompatActivity {

    /**
     * prefix comes from the launching intent's "text" extra; host and port are read again on every
     * resume.
     */
    private String prefix, host;
    private int port;

    private SharedPreferences sharedPref;

    /**
     * Ticks every second, starting one second after creation, until onDestroy cancels it.
     */
    private Timer timer1 = new Timer();
    private int timeCount = 0;

    private tools_generic myTools = new tools_generic(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_activity_remoteControl));

        AdView mAdView = findViewById(R.id.adView);
        myTools.initAdView(mAdView);

        sharedPref = getSharedPreferences("pulviTicketsPref", MODE_PRIVATE);

        Bundle cExtra = getIntent().getExtras();
        if(cExtra != null){
            prefix = cExtra.getString("text");
        } else {
            finish();
        }

        ImageButton btPrevious = findViewById(R.id.btPrevious);
        btPrevious.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // For prefix A this sends "-A"; the "+" and "=" buttons below move forward and
                // repeat, matching the server's command characters.
                sendMessage(host, port, "-" + prefix);
            }
        });

        ImageButton btNext = findViewById(R.id.btNext);
        btNext.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                sendMessage(host, port, "+" + prefix);
            }
        });

        ImageButton btRepeat = findViewById(R.id.btRepeat);
        btRepeat.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                sendMessage(host, port, "=" + prefix);
            }
        });

        timer1.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        TextView lblTimer = findViewById(R.id.lblTimerValue);
                        // The count is incremented before formatting, so the first tick shows 1;
                        // timeCount is read and written only on the UI thread.
                        lblTimer.setText(myTools.timeFormat(++timeCount));
                    }
                });
            }
        }, 1000, 1000);
    }

    // when the activity is displayed
    @Override
    protected void onResume() {
        super.onResume();
        // The host is built from four stored integer parts joined with dots, each with its own
        // default.
        host = sharedPref.getInt("serverHostA", 192) + ".";
        host += sharedPref.getInt("serverHostB", 168) + ".";
        host += sharedPref.getInt("serverHostC", 1) + ".";
        host += sharedPref.getInt("serverHostD", 2);
        port = sharedPref.getInt("serverPort", 9002);

        TextView lblCurrentTurn = findViewById(R.id.lblCurrentTurn);
        // One saved label is shared by every prefix; prefix is the fallback only when nothing has
        // been saved yet.
        lblCurrentTurn.setText(sharedPref.getString("lblCurrentTurn", prefix));
    }

    // when the activity is destroyed
    @Override
    protected void onDestroy() {
        timer1.cancel();
        super.onDestroy();
    }

    // when the activity is hidden
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("lblCurrentTurn", ((TextView) findViewById(R.id.lblCurrentTurn)).getText().toString());

        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendMessage(final String serverHost, final int serverPort, final String txt){
        // Created on the UI thread, so every runnable posted to it runs there.
        final Handler handler = new Handler();

        Thread mySendThread = new Thread(new Runnable(){
            @Override
            public void run(){

                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.btPrevious).setVisibility(View.INVISIBLE);
                        findViewById(R.id.btNext).setVisibility(View.INVISIBLE);
                        findViewById(R.id.btRepeat).setVisibility(View.INVISIBLE);
                    }
                });

                Log.e("send", txt);
                // try-with-resources closes the socket even when connecting, writing or reading
                // throws.
                try (Socket s = new Socket(serverHost, serverPort)) {
                    OutputStream myClientOutputStream = s.getOutputStream();
                    PrintWriter outStream = new PrintWriter(myClientOutputStream);

                    outStream.println(txt);
                    outStream.flush();

                    BufferedReader myClientInputStream = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Blocks until the server answers, which it does about a second after handling
                    // the request.
                    final String cRecvTrim = myClientInputStream.readLine();
                    // A connection closed without a reply line counts as a failure and leads to
                    // the send-error toast.
                    if (cRecvTrim == null) throw new IOException("no answer");
                    Log.e("recv", cRecvTrim);

                    outStream.close();
                    myClientOutputStream.close();
                    s.close();

                    handler.post(new Runnable(){
                        @Override
                        public void run(){
                            // Only "=" replies change the label and reset the timer; "error" and
                            // "*" replies leave the screen unchanged.
                            if(cRecvTrim.startsWith("=")){
                                TextView lblCurrentTurn = findViewById(R.id.lblCurrentTurn);
                                lblCurrentTurn.setText(cRecvTrim.substring(1));
                                timeCount = 0;
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sendError), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Posted after both success and a caught IOException, so the buttons come back and
                // the progress bar hides in either case.
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        findViewById(R.id.btPrevious).setVisibility(View.VISIBLE);
                        findViewById(R.id.btNext).setVisibility(View.VISIBLE);
                        findViewById(R.id.btRepeat).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        mySendThread.start();
    }
}
