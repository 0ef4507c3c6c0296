/*
 * Shows one message passed in the intent extras, with the headline as plain text and the body
 * rendered from HTML markup; without extras the views keep what the layout gives them.
 */
package ag.infopointmobil.messages;

import ag.infopointmobil.BaseActivity;
import ag.infopointmobil.R;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class MessageViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String headline = extras.getString("headline");
            String message = extras.getString("message");

            TextView headlineView = findViewById(R.id.messageViewHeadline);
            headlineView.setText(headline);

            TextView messageView = findViewById(R.id.messageViewMessage);
            // Html.fromHtml turns tags such as bold or line breaks into styled spans, so the
            // message body may carry HTML.
            Spanned formatted = Html.fromHtml(message);
            messageView.setText(formatted);
        }
    }
}
