/*
 * Holds resource paths for icons, used as keys with
 * ImageRegistry.getPluginImageDescriptor(Activator.ID, key). BookmarkMenu and FrameActions use
 * them this way for the home, bookmark and frame-all images. The constants are implicitly public,
 * static and final, so any class implementing or naming this interface can use them.
 */
package org.welrano.lib3d2.ui;

public interface IImageKeys {
    /**
     * Paths start with a slash and are looked up against the plugin given alongside, not the file
     * system.
     */
    String SM_GRID = "/icons/grid.png";
    
    String SM_AXES = "/icons/axes.png";
    
    String SM_COMPASS = "/icons/compass.png";

    String SM_WIREFRAME = "/icons/wireframe.png";
    
    String SM_BOUNDINGBOX = "/icons/boundingbox.png";

    String SM_SHADOWS = "/icons/shadows.png";

    String SM_SSAO = "/icons/ssao.png";

    String SM_SOLID = "/icons/solid.png";

    String SM_TEXTURE = "/icons/texture.png";

    String SM_TEXTURE_AND_WIRE = "/icons/texture_wireframe.png";

    String SM_LIGHT = "/icons/light.png";

    String SM_LENS = "/icons/lens.png";

    String SM_HOME = "/icons/home.png";

    String SM_INFO_DISPLAY = "/icons/info_display.png";
    
    String SM_NOSHADE = "/icons/noshade.png";

    /**
     * The keys mix .png and .svg files. The extension is part of the key, so changing an icon's
     * format means changing its constant.
     */
    String CAMERA_RESET = "/icons/CE-facadeWizard-resetCamera.svg";

    String SM_BOOKMARKS = "/icons/CE-sceneEditor-bookmark.svg";
    
    String WD_BOOKMARKS = "/icons/CE-inspector-bookmark.svg";

    String SM_PROPERTIES = "/icons/properties.png";
    
    String SM_FRAME_SELECTION = "/icons/CE-CGApreview-frameView.svg";
    
    String SM_FRAME_ALL = "/icons/frame_all.png";
    
    String SM_SNAPSHOT = "/icons/snapshot.png";
    
    String SM_COMPONENT_FACE = "/icons/CE-sceneEditor-face.svg";
    
    String SM_COMPONENT_EDGE = "/icons/CE-sceneEditor-edge.svg";
    
    String SM_COMPONENT_VERTEX = "/icons/CE-sceneEditor-vertex.svg";

    String WD_COMPONENT_FACE = "/icons/CE-inspector-face.svg";
    
    String WD_COMPONENT_EDGE = "/icons/CE-inspector-edge.svg";
    
    String WD_COMPONENT_VERTEX = "/icons/CE-inspector-vertex.svg";

    String SCALE = "/icons/scale.png";

    String TRANSLATE = "/icons/translate.png";

    String ROTATE = "/icons/rotate.png";

    String PIVOT = "/icons/pivot.png";

    String VIEW_VS = "/icons/vcs.png";

    /**
     * Keys prefixed ACTIONBAR_ mostly point into the /icons/actionbar folder. ACTIONBAR_CAMERA is
     * the exception.
     */
    String ACTIONBAR_BOOKMARK = "/icons/actionbar/CE-viewport-bookmark.svg";

    String ACTIONBAR_CAMERA_ARROW = "/icons/actionbar/CE-viewport-camera.svg";

    /**
     * Paired with ACTIONBAR_CAMERA_ARROW, which points into the actionbar folder instead.
     */
    String ACTIONBAR_CAMERA = "/icons/CE-facadeWizard-camera.svg";  //toolbar without arrow 
    
    String ACTIONBAR_VISIBILITY = "/icons/actionbar/CE-viewport-visibility.svg";

    String FACADE_WIZARD_FRAME_VIEW = "/icons/CE-facadeWizard-frameView.svg";
}
