/*
 * Wraps single lyric lines; LyricLine is non-static, so creating one needs a LyricContainer
 * instance.
 */
package com.zennelio.miya.uitls.play;

public final class LyricContainer {

	public final class LyricLine {
		private String text;

		public LyricLine(String text) {
			this.text = text;
		}

		public final String getText() {
			return text;
		}

	}

}
