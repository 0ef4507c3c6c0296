/*
 * Shows a fixed message that the portal's answer could not be read; as a BaseActivity it still
 * sends users without a session to the login screen.
 */
package ag.infopointmobil;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Meldet, dass die Antwort des Portals nicht gelesen werden konnte.
 */
public class IncorrectFormatActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incorrect_format);

        TextView description = findViewById(R.id.incorrectFormatDescription);
        description.setText("Die Antwort des Portals konnte nicht gelesen werden!");
    }
}
