/*
 * Sets up process-wide services when the app starts. It keeps static references to the application
 * and its context, and configures Universal Image Loader with its executors, timeouts and display
 * defaults. It also installs the default Calligraphy font and lazily builds one shared Analytics
 * tracker.
 */
package io.raindrop.raindropio;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class RaindropApplication extends Application
{

	/**
	 * Read once when the class loads. The system property overrides it, and the built-in default
	 * is used when the property is unset.
	 */
	public final static String BASE_URL = System.getProperty("api.baseUrl", "https://raindrop.io");

	private static RaindropApplication app;
    /**
     * Up to five network downloads run at once, while images found in the cache load on their own
     * single thread and never queue behind downloads.
     */
    Executor downloadExecutor = Executors.newFixedThreadPool(5);
    Executor cachedExecutor = Executors.newSingleThreadExecutor();

	private static Context context;

	@Override
	public void onCreate()
	{
        // Set before anything else so getTracker can use the application instance.
        app = this;
		super.onCreate();

		context = getApplicationContext();

        DisplayImageOptions ImageLoaderOptions = new DisplayImageOptions.Builder()
                .delayBeforeLoading(0)
                .showImageOnLoading(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .taskExecutor(downloadExecutor)
                .taskExecutorForCachedImages(cachedExecutor)
                .defaultDisplayImageOptions(ImageLoaderOptions)
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .build();
        ImageLoader.getInstance().init(config);

       CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
               .setDefaultFontPath("fonts/ProximaNova-Reg.otf")
               .setFontAttrId(R.attr.fontPath)
               .build()
       );
	}

	public static Context getAppContext() {
		return RaindropApplication.context;
	}

    public static Tracker ga;
    /**
     * synchronized ensures that concurrent first calls create only one tracker.
     */
    synchronized static Tracker getTracker() {
        if (ga == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            ga = analytics.newTracker(R.xml.global_tracker);
        }
        return ga;
    }
}
