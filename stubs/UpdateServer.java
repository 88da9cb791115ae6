/*
 * Stand-in for the update server, which can't be reached from here. It serves the app's three
 * requests (device configuration, configuration, device upgrade check) at the paths of
 * KoboDebugUtils, from the data in stubs/server-data.properties, and the files they name
 * (firmware image, release notes, affiliate packages, tapestry), which it makes from text when
 * it starts. Runs on 127.0.0.1 on a free port; main runs it alone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateServer {
	private final HttpServer mServer;
	private final Properties mData = new Properties();
	private final File mFiles;
	private final Map<String, Map<String, String>> mLastBodies = new HashMap<String, Map<String, String>>();
	private volatile boolean mSlow;
	private volatile boolean mBroken;

	public UpdateServer() throws IOException {
		try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir", "stubs"), "server-data.properties"))) {
			mData.load(in);
		}
		mFiles = Files.createTempDirectory("update-server").toFile();
		makeFiles();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/DeviceConfiguration.ashx", ex -> answer(ex, deviceConfiguration(readJsonBody(ex, "/DeviceConfiguration.ashx")), "application/json"));
		mServer.createContext("/MobileRequest.ashx", ex -> answer(ex, configuration(readXmlBody(ex)), "text/xml"));
		mServer.createContext("/DeviceUpgradeCheck.ashx", ex -> answer(ex, upgradeCheck(readJsonBody(ex, "/DeviceUpgradeCheck.ashx")), "application/json"));
		mServer.createContext("/files/", this::serveFile);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public static void main(String[] args) throws Exception {
		UpdateServer server = new UpdateServer();
		server.setSlow(args.length > 0 && args[0].equals("--slow"));
		System.out.println("Update server on " + server.getAddress());
	}

	public String getAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Slow mode sends files in small pieces with pauses, so a download can be watched. */
	public void setSlow(boolean slow) {
		mSlow = slow;
	}

	/** A broken server answers every file download with an error. */
	public void setBroken(boolean broken) {
		mBroken = broken;
	}

	/** Serves a copy of the file under this name too. */
	public void addFile(String name, File file) throws IOException {
		Files.copy(file.toPath(), new File(mFiles, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** The body fields of the last request at this path, as the server read them. */
	public synchronized Map<String, String> lastBody(String path) {
		return mLastBodies.get(path);
	}

	private String deviceConfiguration(Map<String, String> body) {
		String platform = "platform." + body.get("PlatformID") + ".";
		JSONObject reply = new JSONObject();
		try {
			if (mData.getProperty(platform + "affiliate") != null) {
				reply.put("Affiliate", mData.getProperty(platform + "affiliate"));
				reply.put("Country", mData.getProperty(platform + "country"));
				reply.put("ConfigurationOptions", new JSONObject(pairs(mData.getProperty(platform + "options"))));
				reply.put("Extras", new JSONObject(pairs(mData.getProperty(platform + "extras"))));
				JSONArray apps = new JSONArray();
				for (String name : list(mData.getProperty(platform + "apps"))) {
					String app = "app." + name + ".";
					JSONObject json = new JSONObject();
					json.put("AppName", mData.getProperty(app + "name"));
					json.put("PackageName", name);
					json.put("MaximumRequiredVersion", mData.getProperty(app + "maximumRequiredVersion"));
					json.put("DownloadURL", url("files/" + mData.getProperty(app + "file")));
					json.put("SizeInBytes", new File(mFiles, mData.getProperty(app + "file")).length());
					apps.put(json);
				}
				reply.put("AffiliateApplications", apps);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply.toString();
	}

	private String configuration(Map<String, String> body) {
		String params = mData.getProperty("affiliate." + body.get("AffiliateName") + ".params");
		if (params == null) {
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ConfigurationResult><Error><ErrorCode>404</ErrorCode>"
					+ "<ErrorMessage>Unknown affiliate</ErrorMessage></Error></ConfigurationResult>";
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ConfigurationResult>");
		for (Map.Entry<String, String> param : pairs(params).entrySet()) {
			xml.append("<Parameter Key=\"").append(escape(param.getKey())).append("\" Value=\"")
					.append(escape(param.getValue())).append("\"/>");
		}
		return xml.append("</ConfigurationResult>").toString();
	}

	private String upgradeCheck(Map<String, String> body) {
		String affiliate = "affiliate." + body.get("AffiliateName") + ".";
		JSONObject reply = new JSONObject();
		try {
			String latest = mData.getProperty(affiliate + "firmware");
			if (latest != null && isOlder(body.get("ApplicationVersion"), latest)) {
				reply.put("UpgradeType", Integer.parseInt(mData.getProperty(affiliate + "upgradeType")));
				reply.put("UpgradeURL", url("files/update.zip"));
				reply.put("ReleaseNoteURL", url("files/" + body.get("AffiliateName") + "-notes.txt"));
			} else {
				reply.put("UpgradeType", 0);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply.toString();
	}

	/** "0.0", a missing version, or one whose first differing part is smaller is older. */
	static boolean isOlder(String version, String latest) {
		if (version == null || version.equals("0.0")) {
			return true;
		}
		String[] a = version.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0;
			long y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private Map<String, String> readJsonBody(HttpExchange ex, String path) throws IOException {
		Map<String, String> body = new HashMap<String, String>();
		try {
			JSONObject fields = new JSONObject(read(ex)).getJSONObject("Body");
			for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext();) {
				String key = keys.next();
				body.put(key, fields.getString(key));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		remember(path, body);
		return body;
	}

	private Map<String, String> readXmlBody(HttpExchange ex) throws IOException {
		Map<String, String> body = new HashMap<String, String>();
		try {
			String xml = null;
			for (String field : read(ex).split("&")) {
				String[] pair = field.split("=", 2);
				if (URLDecoder.decode(pair[0], "UTF-8").equals("MobileRequestData")) {
					xml = URLDecoder.decode(pair[1], "UTF-8");
				}
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			NodeList fields = doc.getElementsByTagName("Body").item(0).getChildNodes();
			for (int i = 0; i < fields.getLength(); i++) {
				body.put(fields.item(i).getNodeName(), fields.item(i).getTextContent());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		remember("/MobileRequest.ashx", body);
		return body;
	}

	private synchronized void remember(String path, Map<String, String> body) {
		mLastBodies.put(path, body);
	}

	private void serveFile(HttpExchange ex) throws IOException {
		File file = new File(mFiles, ex.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile() || !file.getParentFile().equals(mFiles)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		if (mBroken) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, file.length());
		try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
			byte[] buffer = new byte[mSlow ? 16384 : 65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				out.flush();
				if (mSlow) {
					Thread.sleep(250);
				}
			}
		} catch (InterruptedException | IOException e) {
			// the client went away
		}
		ex.close();
	}

	private void answer(HttpExchange ex, String reply, String type) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The firmware image, release notes, affiliate packages and tapestry, made from text. */
	private void makeFiles() throws IOException {
		StringBuilder image = new StringBuilder();
		for (int i = 0; image.length() < 512 * 1024; i++) {
			image.append("firmware 4.2.1600 block ").append(i).append('\n');
		}
		zip("update.zip", "payload.txt", image.toString(), null);
		for (String key : mData.stringPropertyNames()) {
			if (key.endsWith(".releaseNote")) {
				String name = key.substring("affiliate.".length(), key.length() - ".releaseNote".length());
				Files.write(new File(mFiles, name + "-notes.txt").toPath(), mData.getProperty(key).getBytes(StandardCharsets.UTF_8));
			}
		}
		zip("reader.zip", "reader/books.txt", "Welcome book\n", "3.0");
		zip("tapestry.zip", "tapestries.tap", "home=reading;store\n", null);
		Files.write(new File(mFiles, "store.apk").toPath(), "not a real package\n".getBytes(StandardCharsets.UTF_8));
	}

	private void zip(String name, String entry, String text, String version) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(mFiles, name)))) {
			out.setLevel(0);
			if (entry.contains("/")) {
				out.putNextEntry(new ZipEntry(entry.substring(0, entry.lastIndexOf('/') + 1)));
			}
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			if (version != null) {
				out.putNextEntry(new ZipEntry("version.txt"));
				out.write((version + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private String url(String path) {
		return path.startsWith("files/") ? getAddress() + "/" + path : path;
	}

	private static String[] list(String value) {
		return value == null || value.isEmpty() ? new String[0] : value.split(";");
	}

	private Map<String, String> pairs(String value) {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (String pair : list(value)) {
			String[] nameValue = pair.split("=", 2);
			pairs.put(nameValue[0], url(nameValue[1]));
		}
		return pairs;
	}

	private static String read(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toString("UTF-8");
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
