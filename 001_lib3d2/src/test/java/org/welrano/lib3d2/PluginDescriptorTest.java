package org.welrano.lib3d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.welrano.lib3d2.units.IC3DRenderUnitFactory;
import org.welrano.ui.hid.ITool;
import org.eclipse.core.commands.IHandler;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle's plugin.xml and texts, read as files of the module (the working directory of the
 * tests).
 */
public class PluginDescriptorTest {

	/** The type a class contributed to each extension point must have. */
	private static final Map<String, Class<?>> TYPES = Map.of(
			"org.eclipse.ui.editors", IEditorPart.class,
			"org.eclipse.ui.preferencePages", IWorkbenchPreferencePage.class,
			"org.eclipse.ui.handlers", IHandler.class,
			"org.welrano.lib3d2.tool", ITool.class,
			"org.welrano.lib3d2.view3Dflag", C3DViewFlag.class,
			"org.welrano.lib3d2.renderUnitFactory", IC3DRenderUnitFactory.class,
			"org.eclipse.core.runtime.applications", IApplication.class);

	private static Document plugin() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
	}

	/**
	 * The registry and the workbench create each class with its public no-argument constructor.
	 */
	@Test
	public void contributedClassesAreConcreteAndOfTheirPointsType() throws Exception {
		NodeList elements = plugin().getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			if (!e.hasAttribute("class"))
				continue;
			Element extension = (Element) e.getParentNode();
			// an application's class sits one level deeper, in its run element
			if (!extension.hasAttribute("point"))
				extension = (Element) extension.getParentNode();
			String point = extension.getAttribute("point");
			Class<?> type = TYPES.get(point);
			assertNotNull("no type known for " + point, type);
			Class<?> c = Class.forName(e.getAttribute("class"), false, getClass().getClassLoader());
			assertTrue(c + " is no " + type, type.isAssignableFrom(c));
			assertFalse(c + " is abstract", Modifier.isAbstract(c.getModifiers()));
			assertTrue(c + " has no public constructor", Modifier.isPublic(c.getConstructor().getModifiers()));
		}
	}

	/**
	 * Handlers and key bindings name declared commands; pages name declared categories, and the
	 * bookmarks page has the id BookmarkMenu opens.
	 */
	@Test
	public void referencedIdsAreDeclared() throws Exception {
		Document doc = plugin();
		Set<String> commands = ids(doc, "command", "id"), pages = ids(doc, "page", "id");
		for (String id : ids(doc, "handler", "commandId"))
			assertTrue(id, commands.contains(id));
		for (String id : ids(doc, "key", "commandId"))
			assertTrue(id, commands.contains(id));
		for (String id : ids(doc, "page", "category"))
			assertTrue(id, pages.contains(id));
		assertTrue(pages.contains("org.welrano.lib3d2.preferences.view3DBookmarksPage"));
		assertEquals(ids(doc, "key", "sequence").size(), doc.getElementsByTagName("key").getLength());
	}

	private static Set<String> ids(Document doc, String tag, String attribute) {
		Set<String> ids = new HashSet<>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			String id = ((Element) nodes.item(i)).getAttribute(attribute);
			if (!id.isEmpty())
				ids.add(id);
		}
		return ids;
	}

	/**
	 * Every I18N constant has a text that MessageFormat accepts (value(args) and the head-up display
	 * format it). The enum is read without initializing it: outside OSGi its bundle is not found.
	 */
	@Test
	public void everyI18NKeyHasAText() throws Exception {
		Properties texts = new Properties();
		try (InputStream in = new FileInputStream("OSGI-INF/l10n/I18N.properties")) {
			texts.load(in);
		}
		int keys = 0;
		for (Field f : Class.forName("org.welrano.lib3d2.I18N", false, getClass().getClassLoader()).getDeclaredFields()) {
			if (!f.isEnumConstant())
				continue;
			keys++;
			String text = texts.getProperty(f.getName());
			assertNotNull("no text for " + f.getName(), text);
			new MessageFormat(text);
		}
		// the rest name the camera state's fields in the inspector
		for (Field f : org.welrano.lib3d2.state.C3DCameraState.class.getDeclaredFields())
			if (f.getName().startsWith("F_")) {
				f.setAccessible(true);
				keys++;
				assertNotNull("no text for " + f.get(null), texts.getProperty((String) f.get(null)));
			}
		assertEquals(keys, texts.size());
	}
}
