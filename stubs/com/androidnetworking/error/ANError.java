// Stand-in for Fast Android Networking's ANError (not served): a failed request; the app reads none of its details.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
