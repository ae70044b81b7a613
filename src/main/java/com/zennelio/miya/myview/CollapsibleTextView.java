package com.zennelio.miya.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text that shows at most {@link #MAX_LINES} lines, with a "全文" / "收起" switch under it when
 * it is longer. The text goes into {@link #textView}.
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
    public static final int MAX_LINES = 6;

    public TextView textView;
    private final TextView switchView;
    private boolean expanded;

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setMaxLines(MAX_LINES);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        switchView = new TextView(context);
        switchView.setText("全文");
        switchView.setTextColor(0xff576b95);
        switchView.setVisibility(View.GONE);
        switchView.setOnClickListener(this);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets the text, collapsed. */
    public void setText(CharSequence text) {
        expanded = false;
        textView.setMaxLines(MAX_LINES);
        textView.setText(text);
        switchView.setText("全文");
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The switch is only offered when the text is longer than the collapsed height.
        int visibility = expanded || textView.getLineCount() > MAX_LINES ? View.VISIBLE : View.GONE;
        if (switchView.getVisibility() != visibility) {
            switchView.setVisibility(visibility);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : MAX_LINES);
        switchView.setText(expanded ? "收起" : "全文");
    }
}
