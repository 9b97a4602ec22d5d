package com.tormevex.video;

import java.util.ArrayList;

public class UrlParser {
    /**
     * The URLs of a list joined by MessageUtil.join, without empty entries.
     */
    public static ArrayList<String> parse(String joined) {
        ArrayList<String> urls = new ArrayList<String>();
        for (String url : joined.split(MessageUtil.URL_SEPARATOR)) {
            if (!url.trim().isEmpty())
                urls.add(url.trim());
        }
        return urls;
    }
}
