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
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji set: codes "s000", "s001", ... each drawn by the drawable of the same name. Turns the
 * codes inside a text into images, hands out the codes page by page for the emoji keyboard, and
 * watches edit fields that take emoji.
 */
public class EmojiLoader {
    /** Emoji per keyboard page (three rows of eight). */
    public static final int PAGE_SIZE = 24;
    private static final Pattern CODE = Pattern.compile("s[0-9]{3}");

    private final Context context;
    private final List<String> codes = new ArrayList<String>();

    public EmojiLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (int i = 0; getResId(code(i)) != 0; i++) {
            codes.add(code(i));
        }
        if (this.context instanceof ApplicationUtil) {
            // The emoji keyboards build one grid page per sampleSize.
            ((ApplicationUtil) this.context).sampleSize = getPageCount();
        }
    }

    private static String code(int i) {
        return String.format("s%03d", i);
    }

    /** Drawable id of an emoji code, 0 when there is none. */
    public int getResId(String code) {
        try {
            return R.drawable.class.getField(code).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getPageCount() {
        return (codes.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /** The codes shown on one keyboard page. */
    public List<String> getPage(int page) {
        int from = Math.min(page * PAGE_SIZE, codes.size());
        return codes.subList(from, Math.min(from + PAGE_SIZE, codes.size()));
    }

    /** The emoji image for a code, sized to the given height in pixels. */
    public Drawable getDrawable(String code, int size) {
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

    /** Inserts an emoji at the cursor of the edit field. */
    public void insert(EditText editText, String code) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), code);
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
