package com.zennelio.miya.bean;

public class AlbumPhoto {

	public String imagePath;
}
