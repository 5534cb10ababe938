// Hands on to OkHttp 4 (one shared client); written from this project's callers.
package anywheresoftware.b4h.okhttp;

import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpClientWrapper {
    private static OkHttpClient client;
    private String eventName;

    private static synchronized OkHttpClient client() {
        if (client == null)
            client = new OkHttpClient();
        return client;
    }

    public void Initialize(String eventName) {
        this.eventName = eventName.toLowerCase();
        client();
    }

    public boolean IsInitialized() {
        return eventName != null;
    }

    /** Sends the request; the event is raised on the main looper once the whole body has been read. */
    public void Execute(final BA ba, OkHttpRequest req, final int taskId) {
        final Handler main = new Handler(Looper.getMainLooper());
        client().newCall(req.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                final OkHttpResponse res = new OkHttpResponse();
                try {
                    res.statusCode = response.code();
                    for (String name : response.headers().names()) {
                        res.headers.Put(name.toLowerCase(), new ArrayList<Object>(response.headers(name)));
                    }
                    res.body = response.body() == null ? new byte[0] : response.body().bytes();
                } catch (final IOException e) {
                    failure(main, ba, res, e, taskId);
                    return;
                } finally {
                    response.close();
                }
                final String message = response.message();
                main.post(new Runnable() {
                    public void run() {
                        if (res.statusCode >= 200 && res.statusCode < 300)
                            ba.raiseEvent(OkHttpClientWrapper.this, eventName + "_responsesuccess", res, taskId);
                        else
                            ba.raiseEvent(OkHttpClientWrapper.this, eventName + "_responseerror", res,
                                    message.length() > 0 ? message : "HTTP " + res.statusCode, res.statusCode, taskId);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                failure(main, ba, new OkHttpResponse(), e, taskId);
            }
        });
    }

    private void failure(Handler main, final BA ba, final OkHttpResponse res, final Exception e, final int taskId) {
        res.statusCode = -1;
        res.body = new byte[0];
        main.post(new Runnable() {
            public void run() {
                ba.raiseEvent(OkHttpClientWrapper.this, eventName + "_responseerror", res, e.toString(), -1, taskId);
            }
        });
    }

    public static class OkHttpRequest {
        private String url;
        private byte[] postData;
        private String contentType;
        private final java.util.LinkedHashMap<String, String> headers = new java.util.LinkedHashMap<String, String>();

        public void InitializeGet(String url) {
            this.url = url;
            postData = null;
            contentType = null;
            headers.clear();
        }

        public void InitializePost2(String url, byte[] data) {
            this.url = url;
            postData = data;
            contentType = null;
            headers.clear();
        }

        public void SetHeader(String name, String value) {
            headers.put(name, value);
        }

        public void SetContentType(String contentType) {
            this.contentType = contentType;
        }

        Request build() {
            Request.Builder b = new Request.Builder().url(url);
            for (java.util.Map.Entry<String, String> h : headers.entrySet())
                b.header(h.getKey(), h.getValue());
            if (postData != null) {
                String type = contentType != null ? contentType : "application/octet-stream";
                b.post(RequestBody.create(postData, MediaType.parse(type)));
            }
            return b.build();
        }
    }

    public static class OkHttpResponse {
        int statusCode;
        byte[] body = new byte[0];
        final Map headers = new Map();

        public OkHttpResponse() {
            headers.Initialize();
        }

        public int getStatusCode() {
            return statusCode;
        }


        /** Header names in lower case, each to a java.util.List of its values. */
        public Map GetHeaders() {
            return headers;
        }

        /**
         * The whole body is read into memory before the event is raised, whereas the B4A
         * OkHttpResponse streams its body to an output stream through GetAsynchronously after
         * ResponseSuccess.
         */
        public byte[] GetBytes() {
            return body;
        }
    }
}
