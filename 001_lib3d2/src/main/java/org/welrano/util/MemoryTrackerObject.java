package org.welrano.util;

/**
 * Base of tracked objects; each gets a process-wide unique id.
 */
public class MemoryTrackerObject implements IMemoryTrackerObject {

	private final long objectID = ClassUtilities.getNewObjectID();

	public long getObjectID() {
		return objectID;
	}
}
