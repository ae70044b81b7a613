/*
 * Holds a recommended user's profile strings and a Title.
 */
package com.zennelio.miya.bean;

public class RecommendUsers {

	public String nickname;

	public String signature;

	public String birth;

	public String pic;

	public String fans;

	public Title titles;
}
