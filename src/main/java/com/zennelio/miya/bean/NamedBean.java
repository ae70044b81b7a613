package com.zennelio.miya.bean;

import java.io.Serializable;

/**
 * {id, name} pair, e.g. a group type.
 */
public class NamedBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer id;

	public String name;
}
