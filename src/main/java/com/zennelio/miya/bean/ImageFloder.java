/*
 * Plain serializable holder for a folder's directory, name, first image path and selection flag.
 */
package com.zennelio.miya.bean;

/**
 * Local album folder.
 */
public class ImageFloder implements java.io.Serializable {

	public String dir;

	public String name;

	public String firstImagePath;

	public boolean isSelected;
}
