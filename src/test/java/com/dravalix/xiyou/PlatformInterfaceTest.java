/*
 * Drives the game's static PlatformInterface bridge under Robolectric against a test server
 * started once for the class, covering login, account switching, social binding, payment, logout,
 * event data, URL launching, the manifest permission and device verification. Each test first runs
 * TestDevice.setUp() and then builds a fresh MainActivity. Results are read indirectly: from
 * "DoubleSDK" log lines, the activity's bisSDKLogin flag, JSON strings returned by
 * PlatformInterface getters, and intents the activity started. Answers that arrive asynchronously
 * are polled with TestDevice.await, and the test fails when await returns false.
 */
package com.dravalix.xiyou;

import static com.dravalix.xiyou.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velsavik.dllsebebs.cn.goat.Manifest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceTest {
    /**
     * Rebuilt before every test; login() polls its bisSDKLogin flag and startedActivity() reads
     * intents from its shadow.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so all tests share one server instance.
        TestDevice.startServer();
    }

    @Before
    public void startApp() {
        // Runs before the activity is built, so whatever it prepares is already in place when
        // MainActivity's lifecycle runs.
        TestDevice.setUp();
        // setup() drives the activity through its create, start and resume steps before get()
        // hands it back.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The SDK's answers that reached MainActivity's listener, e.g. "pay: {...}". */
    private static List<String> answers(String job) {
        // Collects only messages of the form "job: payload" and keeps the payload; for job "pay",
        // "pay".length() + 2 = 5 characters ("pay: ") are cut off the front.
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DoubleSDK")) {
            if (item.msg.startsWith(job + ": ")) {
                found.add(item.msg.substring(job.length() + 2));
            }
        }
        return found;
    }

    private static boolean logged(String msg) {
        // Unlike answers(), this needs the whole message to match exactly, so it checks for fixed
        // status lines that carry no payload.
        return ShadowLog.getLogsForTag("DoubleSDK").stream().anyMatch(item -> item.msg.equals(msg));
    }

    private void login() throws Exception {
        PlatformInterface.doSdkLogin();
        assertTrue(await(() -> activity.bisSDKLogin));
    }

    private static String uid() throws Exception {
        // Throws a JSONException when the user JSON has no uid, such as the "{}" returned before
        // any login.
        return new JSONObject(PlatformInterface.GTUserEntity()).getString("uid");
    }

    private Intent startedActivity() {
        // Consumes the intent it returns, so each call yields the next intent that was started, or
        // null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginIsBaseFirstThenFull() throws Exception {
        // Before any login, both getters return their empty forms.
        assertEquals("", PlatformInterface.getUnionPlatform());
        assertEquals("{}", PlatformInterface.GTUserEntity());

        login();
        String uid = uid();
        assertEquals("base", new JSONObject(PlatformInterface.GTUserEntity()).getString("login_type"));
        assertEquals("guest", PlatformInterface.getUnionPlatform());

        // A second login on an already signed-in session upgrades login_type from "base" to "full"
        // and keeps the same uid.
        PlatformInterface.doSdkLogin();
        assertTrue(await(() -> answers("login").size() == 1));
        assertEquals("full", new JSONObject(PlatformInterface.GTUserEntity()).getString("login_type"));
        assertEquals(uid, uid());
    }

    @Test
    public void switchAccountSignsInAnotherUser() throws Exception {
        login();
        String uid = uid();
        // Switching accounts must leave the activity signed in, but with a uid different from the
        // first one.
        PlatformInterface.GTLoginWithGoatID();
        assertTrue(await(() -> answers("switch").size() == 1));
        assertTrue(activity.bisSDKLogin);
        assertFalse(uid.equals(uid()));
    }

    @Test
    public void bindNeedsSignInThenSetsUnionPlatform() throws Exception {
        PlatformInterface.GTBindSocial();
        // Binding while signed out fails with code 2 and produces no "bind" answer.
        assertTrue(await(() -> logged("failure 2: not signed in")));

        login();
        PlatformInterface.GTBindSocial();
        assertTrue(await(() -> answers("bind").size() == 1));
        assertEquals("google", PlatformInterface.getUnionPlatform());
    }

    @Test
    public void payListAndUnpaidOrder() throws Exception {
        // The pay list is requested before login, so fetching it must not need a signed-in user.
        PlatformInterface.GetPayList();
        assertTrue(await(() -> answers("pay_list").size() == 1));
        assertTrue(answers("pay_list").get(0).contains("\"item_id\":\"diamond_60\""));

        login();
        PlatformInterface.doSdkPay("role-7", "60 diamonds", "limit", 1, 0.99f, "game-uid", "USD");
        assertTrue(await(() -> answers("pay").size() == 1));
        JSONObject order = new JSONObject(answers("pay").get(0));
        // The order id echoes the first doSdkPay argument ("role-7"), and a new order comes back
        // as "unpaid".
        assertEquals("role-7", order.getString("order_id"));
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void logoutForgetsUserAndExitFinishes() throws Exception {
        login();
        PlatformInterface.GameToPlatformLogout();
        // Asserted with no await, so logout must clear the sign-in flag and the user data
        // synchronously.
        assertFalse(activity.bisSDKLogin);
        assertEquals("{}", PlatformInterface.GTUserEntity());
        assertEquals("", PlatformInterface.getUnionPlatform());

        PlatformInterface.ExitGame();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roleAndAreaInfoReachEveData() throws Exception {
        // The values from these four setters come back in getEveData, while android_id, cpu_abi
        // and double_game_id come from the test device and config instead.
        PlatformInterface.SetRoleInfo("hero", "east", "r1", 12, 300, 2, 5L);
        PlatformInterface.SetOtherRoleInfo("p9", "player", 6L, "s3");
        PlatformInterface.SetAreaInfo("asia", "s4");
        PlatformInterface.SetRoleLevelupTime(1700000000L);
        JSONObject data = new JSONObject(PlatformInterface.getEveData());
        assertEquals("hero", data.getString("role_name"));
        assertEquals("p9", data.getString("player_id"));
        assertEquals("s4", data.getString("server_no"));
        assertEquals(1700000000L, data.getLong("level_up_time"));
        assertEquals("test-device", data.getString("android_id"));
        assertEquals("arm64-v8a", data.getString("cpu_abi"));
        assertEquals("1001", data.getString("double_game_id"));
    }

    @Test
    public void platformNamesComeFromConfig() {
        assertEquals("google", PlatformInterface.getPlatformName());
        assertEquals("xiyou-android", PlatformInterface.getClientId());
        assertEquals(7, PlatformInterface.GetPlatformID());
    }

    @Test
    public void dealMessageMapsKeysToEvents() throws Exception {
        // Keys 0 to 3 each yield one event and key 9 yields none, giving 4 events in total, two of
        // which are DATA_ROLE_LEVELUP.
        for (int key : new int[] {0, 1, 2, 3, 9}) {
            PlatformInterface.DealMessage(key, "");
        }
        assertTrue(await(() -> answers("event").size() == 4));
        List<String> events = new ArrayList<>();
        for (String answer : answers("event")) {
            events.add(new JSONObject(answer).getString("event"));
        }
        // Sorting makes the check independent of the order in which the asynchronous events
        // arrive.
        Collections.sort(events);
        assertEquals(Arrays.asList("DATA_CREATE_ROLE", "DATA_ENTER_SERVER", "DATA_ROLE_LEVELUP", "DATA_ROLE_LEVELUP"), events);
    }

    @Test
    public void sdkInfoOpensItsUrlWithTheUid() throws Exception {
        login();
        String uid = uid();
        PlatformInterface.GTSDKInfo("questionnaire");
        // peek does not consume the intent, so startedActivity() can still read it on the next
        // line.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals("http://questionnaire.localhost:8099/?uid=" + uid, startedActivity().getDataString());
    }

    @Test
    public void openUrlAddsUidOnlyToQuestionnairesWhenSignedIn() throws Exception {
        // An empty URL starts no activity at all.
        PlatformInterface.openUrl("");
        assertNull(startedActivity());

        // While signed out, a questionnaire URL opens unchanged.
        PlatformInterface.openUrl("https://questionnaire.example/q");
        assertEquals("https://questionnaire.example/q", startedActivity().getDataString());

        login();
        String uid = uid();
        PlatformInterface.openUrl("https://questionnaire.example/q");
        assertEquals("https://questionnaire.example/q?uid=" + uid, startedActivity().getDataString());
        // Even when signed in, a URL that is not a questionnaire gets no uid appended.
        PlatformInterface.openUrl("https://news.example/");
        assertEquals("https://news.example/", startedActivity().getDataString());
    }

    @Test
    public void marketTrackEventAndEfunEvent() throws Exception {
        PlatformInterface.GTGotoMarket("com.example.game");
        // The package name is placed into a Play-market details URI.
        assertEquals("market://details?id=com.example.game", startedActivity().getDataString());

        PlatformInterface.GTTrackEvent("shop", "open", "main");
        assertTrue(await(() -> answers("event").size() == 1));
        assertEquals("TRACK", new JSONObject(answers("event").get(0)).getString("event"));

        PlatformInterface.EfunEventPost("tutorial");
        // Checked with no await, so the "efunevent" line plus the event name is logged
        // synchronously.
        assertTrue(logged("efuneventtutorial"));
    }

    @Test
    public void manifestDeclaresAndUsesItsPermission() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PermissionInfo info = pm.getPermissionInfo(Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, 0);
        // The permission is declared with signature protection and is also among the package's
        // requested permissions.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
        String[] requested = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION));
    }

    @Test
    public void verifyFlagsMissingLightSensorAndKeepsItsAnswer() throws Exception {
        // VerifyDevice caches its result in static fields, so reflection resets both to force
        // fresh checks; without the reset, state left by earlier tests would leak in.
        Field isInit = VerifyDevice.class.getDeclaredField("isInit");
        Field isEmulator = VerifyDevice.class.getDeclaredField("isEmulator");
        isInit.setAccessible(true);
        isEmulator.setAccessible(true);
        isInit.set(null, false);
        isEmulator.set(null, false);

        // On Robolectric's default device with no light sensor, verify reports true, as the test's
        // name says.
        assertTrue(VerifyDevice.verify(activity));
        // The checks ran once: the stored answer comes back without them.
        isEmulator.set(null, false);
        // isInit is still true, so verify returns the isEmulator value just forced to false rather
        // than recomputing true.
        assertFalse(VerifyDevice.verify(activity));
        // With a light sensor, nothing else on this device flags it.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Clearing isInit again makes verify rerun its checks, now with the added light sensor
        // present.
        isInit.set(null, false);
        assertFalse(VerifyDevice.verify(activity));
    }
}
