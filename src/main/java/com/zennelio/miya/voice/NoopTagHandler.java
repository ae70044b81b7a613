/*
 * Html.TagHandler whose handleTag ignores every tag, so Html.fromHtml drops unknown tags and keeps
 * their inner text.
 */
package com.zennelio.miya.voice;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * TagHandler do nothing for android textview.setText(msg)
 */
public final class NoopTagHandler implements Html.TagHandler {
	@Override
	public final void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
	}
}
