/*
 * Shows the stored shortname in a text field and, on save, writes whatever is typed back under the
 * "shortname" key, confirming with a toast. It reads and writes MapStorage directly rather than
 * through the inherited preferences object.
 */
package ag.infopointmobil.settings;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.storage.MapStorage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ShortnameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ag.infopointmobil.R.layout.activity_shortname);

        final MapStorage storage = new MapStorage(ShortnameActivity.this.getApplicationContext());

        final EditText shortname = findViewById(ag.infopointmobil.R.id.shortnameET);
        shortname.setText(storage.getValue("shortname"));

        Button saveButton = findViewById(ag.infopointmobil.R.id.saveShortname);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the text as is, so an empty field stores an empty string rather than
                // removing the key.
                storage.putValue("shortname", shortname.getText().toString());
                Toast.makeText(ShortnameActivity.this, "Kürzel gespeichert!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
