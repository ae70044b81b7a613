package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * User who praised or is quoted in a MamaQuanDetail.
 */
public class ArgueUser implements Serializable {

	private static final long serialVersionUID = 1L;

	public String miyaid;

	public String nickname;
}
