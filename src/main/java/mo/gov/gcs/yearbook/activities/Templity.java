/*
 * Base activity that pushes itself onto AppStack when created and pops the top entry when
 * destroyed. While resumed it registers itself as the application's present context, and it clears
 * that on pause.
 */
package mo.gov.gcs.yearbook.activities;

import android.app.Activity;
import android.os.Bundle;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.AppStack;

public class Templity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStack.sharedInstance().insert(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AppContext) getApplication()).setPresentContext(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((AppContext) getApplication()).setPresentContext(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppStack.sharedInstance().actPop();
	}

}
