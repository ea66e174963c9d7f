/*
 * Left pages stay put, while right pages shift left by width × position.
 */
package io.raindrop.raindropio.animation;

import android.view.View;

public class StackTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setTranslationX( position < 0 ? 0f : -view.getWidth() * position);
    }
}
