/*
 * Serializable holder of a single album photo's image path.
 */
package com.zennelio.miya.bean;

public class AlbumPhoto implements java.io.Serializable {

	public String imagePath;
}
