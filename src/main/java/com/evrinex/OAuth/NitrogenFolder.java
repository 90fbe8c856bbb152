/*
 * Fills a folder record from the child elements of an XML node, matching each element name exactly
 * and taking the text of that element's first child. Elements with other names are ignored, and
 * fields whose elements are absent stay null. Only the name is URL-decoded.
 */
package com.evrinex.OAuth;

import java.net.URLDecoder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NitrogenFolder extends NitrogenContent
{
	public String Name;
	public String Id;
	public String ParentId;
	public String OwnerId;
	public String OwnerName;
	public String ServiceId;
	public String Created;
	
	public NitrogenFolder() {}
	
	@Override
	public boolean isFolder() { return true; }

	public void initialize(Node xmlnode)
	{
		NodeList attrs = xmlnode.getChildNodes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			Node node = attrs.item(i);
			if (node.getNodeName().compareTo("name") == 0)
			{
				Name = URLDecoder.decode(getNodeValue(node));
			}
			else if (node.getNodeName().compareTo("id") == 0)
			{
				Id = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("parentId") == 0)
			{
				ParentId = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("ownerId") == 0)
			{
				OwnerId = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("ownerName") == 0)
			{
				OwnerName = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("serviceId") == 0)
			{
				ServiceId = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("created") == 0)
			{
				Created = getNodeValue(node);
			}
			else if (node.getNodeName().compareTo("modified") == 0)
			{
				// Modified is inherited rather than declared in this class.
				Modified = getNodeValue(node);
			}
		}		
	}

	// Return the value of this node
	private String getNodeValue(Node node)
	{
		// An element with no children, such as an empty id element, yields null, so the matching
		// field is set to null.
		if (node.getChildNodes() != null && node.getChildNodes().getLength() > 0)
			return node.getChildNodes().item(0).getNodeValue();
		else
			return null;
	}
}
