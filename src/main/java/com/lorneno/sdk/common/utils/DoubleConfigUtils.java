package com.lorneno.sdk.common.utils;

import android.content.Context;

import com.lorneno.sdk.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DoubleConfigUtils {
    /**
     * The SDK's settings file in the app's assets, in java.util.Properties form.
     */
    public static final String CONFIG_FILE = "double_config.properties";

    /** The file's settings, read once; null until a read succeeds. */
    private static Properties config;

    /**
     * Returns "" for a key the file lacks, or when the file can't be read.
     */
    public static String getString(Context context, String key) {
        if (config == null) {
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                Properties loaded = new Properties();
                loaded.load(in);
                config = loaded;
            } catch (IOException e) {
                Logger.print("config not read: " + e);
                return "";
            }
        }
        return config.getProperty(key, "");
    }
}
