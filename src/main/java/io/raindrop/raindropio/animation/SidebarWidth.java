/*
 * Resizes a view's layout width each frame by linear interpolation from the width captured at
 * construction to a target width.
 */
package io.raindrop.raindropio.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes the view's width from its current width to the target width, in pixels.
 */
public class SidebarWidth extends Animation {
    View view;
    int startWidth;
    int targetWidth;

    public SidebarWidth(View view, int targetWidth) {
        this.view = view;
        // Read at construction, not at animation start; before layout getWidth is 0, so the
        // animation would grow from nothing.
        this.startWidth = view.getWidth();
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // E.g. start 200, target 80, interpolatedTime 0.25: 200 + (-120) * 0.25 = 170.
        view.getLayoutParams().width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
