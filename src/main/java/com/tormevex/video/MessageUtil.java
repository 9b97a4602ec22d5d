package com.tormevex.video;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class MessageUtil {
    /**
     * Joins URL lists for storage; a URL never holds a line break. UrlParser.parse splits them again.
     */
    static final String URL_SEPARATOR = "\n";

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String join(ArrayList<String> urls) {
        return TextUtils.join(URL_SEPARATOR, urls);
    }
}
