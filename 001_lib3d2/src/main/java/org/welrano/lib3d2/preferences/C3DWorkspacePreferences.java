/*
 * Keeps 3D view preferences in workspace preference stores of one plugin, one per requested node
 * name, and forwards their changes to this object's listeners.
 */
package org.welrano.lib3d2.preferences;

import org.welrano.rcp.preferences.WorkspacePreferencesStore;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class C3DWorkspacePreferences extends C3DAbstractPreferences<WorkspacePreferencesStore> {
	
	private Plugin plugin;
	
	private IPropertyChangeListener listener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			firePropertyChangeEvent(event);
		}
	};
	
	public C3DWorkspacePreferences(Plugin plugin) {
		// The key is the bundle's symbolic name, so the per-context node becomes "c3d." plus that
		// name.
		super(plugin.getBundle().getSymbolicName());
		this.plugin = plugin;
	}
	
	@Override 
	protected WorkspacePreferencesStore allocStore(String node) {
		WorkspacePreferencesStore result = new WorkspacePreferencesStore(this.plugin, node);
		result.addPropertyChangeListener(this.listener);
		return result;
	}
}
