package com.zennelio.miya.bean;

/**
 * Content of an operation-tip dialog.
 */
public class RemindInfo {

	public String title;

	public String content;

	public String button0;

	public String button1;

	public String button0Url;
}
