/*
 * Holds only the name of a child area, in a public field.
 */
package com.zennelio.miya.bean;

public class Areaschild {

	public String name;
}
