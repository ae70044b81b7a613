/*
 * Holds the Handler, the UploadConfig whose uploadUrl FileUploadRunnable reads, and the result
 * field the worker fills. upload returns at once and starts one new Thread per call. The outcome
 * arrives on handler as 2002 or 2100.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;

import com.zennelio.miya.upload.UploadConfig;

import java.util.HashMap;

public final class FileUploader
{
  public String result;
  public Context context;
  public Handler handler;
  public UploadConfig helper;

  public FileUploader(Handler paramHandler, Context paramContext)
  {
    this.context = paramContext;
    this.handler = paramHandler;
    this.helper = new UploadConfig();
  }

  public final void upload(HashMap<String, String> paramHashMap, String paramString1, String paramString2) {
    new Thread(new FileUploadRunnable(this, paramHashMap, paramString1, paramString2)).start();
  }
}
