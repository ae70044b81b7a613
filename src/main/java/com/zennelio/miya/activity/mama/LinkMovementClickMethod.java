/*
 * Makes clickable spans in a TextView react to taps while handing every other touch back to the
 * view. onTouchEvent maps the touch to a character offset in the text layout. A down on a span
 * selects that span's text, and an up runs its onClick. Anything else returns false, so the event
 * is not consumed.
 */
package com.zennelio.miya.activity.mama;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling for texts inside list rows: a tap on a clickable span (a name) runs it, any
 * other touch is left to the text view, so its own click and long-click listeners still work.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
    /**
     * One shared instance, created on the first getInstance call.
     */
    private static LinkMovementClickMethod instance;

    public static LinkMovementClickMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementClickMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Moves and all other actions are never consumed.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Converts the touch to layout coordinates by removing the padding and adding the scroll
        // offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        // A tap in the blank space after the end of a line never triggers the span that ends that
        // line.
        if (x > layout.getLineWidth(line)) {
            Selection.removeSelection(buffer);
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        // No span at the offset: the selection is cleared and the touch goes back to the view.
        if (links.length == 0) {
            Selection.removeSelection(buffer);
            return false;
        }
        // A down only highlights the span, and the following up runs it.
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(widget);
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        }
        return true;
    }
}
