/*
 * Builds the board's list rows from database.ticketRecord entries. A record with idTicketList
 * above zero is a ticket type: its row shows the prefix and counter with the previous, next and
 * edit buttons; any other record becomes the Add row, with only the add button. Next and previous
 * ask the database to move that type's turn and pass the result to the hosting mainActivity's
 * updateTurn; edit and add open ticketListEditActivity with and without the id.
 */
package elrotia.pulvitickets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// a row per ticket type on the board; the last, empty record holds Add
public class ticketListAdapter extends ArrayAdapter<database.ticketRecord> {

    private final mainActivity board;
    private final database myDatabase;
    private final tools_generic myTools;

    public ticketListAdapter(Context context, ArrayList<database.ticketRecord> ticketRecords) {
        super(context, R.layout.ticket_list_row, ticketRecords);
        // The context must be a mainActivity; any other context fails this cast when the adapter
        // is built.
        board = (mainActivity) context;
        myDatabase = new database(context);
        myTools = new tools_generic((Activity) context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous record's visibility and listeners, which is why every
        // one of them is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.ticket_list_row, parent, false);
        final database.ticketRecord myTicketRecord = getItem(position);
        boolean isTicket = myTicketRecord.idTicketList > 0;

        TextView lblTurn = row.findViewById(R.id.lblRowTurn);
        // The counter is padded to three digits: prefix "B" with counter 7 shows "B007". The Add
        // row shows no turn.
        lblTurn.setText(isTicket ? myTicketRecord.prefix + myTools.digit(myTicketRecord.counter, 3) : "");
        ((TextView) row.findViewById(R.id.lblRowDescription)).setText(myTicketRecord.description);

        int ticketVisibility = isTicket ? View.VISIBLE : View.GONE;
        row.findViewById(R.id.btPreviousRow).setVisibility(ticketVisibility);
        row.findViewById(R.id.btNextRow).setVisibility(ticketVisibility);
        row.findViewById(R.id.btEditRow).setVisibility(ticketVisibility);
        row.findViewById(R.id.btAddRow).setVisibility(isTicket ? View.GONE : View.VISIBLE);

        row.findViewById(R.id.btPreviousRow).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                board.updateTurn(myDatabase.turnPrevious(myTicketRecord.idTicketList));
            }
        });

        row.findViewById(R.id.btNextRow).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                board.updateTurn(myDatabase.turnNext(myTicketRecord.idTicketList));
            }
        });

        row.findViewById(R.id.btEditRow).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                myTools.openActivityWithID(ticketListEditActivity.class, myTicketRecord.idTicketList);
            }
        });

        row.findViewById(R.id.btAddRow).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // No id extra here, so the edit screen reads the default 0 and works on a new
                // type.
                myTools.openActivity(ticketListEditActivity.class);
            }
        });

        return row;
    }
}
