/*
 * Stand-in for the game engine, which is not rebuilt here: it starts MainActivity under
 * Robolectric as Android would, then reads one call a line from standard input, a static method
 * of PlatformInterface (or VerifyDevice) and its arguments split by spaces ("" for an empty one),
 * calls it as the engine's JNI bridge does, and prints its return value, the SDK's log with each
 * result, and each intent started. Run as `mvn -q test-compile exec:java -Dexec.mainClass=GameHost
 * -Dexec.classpathScope=test`.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dravalix.xiyou.MainActivity;
import com.dravalix.xiyou.PlatformInterface;
import com.dravalix.xiyou.VerifyDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /** OkHttp's request log, kept quiet so that the calls' results stand out. */
    private static final Logger HTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(GameHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HTTP_LOG.setLevel(Level.WARNING);
        // The device that the app runs on: its android id and the folder of its native libraries.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "game-host-device");
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.velsavik.dllsebebs.cn.goat/lib/arm64";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready: type a call a line, e.g. doSdkLogin");
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.trim().split("\\s+");
            Method method = find(words[0], words.length - 1);
            if (method == null) {
                System.out.println("no call " + words[0] + " with " + (words.length - 1) + " arguments");
                continue;
            }
            try {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0, w = 1; i < types.length; i++) {
                    values[i] = types[i] == Context.class ? activity : value(types[i], words[w++]);
                }
                Object result = method.invoke(null, values);
                System.out.println(method.getReturnType() == void.class ? "called" : "return: " + result);
            } catch (InvocationTargetException e) {
                System.out.println("thrown: " + e.getCause());
            } catch (NumberFormatException e) {
                System.out.println("not a number: " + e.getMessage());
            }
            // Lets the SDK's server calls answer on the main thread.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("intent: " + intent.getAction() + " " + intent.getData());
            }
            if (activity.isFinishing()) {
                System.out.println("activity finished");
            }
        }
    }

    /** The static method of that name whose arguments, a Context aside, number count. */
    private static Method find(String name, int count) {
        for (Class<?> type : new Class<?>[] {PlatformInterface.class, VerifyDevice.class}) {
            for (Method method : type.getMethods()) {
                int needed = 0;
                for (Class<?> parameter : method.getParameterTypes()) {
                    needed += parameter == Context.class ? 0 : 1;
                }
                if (method.getName().equals(name) && needed == count) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Object value(Class<?> type, String word) {
        if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        }
        return word.equals("\"\"") ? "" : word;
    }
}
