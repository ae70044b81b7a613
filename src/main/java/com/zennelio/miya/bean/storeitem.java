package com.zennelio.miya.bean;

/**
 * Order line sent to the mall: goods id, number and chosen properties.
 */
public class storeitem {

	public int id;

	public int number;

	public prop[] props;

	public static class prop {

		public int id;

		public String value;
	}
}
