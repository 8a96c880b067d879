/*
 * Measures AspectRatioImageView under Robolectric with hand-built measure specs and checks the
 * size it reports. Helpers build a view whose aspectFit attribute comes from a built AttributeSet,
 * and drawables with a fixed intrinsic size. Each test calls measure once and reads
 * getMeasuredWidth and getMeasuredHeight. The cases cover fitting one axis or both axes to the
 * image ratio, a drawable with no intrinsic size checked against a plain ImageView, and an
 * ancestor found by id that caps the width.
 */
package com.mivorio.dev391844.app447748;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a view whose only custom attribute is aspectFit, given as its string form such as
     * "width" or "width|height".
     */
    private AspectRatioImageView view(String fit, Drawable drawable) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * GradientDrawable reports the size set here as its intrinsic width and height, which gives
     * the view an image ratio to fit.
     */
    private static Drawable image(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fitsWidthHeightOrBothToTheImageRatio() {
        // An exact width of 300 with a 2:1 image gives a height of 300 * 50 / 100 = 150, well
        // within the AT_MOST bound of 1000.
        AspectRatioImageView width = view("width", image(100, 50));
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // An exact height of 200 with the same 2:1 image gives a width of 200 * 100 / 50 = 400.
        AspectRatioImageView height = view("height", image(100, 50));
        height.measure(atMost(1000), exactly(200));
        assertEquals(400, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());

        // With both axes exact at 300 by 200, a square image comes out 200 by 200, so the smaller
        // side sets the size.
        AspectRatioImageView both = view("width|height", image(100, 100));
        both.measure(exactly(300), exactly(200));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresLikeAnImageView() {
        // ColorDrawable has no intrinsic size and so gives no ratio, and the view is expected to
        // measure exactly as an ImageView does under the same AT_MOST specs.
        AspectRatioImageView view = view("width|height", new ColorDrawable(0xff00ff00));
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(new ColorDrawable(0xff00ff00));
        view.measure(atMost(300), atMost(200));
        plain.measure(atMost(300), atMost(200));
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, "width")
                .addAttribute(R.attr.aspectParentId, "@android:id/content")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(image(100, 100));
        view.setPadding(10, 0, 10, 0);
        // The ancestor's id matches aspectParentId and its layout params give a width of 400. The
        // view sits one FrameLayout below it, so the lookup has to go past the immediate parent.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        view.measure(exactly(1000), atMost(1000));
        // 400 * 0.5 - 20 padding = 180 content width, so a square image is 180 high.
        assertEquals(180, view.getMeasuredHeight());
    }
}
