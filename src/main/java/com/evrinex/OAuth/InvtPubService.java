/*
 * Turns a listing node's child elements into content entries. Each child is sorted by its MIME
 * type's major part into thumbnails or application files. Each file is then initialized as a
 * NitrogenFileForFysc against the constructor's storage, given the first matching thumbnail, and
 * appended to the caller's list.
 */
package com.evrinex.OAuth;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translate invt and pub service files.
 */
public class InvtPubService extends IService {
	@Override
	public String id() {
		return MyStorage.Service_InvtPub;
	}

	@Override
	public void parseFiles(Node fileroot, ArrayList<NitrogenContent> contentlist) {
		NodeList nlist=fileroot.getChildNodes();
		
		ArrayList<ParseStruct> fysclist = new ArrayList<ParseStruct>( );
		ArrayList<ParseStruct> thumblist = new ArrayList<ParseStruct>( );

		int count = nlist.getLength();
		Element ele = null;
		String name;
		String type;
		for (int i = 0; i < count; ++i) {
			// Every child of fileroot must be an Element, since each is cast without a check.
			ele = (Element) nlist.item(i);

			ParseStruct parsenode = new ParseStruct();

			NodeList namelist = ele.getElementsByTagName("name");
			name = getNodeValue(namelist.item(namelist.getLength() - 1));
			type = getNodeValue(ele.getElementsByTagName("mimeType").item(0));
			parsenode.Name = name;
			parsenode.Node = nlist.item(i);
			// For example, image/png goes to thumbnails, while text/plain matches neither branch
			// and is dropped.
			String[] segs = type.split("/");
			if (segs[0].compareTo("image") == 0) { // image
				thumblist.add(parsenode);
			} else if (segs[0].compareTo("application") == 0) {// file
				fysclist.add(parsenode);
			}
		}

		Node fileNode;
		// analysisfile
		count = fysclist.size();
		for (int i = 0; i < count; ++i) {
			fileNode = fysclist.get(i).Node;
			NitrogenFile file = new NitrogenFileForFysc();

			// Files that fail to initialize are left out; thumbnails are scanned in listing order
			// until the first match.
			if (file.initialize(storage, fileNode)) {
				for (int j = 0; j < thumblist.size(); ++j) {
					if (connectfilethumb(file.Name, thumblist.get(j).Name)) {
						file.initthumb(thumblist.get(j).Node);
						break;
					}
				}
				// store it
				contentlist.add(file);
			}
		}

		fysclist.clear();
		thumblist.clear();
	}

	// a thumbnail belongs to a file when both names match without their extensions
	private boolean connectfilethumb(String filename, String thumbname) {
		// For report.v2.pdf and report.v2.png, both strip to report.v2 and match; a name without a
		// dot is compared whole.
		int splitindex = filename.lastIndexOf(".");
		String file = splitindex < 0 ? filename : filename.substring(0, splitindex);
		splitindex = thumbname.lastIndexOf(".");
		String thumb = splitindex < 0 ? thumbname : thumbname.substring(0, splitindex);
		return (file.compareTo(thumb) == 0);
	}
	
	
	private MyStorage storage;
	
	public InvtPubService(MyStorage theStorage) {
		storage = theStorage;
	}
}
