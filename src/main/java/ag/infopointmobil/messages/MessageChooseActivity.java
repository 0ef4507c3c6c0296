package ag.infopointmobil.messages;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.NoConnectionActivity;
import ag.infopointmobil.R;
import ag.infopointmobil.errors.NoConnectionException;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Lists the current messages as tappable rows. Tapping a row opens MessageViewActivity with that
 * entry's full headline and message.
 */
public class MessageChooseActivity extends BaseActivity {
    private MessageLoader loader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_choose);

        // Initialize Loader
        this.loader = new MessageLoader(getApplicationContext());

        final TableLayout table = findViewById(R.id.messagesResultsTable);

        // Get Data in the background and show it when it arrives. getMessages() waits for its own
        // RequestTask on the serial executor, so this task runs on the thread pool.
        new AsyncTask<Void, Void, String[][]>() {
            @Override
            protected String[][] doInBackground(Void... none) {
                String[][] rawData = null;
                try {
                    // On a missing connection NoConnectionActivity is started and rawData stays
                    // null, so the empty-state text below is set as well.
                    rawData = loader.getMessages();
                } catch (NoConnectionException e) {
                    Intent intent = new Intent(MessageChooseActivity.this, NoConnectionActivity.class);
                    startActivity(intent);
                }
                return rawData;
            }

            @Override
            protected void onPostExecute(String[][] rawData) {
                if (rawData != null && rawData.length > 0) {
                    // Display Data
                    for (int i = 0; i < rawData.length; i++) {
                        String[] entry = rawData[i];

                        // A row left empty by an item that failed to parse is skipped
                        if (entry != null && entry[0] != null && entry[1] != null) {
                            // Log Data
                            Log.d("Message", entry[0] + " -- " + entry[1]);

                            // Cut off headline if too long
                            String headline = entry[0];
                            // Headlines longer than 25 characters are cut to 25 and get "..."
                            // appended, so a 40-character headline shows as 28 characters.
                            if (headline.length() > 25) {
                                headline = headline.substring(0, 25);
                                headline += "...";
                            }

                            // Add table row
                            TableRow row = new TableRow(MessageChooseActivity.this);
                            // Add Label
                            TextView label = new TextView(MessageChooseActivity.this);
                            label.setTextSize(18);
                            label.setPadding(0, 30, 0, 0);
                            label.setTextColor(Color.parseColor("#FFFFFF"));
                            label.setText(headline);
                            row.addView(label);

                            // On Click: Show Detailview
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Start Details page
                                    Intent intent = new Intent(MessageChooseActivity.this, MessageViewActivity.class);
                                    // The extras carry the untruncated headline and the raw message.
                                    // MessageViewActivity renders the message as HTML.
                                    intent.putExtra("headline", entry[0]);
                                    intent.putExtra("message", entry[1]);
                                    startActivity(intent);
                                }
                            });

                            // Add to View
                            table.addView(row);
                        }
                    }
                } else {
                    // Reached both when the server listed no messages and when no response arrived.
                    TextView infoText = findViewById(R.id.incorrectFormatDescription);
                    infoText.setText("Es sind keine aktuellen Mitteilungen vorhanden!");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
