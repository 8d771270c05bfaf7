package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from the drawable's intrinsic aspect ratio, optionally capped by an
 * ancestor view's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags read the same attribute: a value of 3 sets fitWidth and fitHeight, and 0
		// leaves the default ImageView measuring untouched.
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;						// Bit 0 indicates fit width, bit 1 indicates fit height
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);				// Optional target element you want image to fit within
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);								// Width ratio of image relative to target element (default 1)
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);							// Height ratio of image relative to target element (default 1)
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Mode
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		// Size
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		// Padding
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// ImageView size
		double imageViewWidth = (double) View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double imageViewHeight = (double) View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		/*
		 * If a targetViewId has been specified then the image view's size is also restricted by a different view's dimensions
		 */
		if (this.targetViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			// Walk tree upwards starting with the view parent to locate the view with the specified id
			ViewParent parent = this.getParent();
			// Only ancestors are searched, and a target id that matches no ancestor leaves the
			// size uncapped.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == this.targetViewId) {
					/*
					 * Multiply the width and height of the target view by ratios to calc the limits for the image view. Each dimension that exceeds its limit is capped
					 */
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// Try retrieve the target view's width from the layout parameters (if available). Otherwise default to the view's measured size
						double width = lp.width > 0 ? lp.width : view.getMeasuredWidth();
						double height = lp.height > 0 ? lp.height : view.getMeasuredHeight();
						// Example: a target 400 wide with widthRatio 0.5 and 20 padding gives a
						// cap of 180.
						double widthMax = (width * this.widthRatio) - paddingWidth;
						double heightMax = (height * this.heightRatio) - paddingHeight;
						// Achtung! Only cap if these values are positive
						if (widthMax > 0 && imageViewWidth > widthMax) {
							imageViewWidth = widthMax;
						}
						if (heightMax > 0 && imageViewHeight > heightMax) {
							imageViewHeight = heightMax;
						}
					}
					break;
				}
				parent = view.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.fitWidth && this.fitHeight) {
				// Scale both dimensions to fit the available space, keeping the drawable's aspect ratio
				// Retrieve intrinsic size of drawable
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageWidth > 0 && imageHeight > 0) {
					// The smaller scale keeps the whole image inside the box. Example: a 200x100
					// image in a 300x300 box gives min(1.5, 3) = 1.5, so the result is 300x150
					// plus padding.
					double scaleFactor = Math.min(Math.abs(imageViewWidth / imageWidth), Math.abs(imageViewHeight / imageHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					widthSize = (int) (imageWidth * scaleFactor + 0.5) + paddingWidth;
					heightSize = (int) (imageHeight * scaleFactor + 0.5) + paddingHeight;
					// Now apply the spec
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY);
				}
			}
			else if (this.fitWidth) {
				// Scale height to maintain given aspect ratio
				// Retrieve intrinsic size of drawable
				double imageWidth = drawable.getIntrinsicWidth();
				// A drawable without an intrinsic width (for example a colour) reports -1 and
				// keeps the incoming spec.
				if (imageWidth > 0) {
					// Heightspec calc is as follows: imageWidth / imageHeight = imageViewWidth / x
					// => x = imageViewWidth * imageHeight / imageWidth
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (0.5 + (imageViewWidth * drawable.getIntrinsicHeight()) / imageWidth) + paddingHeight,
							View.MeasureSpec.EXACTLY);
				}
			}
			else if (this.fitHeight) {
				// Scale width to maintain given aspect ratio
				// Retrieve intrinsic size of drawable
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0) {
					// widthSpec calc is as follows: imageWidth / imageHeight = x / imageViewHeight
					// => x = imageViewHeight * imageWidth / imageHeight
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (0.5 + (imageViewHeight * drawable.getIntrinsicWidth()) / imageHeight) + paddingWidth,
							View.MeasureSpec.EXACTLY);
				}
			}
		}

		// Only the dimensions replaced above become EXACTLY; the other spec is passed on as given.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
