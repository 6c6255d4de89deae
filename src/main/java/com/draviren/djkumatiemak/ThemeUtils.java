package com.draviren.djkumatiemak;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the app's themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at; 0 when none. */
	public static int resolveAttr(Context context,int attr) {
		TypedValue value=new TypedValue();
		return context.getTheme().resolveAttribute(attr,value,true)?value.resourceId:0;
	}

	/** The colour an attribute of the context's theme holds. */
	public static int resolveColor(Context context,int attr) {
		TypedValue value=new TypedValue();
		// Black when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr,value,true)?value.data:Color.BLACK;
	}

	/** A theme made of the style. */
	public static Resources.Theme getThemeResource(Context context,int style) {
		Resources.Theme theme=context.getResources().newTheme();
		// With force true, the style's values replace any the theme already holds.
		theme.applyStyle(style,true);
		return theme;
	}

	/** The theme's colour for text. */
	public static int getThemeColor(Resources.Theme theme) {
		return color(theme,android.R.attr.textColorPrimary,Color.BLACK);
	}

	/** The colour half way between the given one and the theme's background colour: the dimmed form of it. */
	public static int blendWith(Resources.Theme theme,int color) {
		// The background is the theme's colorPrimary, gray when absent. Each channel is averaged:
		// white 0xFFFFFFFF with a black background gives 0xFF7F7F7F.
		int background=color(theme,android.R.attr.colorPrimary,Color.GRAY);
		return Color.argb((Color.alpha(color)+Color.alpha(background))/2,(Color.red(color)+Color.red(background))/2,
				(Color.green(color)+Color.green(background))/2,(Color.blue(color)+Color.blue(background))/2);
	}

	private static int color(Resources.Theme theme,int attr,int fallback) {
		TypedArray values=theme.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0,fallback);
		} finally {
			// Recycled in finally so the array goes back to its pool even when getColor throws.
			values.recycle();
		}
	}
}
