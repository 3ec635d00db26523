/*
 * Draws one label onto a canvas by mapping each of its page regions into canvas coordinates and
 * painting an optional border, a fill and centered, wrapped text. Callers pass the offset and
 * scale that place the page on the canvas.
 */
package com.evsanor.pressreader.android.core.labels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.di.AppContainer;

public class LabelRenderer {

	/**
	 * A canvas position is the offset plus the page coordinate times scale: a region at x=10 with
	 * width 20, offsetX 5 and scale 2 spans 25 to 65.
	 */
	public static void drawLabels(PageLabel pageLabel, Canvas canvas, float offsetX, float offsetY, float scale){
		Paint paintFill = new Paint();
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(pageLabel.fillColor);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pageLabel.borderColor);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(pageLabel.fontColor);
		// The font size is multiplied by scale and divided by the display density, then treated as
		// sp and converted to pixels with the app's display metrics.
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale * pageLabel.fontSize / DisplayUtils.density, AppContainer.peekInstance().getAppContext().getResources().getDisplayMetrics()));
		textPaint.setAntiAlias(true);
		
		for (PageRegion rect : pageLabel.getRects()) {
			RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			RectF rectf = new RectF(offsetX + rect.x * scale, offsetY + rect.y * scale, offsetX + (rect.x + rect.width) * scale, offsetY + (rect.y + rect.height) * scale);
			// Regions lying wholly outside the canvas are skipped.
			if (RectF.intersects(rectf, canvasRect)) {
				if (pageLabel.borderStyle == PageLabel.BorderStyle.Solid) {
					// For a solid border the whole region is painted in the border color first,
					// and the fill is then drawn over a smaller rect.
					canvas.drawRect(rectf, paint);
					
					// Inset the fill by the border thickness so the border stays visible
					int delta = pageLabel.borderThickness.ordinal() + 1;
					// The inset is ordinal plus one page units per side (Thin 1, Medium 2, Thick
					// 3), so Thick at scale 2 leaves a 6-pixel border.
					rectf.set(offsetX + (rect.x + delta) * scale, offsetY + (rect.y + delta) * scale, offsetX + (rect.x + rect.width - delta) * scale, offsetY + (rect.y + rect.height - delta) * scale);
				}
				canvas.drawRect(rectf, paintFill);
				
				if (!TextUtils.isEmpty(pageLabel.label)) {
					// Text wraps to the rect's width and is centered horizontally; it starts at
					// the rect's top-left corner and is not clipped to the rect's height.
					StaticLayout staticLayout = new StaticLayout(pageLabel.label,
							textPaint, (int)rectf.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
					// Save and restore keep the translation from shifting the regions drawn after
					// this one.
					canvas.save();
					canvas.translate(rectf.left, rectf.top);
					staticLayout.draw(canvas);
					canvas.restore();
				}
			}
		}
	}
}
