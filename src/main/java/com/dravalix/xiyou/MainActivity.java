package com.dravalix.xiyou;

import android.app.Activity;
import android.os.Bundle;

import com.lorneno.sdk.DoubleSDK;
import com.lorneno.sdk.Logger;
import com.lorneno.sdk.common.interfaces.DistributorCallBack;

/**
 * The app's start: joins the game's bridge and the platform SDK.
 */
public class MainActivity extends Activity {
	/** True while the SDK holds a signed-in user. */
	public boolean bisSDKLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new PlatformInterface(this);
		// Answers of the SDK jobs that the game gives no callback of its own.
		DoubleSDK.getInstance().init(this, new DistributorCallBack<String>() {
			@Override
			public void onSuccess(String result, String msg) {
				Logger.print(msg + ": " + result);
				updateLogin();
			}

			@Override
			public void onError(Exception e) {
				Logger.print("error: " + e);
				updateLogin();
			}

			@Override
			public void onFailure(int code, String msg) {
				Logger.print("failure " + code + ": " + msg);
				updateLogin();
			}
		});
	}

	private void updateLogin() {
		bisSDKLogin = DoubleSDK.getInstance().gtUserEntity().has("uid");
	}
}
