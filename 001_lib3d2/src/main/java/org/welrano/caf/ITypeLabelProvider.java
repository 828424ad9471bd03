package org.welrano.caf;

/**
 * Names the type of an object for the user.
 */
public interface ITypeLabelProvider {

	/**
	 * Size of a type icon.
	 */
	enum ImageSize {
		SMALL_16x16
	}

	String getTypeLabel();
}
