package com.draviren.djkumatiemak;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The base of the app's screens: sets the screen's content view, runs its action bar (title,
 * colours, the up button towards a parent screen) and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {
	/** How long after the screen shows that the delayed ad load runs. */
	private static final long AD_DELAY_MILLIS=3000;

	/**
	 * The handler runs on the main looper, so the delayed ad load always runs on the UI thread.
	 */
	private final Handler handler=new Handler(Looper.getMainLooper());
	/**
	 * This one Runnable is both posted and removed, so onPause cancels exactly what onResume
	 * posted.
	 */
	private final Runnable delayedAdLoad=new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Finds out whether a screen's parent screen can be opened. */
	public static class ParentChecker {
		/** True when one of the screen's parent classes is an activity of this app. */
		public boolean isReachable(AndromoActivity activity,String tag) {
			PackageManager packageManager=activity.getPackageManager();
			// Stops at the first parent the package manager knows. An empty array gives false.
			for (String className:activity.getParentClassNamesArray()) {
				try {
					// Throws NameNotFoundException when the class is not an activity of this app's
					// package.
					packageManager.getActivityInfo(new ComponentName(activity,className),0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					Log.d(tag,"No parent screen "+className);
				}
			}
			return false;
		}
	}

	/** The views of the track-info layout, in the order showTrackInfoTexts takes their texts. */
	private static final int[] TRACK_INFO_TEXTS={R.id.title_text,R.id.artist_text,R.id.album_text,R.id.year_text,R.id.shoutcast_text,R.id.description_text};

	/** Shows title, artist, album, year, stream figures and description in a track-info view, once there is one. */
	static void showTrackInfoTexts(View trackInfoView,String... texts) {
		if (trackInfoView==null) return;
		// texts needs at least six entries, in TRACK_INFO_TEXTS order, or it throws
		// ArrayIndexOutOfBoundsException. A view the layout lacks is skipped.
		for (int i=0;i<TRACK_INFO_TEXTS.length;i++) {
			TextView textView=(TextView)trackInfoView.findViewById(TRACK_INFO_TEXTS[i]);
			if (textView!=null) textView.setText(texts[i]);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** The class names of the screens this one goes up to. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** A detail screen shows the up button when its parent can be reached. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** True when the screen colours the status bar with the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The toolbar's colour (-1 when it has none) and the colour of text on it. */
	protected void onToolbarSwatchReady(int swatchColor,int textColor) {
	}

	/** Runs a while after the screen shows, to load an ad late. */
	public void onDelayedAdLoad() {
	}

	/** What the screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// This is final, so screens keep their state through
		// onRetainCustomNonConfigurationInstance instead.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar=getActionBar();
		if (actionBar!=null) {
			if (!isToolbarEnabled()) actionBar.hide();
			// The base isParentReachable is false, so the up button shows only where a screen
			// overrides both hooks.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
		}
	}

	/** The toolbar's colours are known once the screen has set up its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int swatch=ThemeUtils.resolveColor(this,R.attr.colorPrimary);
			if (getHandleCustomWindowColor()) getWindow().setStatusBarColor(swatch);
			// A swatch with luminance under 0.5 counts as dark and gets white text; otherwise the
			// text is black.
			boolean dark=Color.luminance(swatch)<0.5f;
			onToolbarSwatchReady(swatch,dark?Color.WHITE:Color.BLACK);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume posts a fresh load. A pause within 3000 ms cancels it, so the ad loads only
		// after the screen has shown that long.
		handler.postDelayed(delayedAdLoad,AD_DELAY_MILLIS);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause, so no ad load fires on a paused screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	public void setToolbarTitle(int titleId) {
		ActionBar actionBar=getActionBar();
		// Without an action bar, the window title is set instead.
		if (actionBar!=null) actionBar.setTitle(titleId);
		else setTitle(titleId);
	}

	/** The screen has inflated its menu; the base adds no items of its own, whatever the flag asks. */
	public boolean onCreateOptionsMenu(MenuInflater inflater,Menu menu,boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up on a detail screen finishes it and returns to whatever started it, not to a named
		// parent class.
		if (item.getItemId()==android.R.id.home && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
