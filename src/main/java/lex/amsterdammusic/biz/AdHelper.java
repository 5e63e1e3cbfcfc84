/*
 * Keeps the screens' ad calls working while showing nothing: loading empties and hides the given
 * box, a null box is ignored, and refresh does nothing.
 */
package lex.amsterdammusic.biz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ads. The ad box stays
 * empty and gone.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
