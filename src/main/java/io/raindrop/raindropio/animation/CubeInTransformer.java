/*
 * Turns pages about a vertical edge like the inside of a cube, by -90° per unit of position,
 * pivoting on the left edge for pages on the right.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class CubeInTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position > 0 ? 0 : page.getWidth());
        page.setPivotY(0);
        page.setRotationY(-90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
