package com.zennelio.miya.listener;

import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Click on a cell of an emoji page: the page holds ApplicationUtil.baseSize emoji (the last page
 * fewer, blank cells after them) followed by the delete cell. An emoji is inserted as its code
 * (drawn as its image) at the cursor; the delete cell deletes backwards, a whole emoji code at a
 * time.
 */
public class EmojiItemClickListener implements AdapterView.OnItemClickListener {

	private final EmojiLoader loader;
	private final int page;
	private final ApplicationUtil app;
	private final EditText editText;

	public EmojiItemClickListener(EmojiLoader loader, int page, ApplicationUtil app, EditText editText) {
		this.loader = loader;
		this.page = page;
		this.app = app;
		this.editText = editText;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= app.baseSize) {
			deleteBackwards();
			return;
		}
		int index = page * app.baseSize + position;
		if (index >= EmojiLoader.KEYBOARD_SIZE) {
			return;
		}
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end),
				loader.parse(EmojiLoader.code(index)));
	}

	/**
	 * Deletes the selection, or else the emoji code or the character before the cursor.
	 */
	private void deleteBackwards() {
		Editable text = editText.getText();
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
			return;
		}
		if (end == 0) {
			return;
		}
		Matcher matcher = Pattern.compile("(" + app.emojiPattern + ")$").matcher(text.subSequence(0, end));
		text.delete(matcher.find() ? matcher.start() : end - 1, end);
	}
}
