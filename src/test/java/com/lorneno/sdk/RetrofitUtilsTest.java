/*
 * Checks RetrofitUtils' cached services and base URLs: "%s" in a URL is filled with a path
 * segment, setService replaces a service's URL, and event calls retry on an unknown host. Retries
 * show up as "Retry with new url" log lines under the tag "TAG", which the tests count.
 */
package com.lorneno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravalix.xiyou.TestDevice;
import com.lorneno.sdk.http.api.DoubleApi;
import com.lorneno.sdk.http.utils.RetrofitUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RetrofitUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestDevice.startServer();
    }

    @After
    public void forgetServices() {
        // apiMaps is static, so clearing it keeps one test's services and URLs out of the next
        // test.
        RetrofitUtils.apiMaps.clear();
    }

    private DoubleApi service(String... urls) {
        RetrofitUtils.setBaseUrl(urls);
        // Cleared after the new URLs are set, so getService builds the service from them.
        RetrofitUtils.apiMaps.clear();
        return (DoubleApi) RetrofitUtils.getService(context, DoubleApi.class);
    }

    private static RequestBody event() {
        return RequestBody.create(MediaType.parse("application/json"), "{\"event\":\"TEST\"}");
    }

    private static long retries() {
        return ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.startsWith("Retry with new url")).count();
    }

    @Test
    public void serviceIsBuiltOnceOnItsDomain() {
        DoubleApi api = service("http://localhost/%s/");
        assertSame(api, RetrofitUtils.getService(context, DoubleApi.class));
        // For this service, "%s" became "api".
        assertEquals("http://localhost/api/user/login", api.login(event()).request().url().toString());
        // auth, payment and log take the service URL as it is given.
        RetrofitUtils.setService(context, "auth", "http://sign-in.localhost/v2/", DoubleApi.class);
        api = (DoubleApi) RetrofitUtils.getService(context, DoubleApi.class);
        assertEquals("http://sign-in.localhost/v2/user/login", api.login(event()).request().url().toString());
    }

    @Test
    public void eventOnUnknownHostFallsBackToTheNextOtherHost() throws Exception {
        // The first two entries share one host that cannot resolve, so a single retry reaching
        // localhost shows that the fallback skips a URL on the host that already failed.
        DoubleApi api = service("http://gone-api.invalid:8099/%s/", "http://gone-api.invalid:8099/%s/",
                "http://localhost:" + TestDevice.PORT + "/%s/");
        Response<?> answer = api.event(event()).execute();
        assertTrue(answer.isSuccessful());
        assertEquals("localhost", answer.raw().request().url().host());
        assertEquals(1, retries());
    }

    @Test
    public void otherCallsAndOtherErrorsAreRethrown() {
        DoubleApi gone = service("http://gone-api.invalid:8099/%s/", "http://localhost:" + TestDevice.PORT + "/%s/");
        // login's path has no "eve", so the unknown host is rethrown without a retry.
        assertThrows(UnknownHostException.class, () -> gone.login(event()).execute());
        DoubleApi refused = service("http://localhost:1/%s/", "http://localhost:" + TestDevice.PORT + "/%s/");
        // A refused connection is not an unknown host, so even an event call does not retry.
        assertThrows(ConnectException.class, () -> refused.event(event()).execute());
        assertEquals(0, retries());
    }
}
