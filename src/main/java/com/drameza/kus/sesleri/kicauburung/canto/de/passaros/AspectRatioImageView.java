/*
 * Sizes an image view to its drawable's aspect ratio. The "fit" attribute picks whether width,
 * height or both bound the drawable, and the other side is derived from the drawable's intrinsic
 * proportions. The constructors read the attributes once into final fields, and onMeasure uses
 * those fields on every pass. When a target ancestor id is set and a ratio differs from 1, the
 * available space is first capped to that ancestor's size times the ratios.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * -1 means there is no ancestor cap.
	 */
	private final int targetViewId;
	/**
	 * Both ratios default to 1, and when both are 1 the ancestor cap is off even if a target id is
	 * set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// The TypedArray must be recycled after the last read, so recycle() has to stay below
		// every getter.
		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// "fit" is a bit set: 1 = width, 2 = height
		this.fitWidth = (attr.getInt(R.styleable.AspectRatioImageView_fit, 0x0) & 0x1) == 0x1;
		this.fitHeight = (attr.getInt(R.styleable.AspectRatioImageView_fit, 0x0) & 0x2) == 0x2;
		this.targetViewId = attr.getResourceId(R.styleable.AspectRatioImageView_target, -1);
		
		this.widthRatio = attr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		attr.recycle();
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	/**
	 * Sizes the view to the drawable's aspect ratio within the available space,
	 * optionally limited to a ratio of the size of the ancestor with the target id.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// This is the content box: the spec size less padding. The padding is added back when the
		// final specs are built.
		double maxWidth = widthSize - paddingWidth;
		double maxHeight = heightSize - paddingHeight;

		if (this.targetViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {

			ViewParent parent = this.getParent();

			// Walks up from the direct parent and stops at the first ancestor with the target id,
			// or at a parent that is not a View, such as the root.
			while (parent != null && parent instanceof View) {

				View parentView = (View) parent;

				if (parentView.getId() == this.targetViewId) {

					// get layout params of the target view
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

					if (parentLayoutParams != null) {

						// A positive layout width is used as it is. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						// That width is 0 before the ancestor's first measure, which gives a
						// non-positive result and so no cap. Example: measured width 400, ratio
						// 0.5 and padding 20 give 180.
						double wd = parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView
								.getMeasuredWidth();
		
						double calcWidth = wd * this.widthRatio - paddingWidth;
		
						double calcHeight = (parentLayoutParams.height > 0 ? parentLayoutParams.height
								* this.heightRatio - paddingHeight : parentView.getMeasuredHeight()
								* this.heightRatio - paddingHeight);
		
						// The cap only narrows the available space; it never widens it.
						if (calcWidth > 0 && maxWidth > calcWidth) {
		
							maxWidth = calcWidth;
						}
		
						if (calcHeight > 0 && maxHeight > calcHeight) {
		
							maxHeight = calcHeight;
						}
					}
		
					break;
				}
		
				parent = parentView.getParent();
			}
		}
		
		Drawable drawable = this.getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {

			if (fitWidth && fitHeight) {
				double sourceWidth = drawable.getIntrinsicWidth();
				double sourceHeight = drawable.getIntrinsicHeight();

				// getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, and
				// then the view falls back to plain ImageView measuring.
				if (sourceWidth > 0 && sourceHeight > 0) {
					// Keep aspect ratio

					double scale = Math.min(Math.abs(maxWidth / sourceWidth), Math.abs(maxHeight / sourceHeight));
					// Example: a 200x100 drawable in a 300x300 space gives scale min(1.5, 3) =
					// 1.5, so the result is 300x150.
					double targetWidth = (sourceWidth * scale);
					double targetHeight = (sourceHeight * scale);
					
					// Adding 0.5 before the cast rounds to the nearest pixel, and EXACTLY makes
					// ImageView take that size.
					int widthSpec = MeasureSpec.makeMeasureSpec((int) (targetWidth + 0.5) + paddingWidth,MeasureSpec.EXACTLY);
					
					int heightSpec = MeasureSpec.makeMeasureSpec((int) (targetHeight + 0.5) + paddingHeight,MeasureSpec.EXACTLY);
					
					super.onMeasure(widthSpec, heightSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {

				if (fitWidth) {
					double sourceWidth = drawable.getIntrinsicWidth();

					if (sourceWidth > 0) {

						double sourceHeight = drawable.getIntrinsicHeight();
						// The width spec passes through unchanged and the height follows maxWidth.
						// A width of 300 and a 200x100 drawable give 150 plus vertical padding.
						int heightSpec = MeasureSpec.makeMeasureSpec(
								(int) (maxWidth * sourceHeight / sourceWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY);

						super.onMeasure(widthMeasureSpec, heightSpec);
					}
					else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				else if (fitHeight) {
					double sourceHeight = drawable.getIntrinsicHeight();

					if (sourceHeight > 0) {

						double sourceWidth = drawable.getIntrinsicWidth();
						// This mirrors the width case: a height of 300 and a 200x100 drawable give
						// 600 plus horizontal padding.
						int widthSpec = MeasureSpec.makeMeasureSpec(
								(int) (maxHeight * sourceWidth / sourceHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY);

						super.onMeasure(widthSpec, heightMeasureSpec);
					}
					else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

}
