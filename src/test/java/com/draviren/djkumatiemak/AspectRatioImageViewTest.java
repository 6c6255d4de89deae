/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 drawable and checks which side
 * the flags derive. The width flag derives the height, the height flag derives the width, both
 * flags fit the image inside both limits, and a named ancestor's size scaled by the ratios caps
 * the result. Each case builds the view from a built attribute set and calls measure directly with
 * chosen specs.
 */
package com.draviren.djkumatiemak;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * One activity supplies the context and theme for every view built here.
   */
  private final Activity activity = Robolectric.setupActivity(Activity.class);

  /** A view with the given attributes showing a 200x100 drawable. */
  private AspectRatioImageView view(String flags, String widthRatio, String heightRatio, String parent) {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, flags)
        .addAttribute(R.attr.widthRatio, widthRatio)
        .addAttribute(R.attr.heightRatio, heightRatio)
        .addAttribute(R.attr.parentId, parent)
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
    view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
  }

  @Test
  public void widthRatioDerivesHeightFromWidth() {
    AspectRatioImageView view = view("width", "1.0", "1.0", "@null");
    // An exact width of 300 with a 2:1 drawable gives 300/2 = 150, well under the 1000 limit.
    measure(view, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void heightRatioDerivesWidthFromHeight() {
    AspectRatioImageView view = view("height", "1.0", "1.0", "@null");
    // An exact height of 100 gives a width of 2*100 = 200.
    measure(view, 1000, MeasureSpec.AT_MOST, 100, MeasureSpec.EXACTLY);
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }

  @Test
  public void bothFlagsFitBothWays() {
    AspectRatioImageView view = view("width|height", "1.0", "1.0", "@null");
    // To fit 2:1 inside 300x90, a width of 300 would need a height of 150, which is over 90. The
    // height therefore wins at 90, and the width becomes 180.
    measure(view, 300, MeasureSpec.AT_MOST, 90, MeasureSpec.AT_MOST);
    assertEquals(180, view.getMeasuredWidth());
    assertEquals(90, view.getMeasuredHeight());
  }

  @Test
  public void ancestorLimitsTheAllowedSize() {
    AspectRatioImageView view = view("width|height", "0.5", "0.5", "@android:id/content");
    FrameLayout outer = new FrameLayout(activity);
    outer.setId(android.R.id.content);
    outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    // The inner frame sits between the view and the id'd frame, so the view has to find its limit
    // up the tree, not in its direct parent.
    FrameLayout inner = new FrameLayout(activity);
    outer.addView(inner);
    inner.addView(view);
    // The 400x400 ancestor scaled by 0.5 allows 200x200, which is tighter than the 300 spec, so
    // the width is 200 and the height 100.
    measure(view, 300, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }
}
