/*
 * Static helpers that read device and app facts: app label, version name and code, a cached
 * Android ID, the first non-loopback IPv4 address, a language_country tag, and the ABI the app's
 * native libraries load under. The package and network lookups catch exceptions and return "", "0"
 * or a default tag instead of throwing. getAndroidId and getCPUABI do not catch.
 */
package com.lorneno.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorneno.sdk.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public class DeviceUtils {
    /**
     * Cached after a non-empty read; a null or empty result is queried again on the next call.
     */
    private static String androidId;

    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is 0 when the label is a literal string rather than a resource, and
            // getString then throws, so the method returns "".
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            // ignore me
        }
        return versionName;
    }

    private static String getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        long versionCode = 0;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The int versionCode is widened to long and returned as text; "0" if the package
            // lookup fails.
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            // ignore me
        }
        return versionCode + "";
    }

    public static String getAndroidId(Context c) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger.print("androidId: " + androidId);
        }
        return androidId;
    }

    /**
     * 获取设备IpAddress
     *
     * @return String
     */
    private static String getIpAddress() {
        try {
            // Walks every interface and address in enumeration order and returns the first IPv4
            // address that is not loopback. IPv6 addresses are skipped, and "" comes back if none
            // is found or enumeration throws.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getLanguage() {
        try {
            // The "in" language code with country "ID" is reported as "id_ID". Otherwise language
            // and country are joined, so "en" and "US" give "en_US". "en_US" is returned if
            // anything throws.
            if (TextUtils.equals(Locale.getDefault().getLanguage(), "in") && TextUtils.equals(Locale.getDefault().getCountry(), "ID")) {
                return "id_ID";
            } else {
                return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            }
        } catch (Exception e) {
            return "en_US";
        }
    }

    /**
     * 获取 CPU ABI 类型：
     * 优先按 nativeLibraryDir 的目录名判断，无法判断时按系统 ABI 判断。
     */
    public static String getCPUABI(Activity activity) {
        String nativeLibraryDir = activity.getApplicationContext().getApplicationInfo().nativeLibraryDir;
        // 如果最后一级目录明确包含 arm64 则直接返回
        if (nativeLibraryDir.contains("/arm64")) {
            return "arm64-v8a";
        }
        // 如果最后一级目录明确包含 arm 则直接返回
        if (nativeLibraryDir.contains("/arm")) {
            return "armeabi-v7a";
        }
        // 如果最后一级目录明确包含 x86_64 则直接返回
        if (nativeLibraryDir.contains("/x86_64")) {
            return "x86_64";
        }
        // 如果最后一级目录明确包含 x86 则直接返回
        if (nativeLibraryDir.contains("/x86")) {
            return "x86";
        }

        // Used only when the path names none of the four ABIs: the first supported ABI on API 21
        // and up, otherwise CPU_ABI.
        String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;

        // 系统 ABI 为 arm64-v8a 但目录不是 arm64 时，按 32 位运行
        if (abi.equalsIgnoreCase("arm64-v8a")) {
            return "armeabi-v7a";
        }

        return abi;
    }

}
