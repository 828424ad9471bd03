package org.welrano.editors;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Base of read-only editors of workspace files. init reads the file through deserializeModel,
 * before createPartControl runs; the editor is never dirty and cannot save.
 */
public abstract class AbstractFileEditorRO extends EditorPart {
	/**
	 * Reads the model of the file.
	 */
	public abstract void deserializeModel(IFile file, IProgressMonitor monitor) throws IOException;

	/**
	 * Accepts a workspace file input, or a file system input (File > Open File...) of a file that is
	 * also in the workspace.
	 * 
	 * @throws PartInitException
	 *             if the input is no workspace file or the file cannot be read
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
		IFile file = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
		if (file == null && input instanceof IURIEditorInput) {
			for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(((IURIEditorInput) input).getURI())) {
				if (f.exists()) {
					file = f;
					break;
				}
			}
		}
		if (file == null)
			throw new PartInitException(input.getName() + " is not a file in the workspace.");
		try {
			deserializeModel(file, new NullProgressMonitor());
		} catch (IOException e) {
			throw new PartInitException("Cannot read " + file.getFullPath() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}
}
