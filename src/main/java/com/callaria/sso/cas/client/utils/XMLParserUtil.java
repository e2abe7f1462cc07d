/*
 * Parses an XML document with SAX into Node objects indexed by element path, then answers text and
 * attribute queries by path and position. While parsing, eleStack holds the open element names
 * used to build the path key, and nodeStack holds the open Nodes so that text and children attach
 * to the innermost one. Each Node is both appended to its path's list in nodes and added as a
 * named child of its parent. The document root gets no Node, so paths start below it. Instances
 * come from parseXml, which closes the reader when it finishes.
 */
package com.callaria.sso.cas.client.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 基于SAX实现的XML文档解析工具。
 * 
 * 已知问题：对于有可能在多个节点下重复出现的元素，无法区分具体对应的是哪一个。
 * 
 */
public class XMLParserUtil {
	private static final String DEFAULT_NODE_PATH_SEP = ".";

	/**
	 * Maps a path such as "a.b" to its Nodes in document order; the idx argument of the getters
	 * indexes into this list.
	 */
	private final Map nodes = new HashMap();

	/**
	 * Used both to build path keys and to recognise top-level paths, so changing it after parsing
	 * makes lookups disagree with the stored keys.
	 */
	private String nodePathSep = DEFAULT_NODE_PATH_SEP;

	private Stack eleStack = new Stack();

	private Stack nodeStack = new Stack();

	private DefaultHandler saxHandler = new DefaultHandler() {

		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			eleStack.push(qName);
			String key = getNodePath();
			// An empty key means the document root: it is pushed on eleStack only, so its
			// attributes and text are not kept and its children get no parent Node.
			if (key.length() == 0)
				return;

			List nodeList = (List) nodes.get(key);
			if (nodeList == null) {
				nodeList = new ArrayList();
				nodes.put(key, nodeList);
			}

			Node node = new Node(key, attributes);
			if (!nodeStack.isEmpty()) {
				Node parNode = (Node) nodeStack.peek();
				parNode.addChild(qName, node);
			}

			nodeList.add(node);
			nodeStack.push(node);
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (!nodeStack.isEmpty()) {
				Node n = (Node) nodeStack.peek();
				// SAX may deliver one text run in several chunks, so each trimmed chunk is
				// appended to the text already collected.
				if (n.content == null)
					n.content = trim(ch, start, length);
				else
					n.content += trim(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			eleStack.pop();
			// The guard matters when the root ends, since the root never pushed a Node.
			if (!nodeStack.isEmpty())
				nodeStack.pop();
		}

		// Strips whitespace at both ends but keeps a single newline in place of an edge that
		// contained one. "\n  abc \n" gives "\nabc\n" and "\n  " gives "\n". "a\n" gives "a",
		// because the right newline is kept only when at least two characters remain.
		private String trim(char[] buf, int start, int len) {
			int _start = start;
			int _end = start + len - 1;
			boolean lnFlag_l = false;
			for (; _start <= _end; _start++) {
				char c = buf[_start];
				if (c == '\n')
					lnFlag_l = true;
				else if (!Character.isWhitespace(c))
					break;
			}
			boolean lnFlag_r = false;
			for (; _end >= _start; _end--) {
				char c = buf[_end];
				if (c == '\n')
					lnFlag_r = true;
				else if (!Character.isWhitespace(c))
					break;
			}
			StringBuffer sb = new StringBuffer();
			if (lnFlag_l)
				sb.append('\n');
			sb.append(buf, _start, _end - _start + 1);
			if (lnFlag_r && _start < _end)
				sb.append('\n');
			return sb.toString();
		}
	};

	public void setNodePathSep(String nodePathSep) {
		this.nodePathSep = nodePathSep;
	}

	private String getNodePath() {
		StringBuffer sb = new StringBuffer();
		int n = eleStack.size();
		// Index 0 is the document root, so inside <r><a><b> the path is "a.b".
		for (int i = 1; i < n; i++) { // 跳过根节点
			if (i > 1)
				sb.append(nodePathSep);
			sb.append(eleStack.get(i));
		}
		return sb.toString();
	}

	/**
	 * Takes the first Node of every path without a separator, that is, the top-level children of
	 * the document root, in HashMap iteration order.
	 */
	public List getRootElements() {
		List l = new ArrayList();
		for (Iterator i = nodes.values().iterator(); i.hasNext();) {
			List ns = (List) i.next();
			Node n = (Node) ns.get(0);
			if (n.namePath.indexOf(nodePathSep) == -1)
				l.add(n);
		}
		return l;
	}

	/**
	 * Returns null for a path never seen; otherwise the internal list itself.
	 */
	public List getElements(String namePath) {
		return (List) nodes.get(namePath);
	}

	public String getElementText(String namePath, int idx) {
		Node n = getElementNode(namePath, idx);
		if (n == null)
			return null;
		return n.content;
	}

	public String getElementText(String namePath, int idx, String def) {
		String s = getElementText(namePath, idx);
		return s == null ? def : s;
	}

	public String getElementAttr(String namePath, int idx, String attrName) {
		Node n = getElementNode(namePath, idx);
		if (n == null)
			return null;
		return n.getAttr(attrName);
	}

	public String getElementAttr(String namePath, int idx, String attrName, String def) {
		String s = getElementAttr(namePath, idx, attrName);
		return s == null ? def : s;
	}

	private Node getElementNode(String namePath, int idx) {
		List l = getElements(namePath);
		// An unknown path or an idx past the end gives null, which the text and attribute getters
		// pass on or replace with their default.
		if (l == null || l.size() <= idx)
			return null;
		return (Node) l.get(idx);
	}

	/**
	 * 确保reader是markSupported()的; 且, <?xml ...>会在文档头部定义, 可以使用mark 1.
	 * 
	 * @param reader
	 * @return
	 * @throws Exception
	 */
	private static Reader refineReader(Reader reader) throws Exception {
		// Wrapping in BufferedReader guarantees that mark and reset work.
		if (!reader.markSupported())
			reader = new BufferedReader(reader);
		// 寻找第一个 var='<' 的字符, 到达流末尾时停止
		char XML_STARTS = '<';
		char c;
		int r;
		// Skips anything before the first '<', such as leading whitespace, and reset leaves the
		// reader positioned on that '<'. With no '<' at all, the loop stops at end of stream.
		do {
			reader.mark(1);
			r = reader.read();
			c = (char) r;
		} while (r != -1 && XML_STARTS != c);
		reader.reset();
		return reader;
	}

	public static XMLParserUtil parseXml(Reader reader, String nodePathSep)
			throws Exception {
		try {
			reader = refineReader(reader);
			XMLParserUtil xpu = new XMLParserUtil();
			xpu.nodePathSep = nodePathSep;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止加载外部实体与外部DTD
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(reader), xpu.saxHandler);
			return xpu;
		} finally {
			// Runs even when parsing fails, so the caller's reader is always closed.
			reader.close();
		}
	}

	public static XMLParserUtil parseXml(Reader reader) throws Exception {
		return parseXml(reader, DEFAULT_NODE_PATH_SEP);
	}

	public static XMLParserUtil parseXml(File xmlFile) throws Exception {
		// File input is decoded as UTF-8 whatever the XML declaration says, because the parser
		// receives characters rather than bytes.
		return parseXml(new InputStreamReader(new FileInputStream(xmlFile), "UTF-8"));
	}

	/**
	 * XML节点数据结构。
	 */
	public static class Node {
		// 节点属性
		private Map attrs = new HashMap();

		// 节点名称路径
		public String namePath;

		// 节点内容
		public String content;

		// 子节点，用名称区分
		private Map childs = new HashMap();

		public Node(String namePath, Attributes attrs) {
			this.namePath = namePath;
			setAttrs(attrs);
		}

		public String getAttr(String key) {
			return (String) attrs.get(key);
		}

		/**
		 * Attributes are stored under their qualified names.
		 */
		public void setAttrs(Attributes saxAttrs) {
			int c = saxAttrs.getLength();
			for (int i = 0; i < c; i++) {
				String key = saxAttrs.getQName(i);
				String value = saxAttrs.getValue(i);
				attrs.put(key, value);
			}
		}

		/**
		 * Returns null when no child of that name was added.
		 */
		public List getChilds(String nodeName) {
			return (List) childs.get(nodeName);
		}

		public void addChild(String nodeName, Node n) {
			List l = getChildList(nodeName);
			l.add(n);
		}

		private List getChildList(String nodeName) {
			List l = (List) childs.get(nodeName);
			if (l == null) {
				l = new ArrayList();
				childs.put(nodeName, l);
			}
			return l;
		}
	}
}
