/*
 * Guesses whether the app runs on an emulator by running three checks once and caching the outcome
 * in static flags. The checks look for a missing light sensor, "intel" or "amd" in the text of
 * /proc/cpuinfo, and an x86 entry in the device's ABIs. Each check that matches sets isEmulator to
 * true and nothing resets it, so a single match makes verify return true for the rest of the
 * process.
 */
package com.dravalix.xiyou;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VerifyDevice {
    
    /**
     * Set after the first verify call so later calls skip the checks and return the cached flag,
     * even when given a different Context.
     */
    private static boolean isInit = false;
    private static boolean isEmulator = false;

    public static boolean verify(Context context) {
        if (!isInit) {
            // The return values are not used; results reach the caller only through isEmulator.
            notHasLightSensorManager(context);
            checkIsNotRealPhone();
            checkByCpuAbi();
            isInit = true;
        }
        return isEmulator;
    }

    /* 不能打开蓝牙 */
    private static boolean notHasBlueTooth() {
        // Reports true when there is no default adapter or its name is null or empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return true;
        } else {
            if (TextUtils.isEmpty(bluetoothAdapter.getName()))
                return true;
        }
        return false;
    }

    /* 不能获取传感器 */
    private static boolean notHasLightSensorManager(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no light sensor, and that alone marks
        // an emulator.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            isEmulator = true;
            return true;
        } else {
            return false;
        }
    }

    /* 特征匹配 */
    private static boolean ifFeatures() {
        // True when any one build property matches a listed pattern. FINGERPRINT is tested both as
        // a raw prefix and as a lowercase substring.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /* 检测是否模拟器 */
    private static boolean checkIsNotRealPhone() {
        String cpuInfo = readCpuInfo();
        // Substring test on the lowercased, joined cpuinfo text, so any mention of either word
        // anywhere counts.
        if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
            isEmulator = true;
            return true;
        }
        return false;
    }

    /*读取cpu信息*/
    private static String readCpuInfo() {
        // Stays "" if the process cannot start or reading fails, and checkIsNotRealPhone then
        // reports false.
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                // Lines are appended with no separator between them.
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /* 检测CPU架构 */
    private static boolean checkByCpuAbi() {
        // API 21 and up reads the SUPPORTED_ABIS array; older releases read CPU_ABI and CPU_ABI2.
        // For {"x86_64","arm64-v8a"} the first entry matches, because "x86_64" contains "x86".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            for (int i = 0; i < abis.length; i++) {
                if (abis[i].contains("x86")) {
                    isEmulator = true;
                    return true;
                }
            }
        } else {
            if (Build.CPU_ABI.contains("x86")) {
                isEmulator = true;
                return true;
            }
            if (Build.CPU_ABI2.contains("x86")) {
                isEmulator = true;
                return true;
            }
        }
        return false;
    }
}
