/*
 * Static holder, shared by every request, of the active Configuration and of saved response
 * headers.
 */
package com.tm.datamanager.webservicesmanager;

import java.util.Map;

public class WebServicesManager {
    /**
     * Set by the app before its first request
     */
    public static Configuration configuration;
    /**
     * Response headers saved when SAVECOOKIES is set
     */
    public static Map<String, String> headers;
}
