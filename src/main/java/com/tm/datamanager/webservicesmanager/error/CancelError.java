package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

/**
 * Handed to the error listener when a request is cancelled
 */
public class CancelError extends VolleyError {
}
