/*
 * Runs one ChatConnection handler with its packet while holding the connection's lock, so handlers
 * queued on the executor never overlap. Exceptions from the reflective call, including those the
 * handler throws, are printed, and the finally block releases the lock in every case.
 */
package com.zennelio.miya.uitls.dialog;

import java.lang.reflect.Method;

import org.json.JSONObject;

final class MethodInvokeTask
  implements Runnable
{
  final ChatConnection owner;
  final Method method;
  final JSONObject params;

  MethodInvokeTask(ChatConnection paramChatConnection, Method paramMethod, JSONObject paramJSONObject)
  {
    this.owner = paramChatConnection;
    this.method = paramMethod;
    this.params = paramJSONObject;
  }

  public final void run()
  {
    this.owner.lock.lock();
    try
    {
      this.method.invoke(this.owner, new Object[] { this.params });
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      this.owner.lock.unlock();
    }
  }
}
