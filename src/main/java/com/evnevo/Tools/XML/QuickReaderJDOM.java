package com.evnevo.Tools.XML;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * _AbstractSubData over JDOM 1.1. Built from a document, it stands for the root element, whose
 * own name is not part of any path; getItems returns QuickReaderJDOM items wrapping the child
 * elements.
 */
public class QuickReaderJDOM extends _AbstractSubData {
	
	protected Element elm;
	
	/**
	 * True for a document root: a path that does not resolve from the root is tried once more
	 * with its first segment taken as the root's own name ("items.item" on &lt;items&gt;).
	 */
	protected boolean bnRoot = false;
	
	public QuickReaderJDOM(String strXml) throws JDOMException, IOException {
		this(new SAXBuilder().build(new StringReader(strXml)));
	}
	
	public QuickReaderJDOM(File fleXml) throws JDOMException, IOException {
		this(new SAXBuilder().build(fleXml));
	}
	
	protected QuickReaderJDOM(Document doc) {
		this(doc.getRootElement());
		bnRoot = true;
	}
	
	protected QuickReaderJDOM(Element elm) {
		this.elm = elm;
	}
	
	protected static List<String> splitPath(String strPath) {
		List<String> lsSeg = new ArrayList<String>();
		if (strPath != null)
			for (String s : strPath.split("\\."))
				if (s.length() > 0)
					lsSeg.add(s);
		return lsSeg;
	}
	
	/**
	 * Element reached through the first lSeg.size()-intSkipLast segments, or null.
	 */
	protected Element walk(List<String> lsSeg, int intSkipLast) {
		Element e = walkFrom(elm, lsSeg, 0, lsSeg.size() - intSkipLast);
		if (e == null && bnRoot && lsSeg.size() > intSkipLast && lsSeg.get(0).equals(elm.getName()))
			e = walkFrom(elm, lsSeg, 1, lsSeg.size() - intSkipLast);
		return e;
	}
	
	private static Element walkFrom(Element e, List<String> lsSeg, int intFrom, int intTo) {
		for (int i = intFrom; i < intTo && e != null; i++)
			e = e.getChild(lsSeg.get(i));
		return e;
	}
	
	protected Element getTag(String strPath) {
		return walk(splitPath(strPath), 0);
	}
	
	@Override
	public String getTagText(String strPath) {
		Element e = getTag(strPath);
		return e == null ? null : e.getTextTrim();
	}
	
	@Override
	public String getAttribute(String strName) {
		return elm.getAttributeValue(strName);
	}
	
	@Override
	public String getTagAttribute(String strPath, String strAttr) {
		Element e = getTag(strPath);
		return e == null ? null : e.getAttributeValue(strAttr);
	}
	
	@Override
	public ArrayList<_AbstractSubData> getItems(String strListPath, String strItemTag) {
		List<String> lsSeg = splitPath(strListPath);
		lsSeg.addAll(splitPath(strItemTag));
		
		ArrayList<_AbstractSubData> alItems = new ArrayList<_AbstractSubData>();
		List<?> lsChildren = null;
		if (lsSeg.isEmpty()) {
			lsChildren = elm.getChildren();
		} else {
			Element eParent = walk(lsSeg, 1);
			if (eParent != null)
				lsChildren = eParent.getChildren(lsSeg.get(lsSeg.size() - 1));
		}
		if (lsChildren != null)
			for (Object o : lsChildren)
				alItems.add(new QuickReaderJDOM((Element) o));
		return alItems;
	}
	
	@Override
	public String getText() {
		return elm.getTextTrim();
	}
	
}
