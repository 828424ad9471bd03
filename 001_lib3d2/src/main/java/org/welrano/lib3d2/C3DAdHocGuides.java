/*
 * Pool of 20 fixed guide slots under one shine-through node. Each slot holds a thick
 * active-coloured guide for the main line and a thin inactive-coloured one for the secondary line.
 * updateAdHocGuides fills the first slots from the given guides in order and hides the rest, so
 * the tree is built once and afterwards only shown, hidden and updated.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.attrib.C3DShineThrough;

public final class C3DAdHocGuides extends C3DINode {

	public static final int MAX_ADHOC_GUIDES = 20;

	public C3DAdHocGuides() {
		super("adHocGuides");

		C3DINode guidesNodes[] = new C3DINode[MAX_ADHOC_GUIDES];
		for (int i = 0; i < MAX_ADHOC_GUIDES; i++) {
			guidesNodes[i] = new C3DINode("guide");
			guidesNodes[i].add(
					new C3DAdHocGuide(true, C3DAdHocGuide.ADHOC_GUIDE_COLOR),
					new C3DAdHocGuide(false, C3DAdHocGuide.ADHOC_GUIDE_COLOR_INACTIVE));
			guidesNodes[i].enableRendering(false);
		}
		add(new C3DShineThrough(C3DAdHocGuide.ADHOC_GUIDE_SHINE_THROUGH))
				.add(guidesNodes);
	}

	private C3DINode getGuidesNode(int i) {
		// Relies on the constructor's layout: child 0 is the shine-through node, and its children
		// are the slots.
		return (C3DINode) ((C3DINode) getChild(0)).getChild(i);
	}

	public void updateAdHocGuides(C3DContext ctx, AdHocGuide[] adHocGuides) {
		assert (adHocGuides.length <= MAX_ADHOC_GUIDES);
		if (isDisposed())
			return;
		int i;
		for (i = 0; i < adHocGuides.length; i++) {
			AdHocGuide adHocGuide = adHocGuides[i];
			C3DINode node = getGuidesNode(i);
			C3DAdHocGuide guide;
			node.enableRendering(true);
			guide = (C3DAdHocGuide) node.getChild(0);
			// The snap colour replaces the colour of both lines with the context's highlight
			// colour.
			guide.set(adHocGuide.getMainLine(),
					adHocGuide.getUseSnapColor() ? ctx.highlightColor : C3DAdHocGuide.ADHOC_GUIDE_COLOR,
					adHocGuide.getMainFadeExtensionLength());
			guide = (C3DAdHocGuide) node.getChild(1);
			Line3Df secondaryLine = adHocGuide.getSecondaryLine();
			if (secondaryLine != null) {
				guide.set(secondaryLine,
						adHocGuide.getUseSnapColor() ? ctx.highlightColor : C3DAdHocGuide.ADHOC_GUIDE_COLOR_INACTIVE,
						adHocGuide.getSecondaryFadeExtensionLength());
				guide.enableRendering(true);
			} else {
				guide.enableRendering(false);
			}
		}
		// Hides slots left over from an earlier call that had more guides.
		for (; i < MAX_ADHOC_GUIDES; i++) {
			getGuidesNode(i).enableRendering(false);
		}
	}
}
