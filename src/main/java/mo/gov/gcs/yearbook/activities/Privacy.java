/*
 * First-run gate that shows the disclaimer and privacy texts until the user ticks the box and
 * accepts. Accepting stores the SP_KEY_INIT flag, and every later launch goes straight to
 * MainBoard. The texts come from Template records looked up by slug and are picked by the
 * application's current language code. Declining closes the screen without storing anything, so
 * the gate appears again on the next launch.
 */
package mo.gov.gcs.yearbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.Preference;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.ex.DbException;

public class Privacy extends Activity implements View.OnClickListener {

	private RelativeLayout rlHeadBarLeft, rlHeadBarRight;
	private LinearLayout llCheckBoxWrapper;
	private TextView tvHeadBarTitle, tvContentHeader, tvContentDisclaimer, tvContentDisclaimerTitle, tvContentPrivacy, tvContentPrivacyTitle;
	private Button btnNegative, btnPositive;
	private CheckBox cbConfirm;
	private AppContext appCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout is inflated and all views are looked up even when the screen is skipped at
		// once, because initVariables runs before the check.
		initVariables();

		// isInit is true while the accept flag has not been stored.
		if (isInit()) {
			initViews();
			init();
		} else {
			startApp();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_privacy_negative:
				finish();
				break;
			case R.id.btn_privacy_positive:
				// Accepting requires the box to be ticked; otherwise only a toast is shown.
				if(!cbConfirm.isChecked()) {
					Toast.makeText(this, getText(R.string.privacy_confirm_not_checked), Toast.LENGTH_LONG).show();
				} else {
					// The flag is stored before leaving, so a later launch skips this screen even
					// if startup is interrupted.
					afterInit();
					startApp();
				}
				break;
			// Tapping anywhere on the wrapper row toggles the box, not only the box itself.
			case R.id.ll_privacy_checkbox_wrapper:
				cbConfirm.toggle();
				break;
		}
	}

	private void initVariables() {
		appCtx = (AppContext) getApplicationContext();

		setContentView(R.layout.activity_privacy);

		rlHeadBarLeft = (RelativeLayout) findViewById(R.id.wrapper_head_bar_left);
		rlHeadBarRight = (RelativeLayout) findViewById(R.id.wrapper_head_bar_right);
		llCheckBoxWrapper = (LinearLayout) findViewById(R.id.ll_privacy_checkbox_wrapper);
		tvHeadBarTitle = (TextView) findViewById(R.id.tv_head_bar_title);
		tvContentHeader = (TextView) findViewById(R.id.tv_privacy_content_header);
		tvContentDisclaimer = (TextView) findViewById(R.id.tv_privacy_content_disclaimer);
		tvContentDisclaimerTitle = (TextView) findViewById(R.id.tv_privacy_content_disclaimer_title);
		tvContentPrivacy = (TextView) findViewById(R.id.tv_privacy_content_privacy);
		tvContentPrivacyTitle = (TextView) findViewById(R.id.tv_privacy_content_privacy_title);
		btnNegative = (Button) findViewById(R.id.btn_privacy_negative);
		btnPositive = (Button) findViewById(R.id.btn_privacy_positive);
		cbConfirm = (CheckBox) findViewById(R.id.cb_privacy_confirm);
	}

	private void initViews() {
		rlHeadBarLeft.setVisibility(View.GONE);
		rlHeadBarRight.setVisibility(View.GONE);

		llCheckBoxWrapper.setOnClickListener(this);
		btnNegative.setOnClickListener(this);
		btnPositive.setOnClickListener(this);
	}

	private void init() {
		tvContentHeader.setText(getText(R.string.privacy_content_title));

		// A DbException from any template lookup stops the remaining texts from being set; texts
		// already set stay in place.
		try {
			tvHeadBarTitle.setText(getString(R.string.app_name));
			tvContentDisclaimer.setText(getTextFromTemplate("Disclaimer"));

			SpannableString ssDisclaimer = new SpannableString(getString(R.string.option_disclaimer));
			// The underline covers the whole string, from index 0 to its length.
			ssDisclaimer.setSpan(new UnderlineSpan(), 0, ssDisclaimer.length(), 0);
			tvContentDisclaimerTitle.setText(ssDisclaimer);

			tvContentPrivacy.setText(getTextFromTemplate("privacy"));

			SpannableString ssPrivacyPolicy = new SpannableString(getTextFromTemplate("privacy-policy-title"));
			ssPrivacyPolicy.setSpan(new UnderlineSpan(), 0, ssPrivacyPolicy.length(), 0);
			tvContentPrivacyTitle.setText(ssPrivacyPolicy);

		} catch (DbException e) {
			SimpleLog.mark(e.getLocalizedMessage());
		}
	}

	private boolean isInit() {
		return !(Boolean) Preference.getPreference(this, Boolean.class, AppConfig.SP_KEY_INIT);
	}

	private void afterInit() {
		Preference.storePreference(this, AppConfig.SP_KEY_INIT, true);
	}

	/**
	 * finish removes this screen, so Back from MainBoard does not return to it.
	 */
	private void startApp() {
		SimpleLog.mark("App start.");
		appCtx.silenceFetch();
		startActivity(new Intent(this, MainBoard.class));
		finish();
	}

	/**
	 * Takes the first Template whose slug matches. It returns "" when no record exists or when the
	 * language code is none of EN, PT or ZH, for example I18N_NONE.
	 */
	private String getTextFromTemplate(String slug) throws DbException {
		Template template = Octopus.client().findFirstWith(Template.class, "slug", slug);

        if (template != null) {
            byte i18n = appCtx.getI18n();
            if (i18n == AppConfig.I18N_EN) {
                return template.getContentEn();
            } else if (i18n == AppConfig.I18N_PT) {
                return template.getContentPt();
            } else if (i18n == AppConfig.I18N_ZH) {
                return template.getContentZh();
            }
        }
        return "";
	}
}
