/*
 * Wraps the plan-related server commands: listing plan dates and classes, finding where the stored
 * shortname appears, listing class changes and marking class change notifications as shown. Each
 * method builds a JSON request with a command, passes the context, the "sendRequest()" string and
 * the request to a new RequestTask, and blocks on get() for the reply. Replies are objects keyed
 * "0", "1" and so on, read into arrays or maps; an error field of noconnection becomes
 * NoConnectionException, while a missing reply gives null. The shortname comes from a MapStorage
 * built on the same context.
 */
package ag.infopointmobil.plans;

import ag.infopointmobil.errors.NoConnectionException;
import ag.infopointmobil.network.RequestTask;
import ag.infopointmobil.storage.MapStorage;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanService {
    Context context = null;
    /**
     * Local key-value storage that getShortnameAppearance reads the shortname from.
     */
    MapStorage store = null;

    public PlanService(Context context) {
        this.context = context;
        this.store = new MapStorage(context);
    }

    /**
     * Tells the server that the class change notifications for the given dates were shown, passing
     * the dates string through unchanged. The reply is ignored, but get() still makes the caller
     * wait until the task finishes.
     */
    public void markClasschangedNotificationDisplayed(String dates) {
        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            // Set command
            jsonReq.put("command", "setClasschangedNotificationDisplayed");
            // Add dates parameter
            jsonReq.put("dates", dates);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Formulate Params
        Object[] params = new Object[4];
        params[0] = context;
        params[1] = "sendRequest()";
        params[2] = jsonReq;
        params[3] = false;

        // Execute Request
        try {
            // Interruption or task failure is only printed; nothing is reported back to the
            // caller.
            new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public String[] getAvailablePlanDates() throws NoConnectionException {
        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("command", "getAvailablePlanDates");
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
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        String[] availableDays = null;

        if (jsonRes == null) {
            availableDays = null;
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

            // One slot per key in the reply, filled from "0" upward; a slot whose key is missing
            // stays null, so a reply with the keys "0" and "error" gives two slots with the second
            // one null.
            availableDays = new String[jsonRes.length()];
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    availableDays[i] = jsonRes.getString(Integer.toString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return availableDays;
    }

    public String[] getAvailableClasses() throws NoConnectionException {
        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            jsonReq.put("command", "getAvailableClasses");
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
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        String[] availableClasses = null;

        if (jsonRes == null) {
            availableClasses = null;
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

            // As with the dates, one string per numbered key, and null where a key is missing.
            availableClasses = new String[jsonRes.length()];
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    availableClasses[i] = jsonRes.getString(Integer.toString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return availableClasses;
    }

    public String[][] getShortnameAppearance() throws NoConnectionException {
        // Read shortname from local store
        String shortname = store.getValue("shortname");

        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            // Set command
            jsonReq.put("command", "getShortnameAppearance");
            // Add shortname param
            jsonReq.put("shortname", shortname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Formulate Params
        Object[] params = new Object[4];
        params[0] = context;
        params[1] = "sendRequest()";
        params[2] = jsonReq;
        params[3] = false;

        // Execute Request
        JSONObject jsonRes = null;
        try {
            // Execute and receive response
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Create array to hold result data
        String[][] result = null;

        if (jsonRes == null) {
            result = null;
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

            // Three columns per row, appearance, date and class, in the order
            // ShortnameResultActivity reads them for its label and the plan it opens.
            result = new String[jsonRes.length()][3];
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    // As with the message items, each item is read as text and parsed again, so it
                    // may be a nested object or a JSON string.
                    JSONObject item = new JSONObject(jsonRes.getString(Integer.toString(i)));
                    result[i][0] = item.getString("appearance");
                    result[i][1] = item.getString("date");
                    result[i][2] = item.getString("class");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns one map per class change, or null when no reply arrived; a reply without items gives
     * an empty list.
     */
    public List<Map<String, Object>> getClasschanged() throws NoConnectionException {
        List<Map<String, Object>> result = null;

        // Formulate Request
        JSONObject jsonReq = new JSONObject();
        try {
            // Set command
            jsonReq.put("command", "getClasschanged");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Formulate Params
        Object[] params = new Object[4];
        params[0] = context;
        params[1] = "sendRequest()";
        params[2] = jsonReq;
        params[3] = false;

        // Execute Request
        JSONObject jsonRes = null;
        try {
            // Execute and receive response
            jsonRes = (JSONObject) new RequestTask().execute(params).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Create list to hold result data
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // Check for network error
        if (jsonRes != null) {
            // Check for Errors
            try {
                String error = jsonRes.getString("error");
                if (error != null && error.equals("noconnection")) {
                    throw new NoConnectionException();
                }
            } catch (JSONException e) {
                // No error -> NOP
            }

            // Handle result
            for (int i = 0; i < jsonRes.length(); i++) {
                try {
                    JSONObject item = new JSONObject(jsonRes.getString(Integer.toString(i)));

                    // Format result data
                    Map<String, Object> dateEntry = new HashMap<String, Object>();
                    try {
                        // An item carrying session_expired yields a map with only that flag, true
                        // or false; a failure reading it, such as a missing key, falls to the
                        // catch, which reads the change fields instead.
                        dateEntry.put("session_expired", item.getBoolean("session_expired"));
                    } catch (Exception e) {
                        // If one of these four fields is missing, the JSONException leaves this
                        // catch and reaches the outer one, so the item is dropped from the list
                        // rather than added as a partial map.
                        dateEntry.put("date", item.getString("date"));
                        dateEntry.put("hour", item.getLong("hour"));
                        dateEntry.put("hour_text", item.getString("hour_text"));
                        dateEntry.put("empty_content", item.getBoolean("empty_content"));
                    }
                    // Add result data entry to list
                    data.add(dateEntry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Add result
            result = data;
        }

        return result;
    }
}
