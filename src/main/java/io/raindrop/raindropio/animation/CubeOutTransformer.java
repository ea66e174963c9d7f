/*
 * Turns pages by 90° per unit of position about a vertical axis at mid-height, on the right edge
 * for left pages and the left edge otherwise.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class CubeOutTransformer extends ABaseTransformer {
    @Override
    public boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position < 0 ? view.getWidth() : 0);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }
}
