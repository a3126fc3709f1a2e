/*
 * Keeps ticket types in one SQLite table, each row holding a description, a unique prefix and a
 * turn counter, and hands them out as ticketRecord objects. Each public method opens the database,
 * runs one statement or query, and closes the cursor and the database before returning, so no
 * connection is held between calls. turnNext and turnPrevious change the counter in SQL and then
 * re-read the row through getTicketRecord, so callers get the value as stored after the change.
 * Lookups that match nothing return an empty ticketRecord or 0, and id 0 serves both as the "no
 * record" signal and as ticketSAVE's cue to insert.
 */
package elrotia.pulvitickets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class database extends SQLiteOpenHelper{

    private static final String DB_NAME = "database_tickets";
    /**
     * Raising DB_VERSION makes onUpgrade run, which drops and recreates the table, so every stored
     * ticket type and counter is lost.
     */
    private static final int DB_VERSION = 1;
    private static final String TB_ticketList = "ticketList";

    /**
     * prefix is UNIQUE, so writing a prefix that another row already uses makes execSQL throw an
     * SQLException; existPrefix lets callers check first. counter starts at 0 when an insert
     * leaves it out.
     */
    private static final String CREATE_TABLE_ticketList = "CREATE TABLE ticketList" +
                                             "(idTicketList INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, prefix TEXT UNIQUE, counter INTEGER DEFAULT 0)";

    /**
     * Held only so getTicketsListAdapter can build its adapter with it.
     */
    private Context context;

    public database(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(CREATE_TABLE_ticketList);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL("DROP TABLE IF EXISTS " + TB_ticketList);
        // The table is dropped first because CREATE TABLE here has no IF NOT EXISTS and would fail
        // on an existing table.
        onCreate(db);
    }

    // ticket record class
    public static class ticketRecord{
        /**
         * These defaults describe a record with no row behind it; idTicketList 0 means insert to
         * ticketSAVE and "not found" to callers.
         */
        int idTicketList = 0;
        String description = "";
        String prefix = "";
        int counter = 0;
    }

    // get ticket record
    public ticketRecord getTicketRecord(int idTicketList) {
        ticketRecord myTicketRecord = new ticketRecord();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT idTicketList, description, prefix, counter " +
                "FROM ticketList " +
                "WHERE idTicketList = " + idTicketList + ";", null);

        // With no matching row the defaults come back unchanged; for example, getTicketRecord(99)
        // on an empty table gives id 0, empty strings and counter 0.
        if(cursor.moveToFirst()){
            myTicketRecord.idTicketList = cursor.getInt(0);
            myTicketRecord.description = cursor.getString(1);
            myTicketRecord.prefix = cursor.getString(2);
            myTicketRecord.counter = cursor.getInt(3);
        }

        cursor.close();
        db.close();

        return myTicketRecord;
    }

    // saving the ticket data (inserts when the id is 0, updates otherwise)
    public void ticketSAVE(ticketRecord myTicketRecord) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Quotes are doubled because the values are pasted into the SQL text; prefix O'B becomes
        // O''B, which SQLite stores as O'B. The passed record is changed in place, so its fields
        // keep the doubled quotes after the call.
        myTicketRecord.description = myTicketRecord.description.replace("'", "''").trim();
        myTicketRecord.prefix = myTicketRecord.prefix.replace("'", "''").trim();

        String cSQLquery;

        // Id 0 inserts a new row, and AUTOINCREMENT picks its id, which is not written back to the
        // record; any other id updates that row, and an id with no row updates nothing.
        if (myTicketRecord.idTicketList == 0) {
            cSQLquery = "INSERT INTO ticketList " +
                    "(prefix, description, counter) VALUES (" +
                    "'" + myTicketRecord.prefix + "'" + ", " +
                    "'" + myTicketRecord.description + "'" + ", " +
                    myTicketRecord.counter +
                    ");";
        } else {
            cSQLquery = "UPDATE ticketList SET " +
                    "prefix = " + "'" + myTicketRecord.prefix + "'" + ", " +
                    "description = " + "'" + myTicketRecord.description + "'" + ", " +
                    "counter = " + myTicketRecord.counter + " " +
                    "WHERE idTicketList = " + myTicketRecord.idTicketList + ";";
        }

        db.execSQL(cSQLquery);
        db.close();
    }

    // deleting the ticket data
    public void ticketDELETE(int vIdTicketList) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE FROM ticketList WHERE idTicketList = " + vIdTicketList + ";");
        db.close();
    }

    // check ticket prefix exist
    public boolean existPrefix(String vPrefix, int vIdTicketList) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * " +
                "FROM ticketList " +
                "WHERE idTicketList <> " + vIdTicketList + " AND prefix = ?;", new String[]{vPrefix});

        // Only other rows count, so an edited record can keep its own prefix; passing 0 for a new
        // record checks every row.
        boolean cExist = cursor.getCount() > 0;

        cursor.close();
        db.close();

        return cExist;
    }

    // get ticket id by prefix
    public int getIdByPrefix(String vPrefix) {
        int cIdTicketList = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT idTicketList " +
                "FROM ticketList " +
                "WHERE prefix = ?;", new String[]{vPrefix});

        // Returns 0 when no row has the prefix; because prefix is unique, at most one row can
        // match.
        if (cursor.moveToFirst()) {
            cIdTicketList = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return cIdTicketList;
    }

    // changes turn to previous
    public ticketRecord turnPrevious(int idTicketList) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The counter has no lower or upper bound, so turnPrevious on counter 0 stores -1; an
        // unknown id changes nothing, and the re-read then returns an empty record.
        db.execSQL("UPDATE ticketList " +
                "SET counter = counter - 1 " +
                "WHERE idTicketList = " + idTicketList + ";");
        // The database is closed here and reopened by getTicketRecord for the read.
        db.close();

        return getTicketRecord(idTicketList);
    }

    // changes turn to next
    public ticketRecord turnNext(int idTicketList) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("UPDATE ticketList " +
                "SET counter = counter + 1 " +
                "WHERE idTicketList = " + idTicketList + ";");
        db.close();

        return getTicketRecord(idTicketList);
    }

    // returns the adapter with ticket data
    public ticketListAdapter getTicketsListAdapter() {
        ArrayList<ticketRecord> aList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT idTicketList, description, prefix, counter " +
                "FROM ticketList " +
                "ORDER BY prefix;", null);

        if(cursor.moveToFirst()){
            do {
                ticketRecord myTicketRecord = new ticketRecord();

                myTicketRecord.idTicketList = cursor.getInt(0);
                myTicketRecord.description = cursor.getString(1);
                myTicketRecord.prefix = cursor.getString(2);
                myTicketRecord.counter = cursor.getInt(3);

                aList.add(myTicketRecord);
            } while(cursor.moveToNext());
        }

        // adds an empty record at the end of the list
        aList.add(new ticketRecord());

        cursor.close();
        db.close();

        // The adapter gets the rows sorted by prefix plus the trailing blank record, so a table
        // with 2 rows gives 3 entries.
        return new ticketListAdapter(context, aList);
    }

    // return a ticket list string separated by % for ticket prefix and
    // & for each ticket description.
    public String getTicketsList() {
        String myTicketsList = "";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT idTicketList, description, prefix, counter " +
                "FROM ticketList " +
                "ORDER BY prefix;", null);

        if(cursor.moveToFirst()){
            do {
                // For example, rows A "Bank" and B "Post" give "A%Bank&B%Post&"; an empty table
                // gives an empty string.
                myTicketsList += cursor.getString(2) + "%";
                myTicketsList += cursor.getString(1) + "&";
            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return myTicketsList;
    }

    // returns the number of ticket types
    public int getTicketsListCount() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * " +
                "FROM ticketList;", null);

        // Counts rows by fetching them all; mainActivity uses the result (0, 1 or more) to choose
        // which controls to show.
        int cCount = cursor.getCount();

        cursor.close();
        db.close();

        return cCount;
    }

    // returns the id of the first ticket record
    public int getFirstRecordID() {
        int cFirstRecordID = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        // Returns the lowest remaining id, or 0 when the table is empty; the single-type buttons
        // in mainActivity act on this row.
        Cursor cursor = db.rawQuery("SELECT idTicketList " +
                "FROM ticketList " +
                "ORDER BY idTicketList;", null);

        if(cursor.moveToFirst()){
            cFirstRecordID = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return cFirstRecordID;
    }
}
