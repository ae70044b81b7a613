package com.zennelio.miya.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.zennelio.miya.activity.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji set: codes "s000", "s001", ... each drawn by the drawable of the same name. Turns the
 * codes inside a text into images and watches edit fields that take emoji.
 */
public class EmojiLoader {
    /** Emoji on the keyboard, s000 to s085 (ApplicationUtil sizes its pages for these). */
    public static final int KEYBOARD_SIZE = 86;
    private static final Pattern CODE = Pattern.compile("s[0-9]{3}");

    private final Context context;

    public EmojiLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The code of the emoji at index, e.g. "s007". */
    public static String code(int index) {
        return String.format("s%03d", index);
    }

    /** Drawable id of an emoji code, 0 when there is none. */
    public int getResId(String code) {
        try {
            return R.drawable.class.getField(code).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The emoji image for a code, sized to the given height in pixels. */
    private Drawable getDrawable(String code, int size) {
        int resId = getResId(code);
        if (resId == 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    private int emojiSize() {
        return context.getResources().getDimensionPixelSize(R.dimen.emoji_height_normal);
    }

    /** The text with every emoji code drawn as its image. */
    public SpannableString parse(CharSequence text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        addImages(spannable);
        return spannable;
    }

    private void addImages(Spannable text) {
        int size = emojiSize();
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            if (text.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) {
                continue;
            }
            Drawable drawable = getDrawable(matcher.group(), size);
            if (drawable != null) {
                text.setSpan(new ImageSpan(drawable, matcher.group()), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Draws the emoji codes typed or inserted into editText as images and reports every change of
     * its text to watcher, trimmed of surrounding white space when trim is set.
     */
    public void bindEditText(EditText editText, final EmojiTextWatcher watcher, final boolean trim) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                addImages(s);
                String text = s.toString();
                watcher.afterTextChanged(trim ? text.trim() : text);
            }
        });
    }

    public interface EmojiTextWatcher {
        void afterTextChanged(String text);
    }
}
