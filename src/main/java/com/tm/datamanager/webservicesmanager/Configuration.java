/*
 * Holds the settings that requests read: a base URL, switches for logging to Android's log and to
 * a file, the log file's name, whether response headers are kept, and a fallback error message.
 * Subclasses supply checkError, which decides from the response body alone whether a response
 * still counts as an error. Each field stays null or false until its setter runs.
 */
package com.tm.datamanager.webservicesmanager;

import com.android.volley.VolleyError;

public abstract class Configuration {
    /**
     * Base URL that each request's path is appended to
     */
    private String environment;
    private boolean SHOW_REQUEST_LOGS;
    private boolean SHOW_REQUEST_LOGS_FILE;
    private boolean SAVECOOKIES;
    /**
     * A file name rather than a path; CustomRequestTest reads it back from the external storage
     * directory.
     */
    private String FILE_LOG;
    /**
     * CustomRequestTest expects this text on errors that checkError doesn't report, such as a 404
     * with a clean body, a failed parse or a refused connection.
     */
    private String DEFAULT_REQUEST_ERROR_MESSAGE;
    
    /**
     * Returns the error that a response body reports, or null
     */
    public abstract VolleyError checkError(String response);
    
    public String getEnvironment() {
        return environment;
    }
    
    public void setEnvironment(String environment) {
        this.environment = environment;
    }
    
    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }
    
    public void setSHOW_REQUEST_LOGS(boolean SHOW_REQUEST_LOGS) {
        this.SHOW_REQUEST_LOGS = SHOW_REQUEST_LOGS;
    }
    
    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }
    
    public void setSHOW_REQUEST_LOGS_FILE(boolean SHOW_REQUEST_LOGS_FILE) {
        this.SHOW_REQUEST_LOGS_FILE = SHOW_REQUEST_LOGS_FILE;
    }
    
    public boolean isSAVECOOKIES() {
        return SAVECOOKIES;
    }
    
    public void setSAVECOOKIES(boolean SAVECOOKIES) {
        this.SAVECOOKIES = SAVECOOKIES;
    }
    
    public String getFILE_LOG() {
        return FILE_LOG;
    }
    
    public void setFILE_LOG(String FILE_LOG) {
        this.FILE_LOG = FILE_LOG;
    }
    
    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }
    
    public void setDEFAULT_REQUEST_ERROR_MESSAGE(String DEFAULT_REQUEST_ERROR_MESSAGE) {
        this.DEFAULT_REQUEST_ERROR_MESSAGE = DEFAULT_REQUEST_ERROR_MESSAGE;
    }
}
