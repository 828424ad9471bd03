package org.welrano.rcp;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Error messages for the user.
 */
public class ErrorDialog {
	/**
	 * Callable from any thread: with a running workbench the message is shown later in an error
	 * dialog on the UI thread, otherwise it is printed to standard error.
	 */
	public static void showErrorDialog(final String message) {
		if (!PlatformUI.isWorkbenchRunning()) {
			System.err.println(message);
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> MessageDialog.openError(display.getActiveShell(), JFaceResources.getString("error"), message));
	}
}
