/*
 * Stand-in for the cloud the app signs in to and reads from (accounts.vendor.example,
 * api.evrinex.com, api.cloudstore.example): one small HTTP (port 80) and HTTPS (port 443) server on
 * 127.0.0.1, with its own socket loop so that header names go out exactly as the app reads them.
 * Every answer is built from what stubs/server/data holds: accounts.properties (user = password),
 * consumers.properties (consumer key = "user" or "shared"), storage/USER/SERVICE/ (a folder tree:
 * each entry NAME beside NAME.properties with its metadata; a directory entry of kind file is served
 * as a zip archive) and public/ (files served as they are, directories zipped).
 */
package com.evrinex.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final String FOLDERS = "/storage/folders/v1/user/";
	private static final String FILES = "/storage/files/v1/user/";

	private static StubServer running = null;

	private final File data;
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	/** access token -> user name, for the sessions signed in and not yet invalidated */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private StubServer(File data) {
		this.data = data;
	}

	/** Starts the server on ports 80 and 443 once; later calls return the running one. */
	public static synchronized StubServer start() throws Exception {
		if (running == null) {
			File base = new File(System.getProperty("stubs.dir", "stubs"));
			StubServer server = new StubServer(new File(base, "server/data"));
			InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			server.listen(new ServerSocket(80, 50, local), false);
			server.listen(server.tls(new File(base, "stubserver.jks")).getServerSocketFactory()
					.createServerSocket(443, 50, local), true);
			running = server;
		}
		return running;
	}

	/** Stops listening, so that the app finds the service unreachable; start() listens again. */
	public static synchronized void stop() throws IOException {
		if (running != null) {
			for (ServerSocket socket : running.sockets) {
				socket.close();
			}
			running = null;
		}
	}

	private SSLContext tls(File keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void listen(final ServerSocket socket, final boolean secure) {
		sockets.add(socket);
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					final Socket client = socket.accept();
					Thread worker = new Thread(() -> serve(client, secure));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException closed) {
					return;
				}
			}
		}, "stub-server-" + socket.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** One request a connection: the answer is sent and the connection closed. */
	private void serve(Socket client, boolean secure) {
		try (Socket socket = client) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			}
			byte[] body = in.readNBytes(length);

			String target = requestLine[1];
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (query >= 0) {
				decodeForm(target.substring(query + 1), params);
			}
			decodeForm(new String(body, StandardCharsets.UTF_8), params);
			decodeAuthorization(headers.get("authorization"), params);

			Response response = route(secure, path, params);
			OutputStream out = socket.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " "
					+ (response.status == 200 ? "OK" : "Error") + "\r\n");
			for (Map.Entry<String, String> header : response.headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			head.append("content-length: ").append(response.body.length).append("\r\n");
			head.append("connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(response.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Response route(boolean secure, String path, Map<String, String> params) throws IOException {
		if (params.containsKey("oauth_consumer_secret")) {
			// the consumer secret only signs requests; one sent along is refused
			return Response.text(400, "text/plain", "oauth_problem=parameter_rejected");
		} else if (path.equals("/OAuth/AccessToken")) {
			return accessToken(params);
		} else if (path.equals("/OAuth/InvalidateToken")) {
			sessions.remove(params.getOrDefault("oauth_token", ""));
			return Response.text(200, "text/plain", "");
		} else if (path.startsWith("/shared/")) {
			// shares are served over HTTPS only
			return secure ? shared(path.substring("/shared/".length())) : Response.notFound();
		} else if (path.startsWith("/public/")) {
			File file = new File(data, "public/" + new File(path.substring("/public/".length())).getName());
			return file.exists() ? Response.bytes("application/octet-stream", content(file)) : Response.notFound();
		}

		String reader = reader(params);
		if (reader == null) {
			return Response.text(401, "text/plain", "oauth_problem=token_rejected");
		}
		boolean folders = path.startsWith(FOLDERS);
		if (!folders && !path.startsWith(FILES)) {
			return Response.notFound();
		}
		// USER/service/SERVICE/folder/FOLDER[/file/FILE[/details]]
		String[] parts = path.substring(folders ? FOLDERS.length() : FILES.length()).split("/");
		String service = parts[2];
		String folderId = parts[4];
		List<String> users = new ArrayList<String>();
		if (parts[0].equals("@me") && !reader.isEmpty()) {
			users.add(reader);
		} else if (parts[0].equals("@me")) {
			users.addAll(Arrays.asList(list(new File(data, "storage"))));
		} else {
			users.add(parts[0]);
		}
		boolean sharedOnly = reader.isEmpty();
		for (String user : users) {
			File folder = findFolder(new File(data, "storage/" + user + "/" + service), folderId);
			if (folder == null) {
				continue;
			}
			if (folders) {
				return Response.text(200, "text/xml", listing(folder, service, null, sharedOnly));
			}
			File file = new File(folder, parts[6]);
			Properties meta = meta(file);
			if (!file.exists() || meta == null || (sharedOnly && !shared(meta))) {
				continue;
			}
			if (parts.length > 7 && parts[7].equals("details")) {
				return Response.text(200, "text/xml", listing(folder, service, parts[6], sharedOnly));
			}
			Response response = Response.bytes(meta.getProperty("mimeType"), content(file));
			response.headers.put("x-ads-filesize", Integer.toString(response.body.length));
			return response;
		}
		return Response.notFound();
	}

	/** The user a storage call reads as, "" for the consumer key that reads shared files, or null. */
	private String reader(Map<String, String> params) throws IOException {
		String token = params.getOrDefault("oauth_token", "");
		if (sessions.containsKey(token)) {
			return sessions.get(token);
		}
		String kind = load(new File(data, "consumers.properties")).getProperty(params.getOrDefault("oauth_consumer_key", ""));
		return token.isEmpty() && "shared".equals(kind) ? "" : null;
	}

	private Response accessToken(Map<String, String> params) throws IOException {
		String user = params.getOrDefault("x_auth_username", "");
		String password = load(new File(data, "accounts.properties")).getProperty(user);
		if (password == null || !password.equals(params.get("x_auth_password"))
				|| !"user".equals(load(new File(data, "consumers.properties")).getProperty(params.getOrDefault("oauth_consumer_key", "")))) {
			return Response.text(401, "application/x-www-form-urlencoded", "oauth_problem=permission_denied");
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		return Response.text(200, "application/x-www-form-urlencoded", "oauth_token=" + token
				+ "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_session_handle=" + UUID.randomUUID());
	}

	/**
	 * The share information of a shared instruction (its folder as shared, its owner in a header);
	 * any other shared file itself, with its metadata in x-ads-* headers.
	 */
	private Response shared(String id) throws IOException {
		for (String user : list(new File(data, "storage"))) {
			File file = findEntry(new File(data, "storage/" + user), id);
			Properties meta = file == null ? null : meta(file);
			if (meta == null || !shared(meta)) {
				continue;
			}
			if (meta.getProperty("manifest") != null) {
				String folder = meta.getProperty("sharedFolder", folderId(file.getParentFile()));
				Response response = Response.text(200, "application/json", "{\"folderId\":\"" + folder + "\"}");
				response.headers.put("x-ads-ownerid", user);
				return response;
			}
			Response response = Response.bytes(meta.getProperty("mimeType"), content(file));
			response.headers.put("x-ads-id", id);
			for (String key : meta.stringPropertyNames()) {
				if (key.startsWith("x-ads-")) {
					// listings carry the values URL-encoded, headers as plain text
					response.headers.put(key, URLDecoder.decode(meta.getProperty(key), StandardCharsets.UTF_8));
				}
			}
			response.headers.put("x-ads-filesize", Integer.toString(response.body.length));
			return response;
		}
		return Response.notFound();
	}

	private static boolean shared(Properties meta) {
		return Boolean.parseBoolean(meta.getProperty("shared"));
	}

	/** The folder with this id under root, the root itself for "@root" and "root". */
	private File findFolder(File root, String id) {
		if (id.equals("@root") || id.equals("root")) {
			return root.isDirectory() ? root : null;
		}
		File entry = findEntry(root, id);
		return entry != null && "folder".equals(meta(entry).getProperty("kind")) ? entry : null;
	}

	private File findEntry(File folder, String id) {
		for (String name : list(folder)) {
			File entry = new File(folder, name);
			Properties meta = meta(entry);
			if (name.equals(id) && meta != null) {
				return entry;
			}
			if (entry.isDirectory() && (meta == null || "folder".equals(meta.getProperty("kind")))) {
				File found = findEntry(entry, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The XML listing of a folder's entries, or of the one entry named only. */
	private String listing(File folder, String service, String only, boolean sharedOnly) {
		StringBuilder folders = new StringBuilder();
		StringBuilder files = new StringBuilder();
		int count = 0;
		for (String id : list(folder)) {
			Properties meta = meta(new File(folder, id));
			if (meta == null || (only != null && !only.equals(id))) {
				continue;
			}
			String common = element("name", escape(meta.getProperty("name"))) + element("id", id)
					+ element("parentId", folderId(folder)) + element("ownerId", meta.getProperty("owner", ""))
					+ element("serviceId", service) + element("created", meta.getProperty("modified"))
					+ element("modified", meta.getProperty("modified"));
			if ("folder".equals(meta.getProperty("kind"))) {
				folders.append(element("Folder", common));
				count++;
			} else if (!sharedOnly || shared(meta)) {
				StringBuilder attributes = new StringBuilder();
				for (String key : new java.util.TreeSet<String>(meta.stringPropertyNames())) {
					if (key.startsWith("x-ads-")) {
						attributes.append(element("Attribute", element("name", key)
								+ element("value", escape(meta.getProperty(key)))));
					}
				}
				StringBuilder links = new StringBuilder();
				if (meta.getProperty("manifest") != null) {
					links.append("<Link type=\"application/json\" href=\"" + fileUrl(folder, service, meta.getProperty("manifest")) + "\"/>");
				}
				if (meta.getProperty("thumbnail") != null) {
					links.append("<Link name=\"x120\" href=\"" + fileUrl(folder, service, meta.getProperty("thumbnail")) + "\"/>");
				}
				// Attributes first: the legacy parser takes the last name element as the file's.
				files.append(element("File", element("Attributes", attributes.toString()) + common
						+ element("mimeType", meta.getProperty("mimeType"))
						+ element("fileExtension", meta.getProperty("name").replaceAll(".*\\.", ""))
						+ element("fileSize", Long.toString(size(new File(folder, id))))
						+ element("Links", links.toString())));
				count++;
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + element("totalResults", "" + count)
				+ element("startIndex", "0") + element("itemsPerPage", "" + count)
				+ element("Folders", folders.toString()) + element("Files", files.toString()) + "</Response>";
	}

	private String fileUrl(File folder, String service, String id) {
		return "https://api.evrinex.com" + FILES + "@me/service/" + service + "/folder/" + folderId(folder) + "/file/" + id;
	}

	/** A folder's id: its name, "@root" for a service's root. */
	private static String folderId(File folder) {
		return folder.getParentFile().getParentFile().getName().equals("storage") ? "@root" : folder.getName();
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Entry names in a stable order, their .properties files left out. */
	private static String[] list(File folder) {
		String[] names = folder.list((dir, name) -> !name.endsWith(".properties"));
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	private static Properties meta(File entry) {
		File file = new File(entry.getParentFile(), entry.getName() + ".properties");
		try {
			return file.exists() ? load(file) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	private static long size(File entry) {
		try {
			return content(entry).length;
		} catch (IOException e) {
			return 0;
		}
	}

	/** A file's bytes, or a directory's files as a zip archive. */
	private static byte[] content(File entry) throws IOException {
		if (!entry.isDirectory()) {
			return Files.readAllBytes(entry.toPath());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : list(entry)) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(entry, name).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void decodeForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void decodeAuthorization(String header, Map<String, String> params) {
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] keyValue = pair.trim().split("=", 2);
				if (keyValue.length == 2) {
					params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
							URLDecoder.decode(keyValue[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
	}

	private static class Response {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			headers.put("content-type", type);
		}

		static Response text(int status, String type, String text) {
			return new Response(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Response bytes(String type, byte[] body) {
			return new Response(200, type, body);
		}

		static Response notFound() {
			return text(404, "text/plain", "not found");
		}
	}
}
