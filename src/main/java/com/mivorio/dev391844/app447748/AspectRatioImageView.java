/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the XML
 * attributes once into final fields, and each measure pass uses them. onMeasure takes the
 * available size minus padding and may cap it to a fraction of a chosen ancestor. Then, depending
 * on the fit mask, it replaces one or both measure specs with EXACTLY sizes taken from the
 * drawable's intrinsic proportions before calling the ImageView measurement.
 */
package com.mivorio.dev391844.app447748;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	/**
	 * Fractions of the ancestor's size that this view may use, both defaulting to 1.0. When both
	 * stay 1.0, the ancestor cap is skipped even if an ancestor id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFit is a bit mask: bit 1 scales height from width, bit 2 scales width from
		// height, and both together fit the drawable inside the box.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		// NO_ID means no ancestor is configured, and the cap below is then skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
	    // Every attribute is copied into a field before recycle, because the TypedArray must not
	    // be read after it returns to the pool.
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingY = this.getPaddingTop() + this.getPaddingBottom();

		// The spec mode is ignored here, so the spec's size is taken as the available space
		// whatever its mode.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// Limit the available size to a fraction of the ancestor view with the configured id
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain and acts only on the nearest ancestor whose id matches;
			// the break after it ends the search.
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					// The labelled block lets a missing LayoutParams skip the cap while still
					// reaching the break that stops the walk.
					view_found: {
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						if (lp == null) {
							break view_found;
						}
						// A fixed layout size wins over the measured one. For example, lp.width
						// 400, widthRatio 0.5 and paddingX 20 give 180, so an available width of
						// 300 is capped to 180. MATCH_PARENT or WRAP_CONTENT falls back to the
						// last measured size, and a zero there makes the limit non-positive, which
						// skips the cap.
						double parentWidth = (lp.width > 0 ? lp.width : parent.getMeasuredWidth())*widthRatio  - paddingX;
						double parentHeight = (lp.height > 0 ? lp.height : parent.getMeasuredHeight())*heightRatio - paddingY;
						if (parentWidth > 0.0 && width > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0.0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					break;
				} else {
					parent = (View)parent.getParent();
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
		    if (fitWidth && fitHeight) {
		        double drawableWidth = d.getIntrinsicWidth();
		        double drawableHeight = d.getIntrinsicHeight();
		        if (drawableWidth > 0.0 && drawableHeight > 0.0) {
		        	// Math.abs keeps a scale non-negative when padding exceeds the spec size.
		        	double widthScale = Math.abs(width / drawableWidth);
		        	double heightScale = Math.abs(height / drawableHeight);
		            // The smaller scale keeps the whole drawable inside the box. For example, a
		            // box of 300x200 and a drawable of 100x50 give scales 3 and 4, so the result
		            // is 300x150.
		            final double ratio = Math.min(widthScale, heightScale);

		            width = (drawableWidth * ratio);
		            height = (drawableHeight * ratio);

		            // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
		            // removed earlier is added back.
		            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingX, MeasureSpec.EXACTLY);
		            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingY, MeasureSpec.EXACTLY);
		            
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        } else {
		        	// Drawables without an intrinsic size report -1, so the unchanged specs are
		        	// used.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    } else if (fitWidth) {
		        final double drawableWidth = d.getIntrinsicWidth();
		        if (drawableWidth > 0.0) {
		            // Height follows width. For example, a width of 300 and a drawable of 200x100
		            // give 150. Only the height spec is replaced, so an ancestor cap on width
		            // matters here only through this computation.
		            height = (width * d.getIntrinsicHeight() / drawableWidth);

	            	heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingY, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    } else if (fitHeight) {
		        final double drawableHeight = d.getIntrinsicHeight();
		        if (drawableHeight > 0.0) {
		            // The mirror case: width follows height, and only the width spec is replaced.
		            width = (height * d.getIntrinsicWidth() / drawableHeight);

		            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingX, MeasureSpec.EXACTLY);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        } else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
		    } else {
		        
		        // With no fit bits set, any ancestor cap computed above has no effect.
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
