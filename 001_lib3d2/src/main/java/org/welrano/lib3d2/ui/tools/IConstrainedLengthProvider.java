package org.welrano.lib3d2.ui.tools;

public interface IConstrainedLengthProvider
{
	/**
	 * Receives NaN when the constraint is turned off.
	 */
	public void setConstrainableLength(float lengthConstraint);
	//value used as the length constraint when the constraint is turned on
	public float getConstrainableLength();
}
