package com.tormevex.video.net;

/**
 * What a request gave: its request code and the parsed result, or the failure.
 */
public class HttpResponse {
    public interface HttpCallback {
        void onResult(Object result);

        void onError(Object result);
    }

    public final int requestCode;
    public Object data;

    HttpResponse(int requestCode) {
        this.requestCode = requestCode;
    }
}
