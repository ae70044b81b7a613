package com.zennelio.miya.upload;

/**
 * The upload helper a UserApi holds, as BitmapUploader holds an Uploader and FileUploader an
 * UploadConfig; the user calls need nothing from it.
 */
public final class UserHelper {
}
