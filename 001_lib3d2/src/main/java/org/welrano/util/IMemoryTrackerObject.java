package org.welrano.util;

/**
 * Marks an object whose memory use a memory tracker reports.
 */
public interface IMemoryTrackerObject {
}
