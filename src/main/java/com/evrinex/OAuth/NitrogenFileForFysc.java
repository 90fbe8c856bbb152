/*
 * Extends the base file record so that one metadata entry, an internal version number, is stored
 * as a float and marks the record as ignorable, while every other metadata entry goes to the
 * parent parser. Download and thumbnail requests build a URL by putting the parent folder id and
 * the file or thumbnail id into the shared URL pattern, apply this file's service id, and pass the
 * URL to the storage object.
 */
package com.evrinex.OAuth;

import android.os.AsyncTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class NitrogenFileForFysc extends NitrogenFile
{
	public static final String InternalVersionKey = "x-ads-metainternalversion";
	public float InternalVersion = 0.000F;
	
	@Override
	protected void parseMetaData(Node attr_node)
	{
		if (attr_node.getNodeType() != Node.ELEMENT_NODE)
			return;
		Element ele = (Element)attr_node;
		
		NodeList childList = ele.getChildNodes();
		
		// Only an entry with exactly two children, a name element and a value element each holding
		// text, is checked here; any cast or parse failure is swallowed and the node goes on to
		// the parent parser.
		if (childList.getLength() == 2)
		{
			try
			{
			 	Text nameChild = (Text)childList.item(0).getFirstChild();
				String name = nameChild.getData();

				Text valueChild = (Text)childList.item(1).getFirstChild();
				String value = valueChild.getData();
				
				if (name.compareTo(InternalVersionKey) == 0)
				{
					InternalVersion = Float.parseFloat(value);
					return;
				}
			}
			catch(Exception e) {}
		}
		
		super.parseMetaData(attr_node);
	}
	
	@Override
	protected boolean shouldIgnore()
	{
		// Any nonzero parsed version, such as 1.5, makes the file ignored; when the entry is
		// absent the value stays 0.
		return InternalVersion != 0.000F;
	}	
	@Override
	public boolean download(MyStorage storage, String path, String propsPath, AsyncTask task)
	{
		int fileSize = 0;
		String fileurl;
		
		fileurl = "https://api.evrinex.com" + MyStorage.FileUrlMode.replace("{folderId}",ParentID);
		fileurl = fileurl.replace("{fileId}",Id);
		fileurl = updateService(fileurl, ServiceID);
		
		return storage.download(fileurl, fileSize, this, path, propsPath, task);
	}
	
	@Override
	public boolean downloadThumbnail(MyStorage storage, String path)
	{
		boolean result = false;
		
		if (ThumbnailID != null)
		{
			String thumburl;
			
			thumburl = "https://api.evrinex.com" + MyStorage.FileUrlMode.replace("{folderId}",ParentID);
			thumburl = thumburl.replace("{fileId}",ThumbnailID);
			thumburl = updateService(thumburl,ServiceID);
			result = storage.downloadThumbnail(thumburl,path);
		}
		
		return result;
	}
}
