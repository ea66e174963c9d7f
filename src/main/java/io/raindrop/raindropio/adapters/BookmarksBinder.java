/*
 * Supplies bookmark rows to a multi-type RecyclerView adapter, reading them from a static list
 * that every instance shares and picking the row layout from the static viewType. newViewHolder
 * inflates a row and attaches click handlers once; those handlers find the bookmark through the id
 * tag that bindViewHolder writes on each bind. bindViewHolder fills text, loads covers and
 * favicons through Fresco, caches masonry aspect ratios in default preferences and calls the
 * listener when the last row binds. Appear animations run only inside a window kept in
 * animAppearLast and animAppearMax, which reset() closes and firstDraw() opens, so firstDraw()
 * must run before a fresh list draws for its first rows to animate.
 */
package io.raindrop.raindropio.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBindAdapter;
import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBinder;

import io.raindrop.raindropio.ApiClient;
import io.raindrop.raindropio.Bookmark;
import io.raindrop.raindropio.BookmarkActivity;
import io.raindrop.raindropio.R;
import io.raindrop.raindropio.ViewActivity;

import java.util.ArrayList;

public class BookmarksBinder extends DataBinder<BookmarksBinder.ViewHolder> {

    /**
     * Static, so a change affects every instance; any value other than "grid", "masonry" or
     * "simple" inflates the list layout, and only "list" shows excerpts.
     */
    public static String viewType = "grid";

    /**
     * Shared by all instances: bindViewHolder indexes it by position, the row click searches it by
     * id, and reset() empties it.
     */
    public static ArrayList<Bookmark> data = new ArrayList<>();

    Context context;
    MyListener listener;
    /**
     * Used as a lasting cache of cover aspect ratios, keyed by "aspect_" plus the cover URL.
     */
    SharedPreferences sPref;

    /**
     * Called from bindViewHolder when the last position is bound, so the owner can load further
     * bookmarks.
     */
    public interface MyListener {
        public void onMore();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        int id;
        View wrap;
        TextView title;
        TextView excerpt;

        SimpleDraweeView cover;
        SimpleDraweeView favIcon;
        ImageView typeImg;
        TextView tags;
        ImageButton more;

        public ViewHolder(View v) {
            super(v);
            wrap = v.findViewById(R.id.item_wrap);
            title = (TextView) v.findViewById(R.id.item_Title);
            excerpt = (TextView) v.findViewById(R.id.item_Excerpt);
            cover = (SimpleDraweeView) v.findViewById(R.id.item_Cover);
            favIcon = (SimpleDraweeView) v.findViewById(R.id.item_FavIcon);
            typeImg = (ImageView) v.findViewById(R.id.typeImg);
            tags = (TextView) v.findViewById(R.id.item_Tags);
            more = (ImageButton) v.findViewById(R.id.more);
        }
    }

    /**
     * Highest position that has started the appear animation; -1 means none yet.
     */
    private int animAppearLast = -1;
    /**
     * Positions must be below this bound to animate, so 0 turns animation off entirely.
     */
    private int animAppearMax = 0;

    public BookmarksBinder(DataBindAdapter dataBindAdapter, Context context, MyListener listener) {
        super(dataBindAdapter);
        this.context = context;
        this.listener = listener;
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup viewGroup) {
        // The list layout is the fallback for any viewType the switch does not match.
        int viewLayout = R.layout.listrow;
        switch (viewType) {
            case "grid":
                viewLayout = R.layout.gridrow;
                break;
            case "masonry":
                viewLayout = R.layout.masonryrow;
                break;
            case "simple":
                viewLayout = R.layout.simplerow;
                break;
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(viewLayout, viewGroup, false);

        // Attached once per inflated view rather than per bind; a recycled view opens whichever
        // bookmark its current tag names.
        View wrap = v.findViewById(R.id.item_wrap);
        wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = (Integer) v.getTag();
                // Linear search by id; if no bookmark matches, for example after data was cleared,
                // the click does nothing.
                for (Bookmark bookmark : data) {
                    if (bookmark.getId() != id) continue;

                    // The viewer gets the bookmark's fields in the extras, not just its id.
                    Intent intent = new Intent(v.getContext(), ViewActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id", bookmark.getId());
                    b.putString("title", bookmark.getTitle());
                    b.putString("domain", bookmark.getDomain());
                    b.putString("type", bookmark.getType());
                    b.putString("link", bookmark.getLink());
                    intent.putExtras(b);
                    v.getContext().startActivity(intent);
                    break;
                }
            }
        });

        final ImageButton more = (ImageButton) v.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the row click, only the id is passed here.
                Intent intent = new Intent(viewGroup.getContext(), BookmarkActivity.class);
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
        // Indexes the static list directly, so data must still hold position i when the adapter
        // binds it.
        final Bookmark item = data.get(i);
        mViewHolder.id = item.getId();
        mViewHolder.title.setText(item.getTitle());
        // These tags are what the listeners from newViewHolder read; they are set on every bind
        // because holders are recycled.
        mViewHolder.wrap.setTag(item.getId());
        mViewHolder.more.setTag(item.getId());

        // Excerpts appear only in "list" mode and only when non-empty; a recycled row is hidden
        // again otherwise.
        if (item.getExcerpt() != null && !item.getExcerpt().equals("") && viewType.equals("list")) {
            mViewHolder.excerpt.setText(item.getExcerpt());
            mViewHolder.excerpt.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.excerpt.setVisibility(View.GONE);
        }

        // Simple rows skip cover loading but still get the type placeholder set below.
        if (!viewType.equals("simple")) {
            if (item.getCover() != null && !item.getCover().equals("")) {
                // In masonry mode the cover's aspect ratio is taken from the loaded image and cached per cover URL
                ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                        if (imageInfo != null) {
                            if (viewType.equals("masonry")) {
                                // An 800 by 400 image gives 2.0, drawing the cover twice as wide
                                // as tall; it is stored so a later bind can size the view before
                                // the image arrives.
                                float aspect = (float) imageInfo.getWidth() / imageInfo.getHeight();
                                mViewHolder.cover.setAspectRatio(aspect);
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putFloat("aspect_" + item.getCover(), aspect);
                                // commit() writes synchronously on the calling thread.
                                ed.commit();
                            }
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                        if (imageInfo != null) {
                            if (viewType.equals("masonry")) {
                                float aspect = (float) imageInfo.getWidth() / imageInfo.getHeight();
                                mViewHolder.cover.setAspectRatio(aspect);
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putFloat("aspect_" + item.getCover(), aspect);
                                ed.commit();
                            }
                        }
                    }
                };

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setUri(Uri.parse(item.getCover()))
                    .build();

                mViewHolder.cover.setController(controller);

                // Applies the cached ratio right away so the row keeps its height while loading; 0
                // is the getFloat default and means no entry yet.
                if (viewType.equals("masonry")) {
                    float aspect = sPref.getFloat("aspect_" + item.getCover(), 0);
                    if (aspect != 0) {
                        mViewHolder.cover.setAspectRatio(aspect);
                    }
                }
            } else {
                // Clears any image left from a recycled row so the placeholder shows.
                mViewHolder.cover.setImageURI((Uri) null);
            }
        }

        // Any type other than article, image or video falls back to the link icon.
        int typeIcon = R.drawable.type_link;
        if (item.getType().equals("article")) {
            typeIcon = R.drawable.type_article;
        } else if (item.getType().equals("image")) {
            typeIcon = R.drawable.type_image;
        } else if (item.getType().equals("video")) {
            typeIcon = R.drawable.type_video;
        }
        // Set in every mode, including simple, as the image shown while the cover loads or when
        // none is set.
        GenericDraweeHierarchy coverHierarchy = mViewHolder.cover.getHierarchy();
        coverHierarchy.setPlaceholderImage(typeIcon);

        if (viewType.equals("simple")) {
            // The favicon URL is derived from the bookmark's domain by ApiClient.domainFavicon.
            mViewHolder.favIcon.setImageURI(Uri.parse(ApiClient.domainFavicon(item.getDomain())));
        }

        // -1 marks no badge; only article, image and video get one, otherwise typeImg is hidden.
        int triangleIcon = -1;
        if (item.getType().equals("article")) {
            triangleIcon = R.drawable.triangle_article;
        } else if (item.getType().equals("image")) {
            triangleIcon = R.drawable.triangle_image;
        } else if (item.getType().equals("video")){
            triangleIcon = R.drawable.triangle_video;
        }

        if (triangleIcon == -1) {
            mViewHolder.typeImg.setVisibility(View.GONE);
        } else {
            mViewHolder.typeImg.setVisibility(View.VISIBLE);
            mViewHolder.typeImg.setImageDrawable(context.getResources().getDrawable(triangleIcon));
        }

        String tags = item.getTagsString();
        if (tags != null && !tags.equals("")) {
            mViewHolder.tags.setText(tags);
            mViewHolder.tags.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.tags.setVisibility(View.GONE);
        }

        // Binding the last item asks for more data
        if (i >= getItemCount() - 1) {
            // Rebinding the last position, for example by scrolling back to it, calls the listener
            // again.
            listener.onMore();
        }

        animateAppearView(mViewHolder.itemView, i);
    }

    /**
     * Fades and slides in a row only for positions above the last animated one and below
     * animAppearMax; after firstDraw, binding positions 0 to 5 in order animates each with delays
     * 0, 50, ... 250 ms. Binding any position outside the window sets animAppearMax to 0, ending
     * animation until firstDraw runs again.
     */
    private void animateAppearView(final View view, int i) {
        if (i > animAppearLast && i < animAppearMax) {
            // The hardware layer is dropped when the alpha animation ends; it runs 300 ms against
            // 250 ms for the slide with the same delay, so it finishes last.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Hidden first so the row stays invisible through its start delay.
            view.setAlpha(0);

            // Starts 30 dp below its place, converted to pixels for the screen's density.
            Animator anim = ObjectAnimator.ofFloat(view, "translationY",
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()),
                0
            );
            anim.setDuration(250);
            // Staggers rows by position: position 4 waits 200 ms.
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

    public Bookmark getItem(int i){
        return data.get(i);
    }

    /**
     * Empties the static list for every instance and closes the animation window until firstDraw.
     */
    public void reset() {
        animAppearLast = -1;
        animAppearMax = 0;
        data.clear();
    }

    /**
     * Opens the window for positions 0 to 14; new Handler() needs a Looper on the calling thread,
     * normally the main thread.
     */
    public void firstDraw() {
        animAppearLast = -1;
        animAppearMax = 15;

        // After the first layout only the items already shown keep the appear animation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If positions 0 to 7 bound within 200 ms, this sets 7; no position can then be
                // both above 7 and below 7, so the next bind of any row sets the bound to 0.
                animAppearMax = animAppearLast;
            }
        }, 200);
    }
}
