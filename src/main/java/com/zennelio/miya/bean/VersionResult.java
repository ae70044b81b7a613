package com.zennelio.miya.bean;

/**
 * Version-check reply.
 */
public class VersionResult {

	public boolean isNew;
	// apk url
	public String url;
	// change log
	public String change;
}
