package com.tormevex.video.net;

/**
 * Turns a response body into the request's result.
 */
public interface ResultCallback {
    Object parse(Object obj);
}
