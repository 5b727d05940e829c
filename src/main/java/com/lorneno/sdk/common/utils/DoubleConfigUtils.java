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

    /**
     * Returns "" for a key the file lacks, or when the file can't be read.
     */
    public static String getString(Context context, String key) {
        Properties config = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            config.load(in);
        } catch (IOException e) {
            Logger.print("config not read: " + e);
        }
        return config.getProperty(key, "");
    }
}
