/*
 * Subclasses override onPostExecute to receive the result on the main thread, as MapActivity does;
 * the null result carries no reason for the failure.
 */
package util;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以GET方式请求params[0]，把返回内容解析为JSONObject；任何失败都返回null
 */
public class getInfoAsyncTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Up to 5 s to connect and 10 s for each read before the wait fails into the null
            // path.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                return null;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without their breaks, which JSON parsing doesn't need.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            bufferedReader.close();
            return new JSONObject(result.toString());
        } catch (Exception e) {
            // Parse errors, timeouts and bad URLs all end up here and are logged together with the
            // URL.
            Log.v("getInfoAsyncTask-->", params[0] + " " + e);
            return null;
        }
    }
}
