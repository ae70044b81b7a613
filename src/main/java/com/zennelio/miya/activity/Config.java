package com.zennelio.miya.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.UUID;

/**
 * Settings of the logged-in user and of this install, kept in the "miya_config" preferences.
 */
public class Config {

	private static final String PREFS = "miya_config";

	private final ApplicationUtil app;

	private String username;
	private String password;
	private String name;
	private String pic;
	private String sessionToken;
	private String deviceId;
	private String from;
	private String add;
	private String channel;

	public Config(ApplicationUtil app) {
		this.app = app;
		refresh();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Reloads the values from the preferences.
	 */
	public synchronized void refresh() {
		SharedPreferences prefs = prefs();
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);
		name = prefs.getString("name", null);
		pic = prefs.getString("pic", null);
		sessionToken = prefs.getString("sessionToken", null);
		deviceId = prefs.getString("deviceId", null);
		from = prefs.getString("from", null);
		add = prefs.getString("add", null);
	}

	/**
	 * Saves the values to the preferences.
	 */
	public synchronized void update() {
		prefs().edit().putString("username", username).putString("password", password)
				.putString("name", name).putString("pic", pic)
				.putString("sessionToken", sessionToken).putString("deviceId", deviceId)
				.putString("add", add).commit();
	}

	/**
	 * Forgets the logged-in user (logout); the device id stays.
	 */
	public synchronized void clear() {
		username = null;
		password = null;
		name = null;
		pic = null;
		sessionToken = null;
		update();
	}

	/**
	 * Sets the device id from the system; returns true when it differs from the one held before.
	 */
	public synchronized boolean initDeviceId(Context context, boolean save) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			if (!TextUtils.isEmpty(deviceId)) {
				return false;
			}
			id = UUID.randomUUID().toString();
		}
		if (id.equals(deviceId)) {
			return false;
		}
		deviceId = id;
		if (save) {
			prefs().edit().putString("deviceId", deviceId).commit();
		}
		return true;
	}

	public synchronized String getDeviceId() {
		if (TextUtils.isEmpty(deviceId)) {
			initDeviceId(app, true);
		}
		return deviceId;
	}

	/**
	 * Distribution channel, from the UMENG_CHANNEL meta-data of the application; "" when not set.
	 */
	public synchronized String getChannel() {
		if (channel == null) {
			channel = "";
			try {
				ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
						PackageManager.GET_META_DATA);
				if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
					channel = String.valueOf(info.metaData.get("UMENG_CHANNEL"));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return channel;
	}

	/**
	 * Miya id of the user who invited this install, if any.
	 */
	public synchronized String getFrom() {
		return from;
	}

	public synchronized String getUsername() {
		return username;
	}

	public synchronized void setUsername(String username) {
		this.username = username;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized String getPic() {
		return pic;
	}

	public synchronized void setPic(String pic) {
		this.pic = pic;
	}

	public synchronized String getSessionToken() {
		return sessionToken;
	}

	public synchronized void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Address of the last location fix.
	 */
	public synchronized void setAdd(String add) {
		this.add = add;
	}
}
