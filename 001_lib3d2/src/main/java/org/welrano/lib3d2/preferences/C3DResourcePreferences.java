/*
 * Keeps 3D view preferences on a workspace resource. Each store is a resource store for that
 * resource, using the requested node name as qualifier, and its changes are forwarded to this
 * object's listeners.
 */
package org.welrano.lib3d2.preferences;

import org.welrano.rcp.preferences.ResourcePreferencesStore;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class C3DResourcePreferences extends C3DAbstractPreferences<ResourcePreferencesStore> {
	
	private IResource resource;
	
	private IPropertyChangeListener listener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			firePropertyChangeEvent(event);
		}
	};
	
	public C3DResourcePreferences(IResource resource) {
		// Every instance has the key "resource", so the per-context store node is "c3d.resource".
		super("resource");
		this.resource = resource;
	}
	
	@Override
	protected ResourcePreferencesStore allocStore(String qualifier) {
		ResourcePreferencesStore result = new ResourcePreferencesStore(resource, qualifier);
		result.addPropertyChangeListener(listener);
		return result;
	}
}
