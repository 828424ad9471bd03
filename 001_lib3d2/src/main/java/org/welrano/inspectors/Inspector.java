package org.welrano.inspectors;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAdaptableObject;
import org.welrano.caf.IFixedListProvider;
import org.welrano.caf.IUpdater;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the properties of an {@link IAdaptableObject} as a label and an editor each, a group after
 * the other: a check box for a boolean, a list for an enum or a fixed list, a text field for the
 * rest. Hidden properties are left out. Editors follow their adapters: a value or enabled state
 * that changes elsewhere shows at once, and an edit is written through the adapter when a choice
 * is made or a text is confirmed with Enter or by leaving the field.
 */
public class Inspector extends Composite implements IUpdater {

	/**
	 * Input that empties the inspector.
	 */
	public static final Object CLEAR_INSPECTOR = new Object();

	private final Map<AbstractAdapter<?>, Editor> editors = new LinkedHashMap<AbstractAdapter<?>, Editor>();

	public Inspector(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		addDisposeListener(e -> unregister());
	}

	/**
	 * Shows input's properties; anything not adaptable, CLEAR_INSPECTOR included, shows nothing.
	 */
	public void setInput(Object input) {
		unregister();
		for (Control child : getChildren())
			child.dispose();
		if (input instanceof IAdaptableObject) {
			FieldInfo[][] groups = ((IAdaptableObject) input).getAdaptableGroups();
			for (int g = 0; g < groups.length; g++) {
				if (g > 0)
					new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				for (FieldInfo info : groups[g])
					if (!info.getFlags().has(Flags.Flag.HIDDEN))
						editors.put(info.getAdapter(), new Editor(info));
			}
		}
		for (Map.Entry<AbstractAdapter<?>, Editor> entry : editors.entrySet()) {
			entry.getKey().register(this);
			entry.getValue().refresh();
		}
		layout(true, true);
		// the parents make room for the new editors
		getShell().layout(new Control[] { this });
	}

	private void unregister() {
		for (AbstractAdapter<?> adapter : editors.keySet())
			adapter.unregister(this);
		editors.clear();
	}

	/**
	 * Refreshes the adapter's editor, on the display thread.
	 */
	@Override
	public void redraw(AbstractAdapter<?> adapter) {
		if (isDisposed())
			return;
		if (getDisplay().getThread() != Thread.currentThread()) {
			getDisplay().asyncExec(() -> redraw(adapter));
			return;
		}
		Editor editor = editors.get(adapter);
		if (editor != null)
			editor.refresh();
	}

	private final class Editor {

		private final FieldInfo info;
		private final Control control;
		private final Object[] choices;

		Editor(FieldInfo info) {
			this.info = info;
			Label label = new Label(Inspector.this, SWT.NONE);
			label.setText(I18Ncaf.t(info.getName()));
			if (info.getFlags().get(Flags.Flag.IMAGE) instanceof Image)
				label.setImage((Image) info.getFlags().get(Flags.Flag.IMAGE));
			Class<?> type = info.getType();
			IFixedListProvider list = (IFixedListProvider) info.getFlags().get(Flags.Flag.FIXED_LIST);
			if (type == boolean.class || type == Boolean.class) {
				choices = null;
				Button check = new Button(Inspector.this, SWT.CHECK);
				check.addListener(SWT.Selection, e -> write(() -> check.getSelection()));
				control = check;
			} else if (type.isEnum() || list != null) {
				choices = type.isEnum() ? type.getEnumConstants() : list.getItems();
				Combo combo = new Combo(Inspector.this, SWT.READ_ONLY | SWT.DROP_DOWN);
				combo.setItems(Arrays.stream(choices).map(c -> I18Ncaf.t(c.toString())).toArray(String[]::new));
				combo.addListener(SWT.Selection, e -> {
					if (combo.getSelectionIndex() >= 0)
						write(() -> type.isEnum() ? choices[combo.getSelectionIndex()] : combo.getText());
				});
				control = combo;
			} else {
				choices = null;
				Text text = new Text(Inspector.this, SWT.BORDER | (info.isReadOnly() ? SWT.READ_ONLY : SWT.NONE));
				text.addListener(SWT.DefaultSelection, e -> write(() -> parse(text.getText())));
				text.addListener(SWT.FocusOut, e -> {
					if (!text.getText().equals(show(info.getAdapter().get())))
						write(() -> parse(text.getText()));
				});
				control = text;
			}
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (!info.getTooltip().isEmpty()) {
				label.setToolTipText(I18Ncaf.t(info.getTooltip()));
				control.setToolTipText(I18Ncaf.t(info.getTooltip()));
			}
		}

		/**
		 * Reads the value first: a getter may change the enabled state while it runs.
		 */
		void refresh() {
			if (control.isDisposed())
				return;
			Object value = info.getAdapter().get();
			if (control instanceof Button)
				((Button) control).setSelection(Boolean.TRUE.equals(value));
			else if (control instanceof Combo)
				((Combo) control).select(Arrays.asList(choices).indexOf(value));
			else
				((Text) control).setText(show(value));
			control.setEnabled(info.getAdapter().isEnabled() && !info.isReadOnly());
		}

		private void write(Supplier<Object> value) {
			try {
				info.getAdapter().set(value.get());
			} catch (RuntimeException e) {
				// an unreadable or refused entry: the value kept shows again
			}
			refresh();
		}

		/**
		 * Times of day as hours:minutes, e.g. 13.75 as 13:45.
		 */
		private String show(Object value) {
			if (value instanceof Number && info.getFlags().has(Flags.Flag.TIME)) {
				int minutes = (int) Math.round(((Number) value).doubleValue() * 60);
				return String.format("%d:%02d", minutes / 60, minutes % 60);
			}
			return value == null ? "" : value.toString();
		}

		/**
		 * Numbers are clamped to the property's range, if it has one.
		 */
		private Object parse(String text) {
			Class<?> type = info.getType();
			if (!type.isPrimitive() && !Number.class.isAssignableFrom(type))
				return text;
			String[] hm = text.trim().split(":");
			double value = hm.length == 2 && info.getFlags().has(Flags.Flag.TIME) ? Integer.parseInt(hm[0].trim()) + Integer.parseInt(hm[1].trim()) / 60.0
					: Double.parseDouble(text.trim());
			return info.getMin() < info.getMax() ? Math.max(info.getMin(), Math.min(info.getMax(), value)) : value;
		}
	}
}
