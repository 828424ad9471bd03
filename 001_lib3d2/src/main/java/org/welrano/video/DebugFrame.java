package org.welrano.video;

/**
 * A window showing the frames of a render host while debugging. Render hosts only hold a field
 * for one; none opens it.
 */
public class DebugFrame {
}
