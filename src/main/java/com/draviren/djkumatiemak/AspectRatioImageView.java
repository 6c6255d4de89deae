package com.draviren.djkumatiemak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that scales its drawable to best fit the space it is given, optionally
 * limited to a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Set from bit 1 of aspectFlags; when only this flag is set, the height follows the width.
   */
  private final boolean widthRatioEnabled;
  /**
   * Set from bit 2 of aspectFlags; when only this flag is set, the width follows the height.
   */
  private final boolean heightRatioEnabled;
  /**
   * View.NO_ID when unset, which turns off the ancestor limit.
   */
  private final int parentViewId;
  /**
   * Fraction of the ancestor's width; 1.0 is the default.
   */
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  /**
   * Reads the scaling flags, the ancestor id and both ratios once, so later layout changes to the
   * attributes have no effect.
   */
  public AspectRatioImageView(Context context,
                              AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray typedArray =
        context.obtainStyledAttributes(attrs,
                                       R.styleable.AspectRatioImageView,
                                       defStyle, 0);
    
    // The scaling flags: 1 scales by width, 2 scales by height.
    widthRatioEnabled = ((typedArray
                          .getInt(R.styleable.AspectRatioImageView_aspectFlags,
                                  0) & 1) == 1);
    heightRatioEnabled = ((typedArray
                          .getInt(R.styleable.AspectRatioImageView_aspectFlags,
                                  0) & 2) == 2);
    parentViewId =
        typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId,
                                 View.NO_ID);
    widthRatio =
        typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                            1.0f);
    heightRatio =
        typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                               1.0f);

    // The TypedArray must be recycled after the last read.
    typedArray.recycle();
  }

  /**
   * With both flags or neither set, the drawable is scaled by one factor to fit both ways. With
   * only one flag set, that axis keeps the given spec and the other is derived from the drawable's
   * aspect ratio.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
    // Compute padding.
    final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
    
    // Space left for content; it may be negative when the padding exceeds the spec size.
    double targetAllowedWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth) * 1.0d;
    double targetAllowedHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight) * 1.0d;
    
    // A ratio of 1.0 on both axes skips the ancestor search, even if an id is set.
    if ((parentViewId != View.NO_ID) &&
        (widthRatio != 1.0 || heightRatio != 1.0)) {
      // If specified, limit the size by a ratio of the matching ancestor's size.
      ViewParent viewParent = this.getParent();
      View parentView = (viewParent instanceof View) ? (View) viewParent : null;
      while (parentView != null) {
        if (parentView.getId() == parentViewId) {
          // Use the ancestor's layout size, or its measured size when none is set.
          ViewGroup.LayoutParams params = parentView.getLayoutParams();
          if (params != null) {
            // -1.0 marks no limit; any result of zero or less is ignored below.
            double widthMax = -1.0;
            double heightMax = -1.0;
            // A layout size of 0 or less (MATCH_PARENT, WRAP_CONTENT) falls back to the measured
            // size, which may still be zero before the ancestor is measured.
            if (params.width > 0) {
              // For example, a 400 px ancestor width with ratio 0.5 and 20 px padding gives 180.
              widthMax = (params.width * widthRatio) - paddingWidth;
            } else {
              widthMax = (parentView.getMeasuredWidth() * widthRatio) - paddingWidth;
            }
            if (params.height > 0) {
              heightMax = (params.height * heightRatio) - paddingHeight;
            } else {
              heightMax = (parentView.getMeasuredHeight() * heightRatio) - paddingHeight;
            }
            
            // Adjust target max height and width if they're more constraining.
            if (widthMax > 0.0d) {
              if (targetAllowedWidth > widthMax) {
                targetAllowedWidth = widthMax;
              }
            }
            if (heightMax > 0.0d) {
              if (targetAllowedHeight > heightMax) {
                targetAllowedHeight = heightMax;
              }
            }
          }
          // Only the nearest ancestor with the id is used.
          break; // Here we are done.
        } else {
          // Stop at the root of the hierarchy, whose parent is not a view.
          viewParent = parentView.getParent();
          parentView = (viewParent instanceof View) ? (View) viewParent : null;
        }
      }
    }
    
    Drawable drawable = this.getDrawable();
    // If the height and width of the drawable have been set, use them...
    if (drawable != null) {
      // This branch handles exactly one flag or none set; both set falls through to fit-both
      // scaling.
      if (!widthRatioEnabled || !heightRatioEnabled) {
        if (widthRatioEnabled) {
          // Maintain width ratio.
          final double drawableWidth = drawable.getIntrinsicWidth();
          if (drawableWidth > 0.0d) {
            // Despite its name this holds a height spec: width times the drawable's height over
            // its width, plus vertical padding. For example, 300 px allowed width with a 200x100
            // drawable gives a height of 150 plus padding.
            widthSize = MeasureSpec
                .makeMeasureSpec((int) (0.5d +
                                        (targetAllowedWidth *
                                         drawable.getIntrinsicHeight())
                                        / drawableWidth) +
                                 paddingHeight,
                                 MeasureSpec.EXACTLY);
            // The width spec passes through unchanged; only the height is forced.
            super.onMeasure(widthMeasureSpec, widthSize);
            return;
          }
        } else if (heightRatioEnabled) {
          final double drawableHeight = drawable.getIntrinsicHeight();
          // Maintain height ratio.
          if (drawableHeight > 0.0d) {
            // Holds a width spec derived from the allowed height and the drawable's width over its
            // height, plus horizontal padding.
            heightSize = MeasureSpec
                .makeMeasureSpec((int) (0.5d +
                                        (targetAllowedHeight * drawable.getIntrinsicWidth())
                                        / drawableHeight) +
                                 paddingWidth,
                                 MeasureSpec.EXACTLY);
            // The height spec passes through unchanged; only the width is forced.
            super.onMeasure(heightSize, heightMeasureSpec);
            return;
          }
        }
        
        // Call parent function...
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      
      final double drawableWidth = drawable.getIntrinsicWidth();
      final double drawableHeight = drawable.getIntrinsicHeight();
      if ((drawableWidth > 0.0d) && (drawableHeight > 0.0d)) {
        // Math.abs keeps the factor positive when padding makes the allowed size negative.
        final double widthFactor = Math.abs(targetAllowedWidth / drawableWidth);
        final double heightFactor = Math.abs(targetAllowedHeight / drawableHeight);
        
        // Use the smaller factor so the image keeps its proportions and fits both ways.
        final double factor = Math.min(widthFactor, heightFactor);
        
        // Scale dimensions...
        widthSize = MeasureSpec
            .makeMeasureSpec((int) (0.5d + (drawableWidth * factor)) + paddingWidth,
                             MeasureSpec.EXACTLY);
        heightSize = MeasureSpec
            .makeMeasureSpec((int) (0.5d + (drawableHeight * factor)) + paddingHeight,
                             MeasureSpec.EXACTLY);
      } else {
        // A drawable with no intrinsic width or height, such as a color, uses the default
        // measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    super.onMeasure(widthSize, heightSize);
  }
}
