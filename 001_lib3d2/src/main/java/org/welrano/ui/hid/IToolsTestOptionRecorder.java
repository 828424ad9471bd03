package org.welrano.ui.hid;

/**
 * Base of recorders that follow tool dispatching for tool tests.
 */
public interface IToolsTestOptionRecorder {
}
