/*
 * Starts bitmap uploads on new threads and holds the state the upload runnables share: the Handler
 * they post to and the result field they fill. Each call creates one Thread and returns at once.
 * Calls made while others are running all write the same result field.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.zennelio.miya.upload.Uploader;

import java.util.HashMap;

public final class BitmapUploader
{
  public String result;
  public Context context;
  public Handler handler;
  public Uploader helper;

  public BitmapUploader(Handler paramHandler, Context paramContext)
  {
    this.context = paramContext;
    this.handler = paramHandler;
    this.helper = new Uploader();
  }

  /**
   * The outcome arrives later on handler, as 3001 with the path as obj or as an empty 2100.
   */
  public final void uploadBitmap(HashMap<String, String> paramHashMap, Bitmap paramBitmap, String paramString) {
    new Thread(new BitmapUploadRunnable(this, paramHashMap, paramBitmap, paramString)).start();
  }

  /**
   * A success posts 5001 with no obj, so the path is available only through result.
   */
  public final void uploadBitmapStream(HashMap<String, String> paramHashMap, Bitmap paramBitmap, String paramString) {
    new Thread(new BitmapStreamUploadRunnable(this, paramHashMap, paramBitmap, paramString)).start();
  }
}
