package org.welrano.io;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Workspace resource helpers.
 */
public final class WorkspaceResources {

	private WorkspaceResources() {
	}

	/**
	 * @return the file in the local file system, or null if the resource has no local location
	 */
	public static File toFile(IFile file) {
		IPath location = file.getLocation();
		return location == null ? null : location.toFile();
	}
}
