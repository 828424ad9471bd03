package org.welrano.rcp.preferences;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A preference store kept with a resource: in the project scope of the resource's project (the
 * project's .settings folder), under the qualifier and, for a file or folder, a child node named
 * after its project-relative path with '/' replaced by ':'. Defaults go to the default scope.
 */
public class ResourcePreferencesStore extends ScopedPreferenceStore {
	public ResourcePreferencesStore(IResource resource, String qualifier) {
		super(new ProjectScope(resource.getProject()), resource.getType() == IResource.PROJECT ? qualifier
				: qualifier + "/" + resource.getProjectRelativePath().toString().replace('/', ':'));
	}
}
