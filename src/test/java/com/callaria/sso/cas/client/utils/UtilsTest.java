/*
 * Checks the ticket-to-session-id store and the XML path lookups. Blank keys are ignored on store
 * and give null on get and remove. XMLParserUtil paths start below the root element, so "a.b"
 * finds both b elements and "b" alone finds none; an index past the end gives the supplied
 * default. With "/" as the separator, "user.name" is a single element name, and getRootElements
 * lists only the root's children, not x's y.
 */
package com.callaria.sso.cas.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void storesGetsAndRemovesTheSessionIdOfATicketIgnoringBlankKeys() {
		// The calls are static, so these mappings stay for the rest of the JVM's tests.
		AcmSessionIdStorage.storeMapping("acm-1", "ST-1");
		AcmSessionIdStorage.storeMapping(" ", "ST-2");
		AcmSessionIdStorage.storeMapping("acm-3", "");
		assertEquals("acm-1", AcmSessionIdStorage.getAcmSessionIdByTickeId("ST-1"));
		assertNull(AcmSessionIdStorage.getAcmSessionIdByTickeId("ST-2"));
		assertNull(AcmSessionIdStorage.getAcmSessionIdByTickeId(""));
		assertEquals("acm-1", AcmSessionIdStorage.removeMapping("ST-1"));
		assertNull(AcmSessionIdStorage.getAcmSessionIdByTickeId("ST-1"));
		assertNull(AcmSessionIdStorage.removeMapping(" "));
	}

	@Test
	public void findsElementsByDottedPathWithAttributesAndText() throws Exception {
		XMLParserUtil xml = XMLParserUtil.parseXml(new StringReader(
				"<?xml version=\"1.0\"?><root><a><b k=\"v\">one</b><b>two</b></a></root>"));
		assertEquals(2, xml.getElements("a.b").size());
		assertNull(xml.getElements("b"));
		assertEquals("v", xml.getElementAttr("a.b", 0, "k"));
		assertEquals("none", xml.getElementAttr("a.b", 1, "k", "none"));
		assertEquals("two", xml.getElementText("a.b", 1));
		assertEquals("def", xml.getElementText("a.b", 2, "def"));
	}

	@Test
	public void listsTheRootElementsUnderAnotherSeparator() throws Exception {
		XMLParserUtil xml = XMLParserUtil.parseXml(new StringReader(
				"\n <principal><user.name>Alice</user.name><x><y/></x></principal>"), "/");
		Set<String> names = new HashSet<String>();
		for (Iterator i = xml.getRootElements().iterator(); i.hasNext();)
			names.add(((XMLParserUtil.Node) i.next()).namePath);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("user.name", "x")), names);
		assertEquals("Alice", xml.getElementText("user.name", 0));
	}
}
