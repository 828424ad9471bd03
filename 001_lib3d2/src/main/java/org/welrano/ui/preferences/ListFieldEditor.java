package org.welrano.ui.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Field editor for a list of strings stored in one preference, with New, Edit and Remove buttons
 * beside the list. Subclasses convert between the preference string and the items (parseString,
 * createList) and ask for new items (getNewInputObject).
 */
public abstract class ListFieldEditor extends FieldEditor {
	protected List list;
	protected Button changeButton;
	protected Button removeButton;

	public ListFieldEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	/**
	 * @return the preference string for the items
	 */
	protected abstract String createList(String[] items);

	/**
	 * @return the items of the preference string
	 */
	protected abstract String[] parseString(String string);

	/**
	 * @param predefined
	 *            the suggested item
	 * @return the new item, or null if there is none (e.g. the user cancelled)
	 */
	protected abstract String getNewInputObject(String predefined);

	/**
	 * Inserts a new item below the selected one, or at the end when nothing is selected, and
	 * selects it.
	 */
	protected void addPressed() {
		setPresentsDefaultValue(false);
		int index = list.getSelectionIndex();
		String input = getNewInputObject(index >= 0 ? list.getItem(index) : "");
		if (input != null) {
			index = index >= 0 ? index + 1 : list.getItemCount();
			list.add(input, index);
			setSelection(index);
		}
	}

	/**
	 * Replaces the selected item by a new one based on it.
	 */
	protected void changePressed() {
		int index = list.getSelectionIndex();
		if (index < 0)
			return;
		setPresentsDefaultValue(false);
		String input = getNewInputObject(list.getItem(index));
		if (input != null) {
			list.setItem(index, input);
			setSelection(index);
		}
	}

	/**
	 * Removes the selected item and selects its neighbour.
	 * 
	 * @return the removed item, null if nothing was selected
	 */
	protected String removePressed() {
		int index = list.getSelectionIndex();
		if (index < 0)
			return null;
		setPresentsDefaultValue(false);
		String item = list.getItem(index);
		list.remove(index);
		setSelection(Math.min(index, list.getItemCount() - 1));
		return item;
	}

	/**
	 * Called when the selection changes: Edit and Remove are enabled while an item is selected.
	 */
	public void selectionChanged() {
		boolean selected = list.getSelectionIndex() >= 0;
		changeButton.setEnabled(selected);
		removeButton.setEnabled(selected);
	}

	/**
	 * Selects the item at index (nothing if index is out of range) and calls selectionChanged.
	 */
	public void setSelection(int index) {
		list.deselectAll();
		list.select(index);
		list.showSelection();
		selectionChanged();
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
		((GridData) list.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Control label = getLabelControl(parent);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1));
		list = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setFont(parent.getFont());
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numColumns - 1, 1));
		list.addListener(SWT.Selection, e -> selectionChanged());
		Composite buttons = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttons.setLayout(layout);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		Button addButton = createButton(buttons, JFaceResources.getString("ListEditor.add"));
		addButton.addListener(SWT.Selection, e -> addPressed());
		changeButton = createButton(buttons, "&Edit...");
		changeButton.addListener(SWT.Selection, e -> changePressed());
		removeButton = createButton(buttons, JFaceResources.getString("ListEditor.remove"));
		removeButton.addListener(SWT.Selection, e -> removePressed());
		selectionChanged();
	}

	private Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setFont(parent.getFont());
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	@Override
	protected void doLoad() {
		fill(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		fill(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	private void fill(String value) {
		list.removeAll();
		for (String item : parseString(value))
			list.add(item);
		selectionChanged();
	}

	@Override
	protected void doStore() {
		String value = createList(list.getItems());
		if (value != null)
			getPreferenceStore().setValue(getPreferenceName(), value);
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}
}
