package com.zennelio.miya.bean;

/**
 * "@me" item: the diary in which the user was mentioned.
 */
public class AtMyState {

	public Integer id;

	public MamaQuanDetail diary;
}
