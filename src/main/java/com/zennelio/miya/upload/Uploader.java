/*
 * Static helpers that post a bitmap and form params through ImageUploader and return the raw
 * response text. They return null when an IOException occurs. parsePath then reads the "path"
 * field from such a response.
 */
package com.zennelio.miya.upload;

import android.graphics.Bitmap;
import android.util.Log;

import com.zennelio.miya.uitls.dialog.ImageUploader;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传图片到服务器，并解析服务器端返回的图片地址
 * */
public final class Uploader {

	/*
	 * String Bitmap 单张
	 */
	public static String uploadPicture(Map<String, String> params, Bitmap bmp, String strParamName) {
		// Starts as null here but as "" in uploadBitmap. Both return null on IOException and pass
		// the last argument through unchanged.
		String returnJson=null;
		try {
			returnJson = ImageUploader.upload("http://web.host.example/front/upload0.htm", params, 
					bmp, strParamName);
		} catch (IOException e1) {
			returnJson=null;
			e1.printStackTrace();
		}
		Log.i("上传文件返回数据--->", String.valueOf(returnJson));
		return returnJson;
	}
	
	// 上传单个bitmap
	public static String uploadBitmap(Map<String, String> params, Bitmap bitmap, String format) {
		String returnJson = "";
		try {
			returnJson = ImageUploader.upload(
					"http://web.host.example/front/upload0.htm", 
							params,
					bitmap, format);
		} catch (IOException e) {
			returnJson = null;
			e.printStackTrace();
		}
		Log.i("上传文件返回数据--->", String.valueOf(returnJson));
		return returnJson;
	}
	
	/**
	 * Throws JSONException if data is not a JSON object or has no "path" string, so pass it a
	 * non-null upload result.
	 */
	public static String parsePath(String data) throws JSONException{
		String user = null;
		JSONObject json = new JSONObject(data);
		user = json.getString("path");
		Log.i("上传文件返回数据--->", user);
		return user;
	}
}
