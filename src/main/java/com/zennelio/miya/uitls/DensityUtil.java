package com.zennelio.miya.uitls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.MamaClickableSpan;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.myview.CollapsibleTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen density helpers, and text with emoji codes (e.g. "s012") shown as their images.
 */
public final class DensityUtil {

	/**
	 * Column width of the picture grid, in pixels.
	 */
	public static int gridWidth;

	private DensityUtil() {
	}

	public static int dip2px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Factor from pixels to dp (1 / density).
	 */
	public static float getScale(Context context) {
		return 1f / context.getResources().getDisplayMetrics().density;
	}

	public static void setGridWidth(Context context, int width) {
		gridWidth = width;
	}

	/**
	 * text with its emoji codes drawn as their images; null gives an empty text.
	 */
	public static SpannableString toSpannable(ApplicationUtil app, EmojiLoader loader, String text) {
		return emojiSpannable(app, loader, text, null);
	}

	/**
	 * Shows text in view with emoji; getter, when given, supplies the drawable of each code.
	 */
	public static void setRichText(ApplicationUtil app, EmojiLoader loader, TextView view, String text,
			Html.ImageGetter getter) {
		view.setText(emojiSpannable(app, loader, text, getter));
	}

	/**
	 * Shows text in view with emoji; a non-empty mention (the user's nickname) that is called with
	 * "@" in the text is marked red.
	 */
	public static void setEmojiText(EmojiLoader loader, TextView view, String text, ApplicationUtil app,
			String mention) {
		SpannableString spannable = emojiSpannable(app, loader, text, null);
		if (mention != null && mention.length() > 0) {
			int index = spannable.toString().indexOf("@" + mention);
			if (index >= 0) {
				spannable.setSpan(new ForegroundColorSpan(Color.RED), index, index + mention.length() + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		view.setText(spannable);
	}

	/**
	 * Shows the text of a circle post; when the post quotes another, the text starts with the
	 * quoted author's nickname, which then opens that author's page.
	 */
	public static void bindContent(ApplicationUtil app, EmojiLoader loader, CollapsibleTextView view, String text,
			Activity host, MamaQuanDetail detail, int position, String from) {
		SpannableString spannable = emojiSpannable(app, loader, text, null);
		if (detail.ref != null && detail.ref.nickname != null && detail.ref.miyaid != null
				&& spannable.toString().startsWith(detail.ref.nickname)) {
			spannable.setSpan(new MamaClickableSpan(host, detail.ref.miyaid, detail.ref.nickname,
					app.getConfig().getUsername(), host.getClass().getName()), 0, detail.ref.nickname.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		view.setText(spannable);
	}

	private static SpannableString emojiSpannable(ApplicationUtil app, EmojiLoader loader, String text,
			Html.ImageGetter getter) {
		if (getter == null || text == null) {
			return loader.parse(text);
		}
		SpannableString spannable = new SpannableString(text);
		int size = app.getResources().getDimensionPixelSize(R.dimen.emoji_height_normal);
		Matcher matcher = Pattern.compile(app.emojiPattern).matcher(text);
		while (matcher.find()) {
			Drawable drawable = getter.getDrawable(matcher.group());
			if (drawable != null) {
				if (drawable.getBounds().isEmpty()) {
					drawable.setBounds(0, 0, size, size);
				}
				spannable.setSpan(new ImageSpan(drawable, matcher.group()), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// codes the getter has no drawable for are drawn by the loader
		return loader.parse(spannable);
	}
}
