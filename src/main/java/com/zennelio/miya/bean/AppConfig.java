/*
 * Keeps per-user settings as strings in a map, loaded from the server and saved back one key at a
 * time. The constructor sends a cached request only when the config has a username. Its
 * processResult copies every top-level key of the returned JSON object into values. The getters
 * read that map, so anything read before the load finishes sees an empty map. Each setter writes
 * the map first and then calls updateData to post the name and value.
 */
package com.zennelio.miya.bean;

import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置项
 */
public class AppConfig {

	public static final String MAMA_BG = "mama_bg";
	/*
	 * 群组消息接收
	 */
	public static final String MSG_NOTIFY = "msg_notify";
	
	Map<String, Object> values = new HashMap<String, Object>();
	
	ApplicationUtil app;

	public AppConfig(ApplicationUtil app) {
		this.app = app;
		if (app.getConfig().getUsername() != null) {
			// With no username nothing is loaded, so every boolean getter returns true until a
			// value is set.
			HttpUtil.doRequest("http://web.host.example/front/user/config.htm", new HttpUtil.CachedRequest(app, app.getConfig().getUsername()){

				@Override
				protected void processFailed(boolean isNetException) {
					
				}

				@Override
				protected boolean processResult(String result)
						throws Exception {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.names();//  获得所有的key。
					for (int i = 0, count = jsonArray.length(); i < count; ++i) {
						String key = (String) jsonArray.get(i);
						// Each value is cast to String, so a number or boolean in the response
						// makes the cast throw.
						String value = (String) jsonObject.get(key);
						values.put(key, value);
					}
					return true;
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					params.put("miyaid", app.getConfig().getUsername());
				}

			}, true);
		}
	}

	public String getStringValue(String key) {
		return (String) values.get(key);
	}

	public Boolean getBooleanValue(String key) {
		// Only the exact string "false" gives false; a missing key (get returns null) or "0" gives
		// true.
		Boolean flag = !"false".equals(values.get(key));
		return flag == null ? Boolean.TRUE : flag;
	}

	/**
	 * value must be non-null because of toString. The map is updated before the request, so reads
	 * see the new value even if the save fails.
	 */
	public void setValue(String key, Object value) {
		String valueString = value.toString();
		values.put(key, valueString);
		updateData(key, valueString);
	}

	private void updateData(final String name, final Object value) {
		// The response is ignored; a failure only shows a toast, and only on a network exception.
		HttpUtil.doRequest("http://web.host.example/front/user/config/save.htm", new HttpUtil.CachedRequest(app, false){

			@Override
			protected void processFailed(boolean isNetException) {
				if (isNetException) {
					toastNoNet();
				}
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", app.getConfig().getUsername());
				params.put("name",name);
				params.put("value",value);
			}

		}, false);
	}

	public Boolean getGroupNotify(String userName){
		// The flag is kept per user under a derived key, for example user "abc" gives
		// "msg_notify_abc".
		String key = MSG_NOTIFY + "_" + userName;
		Boolean flag = !"false".equals(values.get(key));
		return flag == null ? Boolean.TRUE : flag;
	}

	public void setGroupNotify(String userName, Object value){
		String key = MSG_NOTIFY + "_" + userName;
		String valueString = value.toString();
		values.put(key, valueString);
		updateData(key, valueString);
	}

}
