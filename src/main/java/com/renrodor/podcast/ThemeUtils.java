package com.renrodor.podcast;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id an attribute of the context's theme points at, 0 when it has none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** A theme made of the context's theme with the given style applied over it. */
	public static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour, the colour drawn over its backgrounds. */
	public static int getForegroundColor(Resources.Theme theme) {
		TypedValue value = new TypedValue();
		theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
		if(value.resourceId != 0)
			return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
		return value.data;
	}

	/** The colour an attribute of the context's theme gives, or the fallback. */
	public static int getColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true))
			return fallback;
		if(value.resourceId != 0)
			return context.getResources().getColor(value.resourceId, context.getTheme());
		return value.data;
	}
}
