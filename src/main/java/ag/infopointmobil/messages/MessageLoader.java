/*
 * Asks the server for the current messages and turns the reply into rows of headline and message
 * text. getMessages builds a JSON request with the command, hands it with the context to a
 * RequestTask and blocks on get() until the reply arrives, so it has to run off the main thread.
 * The reply is read as an object whose keys "0", "1" and so on each hold one message.
 */
package ag.infopointmobil.messages;

import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.network.RequestTask;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader {
    private Context context = null;

    public MessageLoader(Context context) {
        this.context = context;
    }

    public String[][] getMessages() throws NoConnectionException {
        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("command", "getActualMessages");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Formulate Params
        Object[] params = new Object[3];
        params[0] = context;
        params[1] = "sendRequest()";
        params[2] = jsonReq;

        // Execute Request
        JSONObject jsonRes = null;
        try {
            // An interrupted wait or a failed task only prints the trace and leaves jsonRes null,
            // so the method returns null.
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        String[][] data = null;

        if (jsonRes == null) {
            data = null;
        } else {
            // Check for Errors
            try {
                String error = jsonRes.getString("error");
                if (error != null && error.equals("noconnection")) {
                    throw new NoConnectionException();
                }
            } catch (JSONException e) {
                // No error -> NOP
            }

            // length() counts every key, so an error key with another value than noconnection adds
            // a row with no matching item; like a row whose item fails to parse, it stays two
            // nulls.
            data = new String[jsonRes.length()][2];
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    // getString returns the item as text, which is parsed again, so an item may be
                    // a nested object or a string holding JSON.
                    JSONObject item = new JSONObject(jsonRes.getString(Integer.toString(i)));
                    data[i][0] = item.getString("headline");
                    data[i][1] = item.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }
}
