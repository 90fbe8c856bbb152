/*
 * Turns the children of a file-list XML node into file records and adds to the list only those
 * that parseFile accepts. parseFile chooses a record type from the mimeType and fileExtension
 * elements and keeps the record only if its initialize, which uses the storage given to the
 * constructor, returns true.
 */
package com.evrinex.OAuth;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NitrousService extends IService
{
	private MyStorage storage;
	
	public NitrousService(MyStorage theStorage)
	{
		storage = theStorage;
	}
	
	@Override
	public String id() { return MyStorage.Service_Nitrous; }

	@Override
	public void parseFiles(Node fileroot, ArrayList<NitrogenContent> contentlist) 
	{
		NodeList nlist = fileroot.getChildNodes();
		NitrogenFile file;
		
		int count = nlist.getLength();
		for(int i =0; i < count; i++)
		{
			file = parseFile(nlist.item(i));
			if (file != null)
				contentlist.add(file);
		}
	}
	
	protected NitrogenFile parseFile(Node ele)
	{
		NitrogenFile file = null;
		
		// Only octet-stream files with an INSTRUCTION or IPM extension are supported
		if (getNodeValue(((Element)ele).getElementsByTagName("mimeType").item(0)).compareToIgnoreCase("application/octet-stream")==0)
		{
			String extension = getNodeValue(((Element)ele).getElementsByTagName("fileExtension").item(0));
		
			if (extension.compareToIgnoreCase("INSTRUCTION") == 0)
				file = new NitrogenFileForInstruction();
			else if (extension.compareToIgnoreCase("IPM") == 0)
				file = new NitrogenFileForIPM();
			
			if ((file != null) && !file.initialize(storage, ele))
				file = null;
		}
		
		return file;
	}
}
