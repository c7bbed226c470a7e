package com.smart.weservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

/**
 * Sends the app's web-service tasks. Each request is an HTTP POST to the URL parameter as
 * multipart/form-data with the text parts "task" and "taskData" (the JSON object as text), plus a
 * file part when a file path is given. The body is handed to the listener as a JSONObject with the
 * HTTP status, on the main thread; a transport failure calls onResponseError().
 */
public class SmartWebManager {

    private static final String TAG = "SmartWebManager";

    private static SmartWebManager instance;

    private final Context context;

    public enum REQUEST_METHOD_PARAMS {
        CONTEXT, REQUEST_TYPES, TAG, URL, PARAMS, RESPONSE_LISTENER
    }

    public enum REQUEST_TYPE {
        JSON_OBJECT
    }

    public interface OnResponseReceivedListener {
        void onResponseReceived(JSONObject response, boolean flag, int statusCode);

        void onResponseError();
    }

    private SmartWebManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmartWebManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SmartWebManager(context);
        }
        return instance;
    }

    /**
     * Posts the task; filePath, when non-empty, is sent in the part "file". The last two arguments
     * are not used.
     */
    public void addToRequestQueueMultipart(Map<REQUEST_METHOD_PARAMS, Object> params, String filePath, String s3, boolean b4) {
        send(params, filePath, "file");
    }

    /**
     * Posts the task with the file at filePath in the part named fileField. The last two arguments
     * are not used.
     */
    public void addToRequestQueueFilesUploadWithTag(Map<REQUEST_METHOD_PARAMS, Object> params, String filePath, String fileField, String s4, boolean b5) {
        send(params, filePath, fileField == null || fileField.length() == 0 ? "file" : fileField);
    }

    private void send(Map<REQUEST_METHOD_PARAMS, Object> params, String filePath, String fileField) {
        final OnResponseReceivedListener listener = (OnResponseReceivedListener) params.get(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            String url = String.valueOf(params.get(REQUEST_METHOD_PARAMS.URL));
            JSONObject request = (JSONObject) params.get(REQUEST_METHOD_PARAMS.PARAMS);
            String task = request == null ? "" : request.optString("task");
            Object taskData = request == null ? null : request.opt("taskData");

            // The application context keeps the callback alive when the calling screen finishes.
            Builders.Any.M body = Ion.with(context).load("POST", url)
                    .setMultipartParameter("task", task)
                    .setMultipartParameter("taskData", taskData == null ? "{}" : taskData.toString());
            if (filePath != null && filePath.length() > 0) {
                body = body.setMultipartFile(fileField, new File(filePath));
            }
            body.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> response) {
                    if (e == null && response != null && response.getException() != null) {
                        e = response.getException();
                    }
                    if (e != null || response == null || response.getHeaders() == null) {
                        Log.e(TAG, "Request failed", e);
                        deliverError(mainHandler, listener);
                        return;
                    }
                    final int statusCode = response.getHeaders().code();
                    JSONObject json;
                    try {
                        json = new JSONObject(response.getResult());
                    } catch (Throwable t) {
                        json = new JSONObject();
                    }
                    final JSONObject result = json;
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponseReceived(result, false, statusCode);
                            }
                        });
                    }
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Request not sent", e);
            deliverError(mainHandler, listener);
        }
    }

    private static void deliverError(Handler mainHandler, final OnResponseReceivedListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponseError();
                }
            });
        }
    }
}
