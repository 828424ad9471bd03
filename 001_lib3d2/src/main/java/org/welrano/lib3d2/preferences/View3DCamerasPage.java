/*
 * Preference page listing the camera states of the current preferences callback, with the selected
 * camera shown in an inspector. createFieldEditors adds any missing built-in default camera to the
 * stored list. The list shows pretty names while the store holds legacy names, and parseString and
 * createList convert between the two. Default cameras cannot be renamed or removed, and removing a
 * camera also removes the bookmarks taken from it. applyData lets a caller preselect a camera, and
 * performOk pushes the stored order into the camera states and fires their change events.
 */
package org.welrano.lib3d2.preferences;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.welrano.inspectors.Inspector;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraStates;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.Managed;
import org.welrano.ui.preferences.ListFieldEditor;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class View3DCamerasPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	C3DCameraStates<C3DCameras.Camera> states;
	C3DCameraStates<C3DBookmarks.Bookmark> bookmarkStates;
	
	final Managed<Inspector> inspector = new Managed<Inspector>();
	private ListFieldEditor listUI;
	/**
	 * Index selected when the contents are created; set by applyData and 0 otherwise.
	 */
	private int selection;
	
	IC3DPreferencesCallback prefs = PreferenceConstants.getCurrentPrefs();
	
	public View3DCamerasPage()
	{
		super(FLAT);
		states = prefs.getCameras();
		bookmarkStates = prefs.getBookmarks();
		this.setPreferenceStore(prefs.getStore(this));
		this.setDescription(I18N.CONFIGURE_CAMERAS.value());
		
	}

	
	/**
	 * Returns the entered camera name, or null on cancel. The names are split into reserved
	 * default names and the rest, so each kind of clash gets its own message. The proposed name is
	 * shadow made unique against both groups.
	 */
	public static String getNewCameraName(String[] names, Shell shell, String shadow)
	{
		//Prevent adding duplicates of reserved names.
		String[] reservedNames = C3DCameras.Defaults.getReservedNames();
		List<String> freeList = new LinkedList<String>();
		for(String name : names) if(!ArrayUtilities.containsEquals(reservedNames, name)) freeList.add(name);
		String[] freeNames = ArrayUtilities.toStringArray(freeList.toArray());
		
		String shadowName = TextUtilities.makeUniqueByNumber(shadow,(String[])ArrayUtilities.cat(reservedNames, freeNames));
		InputDialog dlg = new InputDialog(shell, I18N.NEW_CAMERA.value(), I18N.CAMERA_NAME.value(), shadowName,
												  InputVerifiers.newValidator(new VerifyListener[] {
													InputVerifiers.nonEmpty(I18N.CAMERA_MUST_HAVE_A_NAME.value()),
													InputVerifiers.isUnique(I18N.THIS_NAME_IS_RESERVED_FOR_DEFAULT_CAMERAS.value(),reservedNames),
													InputVerifiers.isUnique(I18N.CAMERA_NAME_MUST_BE_UNIQUE.value(),freeNames)
												  }));
		return (dlg.open() == InputDialog.OK) ? dlg.getValue() : null;
	}


	public void createFieldEditors() {
		String[] names = PreferencesUtilities.getStringlist(getPreferenceStore(), C3DCameraStates.PSL_STATES);
		
		//	When adding new defaults, add them if not already present (names _is an array_).
		for(C3DCameras.Defaults dc : C3DCameras.Defaults.valuesro())
			names = (String[])ArrayUtilities.addIfUniqueEquals(names, dc.name());
		
		// Written back as both value and default, so Restore Defaults keeps the built-in cameras
		// just added.
		PreferencesUtilities.set(getPreferenceStore(), C3DCameraStates.PSL_STATES, names);
		PreferencesUtilities.setDefault(getPreferenceStore(), C3DCameraStates.PSL_STATES, names);
		
		listUI = new ListFieldEditor(C3DCameraStates.PSL_STATES,"",getFieldEditorParent()) {
			
			@Override
			protected String createList(String[] items) {
				// Maps each shown name back to its legacy form before packing, the inverse of
				// parseString.
				String[] sitems = new String[items.length];
				for(int i = 0; i < items.length; i++)
					sitems[i] = C3DCameras.Defaults.toLegacyName(items[i]);
				return TextUtilities.pack(sitems);
			}

			
			@Override
			protected String getNewInputObject(String shadow) {
				String name = getNewCameraName(prefs.getCameras().getNames(),getShell(),shadow);
				if (name != null) {
					if (list.getSelectionIndex() >= 0) {
						// The new camera copies the selected one; the selection holds a pretty
						// name, so it is mapped to the legacy name first.
						states.get(name).set(states.get(C3DCameras.Defaults.toLegacyName(list.getSelection()[0])));
					} else {
						states.get(name);
					}
				}
				return name;
			}

			@Override
			protected String[] parseString(String str) {
				String[] sts = TextUtilities.unpack(str);
				String[] pns = new String[sts.length];
				for(int i = 0; i < sts.length; i++)
					pns[i] = C3DCameras.Defaults.toPrettyName(sts[i]);
				return pns;
			}

			@Override
			public void selectionChanged() {
				super.selectionChanged();
				int index = list.getSelectionIndex();
				// on becomes true when any selected item is a default camera's pretty name, which
				// disables rename and remove for that selection.
				boolean on = false;
				for(String item : list.getSelection())
					for(C3DCameras.Defaults dc : C3DCameras.Defaults.valuesro()) 
						if(dc.getPrettyName().equals(item)) 
							on = true;
				removeButton.setEnabled(index >= 0 && !on);
				changeButton.setEnabled(index >= 0 && !on);
				if(index >= 0) {
					inspector.get().setInput(states.get(C3DCameras.Defaults.toLegacyName(list.getSelection()[0])));
				}
			}

			@Override
			protected void changePressed() {
				int index = list.getSelectionIndex();
				if (index >= 0) {
					String oldPrettyName = list.getItem(index);
					String newPrettyName = getNewCameraName(prefs.getCameras().getNames(),getShell(), oldPrettyName);					
					if (newPrettyName != null) {
						list.remove(index);
						list.add(newPrettyName, index);
						list.setSelection(index);
						// The states are renamed with the names as shown in the list, and
						// bookmarks for which isFrom holds with the renamed camera are stored
						// again.
						states.rename(oldPrettyName, newPrettyName);
						C3DCameras.Camera c = states.get(newPrettyName);
						for(C3DBookmarks.Bookmark b : bookmarkStates.getAll())
							if(b.isFrom(c)) b.storeIfHasParent();
					}
				}
			}

			@Override
			protected String removePressed() {
				// Removes the bookmark of the same name and every bookmark taken from this camera.
				// The camera is fetched before it leaves the states so that isFrom can still be
				// tested against it.
				String name = super.removePressed();
				bookmarkStates.remove(name);
				C3DCameras.Camera c = states.get(name);
				for(C3DBookmarks.Bookmark b : bookmarkStates.getAll())
					if(b.isFrom(c)) bookmarkStates.remove(b.getName());
				return states.remove(name);
			}

		};

		addField(listUI);
				
		// A flat page gives each call a new parent without a layout: the inspector's needs one.
		Composite inspectorParent = getFieldEditorParent();
		inspectorParent.setLayout(new GridLayout(2, false));
		inspector.set(new Inspector(inspectorParent,SWT.NONE));
		inspector.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

	}
	

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		// applyData may run before the controls exist, so the remembered selection is applied here
		// as well.
		listUI.setSelection(selection);
		return c;
	}

	
	public boolean performOk() {
		boolean ok = super.performOk();
		if(ok) {
			states.set(Arrays.asList(PreferencesUtilities.getStringlist(getPreferenceStore(), C3DCameraStates.PSL_STATES)));
			for(C3DCameras.Camera c : states.getAll())
				c.fireValuesChanged();
		}
		return ok;
	}
	
	
	@Override
	public void applyData(Object data) {
		// Counts cameras until one has the same name; e.g. cameras A, B, C and data named B give
		// 1. With no match the count ends at the number of cameras, and data that is not a camera
		// selects 0.
		selection = 0;
		if(data instanceof C3DCameras.Camera) {
			String name = ((C3DCameras.Camera)data).getName();
			for(C3DCameras.Camera c : states.getAll())
				if(c.getName().equals(name))
					break;
				else
					selection++;
		}
		// listUI stays null until createFieldEditors has run; in that case createContents applies
		// the selection later.
		if(listUI != null)
			listUI.setSelection(selection);
	}
	
	
	@Override
	public void init(IWorkbench workbench) {
		//Initialization is done in the constructor.
	}
}
