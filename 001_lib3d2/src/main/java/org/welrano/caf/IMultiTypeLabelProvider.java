package org.welrano.caf;

/**
 * A type label provider for objects that come in several types, each instance naming its own.
 */
public interface IMultiTypeLabelProvider extends ITypeLabelProvider {
}
