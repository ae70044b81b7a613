/*
 * Runs on the worker thread that BitmapUploader.uploadBitmap starts. It uploads through
 * Uploader.uploadPicture, stores the path parsed from the reply in owner.result, and posts that
 * path to the owner's Handler as message 3001 with the path as obj.
 */
package com.zennelio.miya.service2;

import android.graphics.Bitmap;
import android.os.Message;

import com.zennelio.miya.upload.Uploader;

import java.util.HashMap;

final class BitmapUploadRunnable
  implements Runnable
{
  final BitmapUploader owner;
  final HashMap params;
  final Bitmap bitmap;
  final String fileName;

  BitmapUploadRunnable(BitmapUploader paramBitmapUploader, HashMap paramHashMap, Bitmap paramBitmap, String paramString)
  {
    this.owner = paramBitmapUploader;
    this.params = paramHashMap;
    this.bitmap = paramBitmap;
    this.fileName = paramString;
  }

  @Override
  public final void run()
  {
    try
    {
      String str = Uploader.uploadPicture(params, bitmap, fileName);
      // A null or empty reply and any exception both end in an empty 2100 message, and result is
      // not changed on those paths.
      if ((str != null) && (str.length() > 0))
      {
        this.owner.result = Uploader.parsePath(str);
        Message localMessage = this.owner.handler.obtainMessage();
        localMessage.what = 3001;
        localMessage.obj = this.owner.result;
        this.owner.handler.sendMessage(localMessage);
        return;
      }
      this.owner.handler.sendEmptyMessage(2100);
    }
    catch (Exception localException)
    {
      this.owner.handler.sendEmptyMessage(2100);
    }
  }
}
