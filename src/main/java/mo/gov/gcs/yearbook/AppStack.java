/*
 * Process-wide singleton stack of activities. insert pushes one; actPop pops whichever is on top,
 * not a chosen one, and finishes it; destory repeats actPop until the stack is empty.
 */
package mo.gov.gcs.yearbook;

import android.app.Activity;

import java.util.Stack;

public class AppStack {

	private static AppStack _sharedInstance = new AppStack();

	private Stack<Activity> _activityStack;

	private AppStack() {
		_activityStack = new Stack<Activity>();
	}

	public static AppStack sharedInstance() {
		return _sharedInstance;
	}

	public void insert(Activity act) {
		_activityStack.push(act);
	}

	public void actPop() {
		Activity act = _activityStack.pop();
		if (act != null) {
			act.finish();
		}
	}

	public void destory() {
		while (!_activityStack.isEmpty()) {
			actPop();
		}
	}
}
