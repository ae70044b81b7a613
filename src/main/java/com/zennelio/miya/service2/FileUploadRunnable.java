/*
 * Sends a multipart POST from the worker thread that FileUploader.upload starts, to
 * owner.helper.uploadUrl. Each non-null param goes both into the URL query and into a text part of
 * the body. One file part follows, holding either the raw file or, for type "zip", whatever
 * FileUtil.zip writes. A 200 reply with a non-empty body is stored unparsed in owner.result and
 * posted as 2002. A non-200 code, an empty body or any Exception posts an empty 2100.
 */
package com.zennelio.miya.service2;

import android.os.Message;
import android.util.Log;

import com.zennelio.miya.upload.UploadConfig;
import com.zennelio.miya.uitls.FileUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class FileUploadRunnable
  implements Runnable
{
  final FileUploader owner;
  final HashMap params;
  final String filePath;
  final String fileType;

  FileUploadRunnable(FileUploader paramFileUploader, HashMap paramHashMap, String paramString1, String paramString2)
  {
    this.owner = paramFileUploader;
    this.params = paramHashMap;
    this.filePath = paramString1;
    this.fileType = paramString2;
  }

  @Override
  public final void run()
  {
    HttpURLConnection localHttpURLConnection = null;
    DataOutputStream localDataOutputStream1 = null;
    try
    {
      UploadConfig localUploadConfig = this.owner.helper;
      Map localMap = this.params;
      String str = this.filePath;
      String localFileType = this.fileType;
      String url = localUploadConfig.uploadUrl;
      // Only the exact string "zip" selects the zipped branch. Any other value, including null,
      // sends the file as it is.
      boolean bool = "zip".equals(localFileType);
      // These calls set process-wide system properties on every run, and the connection below then
      // sets its own 5000 ms timeouts.
      System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
      System.setProperty("sun.net.client.defaultReadTimeout", "10000");
      // A random UUID makes it unlikely that the boundary appears inside any part.
      String BOUNDARY = UUID.randomUUID().toString();
      StringBuilder localQueryBuilder = new StringBuilder();
      Iterator localIterator = localMap.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator.next();
        // Entries with null values are left out of both the query and the body. A key or value
        // that is not a String fails the cast and ends in 2100.
        if (localEntry.getValue() != null)
        {
          if (localQueryBuilder.length() > 0)
            localQueryBuilder.append("&");
          localQueryBuilder.append((String)localEntry.getKey());
          localQueryBuilder.append("=");
          // Only values are URL-encoded, so {a: "1 2"} becomes a=1+2. Keys go in raw, and HashMap
          // order decides their sequence.
          localQueryBuilder.append(URLEncoder.encode((String)localEntry.getValue(), "UTF-8"));
        }
      }
      // No '?' or '&' is added here, so uploadUrl must already end where the query can begin.
      localHttpURLConnection = (HttpURLConnection)new URL(url + localQueryBuilder.toString()).openConnection();
      localHttpURLConnection.setReadTimeout(5000);
      localHttpURLConnection.setConnectTimeout(5000);
      localHttpURLConnection.setDoInput(true);
      localHttpURLConnection.setDoOutput(true);
      localHttpURLConnection.setUseCaches(false);
      localHttpURLConnection.setRequestMethod("POST");
      localHttpURLConnection.setRequestProperty("connection", "keep-alive");
      localHttpURLConnection.setRequestProperty("Charsert", "UTF-8");
      localHttpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
      StringBuilder localStringBuilder = new StringBuilder();
      Iterator localIterator1 = localMap.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Map.Entry localEntry1 = (Map.Entry)localIterator1.next();
        if (localEntry1.getValue() != null)
        {
          localStringBuilder.append("--");
          localStringBuilder.append(BOUNDARY);
          localStringBuilder.append("\r\n");
          localStringBuilder.append("Content-Disposition: form-data; name=\"" + (String)localEntry1.getKey() + "\"\r\n");
          localStringBuilder.append("Content-Type: text/plain; charset=" + "UTF-8" + "\r\n");
          localStringBuilder.append("Content-Transfer-Encoding: 8bit" + "\r\n");
          localStringBuilder.append("\r\n");
          localStringBuilder.append((String)localEntry1.getValue());
          localStringBuilder.append("\r\n");
        }
      }
      localDataOutputStream1 = new DataOutputStream(localHttpURLConnection.getOutputStream());
      // getBytes() uses the platform default charset for the text parts.
      localDataOutputStream1.write(localStringBuilder.toString().getBytes());
      File localFile = new File(str);
      // A missing file is not an error: the request still goes out with only the text parts and
      // the closing boundary.
      if (localFile.exists())
      {
        // For zip the filename gains ".zip", so notes.txt is sent as notes.txt.zip.
        String str1 = "--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"" + localFile.getName() + (bool ? ".zip" : "") + "\"" + "\r\n";
        String str2 = "Content-Type: application/";
        String str3;
        if (bool)
          str3 = "zip";
        else
          str3 = localFile.getName().substring(1 + localFile.getName().lastIndexOf('.'));
        localDataOutputStream1.write((str1 + str2 + str3 + "; charset=" + "UTF-8" + "\r\n" + "\r\n").getBytes());
        if (bool)
        {
          // FileUtil.zip is handed the request stream itself rather than a buffer.
          FileUtil.zip(localFile, localDataOutputStream1);
        }
        else
        {
          FileInputStream localFileInputStream = new FileInputStream(localFile);
          try
          {
            // The file is read into one array sized by available() and written in one call, so
            // memory use grows with file size.
            int available = localFileInputStream.available();
            byte[] arrayOfByte = new byte[available];
            localFileInputStream.read(arrayOfByte);
            localDataOutputStream1.write(arrayOfByte, 0, available);
          }
          finally
          {
            localFileInputStream.close();
          }
        }
        localDataOutputStream1.write("\r\n".getBytes());
      }
      // The closing boundary carries a trailing -- and must be the last thing written, after any
      // file part.
      localDataOutputStream1.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
      localDataOutputStream1.flush();
      // getResponseCode sends the request if needed and blocks until the status line arrives.
      int i = localHttpURLConnection.getResponseCode();
      String response;
      if (i == 200)
      {
        InputStream localInputStream = localHttpURLConnection.getInputStream();
        InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream, "utf-8");
        StringBuilder localStringBuilder1 = new StringBuilder();
        // The body is read one char at a time until read returns -1.
        while (true)
        {
          int j = localInputStreamReader.read();
          if (j == -1)
            break;
          localStringBuilder1.append((char)j);
        }
        response = localStringBuilder1.toString();
        localInputStream.close();
        localInputStreamReader.close();
      }
      else
      {
        response = "conn.getResponseCode():" + String.valueOf(i);
      }
      localDataOutputStream1.close();
      localHttpURLConnection.disconnect();
      // Unlike the bitmap uploads, the raw response is stored without parsePath. A 200 reply with
      // an empty body still counts as failure.
      if ((i == 200) && (response != null) && (response.length() > 0))
      {
        Log.i("上传文件返回数据--->", response);
        this.owner.result = response;
        Message localMessage = this.owner.handler.obtainMessage();
        localMessage.what = 2002;
        localMessage.obj = this.owner.result;
        this.owner.handler.sendMessage(localMessage);
        return;
      }
      Log.i("上传文件错误--->", "");
      this.owner.handler.sendEmptyMessage(2100);
      return;
    }
    catch (Exception localException)
    {
      Log.i("上传文件错误--->", localException.toString());
      this.owner.handler.sendEmptyMessage(2100);
      return;
    }
    finally
    {
      // The finally block closes the stream and disconnects on both the return and the exception
      // paths, and ignores errors from close.
      if (localDataOutputStream1 != null)
      {
        try
        {
          localDataOutputStream1.close();
        }
        catch (Exception localCloseException)
        {
        }
      }
      if (localHttpURLConnection != null)
        localHttpURLConnection.disconnect();
    }
  }
}
