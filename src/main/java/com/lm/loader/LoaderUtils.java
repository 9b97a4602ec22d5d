package com.lm.loader;

import android.content.Context;

public class LoaderUtils {
    /**
     * The class loader that holds the plugin's classes. The plugin is bundled with the app here, so
     * that is the app's own loader.
     */
    public static ClassLoader getClassLoader(Context context) {
        return context.getClassLoader();
    }
}
