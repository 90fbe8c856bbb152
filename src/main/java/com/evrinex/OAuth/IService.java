/*
 * Subclasses append their parsed entries to the list passed in. getNodeValue reads an element's
 * text as the value of its first child.
 */
package com.evrinex.OAuth;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A storage service whose listing MyStorage parses: id() names it in the request URL, and
 * parseFiles turns the Files element of a listing into content entries.
 */
public abstract class IService {

	/**
	 * A listing entry together with its name, held while files are paired with thumbnails.
	 */
	public class ParseStruct {
		/**
		 * A non-static inner class, so each instance needs an enclosing IService.
		 */
		public String Name;
		public Node Node;
	}

	public abstract String id();

	public abstract void parseFiles(Node fileroot, ArrayList<NitrogenContent> contentlist);

	/**
	 * Returns the first child's value, or null for an element with no children.
	 */
	protected String getNodeValue(Node node) {
		return (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) ? node.getChildNodes().item(0).getNodeValue() : null;
	}
}
