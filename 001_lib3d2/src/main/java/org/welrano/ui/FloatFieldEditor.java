/*
 * Edits a float preference as text. Text passes only if, once trimmed, it parses as a float within
 * min and max, both included; loading and resetting write the stored float back with a fixed
 * number of decimals.
 */
package org.welrano.ui;

import java.util.Locale;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Preference field editor for a float within a range, shown with a fixed number of decimals.
 */
public class FloatFieldEditor extends StringFieldEditor {
	private final float min;
	private final float max;
	private final int decimals;

	/**
	 * @param decimals
	 *            number of digits shown after the decimal point
	 */
	public FloatFieldEditor(String name, String labelText, Composite parent, float min, float max, int decimals) {
		super(name, labelText, parent);
		this.min = min;
		this.max = max;
		this.decimals = decimals;
		setEmptyStringAllowed(false);
		// The range in the message is formatted like the field, e.g. min 0, max 1 and 2 decimals
		// give "between 0.00 and 1.00".
		setErrorMessage("Value must be a number between " + format(min) + " and " + format(max));
	}

	@Override
	protected boolean checkState() {
		try {
			float value = Float.parseFloat(getStringValue().trim());
			// "NaN" parses but fails both comparisons, so it is refused.
			if (value >= min && value <= max) {
				clearErrorMessage();
				return true;
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		showErrorMessage();
		return false;
	}

	@Override
	protected void doLoad() {
		if (getTextControl() != null)
			getTextControl().setText(format(getPreferenceStore().getFloat(getPreferenceName())));
	}

	@Override
	protected void doLoadDefault() {
		if (getTextControl() != null)
			getTextControl().setText(format(getPreferenceStore().getDefaultFloat(getPreferenceName())));
		// Setting the text alone does not recheck it, so this call checks the default text and
		// reports the change.
		valueChanged();
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), Float.parseFloat(getStringValue().trim()));
	}

	private String format(float value) {
		// Locale.ROOT keeps '.' as the decimal separator, which Float.parseFloat reads back; e.g.
		// 2 decimals turn 0.5f into "0.50".
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}
}
