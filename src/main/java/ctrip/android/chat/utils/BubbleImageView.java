/*
 * Displays an image clipped to a chat-bubble outline: a rounded rectangle with a triangular arrow
 * on its left or right edge. Each image setter turns its input into a bitmap and wraps it in a
 * BitmapShader on a new Paint. onSizeChanged rebuilds that shader too, because its matrix depends
 * on the view size. onDraw then fills the bubble path with the shader paint instead of drawing the
 * image the normal way. The arrow geometry comes from XML attributes, with dp defaults.
 */
package ctrip.android.chat.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import ctrip.base.logical.component.widget.CtripBaseImageView;

public class BubbleImageView extends CtripBaseImageView {
	private static final Bitmap.Config	bitmapConfig			= Bitmap.Config.ARGB_8888;
	/**
	 * These defaults call dpToPx in field initializers, which run after the super constructor, so
	 * getContext() is already available; readAttributes may overwrite them afterwards.
	 */
	private int					bubbleRadius			= dpToPx(10);
	private int					arrowTop				= dpToPx(40);
	private int					arrowWidth				= dpToPx(20);
	private int					arrowHeight				= dpToPx(20);
	private int					arrowOffset				= 0;
	/**
	 * 0 puts the arrow on the left; any other value puts it on the right.
	 */
	private int					arrowDirection			= 0;
	private Rect				viewBounds;
	private int					imageWidth, imageHeight;
	private Bitmap				image;
	private Paint				paint;
	private Matrix				matrix;
	private BitmapShader		shader;
	private ColorFilter			colorFilter;

	public BubbleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	/**
	 * Reads the bubble dimensions by index 0 to 5 of the styleable array and keeps the current
	 * default for any attribute that is absent; the array is recycled once read.
	 */
	private void readAttributes(AttributeSet attrs) {
		if (null != attrs) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, ctrip.android.chat.R.styleable.chatBubbleImageView);
			bubbleRadius = (int) a.getDimension(4, bubbleRadius);
			arrowHeight = (int) a.getDimension(2, arrowHeight);
			arrowOffset = (int) a.getDimension(3, arrowOffset);
			arrowTop = (int) a.getDimension(0, arrowTop);
			arrowWidth = (int) a.getDimension(1, arrowWidth);
			arrowDirection = a.getInt(5, arrowDirection);
			a.recycle();
		}
	}

	/**
	 * Replaces the base drawing: nothing is drawn until a drawable is set, and the path inside the
	 * padding is filled with the paint built in updateShader.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (null != this.getDrawable()) {
			RectF roundRect = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getRight() - this.getLeft() - this.getPaddingRight(), this.getBottom() - this.getTop()
					- this.getPaddingBottom());
			Path path = new Path();
			if (arrowDirection == 0) {// left
				buildLeftPath(roundRect, path);
			} else {
				buildRightPath(roundRect, path);
			}

			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Traces the outline clockwise with the arrow on the right. The body's right edge is inset by
	 * arrowWidth, the tip sits at (right, arrowTop - arrowOffset), and the arrow base runs from
	 * arrowTop to arrowTop + arrowHeight on the inset edge. Each arcTo draws one quarter-circle
	 * corner inside a square of side 2 * bubbleRadius.
	 */
	public void buildRightPath(RectF roundRect, Path path) {
		path.moveTo(bubbleRadius, roundRect.top);
		path.lineTo(roundRect.width(), roundRect.top);
		RectF rect = new RectF(roundRect.right - bubbleRadius * 2 - arrowWidth, roundRect.top, roundRect.right - arrowWidth, roundRect.top + bubbleRadius * 2);
		path.arcTo(rect, 270, 90);
		path.lineTo(roundRect.right - arrowWidth, arrowTop);
		path.lineTo(roundRect.right, arrowTop - arrowOffset);
		path.lineTo(roundRect.right - arrowWidth, arrowTop + arrowHeight);
		path.lineTo(roundRect.right - arrowWidth, roundRect.height() - bubbleRadius);
		RectF roundRect2 = new RectF(roundRect.right - bubbleRadius * 2 - arrowWidth, roundRect.bottom - bubbleRadius * 2, roundRect.right - arrowWidth, roundRect.bottom);
		path.arcTo(roundRect2, 0, 90);
		path.lineTo(roundRect.left, roundRect.bottom);
		RectF roundRect3 = new RectF(roundRect.left, roundRect.bottom - bubbleRadius * 2, roundRect.left + bubbleRadius * 2, roundRect.bottom);
		path.arcTo(roundRect3, 90, 90);
		path.lineTo(roundRect.left, roundRect.top);
		RectF roundRect4 = new RectF(roundRect.left, roundRect.top, roundRect.left + bubbleRadius * 2, roundRect.top + bubbleRadius * 2);
		path.arcTo(roundRect4, 180, 90);
		path.close();
	}

	/**
	 * Mirror of buildRightPath, with the body's left edge inset by arrowWidth and the tip pointing
	 * left. With the defaults at density 1 (arrowTop 40, arrowHeight 20, arrowWidth 20, offset 0),
	 * the triangle meets the body at y 40 and y 60 and its tip is at (left, 40).
	 */
	public void buildLeftPath(RectF roundRect, Path path) {
		path.moveTo(bubbleRadius + arrowWidth, roundRect.top);// first point
		path.lineTo(roundRect.width(), roundRect.top);// line 1
		RectF roundRect1 = new RectF(roundRect.right - bubbleRadius * 2, roundRect.top, roundRect.right, roundRect.top + bubbleRadius * 2);
		path.arcTo(roundRect1, 270, 90);// conner 1
		path.lineTo(roundRect.right, roundRect.bottom - bubbleRadius);// line 2
		RectF roundRect2 = new RectF(roundRect.right - bubbleRadius * 2, roundRect.bottom - bubbleRadius * 2, roundRect.right, roundRect.bottom);
		path.arcTo(roundRect2, 0, 90);// conner 2
		path.lineTo(roundRect.left + arrowWidth, roundRect.bottom);// line 3
		RectF roundRect3 = new RectF(roundRect.left + arrowWidth, roundRect.bottom - bubbleRadius * 2, roundRect.left + bubbleRadius * 2 + arrowWidth, roundRect.bottom);
		path.arcTo(roundRect3, 90, 90);// conner 3
		path.lineTo(roundRect.left + arrowWidth, arrowTop + arrowHeight);// line 4
		path.lineTo(roundRect.left, arrowTop - arrowOffset);// arrow 1
		path.lineTo(roundRect.left + arrowWidth, arrowTop);// arrow 2
		path.lineTo(roundRect.left + arrowWidth, roundRect.top);// line 5
		RectF roundRect4 = new RectF(roundRect.left + arrowWidth, roundRect.top, roundRect.left + bubbleRadius * 2 + arrowWidth, roundRect.top + bubbleRadius * 2);
		path.arcTo(roundRect4, 180, 90);// conner 4
		path.close();
	}

	/**
	 * The shader matrix is computed from the view size, so it has to be rebuilt whenever the size
	 * changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShader();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		image = bm;
		updateShader();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		image = toBitmap(drawable);
		updateShader();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		image = toBitmap(getDrawable());
		updateShader();
	}

	/**
	 * A BitmapDrawable yields its own bitmap. Any other drawable is rendered into a new ARGB_8888
	 * bitmap of its intrinsic size. A ColorDrawable, or a drawable without a positive intrinsic
	 * size, gets a 1x1 bitmap instead. Returns null for a null drawable or on OutOfMemoryError,
	 * and then updateShader keeps the previous paint.
	 */
	private Bitmap toBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (null != drawable) {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				try {
					if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
						bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
					} else {
						bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
					}
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				} catch (OutOfMemoryError e) {
					bitmap = null;
				}
			}
		}

		return bitmap;
	}

	/**
	 * Does nothing while image is null. It builds a new paint on every call, so the stored
	 * colorFilter is reapplied here and survives image changes.
	 */
	private void updateShader() {
		if (null != image) {
			shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint = new Paint();
			if (null != colorFilter) {
				paint.setColorFilter(colorFilter);
			}
			paint.setAntiAlias(true);
			paint.setShader(shader);

			imageHeight = image.getHeight();
			imageWidth = image.getWidth();
			updateMatrix();
			invalidate();
		}
	}

	/**
	 * Stores the filter for later paint rebuilds and applies it to the shader paint, which is the
	 * paint onDraw uses; the superclass filter is not set.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		colorFilter = cf;
		if (null != paint) {
			paint.setColorFilter(cf);
			invalidate();
		}
	}

	/**
	 * Center-crop matrix: scales uniformly by the larger view/image ratio so the image covers the
	 * view, then shifts by half the overflow. For a 200x100 view and a 100x100 image, the cross
	 * products are 10000 and 20000, so the else branch scales by 2 and shifts by (100 - 200) * 0.5
	 * = -50, which the +0.5 and int cast turn into -49.
	 */
	private void updateMatrix() {
		float height = 0;
		float width = 0;
		float scale;

		matrix = new Matrix();
		matrix.set(null);
		viewBounds = new Rect(0, 0, this.getRight() - this.getLeft(), this.getBottom() - this.getTop());

		if (imageWidth * viewBounds.height() > viewBounds.width() * imageHeight) {
			scale = (float) viewBounds.height() / (float) imageHeight;
			width = (viewBounds.width() - imageWidth * scale) * 0.5f;
		} else {
			scale = (float) viewBounds.width() / (float) imageWidth;
			height = (viewBounds.height() - imageHeight * scale) * 0.5f;
		}

		matrix.setScale(scale, scale);
		matrix.postTranslate((int) (width + 0.5f), (int) (height + 0.5f));
		shader.setLocalMatrix(matrix);
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
}
