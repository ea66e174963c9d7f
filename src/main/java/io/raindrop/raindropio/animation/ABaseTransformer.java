package io.raindrop.raindropio.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the pager transformers. Unless a subclass enables paging, each page is translated back
 * by its own offset, so it stays in place while the pager scrolls and onTransform animates it.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View view, float position) {
        view.setTranslationX(isPagingEnabled() ? 0f : -view.getWidth() * position);
        onTransform(view, position);
    }

    protected boolean isPagingEnabled() {
        return false;
    }
}
