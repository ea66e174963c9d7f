/*
 * Runs a three-page intro pager whose pages each show a pair of images that animate in when the
 * page becomes current. onCreate builds the pager and adapter, then loads two shared Animation
 * objects, teaAnim and headphonesAnim. It sends both the page-change listener and a delayed first
 * call into AnimatePages. AnimatePages hides all six known images, then attaches those two
 * animations to the pair that belongs to the selected position. Text fonts come from the
 * Calligraphy context wrapper installed in attachBaseContext.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import io.raindrop.raindropio.animation.ZoomOutSlideTransformer;
import io.raindrop.raindropio.helpers.HowSavePageFragments;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HowSaveActivity extends AppCompatActivity {
    ViewPager pager;
    PagerAdapter pagerAdapter;
    Animation teaAnim;
    Animation headphonesAnim;
    static final int PAGE_COUNT = 3;
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The translucent status and navigation flags are set before the content view is set, so
        // the layout can draw behind both system bars on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The context used below to load the animations.
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_save_activity);

        this.pager = (ViewPager)findViewById(R.id.pager);
        pager.setPageTransformer(true, new ZoomOutSlideTransformer());

        this.pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(this.pagerAdapter);
        // onPageSelected only fires on a page change, so the first page gets its animation from
        // the delayed call at the end of onCreate instead.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged (int state) {
            }
            @Override
            public void onPageSelected (int position) {
                AnimatePages(position);
            }
        });

        //load Animations
        teaAnim = AnimationUtils.loadAnimation(activity, R.anim.how_tea);
        headphonesAnim = AnimationUtils.loadAnimation(activity, R.anim.how_headphones);
        // The 200 ms delay gives the pager time to attach the first page's fragment views.
        // AnimatePages adds its own 150 ms, so page 0 animates about 350 ms after onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AnimatePages(0);
            }
        }, 200);
    }

    /**
     * A new Handler bound to the calling thread's looper is made on each call. This method is
     * reached from onCreate and onPageSelected, which both run on the main thread, so the posted
     * work touches views on that thread.
     */
    public void AnimatePages(int position) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Searching the pager finds ids in any attached page view. Pages that are not
                // attached yet, or no longer, give null and are left alone.
                ImageView tea = (ImageView) pager.findViewById(R.id.how_tea);
                if(tea != null) {
                    tea.setVisibility(View.GONE);
                    tea.setAnimation(null);
                }
                ImageView headphones = (ImageView) pager.findViewById(R.id.how_headphones);
                if(headphones != null) {
                    headphones.setVisibility(View.GONE);
                    headphones.setAnimation(null);
                }

                ImageView keyboard = (ImageView) pager.findViewById(R.id.how_keyboard);
                if(keyboard != null) {
                    keyboard.setVisibility(View.GONE);
                    keyboard.setAnimation(null);
                }
                ImageView pencil = (ImageView) pager.findViewById(R.id.how_pencil);
                if(pencil != null) {
                    pencil.setVisibility(View.GONE);
                    pencil.setAnimation(null);
                }
                ImageView brilliant = (ImageView) pager.findViewById(R.id.how_brilliant);
                if(brilliant != null) {
                    brilliant.setVisibility(View.GONE);
                    brilliant.setAnimation(null);
                }

                ImageView plane = (ImageView) pager.findViewById(R.id.how_plane);
                if(plane != null) {
                    plane.setVisibility(View.GONE);
                    plane.setAnimation(null);
                }

                // The pairs share teaAnim and headphonesAnim, so showing one pair takes the
                // animations off whatever views held them before. A pair is shown only when both
                // of its views are found. For example, with position 1 and the pencil view not
                // attached, all six images stay GONE.
                if (position == 0 && tea != null && headphones != null) {
                    tea.setAnimation(teaAnim);
                    tea.setVisibility(View.VISIBLE);
                    headphones.setAnimation(headphonesAnim);
                    headphones.setVisibility(View.VISIBLE);
                } else if (position == 1 && keyboard != null && pencil != null) {
                    keyboard.setAnimation(teaAnim);
                    keyboard.setVisibility(View.VISIBLE);
                    pencil.setAnimation(headphonesAnim);
                    pencil.setVisibility(View.VISIBLE);
                } else if (position == 2 && brilliant != null && plane != null) {
                    brilliant.setAnimation(teaAnim);
                    brilliant.setVisibility(View.VISIBLE);
                    plane.setAnimation(headphonesAnim);
                    plane.setVisibility(View.VISIBLE);
                }

                // Both animations are restarted even when no view matched, which is harmless
                // because they are then attached to nothing.
                teaAnim.start();
                headphonesAnim.start();
            }
        }, 150);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // afterClose runs after finish() has been requested, both here and in
                // onBackPressed, so both ways out of the screen call it.
                afterClose();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public static void afterClose()
    {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        afterClose();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font configured in
        // RaindropApplication to every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * FragmentPagerAdapter keeps the created fragments in the FragmentManager, so getItem is only
     * called for a position that has no fragment yet. Positions 0 to PAGE_COUNT - 1 must match the
     * branches in AnimatePages.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            return HowSavePageFragments.newInstance(position);
        }
    }
}
