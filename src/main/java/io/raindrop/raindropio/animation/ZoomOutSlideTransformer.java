package io.raindrop.raindropio.animation;

import android.view.View;

public class ZoomOutSlideTransformer extends ABaseTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    protected void onTransform(View view, float position) {
        // Pages slide normally and shrink about their centre as they leave; one page away they are
        // at 85% size and half transparent.
        final float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
