/*
 * Positions, scales and optionally turns the model-view matrix so that child geometry drawn
 * between preRender and postRender appears at a fixed point with a size set by the viewport
 * scalar. preRender pushes one matrix and postRender pops it, so the two calls must stay paired
 * around the children or the shared matrix stack goes out of balance. When screen orientation is
 * on, the camera's own rotation is applied after the scale, so the content turns with the camera.
 */
package org.welrano.lib3d2.trans;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIScalar;

public class C3DViewportScaled extends C3DINode {

    /**
     * Owned copy of the anchor point; setPosition copies into it with set rather than keeping the
     * caller's vector.
     */
    private Vector3Df position = new Vector3Df();
    private final UIScalar scaling;
    private boolean screenOriented = true;

    public C3DViewportScaled(UIScalar scaling, boolean isScreenOriented) {
        super("viewportScaled");
        this.scaling = scaling;
        this.screenOriented = isScreenOriented;
    }
    
    public void setPosition(Vector3Df pos){
        position.set(pos);
    }
    
    public void setScreenOriented(boolean screenOriented){
        this.screenOriented = screenOriented;
    }
    
    /**
     * transformation matrix
     */
    @Override
    public IRenderer.IImmutableState preRender(GL4 gl, C3DContext ctx, MatricesStack stack, IRenderer.IImmutableState state) {
        stack.getMv().pushMatrix();

        stack.getMv().translate(position.x(), position.y(), position.z());

        // The scale ratio is taken at the anchor position, so the same scalar gives a different
        // factor as the anchor moves relative to the camera.
        float viewportToRenderRatio =  ctx.mapViewportToRenderScale(position, scaling);
        // A single factor on all three axes keeps the child geometry's proportions.
        stack.getMv().scale(viewportToRenderRatio, viewportToRenderRatio, viewportToRenderRatio);
        if(screenOriented){
            // align with the camera rotation
            C3DRotateXYZ rotcam = ctx.getCamera().getRotate();
            // The camera angles are applied in z, y, x call order, and the fixed 90 turn about X
            // comes after them.
            stack.getMv().rotate(rotcam.z(), 0, 0, 1);
            stack.getMv().rotate(rotcam.y(), 0, 1, 0);
            stack.getMv().rotate(rotcam.x(), 1, 0, 0);
            
            stack.getMv().rotate(90, 1, 0, 0);
            
        }
        return null;
    }

    @Override
    public void postRender(GL4 gl, C3DContext ctx, MatricesStack stack, IRenderer.IImmutableState state) {
        // Pops exactly the matrix pushed in preRender.
        stack.getMv().popMatrix();
    }
    
}
