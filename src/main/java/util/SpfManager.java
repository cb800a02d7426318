/*
 * Wraps SharedPreferences: getPref opens a named private store, the two setPref overloads wipe a
 * store and refill it (a string map as separate keys, or a list of maps as one JSON string), and
 * clean wipes it.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class SpfManager {

    int PRIVATE_MODE = 0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    Context _context;

    public String USERINFO = "USERINFO";
    public String UPDATEINFO = "UPDATEINFO";
    public String NEWCENTERINFO = "NEWCENTERINFO";
    public String RESERVEDINFO = "RESERVEDINFO";
    public String FIRSTVIEW = "FIRSTVIEW";

    public SpfManager(Context context) {
        this._context = context;
    }

    /**
     * A void method despite the class name, so it is not a constructor; only calling it sets pref
     * and editor, which the constructor leaves null.
     */
    public void SpfManager(Context context, String PREF_NAME) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public SharedPreferences getPref(String PREF_NAME) {
        return _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public void setPref(SharedPreferences spf, HashMap<String, String> data) {
        // One synchronous commit wipes the store and refills it, so no part of it is lost.
        SharedPreferences.Editor editor = spf.edit().clear();
        for (String key : data.keySet()) {
            editor.putString(key, data.get(key));
        }
        editor.commit();
    }

    public void clean(SharedPreferences spf) {
        spf.edit().clear().commit();
    }

    public void setPref(SharedPreferences spf, List<HashMap<String, String>> list) {
        // Clearing is committed on its own before the JSON write, so two commits happen.
        spf.edit().clear().commit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        // Gson writes the list as a JSON array of objects, e.g. one map {a=1} gives [{"a":"1"}],
        // always under the key "list".
        spf.edit().putString("list", json).commit();
    }
}
