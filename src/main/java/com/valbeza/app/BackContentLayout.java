/*
 * Draws its children normally until a Preview is set. While a preview is set, the preview
 * rectangle, shifted by the child's position, is painted with the background bitmap and a shade
 * colour at shadeAlpha. A foreground is then drawn over it: either the live child or the content
 * bitmap, moved, scaled and faded by the content fields. In web-rendered mode the child is simply
 * drawn over the background and shade, and the foreground fields are ignored. The setters only
 * store values and do not redraw the view themselves.
 */
package com.valbeza.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.MathUtils;

public final class BackContentLayout extends FrameLayout {
	public float contentTranslationX;
	public float contentTranslationY;
	public float contentScale = 1.0f;
	public float foregroundAlpha = 1.0f;
	/**
	 * Flag 2 is Paint.FILTER_BITMAP_FLAG, so stretched bitmaps are filtered.
	 */
	public final Paint paint = new Paint(2);
	public Preview preview;
	public int shadeColor;
	public float shadeAlpha = 1.0f;
	public boolean webRendered;
	public BackContentLayout(Context ctx) {
		super(ctx);
	}
	@Override
	public final boolean drawChild(Canvas canvas, View view, long drawingTime) {
		boolean childDrawn = false;
		Preview preview = this.preview;
		if (preview == null) {
			return super.drawChild(canvas, view, drawingTime);
		} else {
			Bitmap content = preview.content;
			Bitmap background = preview.background;
			// The copy keeps offset from changing preview.bounds. The bounds are relative to the
			// child and are moved here into this layout's coordinates.
			RectF bounds = new RectF(preview.bounds);
			bounds.offset(view.getX(), view.getY());
			int saveCount;
			if (this.webRendered) {
				saveCount = canvas.save();
				canvas.clipRect(bounds);
				this.paint.setAlpha(255);
				canvas.drawBitmap(background, null, bounds, this.paint);
				// setColor comes before setAlpha because setColor also replaces the alpha.
				// shadeAlpha is mapped from 0–1 to 0–255 and clamped, so 0.5 gives 127 and 1.2
				// gives 255.
				this.paint.setColor(this.shadeColor);
				this.paint.setAlpha(MathUtils.clamp((int) (this.shadeAlpha * 255.0F), 0, 255));
				canvas.drawRect(bounds, this.paint);
				canvas.restoreToCount(saveCount);
				return super.drawChild(canvas, view, drawingTime);
			} else {
				saveCount = canvas.save();
				// The child is drawn only outside the preview rectangle, leaving that area for the
				// background, shade and transformed foreground.
				canvas.clipOutRect(bounds);
				childDrawn = super.drawChild(canvas, view, drawingTime);
				canvas.restoreToCount(saveCount);
				saveCount = canvas.save();
				canvas.clipRect(bounds);
				this.paint.setAlpha(255);
				canvas.drawBitmap(background, null, bounds, this.paint);
				this.paint.setColor(this.shadeColor);
				this.paint.setAlpha(MathUtils.clamp((int) (this.shadeAlpha * 255.0F), 0, 255));
				canvas.drawRect(bounds, this.paint);
				canvas.restoreToCount(saveCount);
				float foregroundAlpha = this.foregroundAlpha;
				if (foregroundAlpha > 0.0F) {
					// Full opacity needs only a plain save. Below that, an offscreen layer fades
					// the whole foreground at once: 0.5 gives alpha 127. An alpha of 0 or less
					// skips the foreground.
					saveCount = foregroundAlpha >= 1 ? canvas.save() : canvas.saveLayerAlpha(null, (int) (foregroundAlpha * 255.0F));
					// This clip keeps drawing inside the on-screen rectangle. The second clip,
					// after the transform, also limits it to the moved and scaled rectangle.
					canvas.clipRect(bounds);
					canvas.translate(this.contentTranslationX, this.contentTranslationY);
					// Scaling is about the rectangle's centre, applied after the translation.
					canvas.scale(this.contentScale, this.contentScale, bounds.centerX(), bounds.centerY());
					canvas.clipRect(bounds);
					if (content == null) {
						// With no content bitmap, the live child is drawn through the same
						// transform and fade. Its result is ORed into the return value.
						childDrawn |= super.drawChild(canvas, view, drawingTime);
					} else {
						this.paint.setAlpha(255);
						canvas.drawBitmap(content, null, bounds, this.paint);
					}
					canvas.restoreToCount(saveCount);
				}
			}
		}
		return childDrawn;
	}
	public final Preview getPreview() {
		return this.preview;
	}
	public final void setPreview(Preview preview) {
		this.preview = preview;
	}
	public final boolean getWebRendered() {
		return this.webRendered;
	}
	public final void setWebRendered(boolean webRendered) {
		this.webRendered = webRendered;
	}
	public final float getContentTranslationX() {
		return this.contentTranslationX;
	}
	public final void setContentTranslationX(float contentTranslationX) {
		this.contentTranslationX = contentTranslationX;
	}
	public final float getContentTranslationY() {
		return this.contentTranslationY;
	}
	public final void setContentTranslationY(float contentTranslationY) {
		this.contentTranslationY = contentTranslationY;
	}
	public final float getContentScale() {
		return this.contentScale;
	}
	public final void setContentScale(float contentScale) {
		this.contentScale = contentScale;
	}
	public final float getForegroundAlpha() {
		return this.foregroundAlpha;
	}
	public final void setForegroundAlpha(float foregroundAlpha) {
		this.foregroundAlpha = foregroundAlpha;
	}
	public final float getShadeAlpha() {
		return this.shadeAlpha;
	}
	public final void setShadeAlpha(float shadeAlpha) {
		this.shadeAlpha = shadeAlpha;
	}
	public final int getShadeColor() {
		return this.shadeColor;
	}
	public final void setShadeColor(int shadeColor) {
		this.shadeColor = shadeColor;
	}
	/**
	 * bounds are in the child's coordinates. content may be null, in which case the child itself
	 * is drawn as the foreground.
	 */
	public static final class Preview {
		public final Rect bounds;
		public final Bitmap background;
		public final Bitmap content;
		public Preview(Rect bounds, Bitmap background, Bitmap content) {
			this.bounds = bounds;
			this.background = background;
			this.content = content;
		}
	}
}
