package com.zennelio.miya.uitls;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Baidu location requests; each fix reaches handler as message 201581 with the BDLocation as obj
 * (see LocationForwarder). The caller stops locationClient when it has what it needs.
 */
public class LocationUtil {

	public final Handler handler;

	public final LocationClient locationClient;

	public LocationUtil(Context context, Handler handler) {
		this.handler = handler;
		locationClient = new LocationClient(context.getApplicationContext());
		locationClient.registerLocationListener(new LocationForwarder(this));
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setScanSpan(1500);
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationClient.setLocOption(option);
	}

	public void startLocation() {
		locationClient.start();
	}
}
