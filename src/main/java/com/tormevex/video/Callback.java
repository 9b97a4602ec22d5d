package com.tormevex.video;

import com.tormevex.video.net.ResultCallback;
import com.tormevex.video.util.Logger;

/**
 * Result of a tracking request: nothing is read from it but the log line.
 */
public class Callback implements ResultCallback {
    @Override
    public Object parse(Object obj) {
        Logger.log("Callback", String.valueOf(obj));
        return obj;
    }
}
