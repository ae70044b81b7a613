/*
 * Holds a level number and three gold amounts as public ints.
 */
package com.zennelio.miya.bean;

public class Level {

	public int level;

	public int sumGold;

	public int nextGold;

	public int nextGoldPoor;
}
