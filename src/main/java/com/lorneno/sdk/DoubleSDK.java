/*
 * Connects the game to the SDK server. init stores the default listener, a main-thread Handler and
 * the API URLs. Every other server call builds a JSON body, enqueues a Retrofit call and passes
 * the reply to send. send turns each reply into onSuccess, onFailure or onError and swaps in the
 * signed-in user when the reply carries one. Event calls merge device facts, four config settings
 * and the game's role info. init must run before any server call, because send posts through its
 * handler and falls back to its listener.
 */
package com.lorneno.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lorneno.sdk.common.interfaces.DistributorCallBack;
import com.lorneno.sdk.common.utils.DeviceUtils;
import com.lorneno.sdk.common.utils.DoubleConfigUtils;
import com.lorneno.sdk.http.api.DoubleApi;
import com.lorneno.sdk.http.utils.RetrofitUtils;
import com.lorneno.sdk.init.PlatformDataTypes;
import com.lorneno.sdk.init.PlatformParamsType;
import com.lorneno.sdk.pay.DoublePayParams;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The platform SDK. Server calls run in the background and answer on the main thread, to the
 * callback passed or, when it is null, to the listener given at init. The answer's msg names the
 * job, or is the URL where the server gives one.
 */
public class DoubleSDK {
    /**
     * One instance created at class load; every caller shares its user and roleInfo.
     */
    private static final DoubleSDK instance = new DoubleSDK();
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Copied into every event body under lowercased names, e.g. "DOUBLE_GAME_ID" is sent as
     * "double_game_id".
     */
    private static final String[] CONFIG_IDS = {"DOUBLE_GAME_ID", "DOUBLE_PLATFORM_ID", "DOUBLE_APP_VERSION", "DOUBLE_PLATFORM_TYPE"};

    /**
     * Set only at the end of init and never cleared.
     */
    public boolean isInit = false;
    /**
     * Gets the answer of any call made with a null callback; Logout always reports here.
     */
    private DistributorCallBack<String> listener;
    private Handler mainHandler;
    /** The signed-in user as the server gave it, null when signed out. */
    private JSONObject user;
    /** Role and area info that the game sets, sent with every event. */
    private final Map<String, Object> roleInfo = new LinkedHashMap<>();

    public static DoubleSDK getInstance() {
        return instance;
    }

    /**
     * Starts a session with no user, and points RetrofitUtils at the configured API URLs.
     */
    public void init(Activity activity, DistributorCallBack<String> listener) {
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
        // Clears any user, so a second init signs out without telling the listener.
        user = null;
        // The setting is a comma-separated list, e.g. "a,b" becomes two URLs that RetrofitUtils
        // can choose from.
        RetrofitUtils.setBaseUrl(DoubleConfigUtils.getString(activity, "DOUBLE_API_URLS").split(","));
        isInit = true;
    }

    public void Login(Activity activity, DistributorCallBack<String> callBack) {
        // "full" is the mode in the request body; "login" is the msg the callback gets unless the
        // answer has a url.
        login(activity, "full", "login", callBack);
    }

    public void BaseLogin(Activity activity, DistributorCallBack<String> callBack) {
        // Same request as Login, but with mode "base" and job "base_login".
        login(activity, "base", "base_login", callBack);
    }

    /** Signs out, then asks the server for another account of this device. */
    public void GoatSwitchAccount(Activity activity) {
        // Cleared before the request, so uid() is "" while it runs and a failed switch leaves no
        // one signed in.
        user = null;
        login(activity, "switch", "switch", null);
    }

    public void GoatShowBindAccount(Activity activity) {
        // The answer goes to the listener; when signed out, uid and token are "" and the server's
        // answer decides.
        send("bind", api(activity).bind(body("uid", uid(), "token", token(),
                "platform", DoubleConfigUtils.getString(activity, "DOUBLE_PLATFORM_TYPE"))), null);
    }

    public void Logout(Activity activity) {
        user = null;
        // Called directly, not posted, so the listener has run before Logout returns, with "{}" as
        // the result.
        listener.onSuccess("{}", "logout");
    }

    public void ExitGame(Activity activity, boolean finish) {
        // With false, nothing happens.
        if (finish) {
            activity.finish();
        }
    }

    public void payList(Activity activity, DistributorCallBack<String> callBack) {
        // Sends only the game id, no user fields, so it works while signed out.
        send("pay_list", api(activity).payList(body("game_id", DoubleConfigUtils.getString(activity, "DOUBLE_GAME_ID"))), callBack);
    }

    public void getBasePay(Activity activity, DoublePayParams params, DistributorCallBack<String> callBack) {
        // Adds the session's uid and token to every params field; the callback gets the server's
        // order JSON.
        send("pay", api(activity).pay(body("uid", uid(), "token", token(),
                "order_id", params.getmOrderId(), "item_id", params.getmItemId(),
                "item_name", params.getmItemName(), "item_description", params.getmItemDescription(),
                "item_type", params.getmItemType(), "item_amount", params.getmItemAmount(),
                "item_count", params.getmItemCount(), "currency", params.getmCurrency(),
                "extras", params.getmExtrasParams())), callBack);
    }

    /**
     * Keys overwrite on repeat: talent_id is also set by setOtherRoleInfo, and whichever call
     * comes last wins.
     */
    public void setRoleInfo(String roleName, String areaName, String roleId, int level, int gold, int vipLevel, long talentId) {
        roleInfo.put("role_name", roleName);
        roleInfo.put("area_name", areaName);
        roleInfo.put("role_id", roleId);
        roleInfo.put("level", level);
        roleInfo.put("gold", gold);
        roleInfo.put("vip_level", vipLevel);
        roleInfo.put("talent_id", talentId);
    }

    public void setOtherRoleInfo(String playerId, String playerName, long talentId, String serverNo) {
        roleInfo.put("player_id", playerId);
        roleInfo.put("player_name", playerName);
        roleInfo.put("talent_id", talentId);
        // server_no is shared with setAreaInfo; the later call's value is the one events send.
        roleInfo.put("server_no", serverNo);
    }

    public void setAreaInfo(String region, String serverNo) {
        roleInfo.put("region", region);
        roleInfo.put("server_no", serverNo);
    }

    public void setRoleLevelUpTime(long time) {
        roleInfo.put("level_up_time", time);
    }

    public String getPlatformName(Context context, PlatformParamsType type) {
        // PlatformType and any other value take the default branch.
        switch (type) {
            case ClientId:
                return DoubleConfigUtils.getString(context, "DOUBLE_CLIENT_ID");
            case PlatformID:
                return DoubleConfigUtils.getString(context, "DOUBLE_PLATFORM_ID");
            default:
                return DoubleConfigUtils.getString(context, "DOUBLE_PLATFORM_TYPE");
        }
    }

    public String getUnionPlatform(Activity activity) {
        // "" when signed out or when the user has no union_platform.
        return gtUserEntity().optString("union_platform");
    }

    public String getEveData(Activity activity) {
        // One snapshot as JSON text, with the same fields events send but without "event".
        return new JSONObject(eveData(activity)).toString();
    }

    public void setData(Activity activity, PlatformDataTypes type) {
        Map<String, Object> event = eveData(activity);
        // The constant's name is sent, e.g. "DATA_ENTER_SERVER".
        event.put("event", type.name());
        send("event", api(activity).event(body(event)), null);
    }

    public void gtTrackEvent(Activity activity, String category, String action, String label) {
        Map<String, Object> event = eveData(activity);
        event.put("event", "TRACK");
        event.put("category", category);
        event.put("action", action);
        event.put("label", label);
        send("event", api(activity).event(body(event)), null);
    }

    public JSONObject gtUserEntity() {
        // Signed out, each call gets a new empty object, so writes to it are lost; signed in, it
        // is the stored user object itself.
        return user == null ? new JSONObject() : user;
    }

    /** The callback's onSuccess gets the server's answer and the info's URL. */
    public void gtSDKInfo(Activity activity, String infoKey, DistributorCallBack<String> callBack) {
        send("info", api(activity).info(body("key", infoKey, "uid", uid())), callBack);
    }

    /** Opens the url in a viewer, with the signed-in user's uid added as a query parameter. */
    public void gtOpenURL(Activity activity, String url) {
        // The Uri builder encodes the value; when signed out, the uid added is "".
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("uid", uid()).build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void gtGotoMarket(Activity activity, String marketId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketId)));
    }

    private void login(Activity activity, String mode, String job, DistributorCallBack<String> callBack) {
        // The device's Android id goes into every login mode, so base, full and switch requests
        // all name the same device.
        send(job, api(activity).login(body("device", DeviceUtils.getAndroidId(activity),
                "game_id", DoubleConfigUtils.getString(activity, "DOUBLE_GAME_ID"), "mode", mode)), callBack);
    }

    private Map<String, Object> eveData(Activity activity) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("android_id", DeviceUtils.getAndroidId(activity));
        data.put("language", DeviceUtils.getLanguage());
        data.put("version_name", DeviceUtils.getVersionName(activity));
        data.put("cpu_abi", DeviceUtils.getCPUABI(activity));
        for (String key : CONFIG_IDS) {
            data.put(key.toLowerCase(), DoubleConfigUtils.getString(activity, key));
        }
        // Added last, so a role key overwrites a device or config key of the same name.
        data.putAll(roleInfo);
        return data;
    }

    private String uid() {
        return gtUserEntity().optString("uid");
    }

    private String token() {
        return gtUserEntity().optString("token");
    }

    private static DoubleApi api(Context context) {
        return (DoubleApi) RetrofitUtils.getService(context, DoubleApi.class);
    }

    /** A JSON body of the given name and value pairs. */
    private static RequestBody body(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs alternate name then value, and names must be Strings; body("key", "q", "uid", "7")
        // gives {"key":"q","uid":"7"}, with insertion order kept.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return body(map);
    }

    private static RequestBody body(Map<String, Object> map) {
        return RequestBody.create(JSON, new JSONObject(map).toString());
    }

    /**
     * Runs the call and hands its answer on. An answer with a "user" signs that user in.
     */
    private void send(final String job, Call<ResponseBody> call, DistributorCallBack<String> callBack) {
        // Chosen once, when the call starts.
        final DistributorCallBack<String> to = callBack != null ? callBack : listener;
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Runs on OkHttp's thread, so reading and parsing the body happens here and not on
                // the main thread.
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is thrown so that it reaches onError through the catch
                        // below, not onFailure.
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    // A body that is not a JSON object also throws and takes the same path.
                    final JSONObject answer = new JSONObject(response.body().string());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A missing code reads as -1, so an answer without a code is reported
                            // as failure -1.
                            int code = answer.optInt("code", -1);
                            if (code != 0) {
                                to.onFailure(code, answer.optString("msg"));
                                return;
                            }
                            // optJSONObject gives null for a "user" that is not an object, which
                            // signs the user out.
                            if (answer.has("user")) {
                                user = answer.optJSONObject("user");
                            }
                            // msg is the answer's url when present, otherwise the job, e.g.
                            // "login".
                            to.onSuccess(answer.toString(), answer.optString("url", job));
                        }
                    });
                } catch (Exception e) {
                    // This is Retrofit's onFailure below, which posts onError to the main thread.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Non-Exception throwables, such as Errors, are wrapped so that onError
                        // can take them.
                        to.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                    }
                });
            }
        });
    }
}
