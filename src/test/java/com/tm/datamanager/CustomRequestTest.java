/*
 * Drives CustomRequest through a one-thread Volley queue against a local HttpServer that echoes
 * each request's method, URI and body, and records what it saw. Both listeners append to one list,
 * so assertions read responses and errors in the order they were delivered. setUp installs a fresh
 * static Configuration for each test, which keeps flags such as SAVECOOKIES from leaking between
 * tests. Volley posts deliveries to the main looper, and Robolectric runs those posts only when
 * that looper is idled, so awaitDelivered idles it while it polls.
 */
package com.tm.datamanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.android.volley.Request.Method;
import com.android.volley.Request.Priority;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sun.net.httpserver.HttpServer;
import com.tm.datamanager.webservicesmanager.Configuration;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomRequestTest {
    private HttpServer server;
    private String environment;
    /**
     * With a single network thread, requests reach the server one at a time in queue priority
     * order, and the slow request holds back the next one until it is released.
     */
    private final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
    /** What the server saw: method, URI, body and the X-Token header */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Lets the test cancel only once the server is holding the slow request.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Keeps the server's handler blocked until the test counts it down after cancelling.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    /** Responses and errors, in the order that the listeners got them */
    private final List<Object> delivered = new ArrayList<>();
    private final Response.Listener<String> listener = delivered::add;
    private final Response.ErrorListener errorListener = delivered::add;

    @Before
    public void setUp() throws Exception {
        // Answers with the status that a numeric path names (else 200) and echoes what it saw
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The echo is "METHOD URI body", so a GET with no body ends in a space, as in "GET
            // /plain ".
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A missing X-Token header appears as the string "null", as in "POST /low body null".
            seen.add(echo + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                slowArrived.countDown();
                try {
                    slowReleased.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] out = echo.getBytes(UTF_8);
            // Sent on every response so that the cookie test has a header to look up.
            exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            // A numeric path names the status: "/404" gives 404 and "/500" gives 500, while
            // "/items" gives 200.
            exchange.sendResponseHeaders(path.matches("/\\d+") ? Integer.parseInt(path.substring(1)) : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The trailing slash lets a path such as "items" come out as the URI /items that the
        // assertions expect.
        environment = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        WebServicesManager.configuration = new Configuration() {
            @Override
            public VolleyError checkError(String response) {
                // Because the server echoes the body, sending the body "error" makes even a 500
                // response be reported as "reported POST /500 error" rather than as the default
                // message.
                return response.contains("error") ? new VolleyError("reported " + response) : null;
            }
        };
        WebServicesManager.configuration.setEnvironment(environment);
        WebServicesManager.configuration.setDEFAULT_REQUEST_ERROR_MESSAGE("default");
    }

    @After
    public void tearDown() {
        // Stops the network thread so that it doesn't outlive the test; stop(0) closes the server
        // without waiting.
        queue.stop();
        server.stop(0);
    }

    private void awaitDelivered(int count) throws InterruptedException {
        // Polls for up to about 10 s (1000 × 10 ms). The loop also exits as soon as the count is
        // reached, so an extra delivery arriving later isn't counted.
        for (int i = 0; i < 1000 && delivered.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, delivered.size());
    }

    /** Sends the requests through a one-thread queue and waits for one delivery each */
    private List<Object> send(CustomRequest<?>... requests) throws InterruptedException {
        for (CustomRequest<?> request : requests)
            queue.add(request);
        queue.start();
        awaitDelivered(requests.length);
        return delivered;
    }

    private static String message(Object error) {
        // Throws ClassCastException if the delivery was a response rather than an error.
        return ((VolleyError) error).getMessage();
    }

    @Test
    public void getCarriesTheBodyInTheUrlAndPostSendsIt() throws Exception {
        // The test expects a GET to append its body to the URL, a null body to add nothing, and a
        // POST to send its body.
        assertEquals(List.of("GET /items?q=1 ", "GET /plain ", "POST /items {\"a\":1}"), send(
                new CustomRequest<String>(Method.GET, "items", "?q=1", listener, errorListener),
                new CustomRequest<String>(Method.GET, "plain", null, listener, errorListener),
                new CustomRequest<String>(Method.POST, "items", "{\"a\":1}", listener, errorListener)));
    }

    @Test
    public void paramsHeadersAndPriorityGoWithTheRequest() throws Exception {
        CustomRequest<String> low = new CustomRequest<>(Method.POST, "low", "body", listener, errorListener, Priority.LOW);
        // Passes the base URL explicitly. The test expects the params to replace the body as form
        // data ("a b" becomes "a+b"), the header to arrive, and HIGH to be served before LOW.
        CustomRequest<String> high = new CustomRequest<>(Method.POST, environment, "high", "body", listener, errorListener, Priority.HIGH);
        high.setParams(Map.of("name", "a b"));
        high.setHeaders(Map.of("X-Token", "t1"));
        send(low, high);
        assertEquals(List.of("POST /high name=a+b t1", "POST /low body null"), seen);
    }

    @Test
    public void errorsReachTheErrorListener() throws Exception {
        // Opening and then closing a socket yields a port with nothing listening, so the last
        // request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The expected deliveries, in order: body check on a 200, body check on a 500, a 404 with
        // a clean body, ObjectRequest failing to parse "x", and a refused connection. The last
        // three all carry the default message.
        List<Object> errors = send(
                new CustomRequest<String>(Method.POST, "items", "error", listener, errorListener),
                new CustomRequest<String>(Method.POST, "500", "error", listener, errorListener),
                new CustomRequest<String>(Method.POST, "404", "fine", listener, errorListener),
                new ObjectRequest("x"),
                new CustomRequest<String>(Method.POST, "http://127.0.0.1:" + closed.getLocalPort() + "/", "items", "", listener, errorListener));
        assertEquals("reported POST /items error", message(errors.get(0)));
        assertEquals("reported POST /500 error", message(errors.get(1)));
        for (Object error : errors.subList(2, 5))
            assertEquals("default", message(error));
    }

    @Test
    public void cancelHandsACancelErrorAndNothingAfter() throws Exception {
        CustomRequest<String> slow = new CustomRequest<>(Method.GET, "slow", "", listener, errorListener);
        queue.add(slow);
        queue.start();
        // Waits until the request is in flight, so the cancel happens mid-request.
        slowArrived.await();
        slow.cancel();
        // Checked without idling the looper, so the CancelError must already have been delivered
        // when cancel() returns.
        assertTrue(delivered.get(0) instanceof CancelError);
        // The slow response now completes, but the next delivery must be /next; if the slow
        // response had been delivered, index 1 would hold its echo instead.
        slowReleased.countDown();
        queue.add(new CustomRequest<String>(Method.GET, "next", "", listener, errorListener));
        awaitDelivered(2);
        assertEquals("GET /next ", delivered.get(1));
    }

    @Test
    public void savedCookiesLeaveOutContentLength() throws Exception {
        // Set on the instance that setUp creates, so the next test starts with the flag off.
        WebServicesManager.configuration.setSAVECOOKIES(true);
        send(new CustomRequest<String>(Method.GET, "items", "", listener, errorListener));
        assertEquals("session=1", WebServicesManager.headers.get("Set-Cookie"));
        // The test expects the saved headers to keep Set-Cookie but to leave out Content-Length.
        assertFalse(WebServicesManager.headers.containsKey("Content-Length"));
    }

    @Test
    public void requestLogsGoToAndroidsLogAndTheFile() throws Exception {
        WebServicesManager.configuration.setSHOW_REQUEST_LOGS(true);
        WebServicesManager.configuration.setSHOW_REQUEST_LOGS_FILE(true);
        WebServicesManager.configuration.setFILE_LOG("requests.log");
        File file = new File(Environment.getExternalStorageDirectory(), "requests.log");
        // Removed first so that the file read back at the end starts with this test's requests.
        file.delete();
        send(new CustomRequest<String>(Method.POST, "items", "a", listener, errorListener),
                new CustomRequest<String>(Method.POST, "404", "b", listener, errorListener),
                new CustomRequest<String>(Method.GET, "plain", null, listener, errorListener),
                new CustomRequest<String>(Method.GET, "404", null, listener, errorListener));
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DATAMANAGER"))
            lines.add(item.msg);
        // Expected log format: "REQUEST: " + path + body, with no separator (so "items" and "a"
        // give "itemsa") and nothing added for a null body; "RESPONSE: " + path + " " + response;
        // and "ERROR: " + the echoed body.
        assertEquals(List.of("REQUEST: itemsa", "RESPONSE: items POST /items a", "REQUEST: 404b", "ERROR: POST /404 b",
                "REQUEST: plain", "RESPONSE: plain GET /plain ", "REQUEST: 404", "ERROR: GET /404 "), lines);
        // The file's ERROR lines differ from the log's by having two spaces after the colon.
        assertEquals(List.of("REQUEST: itemsa", "RESPONSE: items POST /items a", "REQUEST: 404b", "ERROR:  POST /404 b",
                "REQUEST: plain", "RESPONSE: plain GET /plain ", "REQUEST: 404", "ERROR:  GET /404 "),
                Files.readAllLines(file.toPath()));
    }

    @Test
    public void aSubclassHandsItsParsedObject() throws Exception {
        // Checks that the JSONObject from parseResponse, rather than the raw string, reaches the
        // listener.
        assertEquals(1, ((JSONObject) send(new ObjectRequest("{\"n\":1}")).get(0)).getInt("n"));
    }

    /** Parses the body that the server echoes as a JSON object */
    private class ObjectRequest extends CustomRequest<JSONObject> {
        ObjectRequest(String body) {
            // delivered::add fits as a JSONObject listener because the list holds Object.
            super(Method.POST, "items", body, delivered::add, errorListener);
        }

        @Override
        protected Object parseResponse(String jsonString) throws JSONException {
            // Strips the 12-character echo prefix "POST /items " to leave the body; a body of "x"
            // throws JSONException here, which the error test expects as a default-message error.
            return new JSONObject(jsonString.substring("POST /items ".length()));
        }
    }
}
