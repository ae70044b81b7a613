package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * User title/badge ("titles" in the server JSON).
 */
public class Title implements Serializable {

	private static final long serialVersionUID = 1L;

	public String chat;
}
