/*
 * Wraps an OAuth session to list remote folder contents and download files, thumbnails and
 * manifests through signed GET requests. A session object must exist before any request method
 * runs; login or SetUseTwoLeggedConsumerKey creates it. Every request then carries the session's
 * token and consumer key. Listing calls fill the URL templates with user, service and folder,
 * parse the XML reply into NitrogenContent items and sort them newest first. Request, parse and
 * I/O errors are caught rather than thrown, so callers see false, null or an empty list, and many
 * failure paths record a ReasonForFail that callers read and reset.
 */
package com.evrinex.OAuth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.oauth.OAuthMessage;
import net.oauth.client.ExcerptInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyStorage {
	
	public static final String FileUrlMode = "/storage/files/v1/user/@me/service/@default/folder/{folderId}/file/{fileId}";
	public static final String FolderUrlMode = "/storage/folders/v1/user/@me/service/@default/folder/@root";
	public static final String Service_Nitrous = "my";
	public static final String Service_InvtPub = "invtpub";

	/**
	 * Names of the direct children of the listing reply's root element that parseList recognises.
	 */
	private static final String RootAttr_totalResults = "totalResults";
	private static final String RootAttr_startIndex = "startIndex";
	private static final String RootAttr_itemsPerPage = "itemsPerPage";
	private static final String RootAttr_Folders = "Folders";
	private static final String RootAttr_Files = "Files";
	

	/**
	 * Null until login or SetUseTwoLeggedConsumerKey runs; logout sets it back to null.
	 */
	private AOAuth mAOAuth = null;
	private String mUsername = null;
	private String mPassword = null;
	/**
	 * Set through setMessageHandler; the six-argument download passes it on so progress messages
	 * are sent during the copy.
	 */
	private Handler mHandler = null;
	private boolean mInitialized = false;
	private boolean mWrongAccount = false;
	/**
	 * Set by failing calls and reset to NONE at the start of each listing and each private
	 * download.
	 */
	private ReasonForFail mReasonForFail = ReasonForFail.NONE;

	public boolean Initialized() {
		return mInitialized;
	}

	public boolean WrongAccount() {
		return mWrongAccount;
	}

	public String getUserName() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public ReasonForFail getReasonForFail() {
		return mReasonForFail;
	}

	public void clearReasonForFail() {
		mReasonForFail = ReasonForFail.NONE;
	}

	private void setReasonForFail(ReasonForFail failReason) {
		mReasonForFail = failReason;
	}
	
	/**
	 * An existing session object is reused, so a two-legged session made by
	 * SetUseTwoLeggedConsumerKey is kept. The credentials are stored even when login fails, and
	 * mInitialized mirrors the result.
	 */
	public void login(String username, String password) {
		if (mAOAuth == null) {
			mAOAuth = new AOAuth(false);
		}
		
		mUsername = username;
		mPassword = password;

		mInitialized = mAOAuth.login(mUsername, mPassword);
		mWrongAccount = mAOAuth.WrongAccount();
	}
	
	/**
	 * Does nothing unless the last login succeeded, so after a failed login the session object and
	 * stored credentials stay in place.
	 */
	public void logout() {
		if (mInitialized) {
			mAOAuth.logout();
			mAOAuth = null;
			mInitialized = false;
			mUsername = null;
			mPassword = null;
		  }
	}
	
	public void setMessageHandler(Handler _handler) {
		mHandler = _handler;
	}


	/**
	 * A request or read failure returns false with CONNECTIONFAIL set.
	 */
	public boolean downloadManifest(String url, StringBuilder manifest) {
		// The body is appended to the caller's builder, so text already there is kept; on either
		// failure nothing is appended. The reason is not reset first, so an earlier failure stays
		// visible after a success.
		Properties paramProps = new Properties();
		paramProps.setProperty("oauth_token", mAOAuth.getToken());
		paramProps.setProperty("oauth_consumer_key", mAOAuth.getConsumerKey());

		OAuthMessage smsg = null;
		try {
			smsg = mAOAuth.sendRequest(paramProps, url, "GET");
		} catch (Exception e) 
		{
			setReasonForFail(ReasonForFail.CONNECTIONFAIL);
			e.printStackTrace();
			return false;
		}
			
		try {
			manifest.append(smsg.readBodyAsString());
		} catch (Exception e) {
			setReasonForFail(ReasonForFail.CONNECTIONFAIL);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Replaces any current session object without logging it out; mInitialized and the stored
	 * credentials are left as they were.
	 */
	public void SetUseTwoLeggedConsumerKey()
	{
		mAOAuth = new AOAuth(true);
	}
	

	/**
	 * Delegates to the file, which may call back into this class; the base NitrogenFile.download
	 * returns false without doing anything.
	 */
	public boolean download(NitrogenFile file, String filePath, String propsPath, AsyncTask task) {
		return file.download(this, filePath, propsPath, task);
	}
	
	/**
	 * Cancellation is checked before the request, after it, and twice per chunk. When handler is
	 * non-null and fileSize is 0, the size comes from the x-ads-filesize response header. A header
	 * that is missing or not a number fails with DATAFAIL before any local file is touched.
	 */
	private boolean download(String fileurl, String path, Handler handler, int fileSize, AsyncTask task) {
		clearReasonForFail();
				
		Properties paramProps = new Properties();
		paramProps.setProperty("oauth_token", mAOAuth.getToken());
		paramProps.setProperty("oauth_consumer_key", mAOAuth.getConsumerKey());

		if(task.isCancelled())
			return false;
		
		OAuthMessage smsg = null;
		try {
			smsg = mAOAuth.sendRequest(paramProps, fileurl, "GET");
		} catch (Exception e) 
		{
			setReasonForFail(ReasonForFail.CONNECTIONFAIL);
			e.printStackTrace();
			return false;
		}
		
		if(task.isCancelled())
			return false;
		
		if (handler != null) {
			if (fileSize == 0) {
				try {
					fileSize = Integer.parseInt(smsg.getHeader(NitrogenFile.FileSizeKey));
				} catch (Exception e) {
					setReasonForFail(ReasonForFail.DATAFAIL);
					e.printStackTrace();
					return false;
				}
			}
		}
		
		// FileOutputStream truncates an existing file, so an earlier copy at this path is
		// overwritten, not appended to.
		File localfile = new File(path);
		if (!localfile.exists()) {
			try {
				localfile.createNewFile();
			} catch (IOException e) {
				setReasonForFail(ReasonForFail.IOFAIL);
				e.printStackTrace();
				return false;
			}
		}

		// If the body stream is not an ExcerptInputStream, the cast throws ClassCastException,
		// which the catch reports as DOWNLOADFAIL.
		try (BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(localfile));
				ExcerptInputStream inputStream = (ExcerptInputStream)smsg.getBodyAsStream()) {
			byte[] buf = new byte[8192];
			int len = 0;
			int totalsize = 0;
			// For a 20000-byte file read in chunks of 8192, 8192 and 3616 bytes, three messages
			// report BytesDownloaded 8192, 16384 and 20000, each with BytesToDownload 20000.
			while ((len = inputStream.read(buf)) != -1) 
			{
				// Breaking out leaves a partial file on disk; the loop still flushes, and the
				// final check returns false.
				if(task.isCancelled())
					break;
				bfos.write(buf, 0, len);
				totalsize += len;
				if(task.isCancelled())
					break;
				if (handler != null) {
					// The message comes from mHandler but is sent through handler; the
					// six-argument overload passes mHandler, so there both are the same object.
					Message msg = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("BytesToDownload", fileSize);
					bundle.putInt("BytesDownloaded", totalsize);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
			bfos.flush();
		} catch (Exception e) {
			setReasonForFail(ReasonForFail.DOWNLOADFAIL);
			e.printStackTrace();
			return false;
		}
		
		// A cancel that arrives after the last chunk still makes the call return false, even
		// though the file is complete.
		return !task.isCancelled();
	}
	
	/**
	 * Without a handler, there are no progress messages and no size header lookup.
	 */
	public boolean download(String fileurl, String path, AsyncTask task) {
		return download(fileurl, path, null, 0, task);
	}
	
	/**
	 * The properties file is written only after the body downloads successfully. Title falls back
	 * to Name and the description to an empty string, and the thumbnail key is stored only when a
	 * thumbnail name is known. The file is saved as XML with the comment "<Id> Properties".
	 */
	public boolean download(String fileurl, int fileSize, NitrogenFile file, String path, String propsPath, AsyncTask task) {
		boolean downloaded = download(fileurl, path, mHandler, fileSize, task);
		try{
			boolean saved = false;
			if (downloaded) {
				Properties props = new Properties();

				props.put(NitrogenFile.TitleKey, file.Title == null ? file.Name : file.Title);
				props.put(NitrogenFile.DescKey, file.Description == null ? "" : file.Description);
				props.put(NitrogenFile.NPTKey, Long.toString(file.NumProtoTriangles));
				props.put(NitrogenFile.NDTKey, Long.toString(file.NumDrawTriangles));
				props.put(NitrogenFile.RVDKey, Long.toString(file.RawVertexDataSize));
				if (file.PersistentThumbsName != null)
					props.put(NitrogenFile.ThumbsKey, file.PersistentThumbsName);
				props.put(NitrogenFile.FileSizeKey, Long.toString(file.FileSize));
				
				File localPropsfile = new File(propsPath);
				if (!localPropsfile.exists()) {
					try {
						localPropsfile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}

				try (BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(localPropsfile))) {
					props.storeToXML(bfos, file.Id + " Properties");
					bfos.flush();
				}
				saved = true;
			}
			// saved stays false when the body download failed, so the reason that download
			// recorded is kept.
			return saved;
		} catch (Exception e) {
			setReasonForFail(ReasonForFail.DOWNLOADFAIL);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Delegates to the file; the base NitrogenFile.downloadThumbnail returns false.
	 */
	public boolean downloadThumbnail(NitrogenFile file, String path) {
		return file.downloadThumbnail(this, path);
	}
	
	/**
	 * A null URL returns false before any request. This copy checks no task, sends no progress,
	 * and leaves mReasonForFail unchanged on failure.
	 */
	public boolean downloadThumbnail(String thumburl, String path) {
		if (thumburl == null) {
			return false;
		}
				
		Properties paramProps = new Properties();
		paramProps.setProperty("oauth_token", mAOAuth.getToken());
		paramProps.setProperty("oauth_consumer_key", mAOAuth.getConsumerKey());

		OAuthMessage smsg = null;
		try {
			smsg = mAOAuth.sendRequest(paramProps, thumburl, "GET");
		} catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		File tfile = new File(path);
		if (!tfile.exists()) {
			try {
				tfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		try (BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(tfile));
				ExcerptInputStream inputStream = (ExcerptInputStream)smsg.getBodyAsStream()) {
			byte[] buf = new byte[4096];
			int len = 0;
			int totalsize = 0;	
			while ((len = inputStream.read(buf)) != -1) 
			{
				bfos.write(buf, 0, len);
				totalsize += len;
			}
			bfos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Depth-first search. Files at this level are checked before any folder is opened. Then each
	 * folder's contents are fetched with one request, using the folder's own service, and searched
	 * recursively. The first match is returned, or null when none is found. A cancelled task makes
	 * _getFileList add nothing, so the recursion ends with null.
	 */
	private NitrogenFile findFileByID(ArrayList<NitrogenContent> contentlist, String fileID, String userID, AsyncTask task) {
		for (NitrogenContent node : contentlist ) {
			if(!node.isFile()){
				continue;
			}
			NitrogenFile file;
			file = (NitrogenFile)node;
			if (file != null && file.Id.equals(fileID)) {
				return file;				
			}
		}		
		for (NitrogenContent node : contentlist ) {
			if (!node.isFolder()) {
				continue;
			}
			
			NitrogenFolder folder = (NitrogenFolder)node;
			
			// For folder id F1 and user U7, the path becomes
			// .../user/U7/service/@default/folder/F1, and updateService then fills in the folder's
			// service.
			String folderurl = FolderUrlMode.replace("@root", folder.Id);
			folderurl = "https://api.evrinex.com" + folderurl;
			folderurl = folderurl.replace("@me", userID);

			ArrayList<NitrogenContent> folderContentList = new ArrayList<NitrogenContent>();
			_getFileList(folderurl, folderContentList, folder.ServiceId, task);
			NitrogenFile file = findFileByID(folderContentList, fileID, userID, task);
			if (file != null) {
				return file;
			}
		}

		return null;
	}

	/**
	 * Asks for one file's details and returns the first parsed item, or null when the reply yields
	 * none or the request failed.
	 */
	public NitrogenFile getThePublicFile(String userID, String folderID, String fileID, AsyncTask task) {
		clearReasonForFail();
		
		String fileurl = FileUrlMode.replace("@me", userID);
		fileurl = fileurl.replace("{folderId}", folderID);
		fileurl = fileurl.replace("{fileId}", fileID);
		fileurl = "https://api.evrinex.com" + fileurl + "/details";
		
		ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
		_getFileList(fileurl, contentlist, Service_Nitrous, task);
		return contentlist.isEmpty() ? null : (NitrogenFile) contentlist.get(0);
	}
	
	/**
	 * Starts at the literal "root" folder and searches all subfolders through findFileByID, which
	 * costs one extra request per folder visited.
	 */
	public NitrogenFile getThePublicFile(String userID, String fileID, AsyncTask task) {
		clearReasonForFail();
		
		String fileurl = FolderUrlMode.replace("@me", userID);
		fileurl = fileurl.replace("@root", "root");
		fileurl = "https://api.evrinex.com" + fileurl;
		
		ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
		_getFileList(fileurl, contentlist, Service_Nitrous, task);

		return findFileByID(contentlist, fileID, userID, task);
	}
	
	public ArrayList<NitrogenContent> getFileList(boolean bNitrous, AsyncTask task)
	{
		clearReasonForFail();
		
		if (!mInitialized) {
			return null;
		}
		
		Log.d("MyStorage", "Get file list");
		
		ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
		String folderurl = "https://api.evrinex.com" + FolderUrlMode;
		if (bNitrous) {
			_getFileList(folderurl, contentlist, Service_Nitrous, task);	//List for Nitrous
		} else {
			_getFileList(folderurl, contentlist, Service_InvtPub, task);	//List for Inventor
		}		
		return contentlist;
	}

	/**
	 * The folder's own ServiceId picks both the URL service and the reply parser.
	 */
	public ArrayList<NitrogenContent> getFileList(NitrogenFolder folder, AsyncTask task) {
		clearReasonForFail();
		
		if (!mInitialized) {
			return null;
		}

		String folderurl = FolderUrlMode.replace("@root", folder.Id);
		folderurl = "https://api.evrinex.com" + folderurl;
		
		ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
		_getFileList(folderurl, contentlist, folder.ServiceId, task);
		return contentlist;
	}

	private static String updateService(String url, String serviceID) {
		String newurl = url.replace("@default", serviceID);
		return newurl;
	}
	
	/**
	 * When the request fails, CONNECTIONFAIL is recorded and the list is left untouched. After
	 * parsing, the whole list is re-sorted, including any items the caller had already placed in
	 * it.
	 */
	private void _getFileList(String url, ArrayList<NitrogenContent> contentList, String serviceID, AsyncTask task) {
		String urltosend = updateService(url, serviceID);		
		IService theService = (serviceID.compareTo(Service_Nitrous) == 0) ? new NitrousService(this) : new InvtPubService(this);
		OAuthMessage smsg = null;
		if(task.isCancelled())
			return;
		Properties paramProps = new Properties();
		paramProps.setProperty("oauth_token", mAOAuth.getToken());
		paramProps.setProperty("oauth_consumer_key", mAOAuth.getConsumerKey());
		try{
			smsg = mAOAuth.sendRequest(paramProps, urltosend, "GET");		
		}catch(Exception e){
			e.printStackTrace();
			setReasonForFail(ReasonForFail.CONNECTIONFAIL);
		}
		if(task.isCancelled())
			return;
		if (smsg != null) {
			parseList(smsg, contentList, theService, task);

			// The sort copies the list into an array and then refills the list. A later Modified
			// time sorts before an earlier one. A pair that fails to parse counts as equal, and
			// because object sorting in Arrays.sort is stable, such items keep their parse order.
			NitrogenContent[] files = new NitrogenContent[contentList.size()];
			contentList.toArray(files);
			// newest first
			Arrays.sort(files,
				new Comparator<NitrogenContent>() {
					@Override
					public int compare(NitrogenContent f1,
										NitrogenContent f2) {
						// A new formatter is made for each comparison; its pattern expects two
						// fraction digits and a literal Z.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
						try {
							Date date1 = sdf.parse(f1.Modified);
							Date date2 = sdf.parse(f2.Modified);
							long diff = date1.compareTo(date2);
							if (diff < 0)
								return 1;
							else if (diff > 0)
								return -1;
							else
								return 0;
						}
						catch (ParseException e) {
							e.printStackTrace();
							return 0;
						}
					}
				});
			contentList.clear();
			for (int i = 0; i < files.length; i++) {
				contentList.add(files[i]);
			}
		}
	}
	
	/**
	 * Walks only the root's direct children and stops early once the task is cancelled. Files go
	 * to the service-specific parser and Folders to parseFolders. Any exception records DATAFAIL
	 * and keeps the items already added.
	 */
	private void parseList(OAuthMessage message, ArrayList<NitrogenContent> contentlist, IService theService, AsyncTask task) {
		try {
			InputStream is = message.getBodyAsStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// A parser that lacks this feature throws here; the throw is ignored so parsing
				// still goes ahead.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(is);
			// Normalizing merges adjacent text nodes, so getNodeValue's first child holds the
			// element's whole text.
			xmldoc.getDocumentElement().normalize();
			Element root = xmldoc.getDocumentElement();
			NodeList nlist = root.getChildNodes();
			int count = nlist.getLength();
			for (int i = 0; i < count && !task.isCancelled(); i++) {
				Node node = nlist.item(i);
				String nodename = node.getNodeName();
				// The paging values are parsed only to be discarded. A non-numeric one throws,
				// which ends parsing through the outer catch with DATAFAIL.
				if (nodename.compareTo(RootAttr_totalResults) == 0) {
					Integer.parseInt(getNodeValue(node));
				} else if (nodename.compareTo(RootAttr_startIndex) == 0) {
					Integer.parseInt(getNodeValue(node));
				} else if (nodename.compareTo(RootAttr_itemsPerPage) == 0) {
					Integer.parseInt(getNodeValue(node));
				} else if (nodename.compareTo(RootAttr_Files) == 0) {
					theService.parseFiles(node, contentlist);
				} else if (nodename.compareTo(RootAttr_Folders) == 0) {
					parseFolders(node, contentlist);
				}
			}
		} catch (Exception e) {
			setReasonForFail(ReasonForFail.DATAFAIL);
			e.printStackTrace();
		}
	}

	/**
	 * Every child node, of any node type, is passed to NitrogenFolder.initialize and appended.
	 */
	private void parseFolders(Node folderroot, ArrayList<NitrogenContent> contentlist) {
		NodeList nlist = folderroot.getChildNodes();
		int count = nlist.getLength();
		for (int i = 0; i < count; i++) {
			NitrogenFolder folder = new NitrogenFolder();
			folder.initialize(nlist.item(i));
			contentlist.add(folder);
		}
	}
	
	/**
	 * Returns the first child's value, or null for an empty element. For example,
	 * <totalResults>12</totalResults> gives "12", while an empty one gives null, which
	 * Integer.parseInt rejects and parseList turns into DATAFAIL.
	 */
	private String getNodeValue(Node node) {
		return (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) ? node.getChildNodes().item(0).getNodeValue() : null;
	}
	
	/**
	 * CONNECTIONFAIL covers a request or body read, DATAFAIL an unreadable reply or size header,
	 * IOFAIL local file creation, and DOWNLOADFAIL the copy or properties save.
	 */
	public enum ReasonForFail {
		NONE,
		CONNECTIONFAIL,
		DATAFAIL,
		IOFAIL,
		DOWNLOADFAIL
	}
}
