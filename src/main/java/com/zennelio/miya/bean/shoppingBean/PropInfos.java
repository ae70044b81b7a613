/*
 * Serializable holder of one chosen property: id, count, group id, property id and value.
 */
package com.zennelio.miya.bean.shoppingBean;

import java.io.Serializable;

/**
 * Chosen property of a goods item.
 */
public class PropInfos implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;

	public int count;

	public String groupid;

	public String propid;

	public String propvalue;
}
