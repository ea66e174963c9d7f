/*
 * Flips pages about their centre by -180° per unit of position, hiding a page once it passes ±90°
 * so its back never shows.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class FlipVerticalTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        float rotation = -180f * position;
        view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationX(rotation);
    }
}
