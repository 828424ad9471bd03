package org.welrano.util;

/**
 * System information entry with a fixed value, shown as "name: value".
 */
public class ConstSystemInfoLeaf extends SystemInfoNode {

	private final String value;

	public ConstSystemInfoLeaf(String name, String value) {
		super(null, name);
		this.value = value;
	}

	public ConstSystemInfoLeaf(String name, int value) {
		this(name, Integer.toString(value));
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
