package com.evnevo.Tools.XML;

import java.util.ArrayList;

/**
 * One element of a parsed XML document. Paths are dot-separated tag names relative to this
 * element ("A.B" is the first B under the first A); "" is this element itself. Every getter
 * returns null when the tag or attribute is absent.
 */
public abstract class _AbstractSubData {
	
	/**
	 * Trimmed text of the tag at strPath.
	 */
	public abstract String getTagText(String strPath);
	
	/**
	 * Attribute of this element.
	 */
	public abstract String getAttribute(String strName);
	
	/**
	 * Attribute strAttr of the tag at strPath.
	 */
	public abstract String getTagAttribute(String strPath, String strAttr);
	
	/**
	 * All elements at strListPath + "." + strItemTag, in document order; either part may be "".
	 * getItems("A", "B") gives every B under A, getItems("", "B") every B child of this element,
	 * getItems("A", "") every A child, and getItems("", "") all children. Never null: an absent
	 * path gives an empty list.
	 */
	public abstract ArrayList<_AbstractSubData> getItems(String strListPath, String strItemTag);
	
	/**
	 * Trimmed text of this element.
	 */
	public abstract String getText();
	
}
