/*
 * Draws a lyric display onto a TextView's canvas. The line at the current index is drawn centred
 * in a highlight paint, while earlier lines stack upward and later lines stack downward in a dim
 * paint. setLyric() replaces the list and the index and requests a redraw, and onSizeChanged()
 * supplies the centre point that onDraw() uses.
 */
package com.zennelio.miya.uitls.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class lyricView extends TextView {
	private float viewWidth; // 显示长度
	private float viewHeight; // 显示高度
	private Paint lightPaint; // 高亮画笔
	private Paint blurPaint; // 暗淡画笔
	/**
	 * Vertical pixel step between neighbouring lines, applied both upward and downward.
	 */
	private float spaceBetweenLines = 25; // 每行歌词间隔

	private float dimTextSize = 18;

	/**
	 * Index of the highlighted line in lrcList; an index outside the list makes drawing fall back
	 * to the fixed text below.
	 */
	private int _index = 0;

	private List<LyricContainer.LyricLine> lrcList = new ArrayList<LyricContainer.LyricLine>(); // 歌词列表

	public lyricView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);

		initView();
	}

	public lyricView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		initView();
	}

	private void initView() {
		setFocusable(true);

		// 高亮部分
		lightPaint = new Paint();
		lightPaint.setAntiAlias(true);
		lightPaint.setTextAlign(Paint.Align.CENTER);

		// 非高亮部分
		blurPaint = new Paint();
		blurPaint.setAntiAlias(true);
		blurPaint.setTextAlign(Paint.Align.CENTER);
	}

	protected void onDraw(Canvas paramCanvas) {
		super.onDraw(paramCanvas);
		if (paramCanvas == null)
			return;

		// Colours, sizes and typefaces are reset on every draw, so changes made to the paints
		// elsewhere do not last.
		lightPaint.setColor(Color.argb(210, 251, 248, 29));
		blurPaint.setColor(Color.argb(140, 255, 255, 255));
		lightPaint.setTextSize(24);
		lightPaint.setTypeface(Typeface.SERIF);
		blurPaint.setTextSize(dimTextSize);
		blurPaint.setTypeface(Typeface.DEFAULT);

		try {

			// The TextView's own text is cleared so that only the lines drawn on the canvas show.
			this.setText("");

			// 画出本句
			paramCanvas.drawText(lrcList.get(_index).getText(),
					viewWidth / 2, viewHeight / 2, lightPaint);

			// 画出本句之前的句子
			float tempY = viewHeight / 2;
			for (int i = _index - 1; i >= 0; i--) {
				// 向上推移
				tempY = tempY - spaceBetweenLines;
				paramCanvas.drawText(lrcList.get(i).getText(),
						viewWidth / 2, tempY, blurPaint);
			}
			// 画出本句之后的句子
			tempY = viewHeight / 2;
			for (int i = _index + 1; i < lrcList.size(); i++) {
				// 往下推移
				tempY = tempY + spaceBetweenLines;
				paramCanvas.drawText(lrcList.get(i).getText(),
						viewWidth / 2, tempY, blurPaint);
			}
		} catch (Exception paramE) {

			// Any drawing failure, such as an empty list or an index outside it, replaces the
			// display with a fixed fallback text.
			this.setText("...\u013e\ufffd\u0438\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\u03fd\ufffd\u0225\ufffd\ufffd\ufffd\ufffd...");
		}

	}

	/** Sets the lines and the highlighted one, then redraws. */
	public void setLyric(List<LyricContainer.LyricLine> lrcList, int index) {
		this.lrcList = lrcList;
		this._index = index;
		invalidate();
	}

	protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
		// Width and height are kept as floats, so halving them for the centre does not truncate.
		viewWidth = paramInt1;
		viewHeight = paramInt2;
	}

}
