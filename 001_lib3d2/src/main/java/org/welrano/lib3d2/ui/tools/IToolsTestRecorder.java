package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DContext;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolsTestOptionRecorder;
import org.welrano.ui.hid.UIVector;

public interface IToolsTestRecorder extends IToolsTestOptionRecorder
{
	/**
	 *
	 * @param context
	 * @param actionType
	 * @param where
	 * @param options
	 * @param activeToolAtDispatch The ITool that was active at dispatch.
	 */
	public void startToolDispatch(C3DContext context, ITargetToolDispatcher.ToolAction actionType,
			UIVector where, ITarget.IToolOptions options, ITool activeToolAtDispatch);

	/**
	 * Counterpart of startToolDispatch. It marks the end of the dispatch that call opened.
	 */
	public void endToolDispatch();
}
