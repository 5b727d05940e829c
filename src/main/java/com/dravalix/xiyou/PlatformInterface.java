/*
 * Routes game-side requests for login, account switching, payment, role and area data, analytics
 * events and URL opening to the DoubleSDK singleton. Every method is static and reads the one
 * activity set by the constructor. Login, account switch, social binding, logout and exit are
 * posted to the activity's UI thread. The other calls run on the caller's thread. SDK info fetched
 * in GTSDKInfo flows into openUrl, which picks either the SDK or the system viewer based on the
 * activity's login flag and the URL prefix.
 */
package com.dravalix.xiyou;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorneno.sdk.DoubleSDK;
import com.lorneno.sdk.Logger;
import com.lorneno.sdk.common.interfaces.DistributorCallBack;
import com.lorneno.sdk.init.PlatformDataTypes;
import com.lorneno.sdk.init.PlatformDealType;
import com.lorneno.sdk.init.PlatformParamsType;
import com.lorneno.sdk.pay.DoublePayParams;

public class PlatformInterface {
	/**
	 * Assigned only by the constructor, so an instance must be built before any static method that
	 * reads activity is called; until then those calls throw NullPointerException.
	 */
	public static MainActivity activity;
	public PlatformInterface(final MainActivity activity) {
		this.activity = activity;
	}

	// 游戏->平台->登录
	public static void doSdkLogin() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Login is used only when both the activity flag and the SDK's init state are
				// true; if either is false, BaseLogin is used instead, for example when the flag
				// is set before the SDK has finished initializing.
				if (activity.bisSDKLogin && DoubleSDK.getInstance().isInit) {
					DoubleSDK.getInstance().Login(activity, null);
				} else {
					DoubleSDK.getInstance().BaseLogin(activity,null);
				}
			}
		});
	}

	// 游戏->平台->切换账号
	public static void GTLoginWithGoatID() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DoubleSDK.getInstance().GoatSwitchAccount(activity);
			}
		});
	}

	// 游戏->平台->绑定第三方
	public static void GTBindSocial() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DoubleSDK.getInstance().GoatShowBindAccount(activity);
			}
		});
	}

	// 游戏->平台->获取支付列表
	public static void GetPayList() {
		DoubleSDK.getInstance().payList(activity,null);
	}

	// 游戏->平台->注销
	public static void GameToPlatformLogout() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DoubleSDK.getInstance().Logout(activity);
			}
		});
	}

	public static void ExitGame() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DoubleSDK.getInstance().ExitGame(activity,true);
			}
		});
	}

	// 游戏->平台->支付
	public static void doSdkPay(String role, String order, String limitId,
	                            int amount, float price, String uid, String currency)// 商品信息
	{
		// Argument mapping: role fills both item id and order id, order fills both name and
		// description, amount is the item count, uid goes to the extras, and price becomes text
		// through concatenation, so 6.0f is sent as "6.0".
		DoublePayParams params = new DoublePayParams();
		params.setmExtrasParams(uid);
		params.setmItemAmount(price + "");
		params.setmItemCount(amount);
		params.setmItemDescription(order);
		params.setmItemId(role);
		params.setmItemName(order);
		params.setmItemType("钻石");//礼包类型字符串，例如：钻石、月卡、直购
		params.setmCurrency(currency);
		params.setmOrderId(role);
		DoubleSDK.getInstance().getBasePay(activity, params, null);
	}

	public static void SetRoleInfo(String rolename, String areaname) {
		// Short overload that sends an empty role id and zero for level, gold, VIP level and
		// talent id.
		DoubleSDK.getInstance().setRoleInfo(rolename,areaname,"",0,0,0,0);
	}

	public static void SetRoleInfo(String rolename, String areaname,String roleid,int level,int gold,int vipLevel,long talentId) {
		DoubleSDK.getInstance().setRoleInfo(rolename,areaname,roleid,level,gold,vipLevel,talentId);
	}

	public static void SetOtherRoleInfo(String playerid, String playername,
	                              long talentId, String serverno) {
		DoubleSDK.getInstance().setOtherRoleInfo(playerid, playername, talentId,
				serverno);
	}

	public static void SetAreaInfo(String region, String serverno) {
		DoubleSDK.getInstance().setAreaInfo(region,serverno);
	}

	public static void SetRoleLevelupTime(long time) {
		DoubleSDK.getInstance().setRoleLevelUpTime(time);
	}

	/**
	 * 获得的平台名
	 *
	 */
	public static String getPlatformName() {
		return  DoubleSDK.getInstance().getPlatformName(activity, PlatformParamsType.PlatformType);
	}

	public static String getClientId(){
		return DoubleSDK.getInstance().getPlatformName(activity, PlatformParamsType.ClientId);
	}

	public static String getUnionPlatform() {
		if (activity == null || !activity.bisSDKLogin) {
			return "";  // return early if activity is null or not logged in
		}
		return DoubleSDK.getInstance().getUnionPlatform(activity);
	}

	public static int GetPlatformID() {
		// parseInt throws NumberFormatException unless the SDK's platform id is a decimal integer
		// string; for example, "12" returns 12.
		return Integer.parseInt(DoubleSDK.getInstance().getPlatformName(activity,PlatformParamsType.PlatformID));
	}

	public static String getEveData() {
		return DoubleSDK.getInstance().getEveData(activity);
	}

	/**
	 * 某个打点
	 *
	 */
	public static void EfunEventPost(String key) {
		// Only writes to the log, with the key appended directly; for example, key "login" prints
		// "efuneventlogin".
		Logger.print("efunevent" + key);
	}

	public static void DealMessage(int key, String stream) {
		// The key is compared against enum ordinals, so the caller must pass the constant's
		// position in PlatformDealType; a key that matches no branch does nothing.
		if (key == PlatformDealType.PDT_TOTAL_CREATEROLE.ordinal()) {
			DoubleSDK.getInstance().setData(activity, PlatformDataTypes.DATA_CREATE_ROLE);
		} else if (key == PlatformDealType.PDT_LEVEL_CHANGE.ordinal()) {
			DoubleSDK.getInstance().setData(activity, PlatformDataTypes.DATA_ROLE_LEVELUP);
		} else if (key == PlatformDealType.PDT_WEBTOTAL.ordinal()) {
			DoubleSDK.getInstance().setData(activity, PlatformDataTypes.DATA_ROLE_LEVELUP);
		} else if (key == PlatformDealType.PDT_TOTAL_ENTERGAME.ordinal()) {
			DoubleSDK.getInstance().setData(activity, PlatformDataTypes.DATA_ENTER_SERVER);
		}
	}

	public static String GTUserEntity() {
		return DoubleSDK.getInstance().gtUserEntity().toString();
	}

	public static void GTSDKInfo(String infoKey) {
		DoubleSDK.getInstance().gtSDKInfo(activity,infoKey,new DistributorCallBack<String>() {
			@Override
			public void onSuccess(String result, String msg) {
				Log.d("unity", "GTSDKInfo onSuccess");
				// The msg argument, not result, is passed on as the URL; onError and onFailure do
				// nothing.
				openUrl(msg);
			}

			@Override
			public void onError(Exception e) {
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}
	public static void openUrl(String url) {
		Log.d("unity", "openUrl:" + url);
		// Empty URLs open nothing, as no viewer takes them. Logged-out sessions always go to the
		// system viewer. Only logged-in questionnaire URLs open through the SDK.
		if (url.isEmpty()) {
			// The url must not be null, because isEmpty is called before any other check.
			return;
		}
		if (!activity.bisSDKLogin) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} else {
			if (url.startsWith("http://questionnaire")||url.startsWith("https://questionnaire")) {
				DoubleSDK.getInstance().gtOpenURL(activity, url);
			}else{
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		}
	}
	public static void GTGotoMarket(String marketId) {
		// Passes marketId unchanged along with the shared activity, on the caller's thread rather
		// than the UI thread.
		DoubleSDK.getInstance().gtGotoMarket(activity,marketId);
	}

	public static void GTTrackEvent(String category, String action, String label) {
		DoubleSDK.getInstance().gtTrackEvent(activity,category,action,label);
	}
}
