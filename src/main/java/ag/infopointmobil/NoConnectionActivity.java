/*
 * Shows the no-connection screen, whose retry button restarts the app at StartActivity; it skips
 * the login check so it also works before login.
 */
package ag.infopointmobil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Meldet eine fehlende Internetverbindung; "Erneut versuchen" startet die App neu.
 */
public class NoConnectionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoConnectionActivity.this, StartActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen of the old task, so the restart
                // begins a new session on an empty back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.callSuperOnResume();
    }
}
