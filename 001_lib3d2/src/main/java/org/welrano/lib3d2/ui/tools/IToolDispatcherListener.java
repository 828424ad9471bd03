package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolOptionRow;

/**
 * Notified about the whole tool list, about all options of one tool, or about a single option.
 */
public interface IToolDispatcherListener
{
	/**
	 * Called when the list of registered tools of a tool dispatcher changed.
	 * @param newTools An array with all tools of the dispatcher
	 */
	void toolsChanged(ITool[] newTools);

	/**
	 * Called when the options of a tool changed.
	 * @param whichTool The tool whose options changed
	 */
	void toolOptionsChanged(ITool whichTool);

	/**
	 * Called when a single option of a tool changed.
	 * @param whichTool The tool that owns the option
	 * @param option The option that changed
	 */
	void toolOptionChanged(ITool whichTool, IToolOptionRow option);
}
