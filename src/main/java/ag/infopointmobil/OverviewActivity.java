/*
 * Shows the main menu after login, with one button per screen wired by openOnClick. It hides the
 * messages button unless the stored configuration marks messages available, and the shortname
 * button unless the session belongs to a teacher.
 */
package ag.infopointmobil;

import ag.infopointmobil.messages.MessageChooseActivity;
import ag.infopointmobil.plans.PlanChooseActivity;
import ag.infopointmobil.settings.NotificationActivity;
import ag.infopointmobil.settings.ShortnameActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Uebersicht nach dem Login: fuehrt zu Plaenen, Mitteilungen, Benachrichtigungen und (fuer
 * Lehrer) zum Kuerzel.
 */
public class OverviewActivity extends BaseActivity {

    /**
     * The target is final so the anonymous listener can capture it; each click starts a new
     * instance of that screen.
     */
    private void openOnClick(int buttonId, final Class<?> target) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OverviewActivity.this, target));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);

        openOnClick(R.id.btnPlans, PlanChooseActivity.class);
        openOnClick(R.id.btnMessages, MessageChooseActivity.class);
        openOnClick(R.id.btnNotifications, NotificationActivity.class);
        openOnClick(R.id.btnShortname, ShortnameActivity.class);

        // Comparing from the literal lets a missing value (null) simply hide the button.
        if (!"true".equals(preferences.getValue("messagesAvailable"))) {
            findViewById(R.id.btnMessages).setVisibility(View.GONE);
        }
        // The empty default covers a session with no class and counts as not a teacher.
        if (!sessionPreferences.getString("loggedInClass", "").equals("teacher")) {
            findViewById(R.id.btnShortname).setVisibility(View.GONE);
        }
    }
}
