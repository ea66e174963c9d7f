/*
 * Full-screen, non-cancelable progress dialog that animates an image with the "preloader" animator
 * set. The animation loops by restarting itself in its end listener while isShowing is true.
 * show() sets the flag and then starts the animation; hide() clears the flag and then ends it.
 */
package io.raindrop.raindropio.helpers;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.raindrop.raindropio.R;

public class NuProgressDialog extends Dialog {
	ImageView img; AnimatorSet anim;
	Boolean isShowing = false;
	public NuProgressDialog(Context context) { super(context, R.style.ProgressStyle);
		WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wlmp);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.progress_layout, null);
		img = (ImageView) view.findViewById(R.id.pd);
		anim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.preloader);
		anim.setTarget(img);
		anim.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) {
            // Restarting on each end turns the one-shot animator set into a loop while the dialog
            // is showing.
            if (isShowing) { super.onAnimationEnd(animation); anim.start(); }
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// setCancelable(false) means back presses don't close it; only hide() or dismiss() do.
		addContentView(view, params); setCancelable(false);
	}
	@Override public void show() { super.show(); isShowing = true; anim.start(); }
	/**
	 * The flag is cleared before end(), because end() fires onAnimationEnd at once and would
	 * otherwise restart the loop.
	 */
	@Override public void hide() { isShowing = false; anim.end(); super.hide(); }
	/** Ends the animation as hide() does, then removes the window. */
	@Override public void dismiss() { hide(); super.dismiss(); }
}
