/*
 * Builds and caches Retrofit service instances per interface class. Each has its own OkHttp client
 * with 30-second connect, write and read timeouts, a header interceptor and body-level logging.
 * Base URLs come from the shared static apiUrlArray and apiUrlIndex, with domainFormat as a
 * fallback and a caller-given URL for certain prefixes. The base-URL state is read when a service
 * is created, so it must be set through setBaseUrl or setDomainFormat before then, and later
 * changes do not affect cached services. When a request to a qualifying host times out or cannot
 * resolve, the interceptor retries it against the other entries in apiUrlArray.
 */
package com.lorneno.sdk.http.utils;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lorneno.sdk.common.utils.DoubleConfigUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public class RetrofitUtils {

    public static String domainFormat;
    public static List<String> apiUrlArray;
    /**
     * Position in apiUrlArray used to build base URLs; setBaseUrl resets it to 0, and nothing else
     * shown changes it.
     */
    public static int apiUrlIndex = 0;
    public static Map<String, Boolean> tempMap = new HashMap<>();
    /**
     * Cache keyed by service interface class; setService replaces any existing entry.
     */
    public static Map<Class<?>, Object> apiMaps = new HashMap<>();

    private static <T> T createServiceByDomain(final Context context, Class<T> serviceClass, final String prefix, final String serviceUrl) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        String serviceDomain = generateDomain(context, prefix, serviceUrl);
        return new Retrofit.Builder()
                .baseUrl(serviceDomain)
                .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {

                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        final Request originRequest = chain.request();
                        Request.Builder builder = originRequest.newBuilder();
                        // addHeader appends, so a Content-Type the request already carries is kept
                        // alongside this one.
                        builder.addHeader("Content-Type", "application/json");
                        Request request = builder.build();

                        try {
                            return chain.proceed(request);
                        } catch (IOException e) {
                            // Only timeouts and unknown hosts start failover; every other
                            // IOException is rethrown unchanged.
                            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                                final HttpUrl originUrl = request.url();

                                String exceptionHost = originUrl != null ? originUrl.host() : "";
                                boolean hostOk = shouldRetryByHost(context, exceptionHost);
                                if (hostOk) {
                                    // Failover also requires the URL text to contain "eve" and a
                                    // non-empty apiUrlArray; otherwise the original exception is
                                    // thrown.
                                    if (!originUrl.toString().contains("eve")) {
                                        throw e;
                                    }

                                    if (apiUrlArray == null || apiUrlArray.isEmpty()) {
                                        throw e;
                                    }
                                    // Example: the original host is h1 and the list is [h1, h2].
                                    // Entry 0 is skipped because it matches. At i=1 the loop still
                                    // sleeps one second before sending to h2, since the pause
                                    // depends only on the index.
                                    for (int i = 0; i < apiUrlArray.size(); i++) {
                                        if (i > 0) {
                                            SystemClock.sleep(1000);
                                        }

                                        HttpUrl newUrl = HttpUrl.parse(apiUrlArray.get(i));
                                        if (newUrl == null || TextUtils.isEmpty(newUrl.host())) {
                                            continue;
                                        }
                                        // Entries matching the original host, port and scheme are
                                        // skipped. Others rewrite the request and send it, and
                                        // each failure replaces e, so the last failure is thrown
                                        // once the list is exhausted. Because request is
                                        // reassigned, each rewrite starts from the previous
                                        // attempt's URL.
                                        if (originUrl == null || (!originUrl.host().equalsIgnoreCase(newUrl.host()))
                                                || (originUrl.port() != newUrl.port())
                                                || (!originUrl.scheme().equalsIgnoreCase(newUrl.scheme()))) {
                                            try {
                                                request = processRequest(request, newUrl);
                                                return chain.proceed(request);
                                            } catch (IOException exception) {
                                                e = exception;
                                            }
                                        }
                                    }
                                }
                            }
                            throw e;
                        }
                    }
                }).addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build())
                .build()
                .create(serviceClass);
    }

    private static boolean shouldRetryByHost(Context context, String exceptionHost) {
        if (TextUtils.isEmpty(exceptionHost)) {
            return false;
        }

        String region = DoubleConfigUtils.getString(context, "double_region");
        // A host qualifies if it starts with the configured "double_region" value or contains
        // "-api".
        return exceptionHost.startsWith(region) || exceptionHost.contains("-api");
    }

    private static Request processRequest(Request request, HttpUrl newUrl) {
        if (request != null && newUrl != null) {
            HttpUrl oldUrl = request.url();
            if (oldUrl == null) {
                return request;
            }
            HttpUrl.Builder builder = oldUrl.newBuilder();

            // Only scheme, host and port are replaced; path, query, method, headers and body carry
            // over. The old scheme is kept if the new one is empty.
            String scheme = !TextUtils.isEmpty(newUrl.scheme()) ? newUrl.scheme() : oldUrl.scheme();
            HttpUrl url = builder.scheme(scheme)
                    .host(newUrl.host())
                    .port(newUrl.port())
                    .build();
            Log.e("TAG", "Retry with new url { " + url + " }, old url { " + oldUrl + " }");
            request = request.newBuilder().url(url).build();
        }
        return request;
    }


    public static <T> void setService(Context context, String prefix, Class<T> tClass) {
        T t = createServiceByDomain(context, tClass, prefix, "");
        apiMaps.put(tClass, t);
    }

    public static <T> void setService(Context context, String prefix, String serviceUrl, Class<T> tClass) {
        T t = createServiceByDomain(context, tClass, prefix, serviceUrl);
        apiMaps.put(tClass, t);
    }

    public static <T> Object getService(Context context, Class<T> tClass) {
        Object o = apiMaps.get(tClass);
        if (o == null) {
            // Created on first use with prefix "api" and an empty service URL, then cached for
            // later calls.
            setService(context, "api", tClass);
            o = apiMaps.get(tClass);
        }
        return o;
    }

    private static String generateDomain(Context context, String prefix, String serviceUrl) {
        StringBuilder appInfo = new StringBuilder();
        appInfo.append(DoubleConfigUtils.getString(context, "DOUBLE_GAME_ID")).append(":").
                append(DoubleConfigUtils.getString(context, "DOUBLE_PLATFORM_ID")).append(":").
                append(DoubleConfigUtils.getString(context, "DOUBLE_APP_VERSION")).append(":").
                append(DoubleConfigUtils.getString(context, "DOUBLE_PLATFORM_TYPE"));

        // With no list, or with the index past its end, the method returns domainFormat. It fills
        // domainFormat from the list only when domainFormat is empty.
        if (apiUrlArray == null || apiUrlIndex >= apiUrlArray.size()) {
            if (TextUtils.isEmpty(domainFormat)) {
                domainFormat = apiUrlArray.get(apiUrlIndex);
            }
            try {
                return domainFormat;
            } catch (Exception e) {
                //兼容domain格式，理论上走不到这里
                return "";
            }
        }

        // These three prefixes use the caller's serviceUrl verbatim; the four-argument setService
        // is the way to supply one.
        if (prefix.equals("auth") || prefix.equals("payment") || prefix.equals("log")){
            return serviceUrl;
        }
        //将format中的占位符替换成prefix
        return String.format(apiUrlArray.get(apiUrlIndex), prefix);
    }

    public static void setBaseUrl(String[] apiUrl) {
        // Arrays.asList returns a fixed-size list backed by the given array, not a copy.
        RetrofitUtils.apiUrlArray = Arrays.asList(apiUrl);
        apiUrlIndex = 0;
    }

    public static void setDomainFormat(String fmt) {
        RetrofitUtils.domainFormat = fmt;
    }


}
