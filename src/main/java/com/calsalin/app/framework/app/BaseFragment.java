/*
 * Keeps the host activity between onAttach and onDetach, and null otherwise, for subclasses to
 * use.
 */
package com.calsalin.app.framework.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	protected Activity hostActivity;

	public void onAttach(Activity act) {
		super.onAttach(act);
		this.hostActivity = act;

	}

	public void onDetach() {
		super.onDetach();
		this.hostActivity = null;

	}
}
