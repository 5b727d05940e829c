/*
 * Checks DeviceUtils against a Robolectric activity: the android id from Secure settings, the
 * version name, the default locale as language and country joined by "_", and the CPU ABI read
 * from the native library folder.
 */
package com.lorneno.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.lorneno.sdk.common.utils.DeviceUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void idVersionAndLanguage() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        assertEquals("test-device", DeviceUtils.getAndroidId(activity));
        assertEquals("1.0", DeviceUtils.getVersionName(activity));

        Locale before = Locale.getDefault();
        try {
            // The default locale is JVM-wide, so the finally block restores it for other tests.
            Locale.setDefault(new Locale("in", "ID"));
            assertEquals("id_ID", DeviceUtils.getLanguage());
            Locale.setDefault(Locale.CHINESE);
            // Locale.CHINESE has no country, so the result ends in a bare underscore.
            assertEquals("zh_", DeviceUtils.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void cpuAbiTestsSixtyFourBitFoldersFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Pairs of folder suffix and expected ABI; arm64 contains arm and x86_64 contains x86, yet
        // each must give its own ABI.
        String[][] folders = {{"/lib/arm64", "arm64-v8a"}, {"/lib/arm", "armeabi-v7a"}, {"/lib/x86_64", "x86_64"}, {"/lib/x86", "x86"}};
        for (String[] folder : folders) {
            activity.getApplicationInfo().nativeLibraryDir = "/data/app/game" + folder[0];
            assertEquals(folder[1], DeviceUtils.getCPUABI(activity));
        }
    }
}
