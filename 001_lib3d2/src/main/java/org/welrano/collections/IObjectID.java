package org.welrano.collections;

/**
 * An object with a numeric id that is unique within the running process.
 */
public interface IObjectID {

	long getObjectID();
}
