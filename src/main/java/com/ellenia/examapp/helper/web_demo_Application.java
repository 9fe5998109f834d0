/*
 * Publishes the running Application in a static field from onCreate. It gives callers one shared
 * Volley queue, created on first use, and tags each request with the class's simple name.
 */
package com.ellenia.examapp.helper;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class web_demo_Application extends Application {

    public static final String TAG = web_demo_Application.class.getSimpleName();
    public static web_demo_Application instance;
    public RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (web_demo_Application.class) {
            instance = this;
        }
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        // Built lazily from the application context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
