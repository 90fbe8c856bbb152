/*
 * Holds one file entry from a listing reply. initialize fills it from the children of a DOM
 * element, and parseMetaData reads name/value attribute pairs such as triangle counts, title and
 * description. initthumb records the thumbnail's names. MyStorage reads these fields to write the
 * properties file after a download. download and downloadThumbnail return false here, and
 * shouldIgnore returns false here, so initialize reports every entry as kept unless a subclass
 * overrides it.
 */
package com.evrinex.OAuth;

import android.os.AsyncTask;

import java.net.URLDecoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class NitrogenFile extends NitrogenContent {

	/**
	 * The same keys serve as metadata attribute names, as keys in the saved properties file, and,
	 * for FileSizeKey, as a response header name.
	 */
	public static final String IDKey = "x-ads-id";
	public static final String TitleKey = "x-ads-metatitle";
	public static final String DescKey = "x-ads-metadescription";
	public static final String NPTKey = "x-ads-metanumprototriangles";
	public static final String RVDKey = "x-ads-metasizerawvertexdata";
	public static final String NDTKey = "x-ads-metanumdrawtriangles";
	public static final String ThumbsKey = "Thumbnail";
	public static final String FileSizeKey = "x-ads-filesize";
	/**
	 * Local names are built from ids: the file's Id plus .fysc or .xml, and the thumbnail's id
	 * plus .png.
	 */
	public static final String FyscFileExtension = ".fysc";
	public static final String ThumbsFileExtension = ".png";
	public static final String PropsFileExtension = ".xml";
	public String Name = null;
	public String Id = null;
	public String ParentID = null;
	public String OwnerID = null;
	public String OwnerName = null;
	public String ServiceID = null;
	public String Created = null;
	public long FileSize = 0;
	
	public long NumProtoTriangles = 0;
	public long RawVertexDataSize = 0;
	public long NumDrawTriangles = 0;
	public String Title = null;
	public String Description = null;
	
	public String PersistentFileName = null;
	public String PersistentPropsName = null;
	
	public String ThumbnailID = null;
	public String PersistentThumbsName = null;
	public String ThumbnailName = null;

	@Override
	public boolean isFile() {
		return true;
	}
	
	/**
	 * Child names are matched exactly, and unknown ones are ignored. An id of A9 also sets the
	 * persistent names to A9.fysc and A9.xml. A fileSize that is missing or not a number leaves
	 * FileSize at 0.
	 */
	public boolean initialize(MyStorage myStorage, Node filenode) {
		NodeList nlist = filenode.getChildNodes();
		int count = nlist.getLength();
		for (int i = 0; i < count; i++) {
			Node node = nlist.item(i);
			String nodename = node.getNodeName();
			if (nodename.compareTo("name") == 0) {
				Name = getNodeValue(node);
			} else if (nodename.compareTo("id") == 0) {
				Id = getNodeValue(node);
				PersistentFileName = this.Id + FyscFileExtension;
				PersistentPropsName = this.Id + PropsFileExtension;
			} else if (nodename.compareTo("parentId") == 0) {
				ParentID = getNodeValue(node);
			} else if (nodename.compareTo("ownerId") == 0) {
				OwnerID = getNodeValue(node);
			} else if (nodename.compareTo("ownerName") == 0) {
				OwnerName = getNodeValue(node);
			} else if (nodename.compareTo("serviceId") == 0) {
				ServiceID = getNodeValue(node);
			} else if (nodename.compareTo("created") == 0) {
				Created = getNodeValue(node);
			} else if (nodename.compareTo("fileSize") == 0) {
				try {
					FileSize = Long.parseLong(getNodeValue(node));
				} catch (Exception e) {
					FileSize = 0;
				}
			} else if (nodename.compareTo("modified") == 0) {
				this.Modified = getNodeValue(node);
			} else if (nodename.compareTo("Attributes") == 0) {
				NodeList attrlist = node.getChildNodes();
				for ( int j = 0; j < attrlist.getLength(); j++) {
					Node attrnode = attrlist.item(j);
					parseMetaData(attrnode);
				}
			}
		}
		return !shouldIgnore();
	}

	public boolean download(MyStorage myStorage, String filePath, String propsPath, AsyncTask task) {
		return false;
	}
	
	public boolean downloadThumbnail(MyStorage myStorage, String path) {
		return false;
	}
	
	/**
	 * Only element nodes with exactly two children are read, the first child's text as the name
	 * and the second's as the value. For example, x-ads-metanumdrawtriangles with value 1200 sets
	 * NumDrawTriangles to 1200. Whitespace text between the children changes the count and skips
	 * the pair, and any cast or parse error leaves the fields unchanged.
	 */
	protected void parseMetaData(Node attrnode) {
		if (attrnode.getNodeType() != Node.ELEMENT_NODE)
			return;
		Element attrelement = (Element)attrnode;
		NodeList childList = attrelement.getChildNodes();
		int length = childList.getLength();
		try {
			if (length == 2) {
				Node attrname = childList.item(0);
				Text name = (Text) attrname.getFirstChild();
				String namestr = name.getData();

				Node attrdata = childList.item(1);
				Text data = (Text) attrdata.getFirstChild();
				String content = data.getData();

				if (namestr.compareTo(NPTKey) == 0) {
					NumProtoTriangles = Long.parseLong(content);					
				} else if (namestr.compareTo(NDTKey) == 0) {
					NumDrawTriangles = Long.parseLong(content);
				} else if (namestr.compareTo(RVDKey) == 0) {
					RawVertexDataSize = Long.parseLong(content);
				} else if (namestr.compareTo(TitleKey) == 0) {
					// Decoding turns + into a space and resolves % escapes; the later replace only
					// affects text whose decoding yields a literal %20, as %2520 does.
					Title = URLDecoder.decode(content).replace("%20", " ");
				} else if (namestr.compareTo(DescKey) == 0) {
					Description = URLDecoder.decode(content).replace("%20", " ");
				}
			}
		} catch (Exception e) {
		}
	}
	

	protected static String updateService(String url, String serviceID) {
		String newurl = url.replace("@default", serviceID);
		return newurl;
	}
	
	/**
	 * getElementsByTagName searches every descendant in document order, so the name comes from the
	 * last "name" element and the id from the first "id" element. filenode must be an element, or
	 * the cast throws.
	 */
	public void initthumb(Node filenode) {
		Element fileelement = (Element)filenode;
		NodeList thumbList = fileelement.getElementsByTagName("name");
		ThumbnailName = URLDecoder.decode(getNodeValue(thumbList.item(thumbList.getLength() - 1)));
		thumbList = fileelement.getElementsByTagName("id");
		ThumbnailID = getNodeValue(thumbList.item(0));
		PersistentThumbsName = ThumbnailID + ThumbsFileExtension;
	}
	
	protected String getNodeValue(Node node) {
		return (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) ? node.getChildNodes().item(0).getNodeValue() : null;
	}
	
	/**
	 * Returning true here makes initialize return false.
	 */
	protected boolean shouldIgnore() {
		return false;
	}
}
