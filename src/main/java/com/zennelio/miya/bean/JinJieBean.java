package com.zennelio.miya.bean;

/**
 * Daily quiz page.
 */
public class JinJieBean {

	public String pretext;

	public String nexttext;

	public String today;

	public boolean pre;

	public boolean next;

	public Question[] questions;

	public static class Question {

		public String advanced;

		public String analysis;

		public String answer;
		// correct answer, a letter A to D
		public String canswer;
	}
}
