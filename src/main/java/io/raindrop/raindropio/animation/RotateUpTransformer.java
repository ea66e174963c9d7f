/*
 * Swings pages about their top-centre by -15° per unit of position and clears their horizontal
 * translation. For example, position 1 tilts -15° and position -0.5 tilts 7.5°.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class RotateUpTransformer extends ABaseTransformer {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {
        final float width = view.getWidth();
        final float rotation = ROT_MOD * position;

        view.setPivotX(width * 0.5f);
        view.setPivotY(0);
        view.setTranslationX(0);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
