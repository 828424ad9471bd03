/*
 * Keeps a float length constraint for one tool, where NaN means no constraint, and passes every
 * change on to the tool through IConstrainedLengthProvider. One lazily built ToolOptionRow lets
 * the UI type a value as text, toggle the constraint on (taking the tool's current length) or off
 * (NaN), and read back the shown value and toggle state.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.IToolOptionRow;
import org.welrano.ui.hid.ToolOptionRow;

/**
 * Provides a tool option row through which a length constraint of a tool can be
 * entered, toggled and reset.
 */
public class ConstrainedLengthToolOption
{
	private IConstrainedLengthProvider tool = null;
	private float lengthConstraint = Float.NaN;
	private ToolOptionRow toolOption = null;

	public ConstrainedLengthToolOption(final IConstrainedLengthProvider tool)
	{
		this.tool = tool;
	}

	public boolean setLengthConstraint(float val)
	{
		// Float.compare treats NaN as equal to NaN, so turning off a constraint that is already
		// off returns false without calling the tool; a plain == never matches NaN.
		if (0 == Float.compare(val, lengthConstraint))
			return false;

		lengthConstraint = val;
		tool.setConstrainableLength(val);
		return true;
	}

	//may be used to view current length constraint from tool implementations
	public final boolean hasLengthConstraint()
	{
		return !Float.isNaN(lengthConstraint);
	}

	public final float getLengthConstraint()
	{
		return lengthConstraint;
	}

	/**
	 * The row is built once; later calls return it and ignore the ids and tooltip passed in.
	 */
	public ToolOptionRow getLengthConstraintToolOption(final String toolID, final String id, final String tooltip)
	{
		if (toolOption != null)
			return toolOption;

		toolOption = new ToolOptionRow(toolID, id, tooltip)
		{
			@Override
			public void setStringValueImpl(String stringValue)
			{
				try {
					float f = Float.parseFloat(stringValue);
					setLengthConstraint(f);
				} catch (NumberFormatException e) {
					//do not do anything when parsing fails
				}
			}

			@Override
			public Float getValue()
			{
				return hasLengthConstraint() ? Float.valueOf(lengthConstraint) : Float.valueOf(tool.getConstrainableLength());
			}

			@Override
			public void setToggleValueImpl(boolean selected)
			{
				setLengthConstraint(selected ? tool.getConstrainableLength() : Float.NaN);
			}

			@Override
			public boolean getToggleValue()
			{
				return hasLengthConstraint();
			}

			@Override
			public boolean validate(String stringValue)
			{
				try {
					Float.parseFloat(stringValue);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}

			@Override
			public IToolOptionRow.Type getType()
			{
				return IToolOptionRow.Type.LENGTH_CONSTRAINT;
			}
		};
		return toolOption;
	}
}
