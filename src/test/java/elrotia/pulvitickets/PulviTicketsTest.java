/*
 * Robolectric tests that drive the app from its launch intent as a user would: buttons, menu
 * items, list rows, the edit and settings screens, and the board's socket server, which raw
 * sockets and the remote screens reach over loopback. Types are seeded straight into the database
 * with addType, and settings() enters the settings through the settings screen. opened() takes
 * started screens in order from the shadow queue. waitFor awaits background answers, running the
 * main looper between checks.
 */
package elrotia.pulvitickets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

// What the app does, run from the launcher activity as a person would; the remote screens reach
// the board's server over loopback, set in the settings screen.
@RunWith(RobolectricTestRunner.class)
public class PulviTicketsTest {

    /**
     * The application context: the database and preferences the helpers touch are the same ones
     * the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // the README's start command: the board's screen goes to target/board.png
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // With no types, the list and the three turn buttons are gone and only Add is offered.
        mainActivity board = launch().get();
        assertEquals("Now serving", text(board, R.id.lblTurnsTitle));
        for (int id : new int[]{R.id.btNextMain, R.id.btPreviousMain, R.id.btEditMain, R.id.ticketsList}) {
            assertEquals(View.GONE, board.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, board.findViewById(R.id.btAddMain).getVisibility());
        // The clock fills its labels after launch, so the date is waited for while the main looper
        // runs.
        waitFor(() -> text(board, R.id.currentDate).equals(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        assertTrue(text(board, R.id.currentTime).matches("\\d\\d:\\d\\d"));

        // Native graphics mode lets the decor view draw real pixels into this bitmap; the output
        // path is relative to the working directory.
        View screen = board.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/board.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @Test
    public void oneType() {
        // From counter 3, Next shows the padded A004, while the speech uses the unpadded A4 after
        // the title and before the description "Desk A".
        addType("A", 3);
        mainActivity board = launch().get();
        click(board, R.id.btNextMain);
        assertEquals("A004", text(board, R.id.lblTurnsNumber));
        assertEquals("Now serving A4, Desk A", lastSpoken());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        click(board, R.id.btPreviousMain);
        assertEquals("A003", text(board, R.id.lblTurnsNumber));

        click(board, R.id.btEditMain);
        // The first saved type gets id 1, which Edit passes as the id extra; Add passes none.
        assertEquals(1, opened(board, ticketListEditActivity.class).getIntExtra("id", 0));
        click(board, R.id.btAddMain);
        assertFalse(opened(board, ticketListEditActivity.class).hasExtra("id"));
    }

    @Test
    public void severalTypes() {
        addType("A", 3);
        addType("B", 7);
        mainActivity board = launch().get();
        ListView list = board.findViewById(R.id.ticketsList);
        // With two types the list replaces the main buttons: row 0 is A, row 1 is B and row 2 is
        // the Add row.
        assertEquals(View.GONE, board.findViewById(R.id.btAddMain).getVisibility());
        assertEquals("B007", text(row(list, 1), R.id.lblRowTurn));
        assertEquals("Desk B", text(row(list, 1), R.id.lblRowDescription));

        row(list, 1).findViewById(R.id.btNextRow).performClick();
        assertEquals("Now serving B8, Desk B", lastSpoken());
        // A row's button also puts that type on the board: A goes from 3 to A002.
        row(list, 0).findViewById(R.id.btPreviousRow).performClick();
        assertEquals("A002", text(board, R.id.lblTurnsNumber));
        row(list, 1).findViewById(R.id.btEditRow).performClick();
        assertEquals(2, opened(board, ticketListEditActivity.class).getIntExtra("id", 0));

        View addRow = row(list, 2);
        assertEquals(View.GONE, addRow.findViewById(R.id.btNextRow).getVisibility());
        addRow.findViewById(R.id.btAddRow).performClick();
        assertFalse(opened(board, ticketListEditActivity.class).hasExtra("id"));
    }

    @Test
    public void menu() {
        addType("A", 3);
        mainActivity board = launch().get();
        shadowOf(board).clickMenuItem(R.id.menu_item_speak);
        // Speak with no turn called yet says nothing; after Next and a cleared record, it repeats
        // the last turn.
        assertNull(lastSpoken());
        click(board, R.id.btNextMain);
        spoken().clearLastSpokenText();
        shadowOf(board).clickMenuItem(R.id.menu_item_speak);
        assertEquals("Now serving A4, Desk A", lastSpoken());

        shadowOf(board).clickMenuItem(R.id.menu_item_rc);
        opened(board, remoteListActivity.class);
        shadowOf(board).clickMenuItem(R.id.menu_item_settings);
        opened(board, settingsActivity.class);
        shadowOf(board).clickMenuItem(android.R.id.home);
        assertTrue(board.isFinishing());
    }

    @Test
    public void turnKept() throws Exception {
        // The called turn survives the board being destroyed and launched again, and the destroyed
        // board's clock stops writing its label.
        addType("A", 3);
        ActivityController<mainActivity> first = launch();
        click(first.get(), R.id.btNextMain);
        first.pause().stop().destroy();
        staysBlank(first.get(), R.id.currentTime);
        assertEquals("A004", text(launch().get(), R.id.lblTurnsNumber));
    }

    @Test
    public void server() throws Exception {
        addType("A", 4);
        addType("B", 1);
        ActivityController<mainActivity> board = launch();
        // The server starts when the board is paused and resumed with remote control on, which the
        // connect toast confirms.
        int port = settings(board.get(), "Now serving");
        board.pause().resume();
        assertEquals(context.getString(R.string.connect), ShadowToast.getTextOfLatestToast());

        // The protocol as answered here: getList lists the types, +P and -P move type P's turn,
        // and =P reports it, each answered with '=' and the padded turn. An unknown prefix or an
        // empty line gives error.
        assertEquals("*A%Desk A&B%Desk B&", ask(port, "getList"));
        assertEquals("=A005", ask(port, "+A"));
        waitFor(() -> text(board.get(), R.id.lblTurnsNumber).equals("A005"));
        assertEquals("=A004", ask(port, "-A"));
        assertEquals("=A004", ask(port, "=A"));
        assertEquals("error", ask(port, "+Z"));
        assertEquals("error", ask(port, ""));
        new Socket("127.0.0.1", port).close(); // a client that sends no line
        // After a silent client the server still answers. STOP is answered with error, and after
        // that no connection is accepted; pausing the board then shows the disconnect toast.
        assertEquals("error", ask(port, "STOP"));
        // Gives the server time to close its socket before the refused connection is checked.
        Thread.sleep(500);
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        board.pause();
        assertEquals(context.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAType() {
        ActivityController<mainActivity> board = launch();
        click(board.get(), R.id.btAddMain);
        ticketListEditActivity editor = editor(board.get());
        assertEquals(View.GONE, editor.findViewById(R.id.btDelete).getVisibility());
        setText(editor, R.id.txtDescription, "Desk A");
        setText(editor, R.id.txtPrefix, "A");
        // An empty counter saves 0, so the first Next gives A001.
        setText(editor, R.id.txtCounter, "");
        click(editor, R.id.btSave);
        assertTrue(editor.isFinishing());
        board.pause().resume();
        click(board.get(), R.id.btNextMain);
        assertEquals("A001", text(board.get(), R.id.lblTurnsNumber));
    }

    @Test
    public void editAType() {
        addType("A", 3);
        ActivityController<mainActivity> board = launch();
        click(board.get(), R.id.btEditMain);
        ticketListEditActivity editor = editor(board.get());
        assertEquals("3", text(editor, R.id.txtCounter));
        setText(editor, R.id.txtDescription, "Front desk");
        // The new counter 10 and the new description show in the next call: A11, Front desk.
        setText(editor, R.id.txtCounter, "10");
        click(editor, R.id.btSave);
        board.pause().resume();
        click(board.get(), R.id.btNextMain);
        assertEquals("Now serving A11, Front desk", lastSpoken());
    }

    @Test
    public void deleteAType() {
        addType("A", 3);
        addType("B", 7);
        ActivityController<mainActivity> board = launch();
        // Row 0 is type A. Once A is deleted, B is the only type, so the main Next takes B from 7
        // to B008.
        row(board.get().findViewById(R.id.ticketsList), 0).findViewById(R.id.btEditRow).performClick();
        ticketListEditActivity editor = editor(board.get());
        click(editor, R.id.btDelete);
        assertTrue(editor.isFinishing());
        board.pause().resume();
        click(board.get(), R.id.btNextMain);
        assertEquals("B008", text(board.get(), R.id.lblTurnsNumber));
    }

    @Test
    public void takenPrefixRefused() {
        addType("A", 3);
        mainActivity board = launch().get();
        click(board, R.id.btAddMain);
        ticketListEditActivity editor = editor(board);
        // The spaces are trimmed before the clash check, so the save is refused, the editor stays
        // open and only one type is stored.
        setText(editor, R.id.txtPrefix, " A ");
        click(editor, R.id.btSave);
        assertFalse(editor.isFinishing());
        assertEquals(context.getString(R.string.existPrefix), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new database(context).getTicketsListCount());
    }

    @Test
    public void settingsKept() throws Exception {
        addType("A", 3);
        ActivityController<mainActivity> board = launch();
        // The title set in settings becomes both the board's title and the spoken prefix.
        int port = settings(board.get(), "Turno");
        board.pause().resume();
        assertEquals("Turno", text(board.get(), R.id.lblTurnsTitle));
        click(board.get(), R.id.btNextMain);
        assertEquals("Turno A4, Desk A", lastSpoken());
        assertEquals("=A004", ask(port, "=A"));

        // an emptied number keeps the stored one
        ActivityController<settingsActivity> again = Robolectric.buildActivity(settingsActivity.class).setup();
        setText(again.get(), R.id.txtServerPort, "");
        // Pausing the settings screen is what saves; the stored port must still be the one set
        // before.
        again.pause();
        assertEquals(port, context.getSharedPreferences("pulviTicketsPref", 0).getInt("serverPort", 0));
    }

    @Test
    public void remoteList() throws Exception {
        addType("A", 3);
        addType("B", 7);
        ActivityController<mainActivity> board = launch();
        settings(board.get(), "Now serving");
        board.pause().resume();
        // The remote list fetches from the board's server over loopback once it resumes. Each row
        // pairs prefix and description, and picking row 1 opens the control for B.
        shadowOf(board.get()).clickMenuItem(R.id.menu_item_rc);
        remoteListActivity remote = Robolectric.buildActivity(remoteListActivity.class,
                opened(board.get(), remoteListActivity.class)).setup().get();
        ListView list = remote.findViewById(R.id.remoteList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("B - Desk B", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertEquals("B", opened(remote, remoteControlActivity.class).getStringExtra("text"));
    }

    @Test
    public void remoteControl() throws Exception {
        addType("A", 4);
        ActivityController<mainActivity> board = launch();
        settings(board.get(), "Now serving");
        board.pause().resume();
        Intent intent = new Intent(context, remoteControlActivity.class).putExtra("text", "A");
        ActivityController<remoteControlActivity> control = Robolectric.buildActivity(remoteControlActivity.class, intent).setup();
        remoteControlActivity remote = control.get();

        // Next shows the progress bar while waiting, then the new turn on both the remote and the
        // board.
        click(remote, R.id.btNext);
        waitFor(() -> remote.findViewById(R.id.progressBar).isShown());
        waitFor(() -> text(remote, R.id.lblCurrentTurn).equals("A005"));
        assertEquals("A005", text(board.get(), R.id.lblTurnsNumber));
        click(remote, R.id.btPrevious);
        waitFor(() -> text(remote, R.id.lblCurrentTurn).equals("A004"));
        click(remote, R.id.btRepeat);
        // Repeat makes the board speak again: the third spoken text, after Next and Previous.
        waitFor(() -> spoken().getSpokenTextList().size() == 3);
        assertEquals("Now serving A4, Desk A", lastSpoken());
        // over three seconds have passed: the timer shows 00:01 again only if the answers restarted it
        waitFor(() -> text(remote, R.id.lblTimerValue).equals("00:01"));

        // After destruction the timer label is no longer written, and a new control screen for A
        // shows A004 again.
        control.pause().stop().destroy();
        staysBlank(remote, R.id.lblTimerValue);
        assertEquals("A004", text(Robolectric.buildActivity(remoteControlActivity.class, intent).setup().get(), R.id.lblCurrentTurn));
    }

    // the remote list and the remote control with no server at the set address
    @Test
    public void noServer() throws Exception {
        // The board is not paused and resumed after the settings are saved, so nothing listens on
        // the chosen port yet.
        int port = settings(launch().get(), "Now serving");
        String sendError = context.getString(R.string.sendError);
        Robolectric.buildActivity(remoteListActivity.class).setup();
        waitFor(() -> sendError.equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        Intent intent = new Intent(context, remoteControlActivity.class).putExtra("text", "A");
        remoteControlActivity remote = Robolectric.buildActivity(remoteControlActivity.class, intent).setup().get();
        click(remote, R.id.btNext);
        waitFor(() -> sendError.equals(ShadowToast.getTextOfLatestToast()));

        // a server that answers an empty line twice, then closes with no line
        ShadowToast.reset();
        // This server takes three connections: the first two get an empty line, and the third is
        // closed with no line. The remote list and the two Next clicks use them, and the sendError
        // toast must follow.
        ServerSocket mute = new ServerSocket(port);
        new Thread(() -> {
            // Closes the listening socket once the three clients are served.
            try (mute) {
                for (int i = 0; i < 3; i++) {
                    try (Socket client = mute.accept()) {
                        if (i < 2) new PrintWriter(client.getOutputStream(), true).println();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        Robolectric.buildActivity(remoteListActivity.class).setup();
        waitFor(() -> sendError.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        click(remote, R.id.btNext);
        click(remote, R.id.btNext);
        waitFor(() -> sendError.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityController<mainActivity> launch() {
        // Checks that the launcher entry is mainActivity before building it through create, start
        // and resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(mainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(mainActivity.class, launch).setup();
    }

    private void addType(String prefix, int counter) {
        database.ticketRecord ticket = new database.ticketRecord();
        ticket.prefix = prefix;
        // The description is "Desk " plus the prefix, which the row and spoken-text assertions
        // expect.
        ticket.description = "Desk " + prefix;
        ticket.counter = counter;
        new database(context).ticketSAVE(ticket);
    }

    private static Intent opened(Activity from, Class<?> screen) {
        // Takes the next started intent off the shadow queue, so calls must follow the order in
        // which screens were started. A different screen fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ticketListEditActivity editor(mainActivity board) {
        // Built from the started intent, so the editor sees the same id extra that the real launch
        // carries.
        return Robolectric.buildActivity(ticketListEditActivity.class, opened(board, ticketListEditActivity.class)).setup().get();
    }

    // in the settings screen: the title, remote control on, the server at 127.0.0.1 and a free port
    private int settings(mainActivity board, String title) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so that the
        // board's server, or a test, can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        shadowOf(board).clickMenuItem(R.id.menu_item_settings);
        ActivityController<settingsActivity> settings = Robolectric.buildActivity(settingsActivity.class,
                shadowOf(board).getNextStartedActivity()).setup();
        setText(settings.get(), R.id.txtTurnSpeakPrefix, title);
        ((CompoundButton) settings.get().findViewById(R.id.swRemoteControl)).setChecked(true);
        // In field order: the port, then the host octets that make 127.0.0.1.
        String[] values = {String.valueOf(port), "127", "0", "0", "1"};
        int[] fields = {R.id.txtServerPort, R.id.txtServerHostA, R.id.txtServerHostB, R.id.txtServerHostC, R.id.txtServerHostD};
        for (int i = 0; i < fields.length; i++) {
            setText(settings.get(), fields[i], values[i]);
        }
        // Pausing runs settingsActivity.onPause, which stores the fields.
        settings.pause();
        return port;
    }

    // one line to the board's server and its answer, once the server listens
    private static String ask(int port, String line) throws Exception {
        // The board's server starts on its own thread, so a refused connection is retried up to 51
        // times, 100 ms apart. Reads time out after 10 s, and a connection closed without an
        // answer returns null.
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                new PrintWriter(s.getOutputStream(), true).println(line);
                return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            } catch (ConnectException notYet) {
                if (tries == 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 checks 50 ms apart, about 10 s. Idling the main looper before each check runs
        // the posts that background threads made with runOnUiThread.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("not seen within 10 s");
    }

    // once its screen is destroyed, nothing writes the view any more
    private static void staysBlank(Activity gone, int id) throws InterruptedException {
        // Pending posts run first, then the view is cleared; anything still ticking after 1.5 s
        // would have written it again.
        shadowOf(Looper.getMainLooper()).idle();
        setText(gone, id, "");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(gone, id));
    }

    private static View row(ListView list, int position) {
        // A null convertView makes getView inflate a new row with its own listeners, so its
        // buttons work as they do on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static ShadowTextToSpeech spoken() {
        // The last TextToSpeech created, which the board uses to speak.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static String lastSpoken() {
        return spoken().getLastSpokenText();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }
}
