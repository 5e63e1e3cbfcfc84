/*
 * Runs before any screen or service starts, so ConnectionChecker has its context from the start.
 */
package lex.amsterdammusic.biz;

import android.app.Application;

/**
 * Hands the application context to the helpers that need one without an activity.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectionChecker.init(this);
	}
}
