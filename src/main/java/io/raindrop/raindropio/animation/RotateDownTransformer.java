/*
 * Swings pages about their bottom-centre by 18.75° per unit of position (-15 × -1.25). For
 * example, a page at position 1 tilts 18.75°, and one at -1 tilts -18.75°.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class RotateDownTransformer extends ABaseTransformer {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        final float rotation = ROT_MOD * position * -1.25f;

        view.setPivotX(width * 0.5f);
        view.setPivotY(height);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
