package com.dravalix.xiyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the SDK server stand-in, a device's setup, and waiting for answers. */
public class TestDevice {
    public static final int PORT = 8099;

    /** Starts stubs/SdkServer.java on the configured port, unless a server already listens there. */
    public static void startServer() throws Exception {
        if (listening()) {
            return;
        }
        Process server = new ProcessBuilder("java", "stubs/SdkServer.java", String.valueOf(PORT)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Gives the device an android id and a 64-bit Arm library folder, as a phone has. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.velsavik.dllsebebs.cn.goat/lib/arm64";
    }

    /** Runs the main looper until done holds, for 10 s at most. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
