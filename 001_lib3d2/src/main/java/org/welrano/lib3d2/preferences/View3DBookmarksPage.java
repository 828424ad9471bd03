/*
 * Preference page that lists the bookmarks of the current preferences callback in a list field
 * editor and shows the selected one in an inspector below it. The list stored under PSL_STATES can
 * also hold camera names. parseString moves those into a hidden list, and createList appends them
 * back, so only bookmarks are shown but cameras are kept when the list is saved. Add, rename and
 * remove change the bookmark states at once, while performOk pushes the saved order into the
 * states and fires their change events. The page listens for post-store events on the bookmarks
 * and reloads the list.
 */
package org.welrano.lib3d2.preferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.welrano.collections.CollectionUtilities;
import org.welrano.inspectors.Inspector;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraStates;
import org.welrano.lib3d2.state.IC3DStateListener;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.Managed;
import org.welrano.ui.preferences.ListFieldEditor;
import org.welrano.ui.preferences.PreferencesUtilities;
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

public class View3DBookmarksPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IC3DStateListener
{
	C3DCameraStates<C3DBookmarks.Bookmark> states;
	
	final Managed<Inspector> inspector = new Managed<Inspector>();
	private ListFieldEditor listUI;
	
	/**
	 * Bound to whichever callback is current when the page is constructed.
	 */
	IC3DPreferencesCallback prefs = PreferenceConstants.getCurrentPrefs();

	
	public View3DBookmarksPage()
	{
		super(FLAT);
		states = prefs.getBookmarks();
		this.setPreferenceStore(prefs.getStore(this));
		this.setDescription(I18N.CONFIGURE_BOOKMARKS.value());
		// Removed again in dispose; while registered, valuesChanged reloads the list each time the
		// bookmarks are stored.
		states.addPostStoreListener(this);
	}

	
	/**
	 * Shows a dialog asking for a bookmark name and returns null on cancel. The proposed name is
	 * shadow made unique by number against the existing bookmark names. The validator rejects
	 * empty names and names already in the bookmark list.
	 */
	public static String getNewBookmarkName(IC3DPreferencesCallback prefs, Shell shell, String shadow)
	{
		String shadowName = TextUtilities.makeUniqueByNumber(shadow,prefs.getBookmarks().getNames());
		InputDialog dlg = new InputDialog(shell, I18N.NEW_BOOKMARK.value(), I18N.BOOKMARK_NAME.value(), shadowName,
												  InputVerifiers.newValidator(new VerifyListener[] {
													InputVerifiers.nonEmpty(I18N.BOOKMARKS_MUST_HAVE_A_NAME.value()),
													InputVerifiers.isUnique(I18N.BOOKMARK_NAME_MUST_BE_UNIQUE.value(),prefs.getBookmarks().getNames())
												  }));
		return (dlg.open() == InputDialog.OK) ? dlg.getValue() : null;
	}


	public void createFieldEditors() {
		String[] names = PreferencesUtilities.getStringlist(getPreferenceStore(), C3DCameraStates.PSL_STATES);
		
		// The current stored list is written back as both value and default, so Restore Defaults
		// on this page keeps the current list.
		PreferencesUtilities.set(getPreferenceStore(), C3DCameraStates.PSL_STATES, names);
		PreferencesUtilities.setDefault(getPreferenceStore(), C3DCameraStates.PSL_STATES, names);

		
		listUI = new ListFieldEditor(C3DCameraStates.PSL_STATES,"",getFieldEditorParent()) {
			 
			// Camera names found in the stored list; filled by parseString and appended again by
			// createList so the page does not drop them when it writes the list.
			ArrayList<String> homes = new ArrayList<String>();
			
			@Override
			protected String createList(String[] items) {
				ArrayList<String> newitems = new ArrayList<String>();
				for(String c : items) {
					newitems.add(c);
				}
				CollectionUtilities.addAll(newitems, homes);
				return TextUtilities.pack(newitems.toArray(new String[newitems.size()]));
			}

			
			@Override
			protected String getNewInputObject(String predefined) {
				String name = getNewBookmarkName(prefs,getShell(),predefined);
				if (name != null) {
					// With a selection, the new bookmark copies the selected bookmark's values.
					if (list.getSelectionIndex() >= 0) {
						states.get(name).set(states.get(list.getSelection()[0]));
					} else {
						states.get(name);
					}
				}
				return name;
			}

			@Override
			protected String[] parseString(String str) {
				ArrayList<String> others = new ArrayList<String>();
				homes.clear();
				for(String name : TextUtilities.unpack(str)) {
					if(prefs.getCameras().hasState(name))
						homes.add(name);
					else
						others.add(name);
				}
				return others.toArray(new String[others.size()]);
			}

			@Override
			public void selectionChanged() {
				super.selectionChanged();
				if (inspector.get() != null) {
					// With nothing selected, the inspector is given CLEAR_INSPECTOR rather than
					// null.
					Object target = list.getSelectionIndex() >= 0 ? states.get(list.getSelection()[0]) : Inspector.CLEAR_INSPECTOR;
					inspector.get().setInput(target);
				}
			}

			@Override
			protected void changePressed() {
				// Renames in place: the list keeps the same index and selection, and the states
				// are renamed to match; cancelling the dialog changes nothing.
				int index = list.getSelectionIndex();
				if (index >= 0) {
					String oldName = list.getItem(index);
					String newName = getNewBookmarkName(prefs, getShell(), oldName);					
					if (newName != null) {
						list.remove(index);
						list.add(newName, index);
						list.setSelection(index);
						states.rename(oldName, newName);
					}
				}
			}

			@Override
			protected void addPressed() {
				// Marks the field as no longer presenting its default, so the list is written to
				// the store on OK instead of being reset to the default.
				setPresentsDefaultValue(false);
				// The selected name, or the localized new-bookmark text, seeds the proposed name.
				String input = getNewInputObject(list.getSelectionIndex() >= 0 ? list.getSelection()[0] : I18N.NEW_BOOKMARK_.value());
				if (input != null) {
					int index = list.getSelectionIndex();
					// Inserts after the selection, or at the top when none; e.g. a selection at
					// index 2 puts the new item at 3.
					index = index >= 0 ? index + 1 : 0;
					list.add(input, index);
					list.setSelection(index);
					// Called explicitly so the inspector switches to the new bookmark.
					selectionChanged();
				}
			}

			@Override
			protected String removePressed() {
				// The name returned by the list editor's removal is also removed from the states,
				// and that result is returned.
				String name = super.removePressed();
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
		// Selects the first entry once the controls exist; createFieldEditors runs inside
		// super.createContents, so this has to come after it.
		listUI.setSelection(0);
		return c;
	}
	

	public boolean performOk() {
		boolean ok = super.performOk();
		if(ok) {
			// The stored list order becomes the states' list. Each bookmark then fires
			// valuesChanged so its listeners see the saved values.
			states.set(Arrays.asList(PreferencesUtilities.getStringlist(getPreferenceStore(), C3DCameraStates.PSL_STATES)));
			for(C3DBookmarks.Bookmark b : states.getAll())
				b.fireValuesChanged();
		}
		return ok;
	}


	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public void valuesChanged(Object source) {
		// Reloads the list from the store whenever the bookmarks are stored.
		listUI.load();
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		states.removePostStoreStateListener(this);
	}
	
}
