/*
 * Shows the plan for the date and class passed in the intent extras as a table of hour and entry
 * rows. onCreate loads the plan synchronously through PlanLoader; a lost connection opens
 * NoConnectionActivity and stops building the screen. Tapping a row with a non-empty entry opens a
 * dialog with the full entry, and a null plan gives a single error row instead.
 */
package ag.infopointmobil.plans;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.NoConnectionActivity;
import ag.infopointmobil.R;
import ag.infopointmobil.errors.NoConnectionException;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PlanViewActivity extends BaseActivity {
    private PlanLoader loader = null;
    /**
     * Both stay null when the intent has no extras; they are then sent to the server as is and the
     * headline reads "null, null".
     */
    private String date = null;
    private String className = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_view);

        // Get Extras from Intent
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            date = extras.getString("date");
            className = extras.getString("class");
        }

        // Initialize Loader
        this.loader = new PlanLoader(getApplicationContext());

        // Final so the click listeners can read it; the return in the catch makes sure it is
        // assigned wherever it is used after the try.
        final String[][] plan;
        try {
            plan = loader.getPlan(date, className);
        } catch (NoConnectionException e) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivity(intent);
            return;
        }

        // Set Plan Headline
        TextView headline = findViewById(R.id.planHeadline);
        headline.setText(date + ", " + className);

        final TableLayout table = findViewById(R.id.planTable);
        if (plan != null) {
            for (int i = 0; i < plan.length; i++) {
                // A row left empty by an item that failed to parse is skipped
                if (plan[i][0] == null || plan[i][1] == null) {
                    continue;
                }
                TableRow row = new TableRow(PlanViewActivity.this);
                row.setPadding(0, 6, 0, 0);

                // The cleaned results are discarded, the labels show the raw values
                String hour = plan[i][0];
                hour.replaceAll("[^\\x20-\\x7e]", "");
                String value = plan[i][1];
                value.replaceAll("[^\\x20-\\x7e]", "");

                // Add Hour Label
                TextView hourLabel = new TextView(PlanViewActivity.this);
                hourLabel.setTextColor(Color.parseColor("#FFFFFF"));
                hourLabel.setTextSize(18);
                hourLabel.setText(hour + ": ");
                row.addView(hourLabel);

                // Add Value Label
                TextView valueLabel = new TextView(PlanViewActivity.this);
                valueLabel.setTextColor(Color.parseColor("#FFFFFF"));
                valueLabel.setTextSize(18);
                valueLabel.setText(value);
                row.addView(valueLabel);

                // Show Message
                if (!plan[i][1].equals("") && plan[i][1] != null) {
                    // Copy of the loop index, since the anonymous listener can only capture an
                    // effectively final local.
                    final int index = i;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(PlanViewActivity.this);
                            // An hour value of "3" gives the dialog title "3. Stunde".
                            dialog.setTitle(plan[index][0] + ". Stunde");
                            dialog.setMessage(plan[index][1]);
                            dialog.show();
                        }
                    });
                }

                // Add to Table
                table.addView(row);
            }
        } else {
            // A null plan, from a failed request or an unreadable reply, gets this one error row;
            // an empty plan array adds no rows at all.
            TableRow row = new TableRow(PlanViewActivity.this);

            TextView errorLabel = new TextView(PlanViewActivity.this);
            errorLabel.setTextColor(Color.parseColor("#FFFFFF"));
            errorLabel.setTextSize(18);
            errorLabel.setText("Fehler: Information nicht verf\u00fcgbar!");
            row.addView(errorLabel);

            // Add to Table
            table.addView(row);
        }
    }
}
