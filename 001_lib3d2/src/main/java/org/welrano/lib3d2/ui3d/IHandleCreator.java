/*
 * Declares a single callback that fills a caller-supplied list with 3D handles for given mutable
 * objects and user data.
 */
package org.welrano.lib3d2.ui3d;

import java.util.List;
import java.util.Set;

import org.welrano.lib3d2.IC3DMutableObject;
import org.eclipse.core.commands.operations.IUndoContext;

public interface IHandleCreator<M extends IUndoContext>
{
	void create(M userData, Set<IC3DMutableObject> aligns, List<IUI3DHandle> destHandles, boolean empty);
}
