package org.welrano.rcp;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Theme colours, taken from the display's system colours. Callable from any thread.
 */
public class ColorRegistry {
	public static RGB getBackgroundColor() {
		return system(SWT.COLOR_WIDGET_BACKGROUND);
	}

	public static RGB getText1Color() {
		return system(SWT.COLOR_WIDGET_FOREGROUND);
	}

	public static RGB getText2Color() {
		return system(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
	}

	public static RGB getBorderColor() {
		return system(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	}

	/**
	 * Halfway between text and background.
	 */
	public static RGB getForeground3Color() {
		return mix(getText1Color(), getBackgroundColor());
	}

	/**
	 * Halfway between selection and background.
	 */
	public static RGB getHoverColor() {
		return mix(getPressColor(), getBackgroundColor());
	}

	public static RGB getPressColor() {
		return system(SWT.COLOR_LIST_SELECTION);
	}

	/**
	 * @return whether the workbench theme is a dark one or, without a theme setting, whether the
	 *         system uses a dark theme
	 */
	public static boolean isDarkTheme() {
		String theme = Platform.isRunning()
				? Platform.getPreferencesService().getString("org.eclipse.e4.ui.css.swt.theme", "themeid", "", null) : "";
		return theme.isEmpty() ? Display.isSystemDarkTheme() : theme.contains("dark");
	}

	/**
	 * Colours need no disposal.
	 */
	public static Color getSWTColor(int r, int g, int b) {
		return new Color(r, g, b);
	}

	private static RGB system(final int id) {
		final Display display = Display.getDefault();
		final RGB[] rgb = new RGB[1];
		display.syncExec(() -> rgb[0] = display.getSystemColor(id).getRGB());
		return rgb[0];
	}

	private static RGB mix(RGB a, RGB b) {
		return new RGB((a.red + b.red) / 2, (a.green + b.green) / 2, (a.blue + b.blue) / 2);
	}
}
