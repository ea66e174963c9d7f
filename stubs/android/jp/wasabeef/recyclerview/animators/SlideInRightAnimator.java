// Stand-in for wasabeef recyclerview-animators: SlideInRightAnimator.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SlideInRightAnimator extends DefaultItemAnimator {

    private List<RecyclerView.ViewHolder> mAdding = new ArrayList<>();

    /**
     * Only additions slide in here, starting from the item's own width. Removals keep
     * DefaultItemAnimator's fade, while the library slides removed items out to the right.
     */
    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        endAnimation(holder);
        view.setTranslationX(view.getWidth());
        mAdding.add(holder);
        dispatchAddStarting(holder);
        view.animate().translationX(0).setDuration(getAddDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setTranslationX(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                mAdding.remove(holder);
                dispatchAddFinished(holder);
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }
        }).start();
        return false;
    }

    @Override
    public void endAnimations() {
        for (int i = mAdding.size() - 1; i >= 0; i--) {
            mAdding.get(i).itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mAdding.isEmpty() || super.isRunning();
    }
}
