/*
 * Splash screen that first starts Blocker for a result so the stored language is applied, and only
 * when Blocker returns result code 0 does it build its layout and continue. It then shows a
 * bundled cover image for the current language, prepares the database and cache folder, starts a
 * background fetch on the application object, and fades the splash container in. When the fade
 * ends it asks the application object to check for updates. The order matters: _appCtx is set
 * before anything else uses it, and view and coverImageView exist only after initViews, which
 * startAnimation needs.
 */
package mo.gov.gcs.yearbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import mo.gov.gcs.yearbook.activities.Blocker;
import mo.gov.gcs.yearbook.utils.Caching;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.Preference;
import mo.gov.gcs.yearbook.utils.SimpleLog;

public class AppInit extends Activity {

	private AppContext _appCtx;

	private View view;

	/**
	 * The fade runs from half to full opacity over 2000 ms, so the update check starts about two
	 * seconds after init.
	 */
	private float ALPHA_FROM = 0.5f;
	private float ALPHA_TO = 1.0f;
	private int DURATION = 2000;

	private ImageView coverImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SimpleLog.mark("-----AppInit onCreate-----");

		initStack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Blocker calls setResult(0) before it finishes. Android also reports 0 when an activity
		// ends without setting a result, so that case continues here too. Views are built only
		// after Blocker has stored the locale and configuration.
		if (resultCode == 0) {
			initViews();
			init();
		}
	}

	/**
	 * initVariables must run first so _appCtx is set. setupLanguage hands control to Blocker, and
	 * the rest of startup waits for onActivityResult.
	 */
	private void initStack() {
		initVariables();
		setupLanguage();
	}

	private String getCoverUri() {
		Locale systemLocale = Preference.loadLocale(this);
		// The language code is lowercased using the locale itself; for example "PT" becomes "pt"
		// before it is mapped to a cover address.
		return AppContext.getCoverURI(systemLocale.getLanguage().toLowerCase(systemLocale));
	}

	private void initCover() {
		String coverUri = getCoverUri();
		SimpleLog.mark("cover url: " + coverUri);
		// OFFLINE means Picasso answers only from its own cache without touching the network, and
		// fetch only warms that cache without showing anything.
		Picasso.with(this)
				.load(coverUri)
				.networkPolicy(NetworkPolicy.OFFLINE)
				.fetch();
	}

	private void initVariables() {
		_appCtx = (AppContext) getApplication();
		_appCtx.setPresentContext(this);
	}

	private void initViews() {
		setContentView(R.layout.activity_app_init);
		view = findViewById(R.id.init_container);

		coverImageView = (ImageView) findViewById(R.id.bg_cover);

		Locale systemLocale = Preference.loadLocale(this);
		AssetManager assets = _appCtx.getAssets();

		try {
			// The asset name is built from the language, so "pt" opens "cover_pt.png". Any failure
			// is swallowed and leaves the image view empty.
			InputStream is = assets.open("cover_" + systemLocale.getLanguage().toLowerCase(systemLocale) + ".png");
			Bitmap btm = BitmapFactory.decodeStream(is);
			is.close();
			coverImageView.setImageBitmap(btm);

		} catch (Exception e) {
		}
	}

	/**
	 * If the disk cache file is missing, the cover comes from Picasso's offline cache; otherwise
	 * it comes from the file. Either way, cachingImage then reloads the address with the default
	 * network policy and writes a fresh copy to disk.
	 */
	private void loadImage() {

		File coverCacheFile = Caching.getDiskCacheFile(this, Preference.getCoverCacheName(this));
		SimpleLog.mark("Cache cover: " + coverCacheFile.getAbsolutePath());

		String coverUri = getCoverUri();

		if (!coverCacheFile.exists()) {
			SimpleLog.mark("Cache cover not exists");
			Picasso.with(this)
					.load(coverUri)
					.networkPolicy(NetworkPolicy.OFFLINE)
					.fit()
					.into(coverImageView);

			cachingImage(coverUri);
		} else {
			SimpleLog.mark("Cache cover exists");
			Picasso.with(this)
					.load(coverCacheFile)
					.fit()
					.into(coverImageView);

			cachingImage(coverUri);
		}
	}

	private void cachingImage(String coverUri) {
		Picasso.with(this)
				.load(coverUri)
				.into(new CacheCoverTarget(this));
	}

	private void init() {

		SimpleLog.mark("DB dirty? " + Preference.getPreference(this, Boolean.class, AppConfig.SP_KEY_DIRTY));

		doInitDB();

		_appCtx.silenceFetch();
		startAnimation();
	}

	/**
	 * initDB runs only while the dirty flag is false, but the cache folder, asset copy and
	 * postInitDB run on every launch. An IOException in one step skips the steps after it and is
	 * only logged.
	 */
	private void doInitDB() {
		try {
			if (!(Boolean) Preference.getPreference(this, Boolean.class, AppConfig.SP_KEY_DIRTY))
				_appCtx.initDB();
			LFS.createCacheFolder(_appCtx);
			_appCtx.copyImageFromAsset();
			_appCtx.postInitDB();
		} catch (IOException e) {
			SimpleLog.mark(e.getLocalizedMessage());
		}
	}

	public void startAnimation() {
		Animation animation = new AlphaAnimation(ALPHA_FROM, ALPHA_TO);
		animation.setDuration(DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The update check waits for the fade to end, not for init.
				checkUpdate();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	public void checkUpdate() {
		_appCtx.checkUpdate();
	}

	private void setupLanguage() {
		Locale systemLocale = Preference.loadLocale(this);
		Intent intent = new Intent(this, Blocker.class);
		// The extra is a byte language code that Blocker reads back with getByteExtra.
		intent.putExtra(AppConfig.INTENT_I18N, AppContext.getI18nByLanguage(systemLocale.getLanguage().toLowerCase(systemLocale)));
		this.startActivityForResult(intent, 0);
	}

	/**
	 * Picasso target that writes a loaded bitmap to one of two cache file names, taking whichever
	 * name is not recorded as the current one. This way the file loadImage may be showing is not
	 * overwritten mid-write. The name that was written is then recorded.
	 */
	private static class CacheCoverTarget implements Target {

		private Context context;

		public CacheCoverTarget(Context context) {
			this.context = context;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			try {
				String filename = AppConfig.APP_COVER_CACHE_NAME_NEXT;
				String currentCache = Preference.getCoverCacheName(context);

				// Example: if the stored name is NEXT, this write goes to CURRENT; if it is
				// CURRENT or anything else, the write goes to NEXT.
				if (currentCache.equals(filename)) {
					filename = AppConfig.APP_COVER_CACHE_NAME_CURRENT;
				}

				final File file = Caching.getDiskCacheFile(context, filename);
				final FileOutputStream out = new FileOutputStream(file);
				// JPEG at quality 80.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				out.close();

				// The name is recorded only after the write and close succeed, so a failed write
				// leaves the preference pointing at the previous intact file.
				Preference.setCoverCacheName(context, filename);
			} catch (IOException e) {
				SimpleLog.mark("Cache cover create new file error: ");
				Log.e(AppConfig.LOG_TAG, e.getLocalizedMessage());
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	}
}
