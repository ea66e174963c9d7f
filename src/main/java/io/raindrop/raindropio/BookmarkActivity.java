/*
 * Shows a bookmark editor inside a DialogPlus sheet laid over this activity, either for a URL
 * shared through ACTION_SEND or EXTRA_TEXT, or for an existing raindrop given by the "id" extra.
 * onCreate builds the dialog, wires the listeners and loads tag suggestions. After the login check
 * it either parses the URL or fetches the raindrop; both paths build the static mBookmark, fill
 * the form through SetFormData and then call showWrap to swap the loading view for the form.
 * handleSave copies the form back into mBookmark and creates or updates it on the server, and a
 * successful save finishes the activity. Static fields hold the current activity, views and
 * bookmark so that static helpers such as showWrap and selectCollection can reach them.
 */
package io.raindrop.raindropio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.loopj.android.http.RequestParams;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import io.raindrop.raindropio.helpers.CoverPageFragments;
import io.raindrop.raindropio.helpers.EncodingUtil;
import io.raindrop.raindropio.helpers.SimpleCallback;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BookmarkActivity extends AppCompatActivity {

    /**
     * Set to the newest instance in onCreate. The static helpers and the anonymous listeners use
     * it to reach resources, start activities and finish.
     */
    public static AppCompatActivity activity;
    public View view;
    /**
     * These two are static so the static showWrap can toggle them; they point at the views of the
     * most recent onCreate.
     */
    public static LinearLayout loading;
    public static LinearLayout wrap;
    public static AppCompatActivity window;

    Button mSave;
    Button mRemove;
    EditText mTitle;
    EditText mExcerpt;
    Spinner mType;
    SimpleDraweeView mCollectionCover;
    TextView mCollectionName;
    static LinearLayout mCollectionWrap;
    SimpleDraweeView mCover;
    MultiAutoCompleteTextView mTags;
    TextView mWindowLabel;

    SharedPreferences sPref;
    /**
     * True only when launched with ACTION_SEND. It chooses the starting collection and decides
     * whether a successful save stores last_collection_id or updates the Home lists.
     */
    Boolean firedFromIntent = false;

    /**
     * Static and shared across instances; each parse or fetch replaces it. Save, remove, the cover
     * tap and selectCollection read it directly, so they assume a load has already filled it.
     */
    static Bookmark mBookmark;

    /**
     * id comes from the "id" extra, where a value above 0 means an existing raindrop is being
     * edited. IntentCollectionId is the preset collection that SetFormData applies when it is
     * positive.
     */
    int id, IntentCollectionId;
    /**
     * url holds what Helpers.isURL returns for EXTRA_TEXT, and an empty value selects the
     * fetch-by-id path. suggestedType is the type saved when the second spinner entry is chosen.
     */
    String url, suggestedType = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        RaindropApplication.getTracker();

        // Assigned before anything else so that the listeners and static helpers below refer to
        // this instance.
        activity = this;
        super.onCreate(savedInstanceState);

        // Fresco has to be initialized before any SimpleDraweeView in the dialog layout is
        // inflated.
        Fresco.initialize(this);

        sPref = PreferenceManager.getDefaultSharedPreferences(activity);

        // The sheet is centred on tablets and anchored at the bottom elsewhere. Dismiss, cancel
        // and back press all finish the activity, so the activity closes together with its dialog.
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.bookmark_activity))
                .setExpanded(false)
                .setGravity(Helpers.isTablet(activity) ? Gravity.CENTER : Gravity.BOTTOM)
                .setCancelable(true)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialog) {
                        activity.finish();
                    }
                })
                .setContentWidth(Helpers.dialogPlusWidth(activity))
                .create();

        dialog.show();
        // All form views are looked up in the dialog's holder view, not in the activity's own
        // content view.
        view = dialog.getHolderView();
        final Bundle bundle = getIntent().getExtras();
        // A default of 0 means no existing raindrop; with no URL either, the form is never loaded.
        id = bundle.getInt("id", 0);

        wrap = (LinearLayout)view.findViewById(R.id.wrap);
        loading = (LinearLayout)view.findViewById(R.id.loading);
        mWindowLabel  = (TextView)view.findViewById(R.id.windowLabel);

        mSave = (Button)view.findViewById(R.id.save);
        mSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleSave();
            }
        });
        mRemove = (Button)view.findViewById(R.id.remove);
        mRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleRemove();
            }
        });
        mTitle = (EditText)view.findViewById(R.id.title);
        mExcerpt = (EditText)view.findViewById(R.id.excerpt);
        mType = (Spinner)view.findViewById(R.id.type);
        mCollectionName = (TextView) view.findViewById(R.id.collectionName);
        mCollectionCover = (SimpleDraweeView) view.findViewById(R.id.collectionCover);
        mCollectionWrap = (LinearLayout)view.findViewById(R.id.collection);

        // One listener is shared by five views, so a tap anywhere in the collection row opens the
        // picker.
        View.OnClickListener collSelectClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { selectCollection(v); }
        };
        mCollectionWrap.setOnClickListener(collSelectClick);
        view.findViewById(R.id.collectionTitleWrap).setOnClickListener(collSelectClick);
        view.findViewById(R.id.collectionTitle).setOnClickListener(collSelectClick);
        mCollectionCover.setOnClickListener(collSelectClick);
        mCollectionName.setOnClickListener(collSelectClick);

        mCover = (SimpleDraweeView) view.findViewById(R.id.cover);
        mCover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Cycle through the available media as cover
                if(mBookmark.getMedia().size()>0) {
                    // Moves to the next media item and wraps at the end. For example, with 3 items
                    // and coverId 2, pos becomes 3 and is reset to 0.
                    int pos = mBookmark.getCoverId()+1;
                    if(pos>=mBookmark.getMedia().size()) pos = 0;
                    mBookmark.setCoverId(pos);
                    mCover.setImageURI(Uri.parse(ApiClient.makeThumb(mBookmark.getMedia().get(mBookmark.getCoverId()).getLink())));
                }
            }
        });

        mTags = (MultiAutoCompleteTextView)view.findViewById(R.id.tags);
        // The comma tokenizer completes each comma-separated tag on its own, and a threshold of 1
        // starts suggesting after the first character.
        mTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        mTags.setThreshold(1);
        mTags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) mTags.showDropDown();
            }
        });
        // Returning false lets the touch still reach the field's default handling, such as placing
        // the cursor, after the dropdown is shown.
        mTags.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTags.showDropDown();
                return false;
            }
        });

        // Tag suggestions load separately from the bookmark. Each item's "_id" string becomes one
        // suggestion, and a JSON error still sets an adapter holding the tags read so far.
        ApiClient.get("tags", null, new ApiClient.callback()
        {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject json)
            {
                ArrayList<String> tags	= new ArrayList<String>();
                try {
                    if(json.has("items")) {
                        JSONArray items = json.getJSONArray("items");
                        for(int i=0; i<items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            tags.add(item.getString("_id"));
                        }
                    }
                } catch( JSONException e ) {
                }

                ArrayAdapter<String> mTagsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, tags);
                mTags.setAdapter(mTagsAdapter);
            }
            @Override
            public void onFailure() { ApiClient.onFailure(); }
        }
        );

        // A share launch ignores the "cId" extra and uses the remembered last_collection_id. A
        // default of -1 is not positive, so in that case SetFormData leaves the bookmark's own
        // collection in place.
        firedFromIntent = Intent.ACTION_SEND.equals(getIntent().getAction());
        IntentCollectionId = bundle.getInt("cId", 0);
        if(firedFromIntent) {
            IntentCollectionId = sPref.getInt("last_collection_id", -1);
        }
        url = Helpers.isURL(bundle.getString(Intent.EXTRA_TEXT, ""));
        // The form loads only after the login check calls back. A non-empty URL takes priority
        // over an id.
        Helpers.checkLogin(this, new SimpleCallback() {
            @Override
            public void onDone() {
                if (!url.equals("")) {
                    // The shared subject is written first. SetFormData fills the title from the
                    // bookmark only when the field is still empty, so the subject wins.
                    mTitle.setText(bundle.getString(Intent.EXTRA_SUBJECT, ""));
                    standartParseUrl();
                } else if (id > 0) {
                    loading.setVisibility(View.VISIBLE);
                    ApiClient.get("raindrop/" + Integer.toString(id), null, new ApiClient.callback() {
                        public void onSuccess(final int statusCode, final Header[] headers, final JSONObject json) {
                            try {
                                if (json.has("item")) {
                                    mBookmark = Helpers.ObjectToBookmark(json.getJSONObject("item"), IntentCollectionId);
                                    SetFormData();
                                }
                            } catch (final JSONException e) { }
                            // The form is shown even when the response has no item or the JSON
                            // fails to parse.
                            showWrap();
                        }

                        @Override
                        public void onFailure() {
                            ApiClient.onFailure();
                        }
                    });
                }
            }
            @Override
            public void onDone(String result) {}
        });

        // On API 21 and above the exit slides toward the bottom, and the system bar backgrounds
        // are excluded so they stay in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideExitTransition = new Slide(Gravity.BOTTOM);
            slideExitTransition.excludeTarget(android.R.id.navigationBarBackground, true);
            slideExitTransition.excludeTarget(android.R.id.statusBarBackground, true);

            getWindow().setExitTransition( slideExitTransition );
        }
    }

    /**
     * Fades the form in and hides the loading view. It is called from the load and save callbacks.
     */
    static void showWrap () {
        Animation mWrapAnim = AnimationUtils.loadAnimation(activity, R.anim.abc_fade_in);
        mWrapAnim.reset();
        wrap.setAnimation(mWrapAnim);
        mWrapAnim.start();
        loading.setVisibility(View.GONE);
    }

    private void standartParseUrl()
    {
        loading.setVisibility(View.VISIBLE);

        // The URL is percent-encoded because it is sent as a query parameter of the parse request.
        ApiClient.get ("parse?url="+EncodingUtil.encodeURIComponent(url), null, new ApiClient.callback() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json.has("item")) {
                        JSONObject item = json.getJSONObject("item");
                        // Writes the shared URL into the item as "link" before conversion,
                        // replacing any link the parser returned.
                        item.put("link", url);
                        mBookmark = Helpers.ObjectToBookmark(item, IntentCollectionId);
                    } else {
                        // With no item an empty Bookmark is used, and SetFormData then takes its
                        // domain from the URL's host.
                        mBookmark = new Bookmark();
                    }
                    SetFormData();
                } catch (JSONException e) { }
                showWrap();
            }

            @Override
            public void onFailure() {
                ApiClient.onFailure();
            }
        });
    }

    /**
     * Copies mBookmark into the form. The second spinner entry matches the bookmark's type, so an
     * existing image or video keeps its type. Only new bookmarks (id <= 0) get a type-specific save
     * label.
     */
    private void SetFormData ()
    {
        if(mBookmark.getDomain().equals("")) {
            mBookmark.setDomain(Helpers.getHost(url));
        }
        mWindowLabel.setText((mBookmark.getId() > 0 ? R.string.raindropEdit : R.string.newBookmark));
        mType.setSelection(0);

        final ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.link));
        list.add(getResources().getString(R.string.article));
        // Defaults to "article" so that, for "link" or any other type, the second spinner entry
        // still means article.
        suggestedType = "article";

        if(mBookmark.getType().equals("article"))
        {
            suggestedType = "article";
            if(mBookmark.getId() <= 0) mSave.setText(getResources().getString(R.string.save) + " "+getResources().getString(R.string.article));
        }
        else if(mBookmark.getType().equals("image"))
        {
            // The "article" entry at index 1 is replaced. For an image the list becomes [link,
            // image] and suggestedType is "image".
            list.remove(1);
            list.add(getResources().getString(R.string.image));
            suggestedType = "image";
            if(mBookmark.getId() <= 0) mSave.setText(getResources().getString(R.string.save) + " "+getResources().getString(R.string.image));
        }
        else if(mBookmark.getType().equals("video"))
        {
            list.remove(1);
            list.add(getResources().getString(R.string.video));
            suggestedType = "video";
            if(mBookmark.getId() <= 0) mSave.setText(getResources().getString(R.string.save) + " "+getResources().getString(R.string.video));
        }

        ArrayAdapter<String> mTypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
        mType.setAdapter(mTypeAdapter);
        // Every type except "link" selects index 1; for example, "video" selects the video entry.
        mType.setSelection(mBookmark.getType().equals("link") ? 0 : 1);

        if(mBookmark.getMedia().size()>0) {
            mCover.setImageURI(Uri.parse(ApiClient.makeThumb(mBookmark.getMedia().get(mBookmark.getCoverId()).getLink())));
        }

        // A positive preset collection, from the "cId" extra or the remembered last collection,
        // overrides the bookmark's own.
        if(IntentCollectionId > 0)
            mBookmark.setCollectionId(IntentCollectionId);

        // Positive ids fetch the collection's title and cover. -99 gets the defaultCollection__99
        // label with the trash icon, and any other value, including 0, is replaced by -1 with the
        // inbox icon.
        if(mBookmark.getCollectionId() > 0)
        {
            ApiClient.get("collection/"+Integer.toString(mBookmark.getCollectionId()), null, new ApiClient.callback() {
                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final JSONObject json) {
                            try {
                                if (json.has("item")) {
                                    JSONObject item = json.getJSONObject("item");
                                    mCollectionName.setText(item.getString("title"));
                                    if (item.has("cover")) {
                                        // The cover is a JSON array; only its first entry is
                                        // shown.
                                        mCollectionCover.setImageURI(Uri.parse(ApiClient.fixURL(item.getJSONArray("cover").getString(0))));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void onFailure() {
                            ApiClient.onFailure();
                        }
                    }
            );
        } else if(mBookmark.getCollectionId() == -99) {
            mCollectionName.setText(R.string.defaultCollection__99);
            mCollectionCover.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_trash));
        } else {
            mBookmark.setCollectionId(-1);
            mCollectionName.setText(R.string.defaultCollection__1);
            mCollectionCover.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_inbox));
        }

        // Fills the title in order: text already typed or shared, then the bookmark's title, then
        // the domain with its first letter upper-cased and the rest lower-cased, so "GitHub.com"
        // becomes "Github.com".
        if(mTitle.getText().toString().equals("")) mTitle.setText(mBookmark.getTitle());
        if(mTitle.getText().toString().equals(""))
        {
            String mDomainTitle = mBookmark.getDomain().substring(0, 1).toUpperCase() + mBookmark.getDomain().substring(1).toLowerCase();
            mTitle.setText(mDomainTitle);
        }

        mExcerpt.setText(mBookmark.getExcerpt());
        // Tags are joined with ", ", which handleSave splits back on commas.
        mTags.setText(TextUtils.join(", ", mBookmark.getTags()));

        // Remove is offered only when the activity was opened with an existing raindrop id.
        if(id > 0)
            mRemove.setVisibility(View.VISIBLE);
        else
            mRemove.setVisibility(View.GONE);
    }

    /**
     * Opens the collection picker with request code 1, marking the current collection as active.
     * The choice arrives in onActivityResult.
     */
    public static void selectCollection(View v)
    {
        Intent intent = new Intent(activity, CollectionPickerActivity.class);
        Bundle args = new Bundle();
        args.putInt("activeId", mBookmark.getCollectionId());
        args.putString("activeType", "collection");
        intent.putExtras(args);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A null result leaves the current collection unchanged. Any result that carries data is
        // treated as a picker result, whatever its request code.
        if(data!=null) {
            mBookmark.setCollectionId(data.getIntExtra("collection_id", 0));
            mCollectionName.setText(data.getStringExtra("collection_title"));
            // An empty cover string clears the collection image instead of loading one.
            if(!data.getStringExtra("collection_cover").equals("")) {
                mCollectionCover.setImageURI(Uri.parse(ApiClient.fixURL(data.getStringExtra("collection_cover"))));
            } else {
                mCollectionCover.setImageURI((Uri) null);
            }
        }
    }

    /**
     * Copies the form into mBookmark and sends it. Spinner position 0 saves "link", and any other
     * position saves suggestedType. It always returns true, including when an empty title stops
     * the save with a message.
     */
    public boolean handleSave()
    {
        mBookmark.setTitle(mTitle.getText().toString().trim());
        mBookmark.setExcerpt(mExcerpt.getText().toString().trim());
        if (mType.getSelectedItemPosition() == 0)
            mBookmark.setType("link");
        else
            mBookmark.setType(suggestedType);

        String strTags = mTags.getText().toString().trim();
        if(! strTags.equals(""))
        {
            // For example, "news, tech," splits into ["news", " tech"], which trims to ["news",
            // "tech"]. An empty tag field leaves the bookmark's existing tags unchanged.
            String[] separated = strTags.split(",");
            for(int i=0; i<separated.length; i++)
                separated[i] = separated[i].trim();
            mBookmark.setTags(separated);
        }

        if(mBookmark.getTitle().equals(""))
        {
            Snackbar.make(view, R.string.server6, Snackbar.LENGTH_SHORT).show();
            return true;
        }

        // The loading view stays up until afterSave either finishes the activity or calls
        // showWrap.
        loading.setVisibility(View.VISIBLE);
        ApiClient.callback afterSave = new ApiClient.callback()
        {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject json)
            {
                try {
                    if (!json.getBoolean("result")) {
                        Snackbar.make(view, R.string.saveError, Snackbar.LENGTH_SHORT).show();
                        showWrap();
                    } else {
                        Snackbar.make(view, R.string.saveSuccess, Snackbar.LENGTH_SHORT).show();
                        // A normal launch updates Home's list in place for an existing bookmark,
                        // or adds the item returned by the server. A share launch instead stores
                        // the collection id so that the next share starts in the same collection.
                        if(!firedFromIntent)
                        {
                            if(mBookmark.getId() > 0) {
                                Home.updateBookmark(mBookmark);
                            } else {
                                Home.addBookmark(Helpers.ObjectToBookmark(json.getJSONObject("item"), mBookmark.getCollectionId()));
                            }
                            finish();
                            afterClose();
                        } else {
                            final SharedPreferences.Editor ed = sPref.edit();
                            ed.putInt("last_collection_id", mBookmark.getCollectionId());
                            ed.commit();
                            finish();
                            afterClose();
                        }
                    }
                } catch (final JSONException e) {
                    // Shows the form again, as a false result does, because the loading view was
                    // made visible before the request.
                    Snackbar.make(view, R.string.saveError, Snackbar.LENGTH_SHORT).show();
                    showWrap();
                }
            }
            @Override
            public void onFailure() { ApiClient.onFailure(); }
        };

        // Sent alongside the save with only the bookmark id. Its response is ignored, and the two
        // requests are not ordered against each other.
        RequestParams coverParams = new RequestParams();
        coverParams.put("id", mBookmark.getId());
        ApiClient.create("prepareCover", coverParams, new ApiClient.callback()
        {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject json) { }
            @Override
            public void onFailure() { ApiClient.onFailure(); }
        });

        // An existing raindrop is updated with getParams(true); a new one is created with
        // getParams(false).
        if(mBookmark.getId() > 0)
        {
            ApiClient.update("raindrop/"+Integer.toString(mBookmark.getId()), mBookmark.getParams(true), afterSave);
        }
        else
        {
            ApiClient.create("raindrop", mBookmark.getParams(false), afterSave);
        }
        return true;
    }

    public boolean handleRemove()
    {
        // On completion only ViewActivity's activity is finished; this activity stays open. Any
        // exception raised while finishing it is ignored.
        Helpers.removeBookmark(activity, mBookmark.getId(), new SimpleCallback() {
            @Override
            public void onDone() {
                try {
                    ViewActivity.activity.finish();
                } catch (Exception e) { }
            }

            @Override
            public void onDone(String result) {

            }
        });
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Analytics start and stop are reported in matching lifecycle callbacks.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        afterClose();
    }

    public void afterClose()
    {
        // Zero for both animations turns off the transition that would otherwise run after finish
        // or back.
        overridePendingTransition( 0 , 0 );
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with Calligraphy so that its fonts apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition( 0 , 0 );
    }

    /**
     * Supplies one page per media item of mBookmark, each a CoverPageFragments page for that
     * item's link. The count is read from mBookmark at the moment it is asked for.
     */
    private class CoverPagerAdapter extends FragmentPagerAdapter
    {
        public CoverPagerAdapter(final FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position)
        {
            final String link = mBookmark.getMedia().get(position).getLink();
            return CoverPageFragments.newInstance(link);
        }

        @Override
        public int getCount()
        {
            return mBookmark.getMedia().size();
        }
    }
}
