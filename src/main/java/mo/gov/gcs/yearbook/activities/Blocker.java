/*
 * Screen with no interaction that reads a byte language code from its intent, applies its locale
 * as the app configuration, and stores it both in preferences and on the application object. It
 * then finishes at once with result 0. resolveIntent must run before the later steps because they
 * all read target.
 */
package mo.gov.gcs.yearbook.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.utils.Preference;
import mo.gov.gcs.yearbook.utils.SimpleLog;

public class Blocker extends Activity {

	private AppContext _appCtx;

	private byte target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStack();
	}

	private void initStack() {
		setupView();
		resolveIntent();
		setupConfiguration();
		storePreference();
		didSwap();
	}

	private void setupView() {
		setContentView(R.layout.activity_blocker);
		_appCtx = (AppContext) getApplication();
	}

	private void resolveIntent() {
		// If the extra is missing, target becomes I18N_NONE, and that value is passed to
		// getLocaleByI18n like any other.
		target = getIntent().getByteExtra(AppConfig.INTENT_I18N, AppConfig.I18N_NONE);
		SimpleLog.mark("Language to be set to: " + AppContext.getLocaleByI18n(target).getLanguage());
	}

	private void setupConfiguration() {
		Configuration newConf = new Configuration();
		newConf.locale = AppContext.getLocaleByI18n(target);

		_appCtx.setUserConfiguration(newConf);
	}

	private void storePreference() {
		Preference.storeLocale(this, AppContext.getLocaleByI18n(target));
		_appCtx.setI18n(target);
	}

	private void didSwap() {
		// AppInit carries on with startup only when this result code is 0.
		setResult(0);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
