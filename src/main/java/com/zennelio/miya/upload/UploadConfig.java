/*
 * Holds the upload endpoint as a mutable public instance field.
 */
package com.zennelio.miya.upload;

public final class UploadConfig{

	/** 上传路径 */
	public String uploadUrl = "http://web.host.example/front/upload.htm?";
	
}
