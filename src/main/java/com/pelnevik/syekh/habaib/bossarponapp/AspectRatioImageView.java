package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView - An ImageView that sizes itself according to the aspect ratio
 * of its drawable. Flag 1 of the adjusted dimensions derives the height from the
 * available width, flag 2 derives the width from the available height, and both flags
 * together scale the drawable to fit the available size.
 * 
 * The available size can additionally be limited to a ratio of the size of an ancestor
 * view that serves as 'reference view'. Its width (or layout width, if set) times the
 * width ratio and its height (or layout height, if set) times the height ratio, each
 * less this view's padding, are then used as upper bounds.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x1 of attribute 0 turns on height-from-width sizing and bit 0x2 width-from-height
     * sizing; with both set, the drawable is scaled to fit.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
        		defStyle, 0);
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // -1 means no reference view, and then onMeasure never searches the ancestors.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	final int verticalPadding = getPaddingTop() + getPaddingBottom();
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    	
    	// The ancestor search runs only when a reference id is set and at least one ratio differs
    	// from 1.0.
    	if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	for (ViewParent curParent = getParent(); curParent != null; curParent = curParent.getParent()) {
	    		if (curParent instanceof View) {
	    			final View rootView = (View) curParent;
	    			if (rootView.getId() == referenceViewId) {
	    				ViewGroup.LayoutParams lParams = rootView.getLayoutParams();
	    				if (lParams != null) {
	    					// Example: layout width 400, widthRatio 0.5, horizontal padding 20
	    					// gives a bound of 180. A non-positive layout width (match_parent or
	    					// wrap_content) falls back to the last measured width the ancestor
	    					// recorded.
	    					final double computedWidth = ((double) ((lParams.width > 0) ? lParams.width : rootView.getMeasuredWidth())) * widthRatio - (double) horizontalPadding;
	    					final double computedHeight = ((double) ((lParams.height > 0) ? lParams.height : rootView.getMeasuredHeight())) * heightRatio - (double) verticalPadding;
	    					// The reference bound can only narrow the spec size, never widen it,
	    					// and is ignored when it is not positive.
	    					if (computedWidth > 0 && maxWidth > computedWidth) {
	    						maxWidth = computedWidth;
	    					}
	    					if (computedHeight > 0 && maxHeight > computedHeight) {
	    						maxHeight = computedHeight;
	    					}
	    				}
	    				// The search stops at the first ancestor with the matching id, even if it
	    				// has no layout params.
	    				break;
	    			}
	    		}
	    	}
    	}
    	
    	Drawable d = getDrawable();
    	if (d != null) {
	    	int w, h;

	        // Follow the drawable's aspect ratio within the available size
	    	if (adjustWidth && adjustHeight) {
	    		final double drawableWidth = (double) d.getIntrinsicWidth(), drawableHeight = (double) d.getIntrinsicHeight();
	    		
            	if (drawableWidth > 0 && drawableHeight > 0) {
            		// Taking the smaller ratio keeps both sides within bounds. Example: drawable
            		// 200x100 in 300x300 gives scale min(1.5, 3) = 1.5, so 300x150 plus padding.
            		// Math.abs keeps the scale non-negative when padding exceeds the spec size.
            		final double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
            		// Adding 0.5 before the int cast rounds non-negative values to the nearest
            		// pixel.
            		w = (int) (drawableWidth * scale + 0.5) + horizontalPadding;
            		h = (int) (drawableHeight * scale + 0.5) + verticalPadding;
            		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	                return;
	            }
	    	} else if (adjustWidth) {
	    		final double drawableWidth = (double) d.getIntrinsicWidth();
	    		
            	if (drawableWidth > 0) {
            		final double drawableHeight = (double) d.getIntrinsicHeight();
            		// Example: drawable 200x100 with maxWidth 300 gives 150 plus vertical padding.
            		// The width spec is passed on unchanged.
            		final double drawableHeightForMaxWidth = drawableHeight * maxWidth / drawableWidth;
            		h = (int) (0.5 + drawableHeightForMaxWidth) + verticalPadding;
            		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            		return;
            	}

            } else if (adjustHeight) {
	    		final double drawableHeight = (double) d.getIntrinsicHeight();
	    		
            	if (drawableHeight > 0) {
            		final double drawableWidth = (double) d.getIntrinsicWidth();
            		final double drawableWidthForMaxHeight = drawableWidth * maxHeight / drawableHeight;
            		w = (int) (0.5 + drawableWidthForMaxHeight) + horizontalPadding;
            		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
            		return;
            	}
            }
    	}

        // Reached with no drawable, no adjust flag, or a non-positive intrinsic size (drawables
        // without one report -1).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
