/*
 * Lets a component expose the Selector it works with.
 */
package org.welrano.lib3d2.ui.tools;

public interface ISelectorProvider
{
	public Selector getSelector();
}
