package org.welrano.caf;

/**
 * An object whose {@link AdaptableField} properties inspectors show.
 */
public interface IAdaptableObject {

	/**
	 * The properties in the groups an inspector shows them; by default one group of all.
	 */
	default FieldInfo[][] getAdaptableGroups() {
		return new FieldInfo[][] { getFieldInfos() };
	}

	/**
	 * The named property, null if there is none.
	 */
	FieldInfo getFieldInfo(String name);

	/**
	 * All properties, in the order of their prefixes.
	 */
	FieldInfo[] getFieldInfos();

	String getLabel();

	AbstractAdapter<String> getLabelAdapter();

	/**
	 * Tells the updaters of every property that its value may have changed.
	 */
	void updateAll();
}
