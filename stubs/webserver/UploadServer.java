package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web server behind the app's upload, download and web page urls. One server
 * answers every host name (server/hosts maps them all to 127.0.0.1), so requests are routed by
 * path only. The storage directory is the document root: an upload through a .php endpoint is
 * written to the folder its download url reads from.
 *
 * <pre>
 * POST /upload/uploadimage.php       part "fileToUpload" -> upload/upload/NAME,      answers NAME
 * POST /upload/uploadaudio.php       part "fileToUpload" -> upload/uploadaudio/NAME, answers NAME
 * POST /upload/avaterUploadRoom.php  part "file"         -> upload/avaterRoom/NAME,  answers NAME
 * POST /upload/avaterUploadz.php     part "file"         -> upload/avater/NAME,      answers NAME
 * POST /upload/dilet.php             part "file"         deletes upload/avater/NAME, answers "ok"
 * GET  /upload/{upload,uploadaudio,avaterRoom,avater}/NAME  the stored bytes, or 404
 * GET  / and /music.html             a small HTML page
 * </pre>
 *
 * NAME is the part's file name with every character outside [A-Za-z0-9._@-] made "_"; an upload
 * never replaces another file in upload/upload or upload/uploadaudio (a "-N" goes before the
 * extension). A bad request answers 400 "error".
 *
 * Run: {@code java stubs/webserver/UploadServer.java STORAGE_DIR [PORT]} (port 80 by default,
 * bound to 127.0.0.1).
 */
public class UploadServer {

	private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>News</title></head>\n"
			+ "<body><h2>News</h2><p>Nothing new yet.</p></body></html>\n";

	private final Path root;

	public UploadServer(Path root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java UploadServer.java STORAGE_DIR [PORT]");
			System.exit(2);
		}
		Path root = Path.of(args[0]).toAbsolutePath();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		for (String dir : new String[]{"upload", "uploadaudio", "avaterRoom", "avater"})
			Files.createDirectories(root.resolve("upload").resolve(dir));
		UploadServer handler = new UploadServer(root);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.createContext("/", exchange -> {
			try {
				handler.handle(exchange);
			} catch (RuntimeException | IOException e) {
				System.err.println(exchange.getRequestURI() + ": " + e);
				try {
					exchange.sendResponseHeaders(500, -1); // unless a reply was already started
				} catch (IOException | RuntimeException ignored) {
				}
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("UploadServer on 127.0.0.1:" + port + ", storage " + root);
	}

	void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (method.equals("POST")) {
			switch (path) {
				case "/upload/uploadimage.php": upload(ex, "fileToUpload", "upload", true); return;
				case "/upload/uploadaudio.php": upload(ex, "fileToUpload", "uploadaudio", true); return;
				case "/upload/avaterUploadRoom.php": upload(ex, "file", "avaterRoom", false); return;
				case "/upload/avaterUploadz.php": upload(ex, "file", "avater", false); return;
				case "/upload/dilet.php": delete(ex); return;
				default: reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return;
			}
		}
		if (!method.equals("GET") && !method.equals("HEAD")) {
			reply(ex, 405, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("/") || path.equals("/music.html") || path.equals("/index.html")) {
			reply(ex, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] parts = path.split("/");
		// "", "upload", DIR, NAME
		if (parts.length == 4 && parts[1].equals("upload") && isStoreDir(parts[2]) && safeName(parts[3])) {
			Path file = root.resolve("upload").resolve(parts[2]).resolve(parts[3]);
			if (Files.isRegularFile(file)) {
				reply(ex, 200, contentType(parts[3]), Files.readAllBytes(file));
				return;
			}
		}
		reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private void upload(HttpExchange ex, String field, String dir, boolean keepOld) throws IOException {
		Part part = filePart(ex, field);
		if (part == null) {
			reply(ex, 400, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path folder = root.resolve("upload").resolve(dir);
		Path tmp = Files.createTempFile(folder, ".up", ".tmp");
		Files.write(tmp, part.data);
		String name = part.name;
		synchronized (this) {
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
			for (int i = 1; keepOld && Files.exists(folder.resolve(name)); i++)
				name = base + "-" + i + ext;
			Files.move(tmp, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		reply(ex, 200, "text/plain", name.getBytes(StandardCharsets.UTF_8));
	}

	/** dilet.php: the part names the user's avatar file (jid + ".jpg"), its content is empty. */
	private void delete(HttpExchange ex) throws IOException {
		Part part = filePart(ex, "file");
		if (part == null) {
			reply(ex, 400, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (this) {
			Files.deleteIfExists(root.resolve("upload").resolve("avater").resolve(part.name));
		}
		reply(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static final class Part {
		final String name;
		final byte[] data;

		Part(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
	}

	/**
	 * The multipart/form-data part named field that has a file name, with that name made safe;
	 * null if there is none. Part headers other than Content-Disposition are ignored.
	 */
	private static Part filePart(HttpExchange ex, String field) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			return null;
		String boundary = type.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
			boundary = boundary.substring(1, boundary.length() - 1);
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				return null; // closing delimiter
			int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
			if (headersStart < 0 || headersEnd < 0 || end < 0)
				return null;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			String name = null, fileName = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					name = param(line, "name");
					fileName = param(line, "filename");
				}
			}
			if (field.equals(name) && fileName != null) {
				String safe = fileName.replaceAll("[^A-Za-z0-9._@-]", "_").replaceAll("^\\.+", "");
				if (safe.isEmpty())
					return null;
				byte[] data = new byte[end - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, data, 0, data.length);
				return new Part(safe, data);
			}
			pos = end + 2;
		}
		return null;
	}

	/** The quoted value of key="..." in a Content-Disposition line. */
	private static String param(String line, String key) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(key + "=\"") && piece.endsWith("\""))
				return piece.substring(key.length() + 2, piece.length() - 1);
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static boolean isStoreDir(String dir) {
		return dir.equals("upload") || dir.equals("uploadaudio") || dir.equals("avaterRoom") || dir.equals("avater");
	}

	private static boolean safeName(String name) {
		return !name.isEmpty() && !name.startsWith(".") && name.matches("[A-Za-z0-9._@-]+");
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".3gpp") || n.endsWith(".3gp"))
			return "audio/3gpp";
		return "application/octet-stream";
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head || body.length == 0) {
			if (head)
				ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
