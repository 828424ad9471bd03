package org.welrano.ui.hid;

/**
 * Marks a control that makes itself the camera navigation target of {@link HIDTargetManager}
 * (on pointer enter or focus) and resets it again (on focus loss or disposal).
 */
public interface ITargetSwitcher {
}
