/*
 * Node that applies its color with a given alpha to its children and skips the whole subtree when
 * alpha is zero or below.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;

public final class C3DAlpha extends C3DINode {

    private C3DColor color;
    private float alpha;

    public C3DAlpha(C3DColor color, float alpha) {
    	super("alpha");
        this.alpha = alpha;
        this.color = color;
    }

    public C3DAlpha(C3DColor color, float alpha, C3DNode... children) {
    	super("alpha");
        this.alpha = alpha;
        this.color = color;
        add(children);
    }

    public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
        // Without a color, or with alpha at or below zero, no state is built and null is returned.
        if (alpha > 0 && color != null) {
            return color.iStateColor4(alpha,context.getRenderer(), stateOld);
        }
        return null;
    }

    @Override
    protected void render(final GL4 gl, final C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
        // This check, not the one in preRender, is what hides the children: with alpha 0 they are
        // never rendered.
        if (alpha > 0) {
        	super.render(gl, context, matstack, stateOld);
        }
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setColor(C3DColor color) {
        this.color = color;
    }

}
