package org.welrano.rcp.preferences;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A preference store in the workspace (instance scope), in the node "node" under the plug-in's
 * node. Defaults go to the default scope, values to the workspace, saved with the workspace.
 */
public class WorkspacePreferencesStore extends ScopedPreferenceStore {
	public WorkspacePreferencesStore(Plugin plugin, String node) {
		super(InstanceScope.INSTANCE, plugin.getBundle().getSymbolicName() + "/" + node);
	}
}
