/*
 * Builds an instruction file record from the child elements of its XML node, collecting fields,
 * metadata entries and links. A JSON link gives the manifest location, and a link named x120 gives
 * the thumbnail. initialize then fetches the manifest text through storage and stores that text in
 * Manifest, so download, which parses Manifest as JSON, depends on a successful initialize.
 * download first fetches a properties resource named in the manifest to the path plus ".json",
 * then fetches the main resource with the size the manifest lists.
 */
package com.evrinex.OAuth;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NitrogenFileForInstruction extends NitrogenFile
{
	public String Manifest;
	
	@Override
	public boolean initialize(MyStorage storage, Node xmlnode)
	{
		boolean result = false;
		
		NodeList attrs = xmlnode.getChildNodes();
		int count = attrs.getLength();
		
		for (int j = 0; j < count; j++)
		{
			Node node = attrs.item(j);
			String name = node.getNodeName();
			
			if (name.compareTo("name")==0)
			{
				Name = getNodeValue(node);
			}
			else if (name.compareTo("id")==0)
			{
				Id = getNodeValue(node);
				// Persistent names are built from the id: id "abc" gives "abc" followed by the
				// model extension or the properties extension.
				PersistentFileName = Id + FyscFileExtension;
				PersistentPropsName = Id + PropsFileExtension;
			}
			else if (name.compareTo("parentId")==0)
			{
				ParentID = getNodeValue(node);
			}
			else if (name.compareTo("ownerId")==0)
			{
				OwnerID = getNodeValue(node);
			}
			else if (name.compareTo("ownerName")==0)
			{
				OwnerName = getNodeValue(node);
			}
			else if (name.compareTo("serviceId")==0)
			{
				ServiceID = getNodeValue(node);
			}
			else if (name.compareTo("created")==0)
			{
				Created = getNodeValue(node);
			}
			else if (name.compareTo("fileSize")==0)
			{
				try
				{
					// A missing or non-numeric size becomes 0.
					FileSize = Long.parseLong(getNodeValue(node)); 
				}
				catch(Exception e)
				{
					FileSize = 0L;
				}
			}
			else if (name.compareTo("modified")==0)
			{
				Modified = getNodeValue(node);
			}
			else if (name.compareTo("Attributes")==0)
			{
				NodeList attrlist = node.getChildNodes();
				for (int i = 0; i < attrlist.getLength(); i++)
					parseMetaData(attrlist.item(i));
			}
			else if (name.compareTo("Links")==0)
			{
				NodeList attrlist = node.getChildNodes();
				for (int i = 0; i < attrlist.getLength(); i++)
					parseLink(attrlist.item(i));
			}
		}
		
		StringBuilder manifest = new StringBuilder();
		// The record is accepted only when a manifest link was found, the fetch succeeded, the
		// fetched text is not empty and shouldIgnore returns false.
		if ((Manifest != null) && (storage.downloadManifest(Manifest,manifest)))
		{
			Manifest = manifest.toString();
			if (Title == null)
				Title = Name.replace(".INSTRUCTION","");
			result = (Manifest.length() != 0) && !shouldIgnore();
		}
		
		return result;
	}
	
	protected void parseLink(Node attr_node)
	{
		if (attr_node.getNodeType() != Node.ELEMENT_NODE)
			return;
		Element ele = (Element) attr_node;
		NamedNodeMap attrs =  ele.getAttributes();

		int count = attrs.getLength();
		for(int i = 0; i < count; i++)
		{
			Node node = attrs.item(i);
			String nodeName =  node.getNodeName();
			
			if(nodeName.compareTo("type") == 0)
			{
				// href is taken when the type is application/json; it holds the manifest location
				// until initialize replaces it with the manifest text.
				if(node.getNodeValue().compareTo("application/json") == 0) 
					 Manifest = attrs.getNamedItem("href").getNodeValue();
			}
			else if(nodeName.compareTo("name") == 0)
			{
				if(node.getNodeValue().compareTo("x120") == 0)
				{
					ThumbnailID = attrs.getNamedItem("href").getNodeValue(); 
					// Id must already be set when this runs, so the id element has to come before
					// Links among the node's children.
					PersistentThumbsName = Id+ThumbsFileExtension;
					ThumbnailName = PersistentThumbsName;
				}
			}
		}
	}

	@Override
	public boolean download(MyStorage storage, String path, String propsPath, AsyncTask task)
	{
		int fileSize = 0;
		String fileurl = null;
		
		try
		{
			// The main resource is looked up under a fixed key in "resources", and the properties
			// resource id comes from the metadata reference of scene "0000"; any missing key
			// throws JSONException, which returns false.
			JSONObject manifest = new JSONObject(Manifest);
			JSONObject jsonObject = manifest.getJSONObject("resources");
			jsonObject = jsonObject.getJSONObject("afWmAYq2EkDkMKwqTvXaKno4fPs=");
			fileurl = jsonObject.getString("file");
			fileSize = jsonObject.getInt("size");//File size
			String propertiesID = manifest.getJSONObject("scenes").getJSONObject("0000").getJSONObject("resourceRefs").
			    	                 getJSONObject("metadata").getJSONObject("objects").getString("application/json");
			String propertiesURL = manifest.getJSONObject("resources").getJSONObject(propertiesID).getString("file");
			if (!storage.download(propertiesURL,path+".json", task))
				return false;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}

		return storage.download(fileurl, fileSize, this, path, propsPath, task);
	}
	
	@Override
	public boolean downloadThumbnail(MyStorage storage, String path)
	{
		// ThumbnailID holds the href of the x120 link and is passed to storage directly as the
		// URL.
		return storage.downloadThumbnail(ThumbnailID, path);
	}


}
