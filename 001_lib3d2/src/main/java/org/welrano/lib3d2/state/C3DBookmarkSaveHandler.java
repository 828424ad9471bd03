/*
 * Writes the current camera of a shared bookmark menu into a numbered bookmark slot when a
 * bookmark command runs. setCurrentContext must supply the menu first; until then execute does
 * nothing, and any exception is logged rather than thrown.
 */
package org.welrano.lib3d2.state;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.ui.BookmarkMenu;
import org.welrano.rcp.Log;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class C3DBookmarkSaveHandler extends AbstractHandler {

	private final static Log log = Activator.getDefault().log;

	private static BookmarkMenu bmu = null;

	@Override
	public Object execute(final ExecutionEvent event) {

		try {

			if (bmu == null) {
				return null;
			}

			// The slot is read from the single character just past the bookmark prefix, so an id
			// ending in "3" gives slot 3. An id too short for that throws, and the error is logged
			// below.
			final String commandId = event.getCommand().getId();

			// the bookmark slot is the digit following the command id prefix
			final int slot = commandId.charAt("org.welrano.lib3d2.action.bookmark".length()) - '0';

			C3DBookmarks.Bookmark bookmark = bmu.get(slot);

			if (bookmark != null) {
				bookmark.set(bmu.getC3DContext().getCamera());
			}

		} catch (final Exception e) {
			log.severe("Error while assigning bookmark.", e);
		}

		return null;
	}

	public static void setCurrentContext(BookmarkMenu m) {
		bmu = m;
	}
}
