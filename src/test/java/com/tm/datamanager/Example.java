/*
 * Sets the library up as an app would, then sends one request to the base URL and path given in
 * the system properties. checkError treats a JSON "error" field as a failure. The request is a
 * POST when a body is given, otherwise a GET with an empty body. The test polls the main looper
 * until a listener sets result, then prints it and stops the queue.
 */
package com.tm.datamanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.webservicesmanager.Configuration;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does: configures the library, then sends one request (Robolectric stands in for the device).
 * mvn -q test -Dtest=Example -Denvironment=http://127.0.0.1:8000/ -Dpath=items.json [-Dbody=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private String result;

    @Test
    public void run() throws InterruptedException {
        WebServicesManager.configuration = new Configuration() {
            @Override
            public VolleyError checkError(String response) {
                try {
                    // optString falls back to null when the key is absent, so {"ok":1} passes
                    // while {"error":"bad"} becomes VolleyError("bad").
                    String error = new JSONObject(response).optString("error", null);
                    return error == null ? null : new VolleyError(error);
                } catch (JSONException e) {
                    // A body that isn't a JSON object, such as plain text, is not treated as an
                    // error.
                    return null;
                }
            }
        };
        WebServicesManager.configuration.setEnvironment(System.getProperty("environment"));
        WebServicesManager.configuration.setSHOW_REQUEST_LOGS(true);
        WebServicesManager.configuration.setDEFAULT_REQUEST_ERROR_MESSAGE("The request failed");

        String body = System.getProperty("body");
        // Volley.newRequestQueue starts the queue itself, so no start() call is needed here.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queue.add(new CustomRequest<String>(body != null ? Request.Method.POST : Request.Method.GET,
                System.getProperty("path"), body != null ? body : "",
                response -> result = "response: " + response,
                error -> result = "error: " + error.getMessage()));
        // Loops until a listener sets result; listeners run on the main looper, which Robolectric
        // drains only when it is idled.
        while (result == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(result);
        queue.stop();
    }
}
