/*
 * Builds Volley requests whose URL is a base environment followed by a path, and whose body is
 * form-encoded parameters when any are set or the raw request string otherwise. On success,
 * parseNetworkResponse may store the response headers in the shared WebServicesManager.headers,
 * optionally logs, lets configuration.checkError turn the payload into an error, and otherwise
 * hands it to the overridable parseResponse. Network failures become either a configured error or
 * a default-message VolleyError. cancel reports a CancelError to the error listener, after which
 * deliverResponse and deliverError deliver nothing.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {
    /**
     * Request's listener
     */
    private Response.Listener listener;
    /**
     * Request's listener error
     */
    private Response.ErrorListener errorListener;
    /**
     * Request's path
     */
    private String path;
    /**
     * Request's parameters
     */
    private Map<String, String> params;
    
    /**
     * Set custom request properties
     */
    private String requestBody;
    /**
     * Stays null unless the priority constructors are used, in which case getPriority falls back
     * to Volley's default.
     */
    private Request.Priority priority;
    /**
     * Set only through setHeaders; while null, getHeaders defers to the superclass.
     */
    private Map<String, String> headers;
    
    /**
     * Once set, responses and errors are no longer delivered
     */
    private boolean isCancelled = false;
    /**
     * Log tag used when the superclass getParams throws AuthFailureError.
     */
    private static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    private static final String RESPONSE = "response";
    
    /**
     * The URL is the configured environment plus path, fixed at construction; path is also kept
     * alone so the logs show it without the environment.
     */
    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }
    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }
    /**
     * The caller-given environment replaces the configured one, for requests aimed at a different
     * base.
     */
    public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, environment + path, requestBody, listener, errorListener);
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }
    public CustomRequest(int method, String environment, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method, environment + path, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }
    @Override
    protected void deliverResponse(T response) {
        // A null parsed response is dropped silently, so the listener never receives null.
        if (response != null && !isCancelled) {
            listener.onResponse(response);
        }
    }
    
    @Override
    public void deliverError(VolleyError error) {
        if (!isCancelled)
            errorListener.onErrorResponse(error);
    }
    
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        
        // The request is logged on the error path as well as the success path, so a failed call
        // still shows what was sent.
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: " + path + bodyText());
        }
        
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
            writeLogInFile("REQUEST: " + path + bodyText());
        
        volleyError.printStackTrace();
        
        
        // Stays null unless the failure had no message but did carry a body that checkError
        // recognises.
        VolleyError error = null;
        String message = "";
        
        // Volley's own message wins; only when it is null is the response body checked, and with
        // no body the status code is used, so a 500 with no data logs "500".
        if (volleyError.getMessage() != null) {
            message = volleyError.getMessage();
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            message = new String(volleyError.networkResponse.data);
            error = WebServicesManager.configuration.checkError(message);
        } else if (volleyError.networkResponse != null) {
            message = volleyError.networkResponse.statusCode + "";
        }
        
        
        Log.e("DATAMANAGER", "ERROR: " + message);
        
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
            writeLogInFile("ERROR:  " + message);
        
        // The message only reaches the logs; the listener gets the checkError result or the
        // configured default message.
        if (error != null)
            return error;
        else
            return new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed;
        
        
        // The same map object is stored and then modified, so removing Content-Length also changes
        // response.headers, which parseCacheHeaders reads below.
        if (WebServicesManager.configuration.isSAVECOOKIES()) {
            WebServicesManager.headers = response.headers;
            WebServicesManager.headers.remove("Content-Length");
        }
        
        
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: " + path + bodyText());
        }
        
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
            writeLogInFile("REQUEST: " + path + bodyText());
        
        try {
            
            // The charset comes from the Content-Type header, falling back to Volley's default
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            
            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
                Log.e("DATAMANAGER", "RESPONSE: " + path + " " + jsonString);
            }
            
            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE())
                writeLogInFile("RESPONSE: " + path + " " + jsonString);
            
            // checkError also sees successful HTTP responses, so a 200 whose body signals an error
            // is still delivered as an error.
            VolleyError error = WebServicesManager.configuration.checkError(jsonString);
            
            if (error != null)
                parsed = Response.error(error);
            else
                parsed = Response.success((T) parseResponse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            
        } catch (Exception e) {
            e.printStackTrace();
            parsed = Response.error(new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
        }
        return parsed;
    }
    
    
    /**
     * The base version returns the raw string, so T is effectively String unless a subclass
     * overrides this.
     */
    protected Object parseResponse(String jsonString) throws JSONException {
        return jsonString;
    }
    
    /**
     * The body as the logs show it: empty when the request has none
     */
    private String bodyText() {
        byte[] body = getBody();
        return body == null ? "" : new String(body);
    }
    
    
    /**
     * Appends one line to a file in external storage named by the configuration; the file is
     * opened and closed on every call, and an IOException is only printed.
     */
    public static void writeLogInFile(String log) {
        File sdCard = Environment.getExternalStorageDirectory();
        File file = new File(sdCard.getAbsolutePath() + "/" + WebServicesManager.configuration.getFILE_LOG());
        
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.append(log + "\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            
        }
        
    }
    
    
    @Override
    public Request.Priority getPriority() {
        // Null priority means "not chosen", so Volley's default applies.
        if (this.priority == null)
            return super.getPriority();
        else
            return this.priority;
    }
    
    @Override
    public Map<String, String> getHeaders() {
        // If the superclass throws, null is returned instead of propagating the exception.
        Map<String, String> aux = null;
        
        try {
            if (this.headers != null)
                aux = this.headers;
            else
                aux = super.getHeaders();
        } catch (Exception e) {
            aux = null;
        }
        return aux;
    }
    
    public byte[] getBody() {
        // Parameters take priority over requestBody, so once setParams is called the raw body is
        // ignored.
        if (getParams() != null) {
            return encodeParameters(getParams());
        } else {
            try {
                // A null requestBody gives a null body, which bodyText shows as an empty string.
                return requestBody == null ? null : requestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        }
    }
    
    private byte[] encodeParameters(Map<String, String> params) {
        try {
            StringBuilder encodedParams = new StringBuilder();
            
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries are joined as k=v pairs separated by '&'; for example {"a b":"c"}
                // becomes "a+b=c", and a null value is encoded as "null" by String.valueOf.
                if (encodedParams.length() != 0) encodedParams.append('&');
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            
            return encodedParams.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always available on the Java platform, so this is a formality that keeps
            // the checked exception out of the signature.
            throw new RuntimeException("Encoding not supported: utf-8", uee);
        }
    }
    
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
    
    @Override
    public Map<String, String> getParams() {
        Map<String, String> aux = null;
        // Parameters set here override any the superclass supplies; if the superclass throws, the
        // error is logged and null is returned, so getBody uses requestBody instead.
        if (this.params != null)
            aux = this.params;
        else
            try {
                aux = super.getParams();
            } catch (AuthFailureError e) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
            }
        return aux;
    }
    
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
    
    public Response.Listener getListener() {
        return listener;
    }
    
    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }
    
    public String getPath() {
        return path;
    }
    
    @Override
    public String getUrl() {
        // Requests other than POST carry the body in the URL
        if (getMethod() == Method.POST) {
            return super.getUrl();
        } else {
            // The body is appended verbatim, with no separator or encoding, so it must already be
            // a query fragment; for example environment "E", path "/items" and body "?id=3" give
            // "E/items?id=3".
            return this.requestBody == null ? super.getUrl() : super.getUrl() + this.requestBody;
        }
    }
    
    @Override
    public void cancel() {
        // The error listener is called before the flag is set, so it still receives the
        // CancelError; only later deliveries are suppressed.
        super.cancel();
        errorListener.onErrorResponse(new CancelError());
        isCancelled = true;
    }
    
    
}
