/*
 * Dispatcher without an undo context that shows tool cursors on one given onscreen canvas.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DOnscreen;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.graphics.Cursor;

public class BasicToolDispatcher extends AbstractToolDispatcher<IUndoContext> {

	private C3DOnscreen canvas;

	public BasicToolDispatcher(C3DOnscreen canvas) {
		super(null);
		this.canvas = canvas;
	}

	@Override
	protected void setViewCursor(Cursor cursor) {
		canvas.setCursor(cursor);
	}
}
