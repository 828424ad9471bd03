package org.welrano.ui;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.welrano.io.FileFormats;

/**
 * Save dialogs remembering the last file chosen per purpose.
 */
public class FileSaveDialogs {
	private static final Preferences LAST_PATHS = Preferences.userNodeForPackage(FileSaveDialogs.class);

	/**
	 * Asks for a file to save to in a dialog with a file field, a Browse button opening the native
	 * save dialog, and the controls of the extension below. The proposed file is name in the
	 * folder of the last file chosen for pathKey (or defaultFolder, or the home folder), with the
	 * extension of that last file if it is one of the formats, else the first format's. A name
	 * without extension gets the proposed one; an existing file is only taken after the user agrees
	 * to replace it.
	 * 
	 * @param pathKey
	 *            key under which the chosen file is remembered
	 * @param defaultFolder
	 *            folder proposed when none is remembered; may be null
	 * @param formats
	 *            the extensions offered, without dot
	 * @param extension
	 *            adds controls to the dialog; may be null
	 * @return the chosen file, null if the user cancelled
	 */
	public static File saveAs(Shell shell, final String pathKey, String defaultFolder, String name, final String title,
			final FileFormats formats, final ICompositeExtension extension) {
		final String[] extensions = formats.getExtensions();
		String last = LAST_PATHS.get(pathKey, null);
		String folder = last != null ? new File(last).getParent()
				: defaultFolder != null ? defaultFolder : System.getProperty("user.home");
		final String proposedExtension = last != null && Arrays.asList(extensions).contains(extensionOf(last)) ? extensionOf(last)
				: extensions.length > 0 ? extensions[0] : "";
		final String proposed = new File(folder, proposedExtension.isEmpty() ? name : name + "." + proposedExtension).getPath();
		final File[] result = new File[1];
		Dialog dialog = new Dialog(shell) {
			private Text path;

			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(title);
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				Composite row = new Composite(area, SWT.NONE);
				row.setLayout(new GridLayout(3, false));
				row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				new Label(row, SWT.NONE).setText("File:");
				path = new Text(row, SWT.BORDER);
				path.setText(proposed);
				GridData pathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
				pathData.widthHint = convertWidthInCharsToPixels(60);
				path.setLayoutData(pathData);
				path.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(!path.getText().trim().isEmpty()));
				Button browse = new Button(row, SWT.PUSH);
				browse.setText(JFaceResources.getString("openBrowse"));
				browse.addListener(SWT.Selection, e -> browse());
				if (extension != null)
					extension.createContents(area);
				return area;
			}

			private void browse() {
				FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
				fd.setText(title);
				File current = new File(path.getText().trim());
				fd.setFilterPath(current.getParent());
				fd.setFileName(current.getName());
				fd.setFilterExtensions(Arrays.stream(extensions).map(x -> "*." + x).toArray(String[]::new));
				String chosen = fd.open();
				if (chosen != null)
					path.setText(chosen);
			}

			@Override
			protected void okPressed() {
				File file = new File(path.getText().trim());
				if (extensionOf(file.getName()).isEmpty() && !proposedExtension.isEmpty())
					file = new File(file.getPath() + "." + proposedExtension);
				if (file.exists() && !MessageDialog.openQuestion(getShell(), title,
						file.getPath() + " already exists. Do you want to replace it?"))
					return;
				result[0] = file;
				LAST_PATHS.put(pathKey, file.getAbsolutePath());
				super.okPressed();
			}
		};
		dialog.open();
		return result[0];
	}

	/**
	 * @return the part after the last dot of the file name, "" if there is none
	 */
	private static String extensionOf(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
