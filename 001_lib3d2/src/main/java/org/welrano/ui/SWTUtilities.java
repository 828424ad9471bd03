package org.welrano.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.welrano.swt.ImageRegistry;

/**
 * SWT helpers.
 */
public class SWTUtilities {
	/**
	 * Highlight colour of selected objects.
	 */
	public static final RGB SELECTION = new RGB(51, 153, 255);

	private static final Map<String, Cursor> cursors = new HashMap<String, Cursor>();

	/**
	 * Dispatches the display's pending events. Does nothing for a null display, i.e. off the UI
	 * thread when called with Display.getCurrent().
	 */
	public static void processPendingEvents(Display display) {
		if (display == null)
			return;
		while (display.readAndDispatch()) {
		}
	}

	/**
	 * @return the system cursor of the given SWT style, e.g. SWT.CURSOR_ARROW
	 */
	public static Cursor getCursor(int style) {
		return Display.getDefault().getSystemCursor(style);
	}

	/**
	 * @return the cursor made from a plug-in image (see ImageRegistry) with the given hotspot,
	 *         created once and shared; the arrow cursor if the image cannot be read
	 */
	public static synchronized Cursor getCursor(String pluginId, String path, int hotX, int hotY) {
		String key = pluginId + ":" + path + ":" + hotX + "," + hotY;
		Cursor cursor = cursors.get(key);
		if (cursor == null) {
			ImageData data;
			try {
				data = ImageRegistry.getPluginImageDescriptor(pluginId, path).getImageData(100);
			} catch (SWTException e) {
				// an image SWT cannot decode, e.g. SVG without SWT's SVG rasterizer fragment
				data = null;
			}
			cursor = data == null ? getCursor(SWT.CURSOR_ARROW) : new Cursor(Display.getDefault(), data, hotX, hotY);
			cursors.put(key, cursor);
		}
		return cursor;
	}

	/**
	 * Names the shell for SWTBot, which finds widgets by this key.
	 */
	public static void addSWTBotKey(Shell shell, String key) {
		shell.setData("org.eclipse.swtbot.widget.key", key);
	}

	/**
	 * @return an untyped event of the given type with the fields of the mouse event, e.g. to pass
	 *         it on to the listeners of another widget
	 */
	public static Event newEvent(MouseEvent me, int type) {
		Event e = new Event();
		e.type = type;
		e.widget = me.widget;
		e.display = me.display;
		e.time = me.time;
		e.data = me.data;
		e.x = me.x;
		e.y = me.y;
		e.button = me.button;
		e.stateMask = me.stateMask;
		e.count = me.count;
		return e;
	}

	/**
	 * Draws the button's image itself, centred, replacing it by the hover image while the pointer
	 * is over the button and by the pressed image while a mouse button is down. Null hover or
	 * pressed images fall back to the image.
	 */
	public static void addButtonPaintListener(final Button button, final Image image, final Image hover, final Image pressed) {
		final boolean[] state = new boolean[2]; // hovered, pressed
		button.addListener(SWT.MouseEnter, e -> { state[0] = true; button.redraw(); });
		button.addListener(SWT.MouseExit, e -> { state[0] = false; button.redraw(); });
		button.addListener(SWT.MouseDown, e -> { state[1] = true; button.redraw(); });
		button.addListener(SWT.MouseUp, e -> { state[1] = false; button.redraw(); });
		button.addPaintListener(e -> {
			Image i = state[1] && pressed != null ? pressed : state[0] && hover != null ? hover : image;
			Rectangle b = i.getBounds();
			Point size = button.getSize();
			e.gc.drawImage(i, (size.x - b.width) / 2, (size.y - b.height) / 2);
		});
	}
}
