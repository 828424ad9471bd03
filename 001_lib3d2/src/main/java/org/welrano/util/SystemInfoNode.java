package org.welrano.util;

/**
 * Named entry of the system information tree. A node lists its own children through
 * {@link #getChildren(Object)}, the way a tree content provider does; this base node has none.
 */
public class SystemInfoNode {

	protected final SystemInfoNode parent;
	protected final String name;

	/**
	 * @param parent
	 *            the enclosing node, or null for a node registered under a path of
	 *            {@link SystemInfoTree}
	 */
	public SystemInfoNode(SystemInfoNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * @return the children of element; subclasses answer for themselves and pass other elements
	 *         on to this method
	 */
	public Object[] getChildren(Object element) {
		return new Object[0];
	}

	@Override
	public String toString() {
		return name;
	}
}
