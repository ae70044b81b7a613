/*
 * Receives each location fix and hands it to the owner LocationUtil's handler as a Message
 * carrying the BDLocation in obj, so the fix is processed on that handler's thread.
 */
package com.zennelio.miya.uitls;

import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

final class LocationForwarder implements BDLocationListener {
  final LocationUtil owner;

  LocationForwarder(LocationUtil locationUtil) {
    this.owner = locationUtil;
  }

  public final void onReceiveLocation(BDLocation localBDLocation) {
    // Message.obtain takes a pooled message rather than allocating one for every fix.
    Message localMessage = Message.obtain();
    localMessage.what = 201581;
    localMessage.obj = localBDLocation;
    this.owner.handler.sendMessage(localMessage);
  }
}
