/*
 * Lists the shortname search results that PlanChooseActivity passed as intent extras and lets each
 * one open its plan. The extras hold resultCount and one string array per index, keyed "0" up to
 * resultCount minus one; each array gives the label text, the date and the class. Tapping a row
 * opens PlanViewActivity for that date and class.
 */
package ag.infopointmobil.plans;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ShortnameResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortname_result);

        // Get Intent Extras
        Bundle extras = getIntent().getExtras();
        String[][] result = null;
        if (extras != null) {
            // getInt gives 0 for a missing key, so then no rows are built.
            int resultCount = extras.getInt("resultCount");
            result = new String[resultCount][3];

            for (int i = 0; i < resultCount; i++) {
                String[] entry = extras.getStringArray(Integer.toString(i));
                // Each preallocated slot is replaced by the array from the extras, so a missing
                // index leaves null, which the loop below skips; resultCount 2 with only the key
                // "0" builds one row.
                result[i] = entry;
            }

            if (result != null) {
                TableLayout resultTable = findViewById(R.id.shortnameResultTable);

                // Add entry to View
                for (int i = 0; i < result.length; i++) {
                    // Set current entry
                    final String[] entry = result[i];

                    if (entry != null) {
                        // Add table row
                        TableRow row = new TableRow(this);
                        // Add Label
                        TextView label = new TextView(this);
                        label.setTextSize(18);
                        label.setPadding(0, 30, 0, 0);
                        label.setTextColor(Color.parseColor("#FFFFFF"));
                        // Index 0 holds the appearance text, the only thing the row shows.
                        label.setText(entry[0]);
                        row.addView(label);

                        // On Click: Show Detailview
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Start Details page
                                Intent intent = new Intent(ShortnameResultActivity.this, PlanViewActivity.class);
                                // Date and class sit at indexes 1 and 2 and are passed under the
                                // extra names PlanViewActivity reads.
                                intent.putExtra("date", entry[1]);
                                intent.putExtra("class", entry[2]);
                                startActivity(intent);
                            }
                        });

                        // Add to View
                        resultTable.addView(row);
                    }
                }
            }
        }
    }
}
