/*
 * Supplies collection rows to a multi-type RecyclerView adapter from a static list shared by every
 * instance, with the same pattern as the bookmark binder. newViewHolder inflates a grid or simple
 * layout and attaches click handlers that read the collection id from tags written in
 * bindViewHolder. Tapping a row opens the collection through Home, while the more button opens
 * CollectionActivity. Appear animations use the same window as the bookmark binder, opened by
 * firstDraw() and closed by reset() or by binding outside it.
 */
package io.raindrop.raindropio.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBindAdapter;
import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBinder;

import io.raindrop.raindropio.Collection;
import io.raindrop.raindropio.CollectionActivity;
import io.raindrop.raindropio.Home;
import io.raindrop.raindropio.R;

import java.util.ArrayList;

public class ChildBinder extends DataBinder<ChildBinder.ViewHolder> {

    /**
     * "grid" and "masonry" both inflate gridchild; any other value, "simple" included, uses
     * simplechild.
     */
    public static String viewType = "grid";

    /**
     * Shared by all instances and emptied by reset().
     */
    public static ArrayList<Collection> data = new ArrayList<>();

    Context context;

    static class ViewHolder extends RecyclerView.ViewHolder {
        int id;
        View wrap;
        TextView title;
        TextView count;
        TextView privateIcon;
        SimpleDraweeView cover;
        ImageButton more;

        public ViewHolder(View v) {
            super(v);

            wrap = v.findViewById(R.id.item_wrap);
            title = (TextView) v.findViewById(R.id.title);
            count = (TextView) v.findViewById(R.id.count);
            privateIcon = (TextView) v.findViewById(R.id.privateIcon);
            cover = (SimpleDraweeView) v.findViewById(R.id.cover);
            more = (ImageButton) v.findViewById(R.id.more);
        }
    }

    private int animAppearLast = -1;
    private int animAppearMax = 0;

    public ChildBinder(DataBindAdapter dataBindAdapter, Context context) {
        super(dataBindAdapter);
        this.context = context;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup viewGroup) {
        int viewLayout = R.layout.simplechild;
        switch (viewType) {
            case "grid":
                viewLayout = R.layout.gridchild;
                break;
            case "masonry":
                viewLayout = R.layout.gridchild;
                break;
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(viewLayout, viewGroup, false);

        View wrap = v.findViewById(R.id.item_wrap);
        wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                // Uses the id tag set in bindViewHolder, so a recycled row opens the collection it
                // currently shows.
                Home.openCollection(id);
            }
        });

        final ImageButton more = (ImageButton) v.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the collection id goes to CollectionActivity.
                Intent intent = new Intent(viewGroup.getContext(), CollectionActivity.class);
                Bundle b = new Bundle();
                b.putInt("id", (Integer) v.getTag());
                intent.putExtras(b);
                viewGroup.getContext().startActivity(intent);
            }
        });

        return new ViewHolder(v);
    }


    @Override
    public void bindViewHolder(final ViewHolder mViewHolder, final int i) {
        final Collection item = data.get(i);
        mViewHolder.id = item.getId();
        // Both tags must be rewritten on each bind because the click handlers are attached only
        // once per view.
        mViewHolder.wrap.setTag(item.getId());
        mViewHolder.more.setTag(item.getId());
        mViewHolder.title.setText(item.getTitle());
        // Converted to a String because setText with an int would treat the count as a resource
        // id.
        mViewHolder.count.setText(Integer.toString(item.getCount()));

        if (item.getCover() != null && !item.getCover().equals("")) {
            mViewHolder.cover.setImageURI(Uri.parse(item.getCover()));
        } else {
            // Clears an image left from a recycled row when the collection has no cover.
            mViewHolder.cover.setImageURI((Uri) null);
        }

        // The private marker shows only for collections that are not public.
        if (item.getIsPublic()) {
            mViewHolder.privateIcon.setVisibility(View.GONE);
        } else {
            mViewHolder.privateIcon.setVisibility(View.VISIBLE);
        }

        animateAppearView(mViewHolder.itemView, i);
    }

    /**
     * Animates a position only above animAppearLast and below animAppearMax, staggered 50 ms per
     * position; any bind outside that window sets animAppearMax to 0.
     */
    private void animateAppearView(final View view, int i) {
        if (i > animAppearLast && i < animAppearMax) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.setAlpha(0);

            Animator anim = ObjectAnimator.ofFloat(view, "translationY",
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()),
                0
            );
            anim.setDuration(250);
            anim.setStartDelay(i * 50);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();

            Animator animAlpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            animAlpha.setDuration(300);
            animAlpha.setStartDelay(i * 50);
            animAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
            animAlpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            animAlpha.start();

            animAppearLast = i;
        } else {
            animAppearMax = 0;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Collection getItem(int i){
        return data.get(i);
    }

    /**
     * Empties the shared list and turns animation off until firstDraw.
     */
    public void reset() {
        animAppearLast = -1;
        animAppearMax = 0;
        data.clear();
    }

    /**
     * Lets positions 0 to 14 animate; needs a Looper on the calling thread for the Handler.
     */
    public void firstDraw() {
        animAppearLast = -1;
        animAppearMax = 15;

        // After the first layout only the items already shown keep the appear animation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closes the window: no later position can be both above and below the last one
                // animated.
                animAppearMax = animAppearLast;
            }
        }, 200);
    }
}
