/*
 * Custom view that draws a dark grey track, a blue part sized by progress over max, and optionally
 * a centred bitmap or line of text on top. At most one overlay is kept: setProgress clears both,
 * and each overlay setter clears the other. Every setter invalidates the view so it is redrawn.
 */
package cn.com.fentara.pcauto.tvmagazine.ui.ProgressBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 杂志下载进度条
 * 画出进度，并在上面居中显示状态图片或状态文字；setProgress会清掉之前的状态。
 */
public class MagazineProgressBar extends View {
	private int max = 100;
	private int progress = 0;
	private Bitmap stateBitmap;
	private String stateText;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MagazineProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		stateBitmap = null;
		stateText = null;
		invalidate();
	}

	public void setProgressBitmapState(Bitmap bitmap) {
		stateBitmap = bitmap;
		stateText = null;
		invalidate();
	}

	public void setProgressTextState(String text) {
		stateText = text;
		stateBitmap = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		//底色
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(0, 0, width, height, paint);
		//进度
		paint.setColor(0xFF2E8BFF);
		// Multiplying before dividing keeps integer precision; for example, width 300, progress 40
		// and max 100 give 120 px. max must not be zero.
		canvas.drawRect(0, 0, width * progress / max, height, paint);
		//状态
		if (stateBitmap != null) {
			canvas.drawBitmap(stateBitmap, (width - stateBitmap.getWidth()) / 2, (height - stateBitmap.getHeight()) / 2, paint);
		} else if (stateText != null) {
			paint.setColor(Color.WHITE);
			// The text height is 60% of the bar height.
			paint.setTextSize(height * 0.6f);
			// ascent is negative, so (height − ascent − descent) / 2 puts the baseline where the
			// middle of the glyphs sits at half the height.
			canvas.drawText(stateText, width / 2, (height - paint.ascent() - paint.descent()) / 2, paint);
		}
	}
}
