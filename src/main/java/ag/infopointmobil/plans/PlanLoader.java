/*
 * Fetches the plan for one class on one date and returns it as rows of hour and entry text.
 * getPlan sends a getPlanByDate request through a RequestTask and blocks on get() until the reply
 * comes, so the caller waits for the network. The reply is an object whose keys "0", "1" and so on
 * each hold one hour of the plan.
 */
package ag.infopointmobil.plans;

import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.network.RequestTask;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanLoader {
    Context context = null;

    public PlanLoader(Context context){
        this.context = context;
    }

    public String[][] getPlan(String date, String className) throws NoConnectionException {
        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("command", "getPlanByDate");
            jsonReq.put("class", className);
            jsonReq.put("date", date);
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
            // A failed or interrupted wait leaves jsonRes null and the method returns null, which
            // PlanViewActivity shows as an error row.
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        String[][] plan = null;

        if (jsonRes == null) {
            plan = null;
        } else {
            // Check for Errors
            try {
                // A missing error key makes getString throw JSONException, which is swallowed so
                // parsing goes on.
                String error = jsonRes.getString("error");
                if (error != null && error.equals("noconnection")) {
                    throw new NoConnectionException();
                }
            } catch (JSONException e) {
                // No error -> NOP
            }

            // One row per key in the reply; a row whose numbered key is missing or unreadable
            // stays two nulls.
            plan = new String[jsonRes.length()][2];
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    // Unlike the message items, each hour item must be a nested JSON object here;
                    // a string holding JSON makes getJSONObject throw and the row stays null.
                    JSONObject item = jsonRes.getJSONObject(Integer.toString(i));
                    plan[i][0] = item.getString("hour");
                    plan[i][1] = item.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return plan;
    }
}
