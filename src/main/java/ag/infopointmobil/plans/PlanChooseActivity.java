/*
 * Lets the user pick a plan date, and a teacher also a class, then opens the plan for that choice.
 * onCreate fetches the available dates and classes from PlanService synchronously before any
 * widget is set up; a lost connection sends the user to NoConnectionActivity, and a null list
 * sends them to IncorrectFormatActivity. The session preference loggedInClass steers the flow: the
 * value "teacher" shows the class spinner and the shortname search, while any other value is used
 * as the fixed class. Shortname search results go to ShortnameResultActivity as numbered string
 * arrays in the intent extras.
 */
package ag.infopointmobil.plans;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.IncorrectFormatActivity;
import ag.infopointmobil.NoConnectionActivity;
import ag.infopointmobil.R;
import ag.infopointmobil.errors.NoConnectionException;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class PlanChooseActivity extends BaseActivity {
    /**
     * Created in onCreate and used again later by the shortname search click handler.
     */
    private PlanService planService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_choose);

        // Initialize Service
        this.planService = new PlanService(getApplicationContext());

        // Generate List of choosable Days
        String[] availableDays = null;
        String[] availableClasses = null;
        try {
            availableDays = planService.getAvailablePlanDates();
            availableClasses = planService.getAvailableClasses();
        } catch (NoConnectionException e) {
            Intent intent = new Intent(this, NoConnectionActivity.class);
            startActivity(intent);

            // Returning here leaves the spinners and buttons unwired, since no lists were loaded.
            return;
        }
        // Both lists must have arrived; a null from either means a reply that did not come or
        // could not be read.
        if (availableDays != null && availableClasses != null) {
            // Display List in Spinner
            final Spinner dateSpinner = findViewById(R.id.dateChooseSpinner);
            ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, availableDays);
            dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dateSpinner.setAdapter(dateAdapter);

            final Spinner classSpinner = findViewById(R.id.classChooseSpinner);
            ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, availableClasses);
            classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            classSpinner.setAdapter(classAdapter);
            // Hide class spinner if class is constant
            if (!(sessionPreferences.getString("loggedInClass", "").equals("teacher"))) {
                // INVISIBLE hides the spinner but keeps its room in the layout; for these users
                // the class comes from the preference in the click handler.
                classSpinner.setVisibility(View.INVISIBLE);
            }

            // On Button click: Open plan
            Button submitButton = findViewById(R.id.submitPlanChoose);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start PlanView Activity
                    Intent intent = new Intent(PlanChooseActivity.this, PlanViewActivity.class);

                    // Add Date Data
                    intent.putExtra("date", dateSpinner.getSelectedItem().toString());

                    // Add Class Data
                    String selectedClass;
                    // The preference is read again at click time, with an empty string when it is
                    // missing; a stored value such as "5a" is sent as the class whatever the
                    // hidden spinner holds.
                    String presetClass = sessionPreferences.getString("loggedInClass", "");
                    if (!presetClass.equals("teacher")) {
                        selectedClass = presetClass;
                    } else {
                        selectedClass = classSpinner.getSelectedItem().toString();
                    }

                    intent.putExtra("class", selectedClass);

                    // Start Activity
                    startActivity(intent);
                }
            });

            // Only show shortname search if user is teacher
            Button shortnameSearchButton = findViewById(R.id.startShortnameSearch);
            // Only the visibility is switched here; the click listener below is attached for every
            // user.
            if (sessionPreferences.getString("loggedInClass", "").equals("teacher")) {
                shortnameSearchButton.setVisibility(View.VISIBLE);
                TextView shortnameSearchDescription = findViewById(R.id.shortnameSearchDescription);
                shortnameSearchDescription.setVisibility(View.VISIBLE);
            }

            // On Button click: Search for shortname appearance
            shortnameSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[][] data = null;

                    // Search for all occurrences of shortname
                    try {
                        // The request runs on the main thread inside the click, and a lost
                        // connection only shows a toast here instead of opening
                        // NoConnectionActivity.
                        data = planService.getShortnameAppearance();
                    } catch (NoConnectionException e) {
                        Toast.makeText(getApplicationContext(), "Fehler: Internetverbindung pr\u00fcfen!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // null means no readable reply, while an empty array means the server listed
                    // no appearances.
                    if (data == null) {
                        Toast.makeText(getApplicationContext(), "Fehler: Information nicht verf\u00fcgbar!", Toast.LENGTH_SHORT).show();
                    } else if (data.length <= 0) {
                        Toast.makeText(getApplicationContext(), "Kein K\u00fcrzelvorkommen gefunden!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Start Result Activity
                        Intent intent = new Intent(PlanChooseActivity.this, ShortnameResultActivity.class);

                        // Send Data
                        for (int i = 0; i < data.length; i++) {
                            // Each row of appearance, date and class goes under its index as key,
                            // and resultCount tells ShortnameResultActivity how many keys to read
                            // back; three rows give the keys "0", "1", "2" and a resultCount of 3.
                            intent.putExtra(Integer.toString(i), data[i]);
                        }
                        intent.putExtra("resultCount", data.length);

                        // Start Activity
                        startActivity(intent);
                    }
                }
            });
        } else {
            // Reached when either list is null.
            Intent intent = new Intent(this, IncorrectFormatActivity.class);
            startActivity(intent);
        }
    }
}
