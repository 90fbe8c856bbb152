/*
 * Handles an IPM archive record whose metadata may name a separate thumbnail folder and thumbnail
 * id. download fetches the archive to a path derived from the target path, unpacks it, and then
 * copyFiles walks the unpack directory. copyFiles copies the model file to the requested path,
 * writes the thumbnail into the thumbnails directory under the persistent name set in initialize,
 * and parses the properties XML into triangle counts, vertex data size, title and description.
 * download returns true only when the fetch, the unpack and every copy succeed.
 */
package com.evrinex.OAuth;

import android.os.AsyncTask;

import com.evrinex.Fysc.FyscBrowser;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.Fysc.utilities.IPMFile;
import com.evrinex.Fysc.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class NitrogenFileForIPM extends NitrogenFile
{
	// This is the folder on nitrogen where the custom thumbnail for the assembly is stored
	public static final String ThumbnailFolderIDKey = "x-ads-metaipmthumbnailfolderid";
	
	// This is the file id on nitrogen of the custom thumbnail for the assembly
	public static final String ThumbnailIDKey = "x-ads-metaipmthumbnailid";
	
	// This is just the thumbnail folder
	protected String ThumbnailFolderID;

	@Override
	public boolean initialize(MyStorage storage, Node xmlnode)
	{
		if (!super.initialize(storage, xmlnode))
			return false;
		
		// copyFiles later writes the unpacked thumbnail under this id-based name.
		PersistentThumbsName = Id+ThumbsFileExtension;
		ThumbnailName = PersistentThumbsName;
		// Title may already be set by the metadata parsed in super.initialize; otherwise it is the
		// name with ".ipm" removed, so "pump.ipm" becomes "pump".
		if (Title == null)
			Title = Name.replace(".ipm","");
		
		return true;
	}
	
	@Override
	protected void parseMetaData(Node attr_node)
	{
		if (attr_node.getNodeType() != Node.ELEMENT_NODE)
			return;
		Element ele = (Element)attr_node;
		
		NodeList childList = ele.getChildNodes();
		
		if (childList.getLength() == 2)
		{
			try
			{
			 	Text nameChild = (Text)childList.item(0).getFirstChild();
				String name = nameChild.getData();

				Text valueChild = (Text)childList.item(1).getFirstChild();
				String value = valueChild.getData();
				
				// Both ids arrive URL-encoded, and downloadThumbnail needs both of them.
				if (name.compareTo(ThumbnailFolderIDKey) == 0)
				{
					ThumbnailFolderID = URLDecoder.decode(value);
					return;
				}
				
				if (name.compareTo(ThumbnailIDKey) == 0)
				{
					ThumbnailID = URLDecoder.decode(value);
					return;
				}
			}
			catch(Exception e) {}
		}
		
		super.parseMetaData(attr_node);
	}

	@Override
	public boolean download(MyStorage storage, String path, String propsPath, AsyncTask task)
	{
		boolean result = false;

		// The archive is saved at the target path with every "fysc" replaced by "ipm", so
		// "/x/a.fysc" becomes "/x/a.ipm"; the extracted model is then copied to the original path.
		String ipmFile = path.replace("fysc", "ipm");
		String fileurl;
		int fileSize = 0;
		
		fileurl = "https://api.evrinex.com" + MyStorage.FileUrlMode.replace("{folderId}",ParentID);
		fileurl = fileurl.replace("{fileId}",Id);
		fileurl = updateService(fileurl,ServiceID);
		
		if (storage.download(fileurl, fileSize, this, ipmFile, propsPath, task))
		{
			if (IPMFile.Unpack(ipmFile))
			{
				try
				{
					// Copy and parse errors are printed and the download reports failure.
					copyFiles(path);
					result = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
				}
				catch (SAXException e)
				{
					e.printStackTrace();
				}
			} else
			{
				// When the unpack fails, the downloaded archive is deleted so it is not left on
				// disk.
				File file = new File(ipmFile);
				if (file.exists())
					file.delete();
			}
		}

		return result;		
	}
	
	@Override
	public boolean downloadThumbnail(MyStorage storage, String path)
	{
		String thumburl;
		
		// The thumbnail comes from the folder and id in the metadata, with the service "invtpub"
		// rather than this file's ServiceID; without them there is none.
		if (ThumbnailFolderID == null || ThumbnailID == null)
			return false;
		thumburl = "https://api.evrinex.com" + MyStorage.FileUrlMode.replace("{folderId}",ThumbnailFolderID);
		thumburl = thumburl.replace("{fileId}",ThumbnailID);
		thumburl = updateService(thumburl,MyStorage.Service_InvtPub);
		
		return storage.downloadThumbnail(thumburl,path);
	}
	
	private void copyFiles(String fileName)throws IOException, ParserConfigurationException, SAXException
	{
		// mkdir creates only the last directory level, so the parent of each output directory must
		// already exist.
		File theDir = new File(FyscBrowser.IPMVFILESDIR);
		if (!theDir.exists())theDir.mkdir();
		File theThumbDir = new File(FileUtil.IPMVTHUMBSDIR);
		if (!theThumbDir.exists())theThumbDir.mkdir();
		File propsDir = new File(FileUtil.IPMVPROPSDIR);
		if (!propsDir.exists())propsDir.mkdir();
		File f;
		
		File unpackDir = new File (FileUtil.IPMVUNPACKDIR);
		// Every entry in the unpack directory is checked by its lowercase path suffix; entries
		// with any other extension are skipped.
		File[] files = unpackDir.listFiles();

		for (int i = 0; i < files.length; i++)
		{
			f = files[i];

			if (f.exists())
			{
				if (f.getAbsolutePath().toLowerCase().endsWith(FyscFileExtension))
				{
					// A failed copy throws IOException, and download reports that as failure.
					if (!Util.saveStreamTo(new FileInputStream(f), fileName))
						throw new IOException("could not copy " + f);
				} else if (f.getAbsolutePath().toLowerCase().endsWith(ThumbsFileExtension))
				{
					String thumbnailName = FileUtil.IPMVTHUMBSDIR + "/" + PersistentThumbsName;

					if (!Util.saveStreamTo(new FileInputStream(f), thumbnailName))
						throw new IOException("could not copy " + f);
				} else if(f.getAbsolutePath().toLowerCase().endsWith(PropsFileExtension))
				{
					extractProperties(f);

				}
			}
		}
	}
	
	private void extractProperties(File f) throws ParserConfigurationException, SAXException, IOException
	{
		String TitleKey = "Title";
		String DescKey = "Description";
		String NPTKey = "NumProtoTriangles";
		String NDTKey = "NumDrawTriangles";
		String RVDKey = "SizeRawVertexData";
		
		// Entity expansion and external entities are turned off before parsing; the try block lets
		// parsing go ahead on parsers that reject these features.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// not every parser supports these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(f);

		doc.getDocumentElement().normalize();
		Element root = doc.getDocumentElement();
		
		NodeList nlist = root.getChildNodes();
		// The properties are read from the attributes of the root's second child node, index 1, so
		// that node must exist and carry attributes.
		Node node = nlist.item(1);
		NamedNodeMap attrlist = node.getAttributes();
		
		Node attr_node;
		String name, value;
		int count = attrlist.getLength();
		
		// Counts are parsed as longs and title and description are URL-decoded; a malformed number
		// throws NumberFormatException, which none of download's catch blocks handle.
		for (int i = 0; i < count; i++)
		{
			attr_node = attrlist.item(i);
			name = attr_node.getNodeName();
			value = attr_node.getNodeValue();
			
			if(name.compareTo(NPTKey) == 0)
				NumProtoTriangles = Long.parseLong(value);
			if(name.compareTo(NDTKey) == 0)
				NumDrawTriangles = Long.parseLong(value);
			else if (name.compareTo(RVDKey) == 0)
				RawVertexDataSize = Long.parseLong(value);
			else if(name.compareTo(TitleKey) == 0)
				Title = URLDecoder.decode(value);	
			else if(name.compareTo(DescKey) == 0)
				Description = URLDecoder.decode(value);
		}
	}
	
}
