package org.welrano.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Outside OSGi, as the tests run.
 */
public class RcpTest {
	@Test
	public void idIsThePluginIdOfTheClassOutsideOSGi() {
		assertEquals("org.welrano.lib3d2", IDUtilities.id(org.welrano.lib3d2.Activator.class));
		// a class in a sub-package belongs to the plug-in of the nearest Activator
		assertEquals("org.welrano.lib3d2", IDUtilities.id(org.welrano.lib3d2.frameio.TextureIOFrameSource.class));
	}

	@Test
	public void registryIsEmptyWithoutPlatform() {
		assertTrue(new ExtensionRegistry<Object>("org.welrano.lib3d2", "tool").getRegistry().isEmpty());
	}
}
