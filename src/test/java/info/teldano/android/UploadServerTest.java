package info.teldano.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import info.teldano.android.Chats.ImageUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

/**
 * Round trips through the stand-in web server (server/start-web.sh must have started it): each
 * upload is written byte for byte as the app's client code writes it, and the answer is turned
 * into the download url the way the app does.
 */
public class UploadServerTest {

	private static byte[] someBytes() {
		byte[] data = new byte[5000];
		new Random(7).nextBytes(data);
		return data;
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** ChatAdapter.ImageUploadTask, then FileDownloadTask on the receiving side. */
	@Test
	public void chatImageUploadedIsDownloadedFromTheUrlTheReceiverBuilds() throws Exception {
		byte[] image = someBytes();
		String fileName = "alice" + "IMG_1700000000000.jpg";
		HttpURLConnection conn = (HttpURLConnection) new URL("http://file.chatservice.example/upload/uploadimage.php").openConnection();
		conn.setRequestMethod("POST");
		String boundary = "---------------------------boundary";
		String endBoundary = "\r\n" + "--" + boundary + "--\r\n";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setDoOutput(true);
		String metadata = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\n\r\n" + "" + "\r\n";
		String header = "-----------------------------boundary\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";
		long contentLength = endBoundary.length() + image.length;
		header += "Content-length: " + contentLength + "\r\n" + "\r\n";
		conn.setFixedLengthStreamingMode((int) (metadata.length() + header.length() + contentLength));
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		out.writeBytes(metadata);
		out.writeBytes(header);
		out.write(image);
		out.writeBytes(endBoundary);
		out.close();
		String result = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();

		assertFalse("upload answered " + result, result.isEmpty() || result.contains("error"));
		// The answer travels as the message's "file" property; the receiver appends it.
		assertArrayEquals(image, get("http://file.chatservice.example/upload/upload/" + result));
	}

	/** ActivityChatDetails.AvatarUploadTask (file.example), then RoomsFragment.RoomAvatarTask (file.chat.example). */
	@Test
	public void roomAvatarUploadedIsDownloadedFromTheRoomAvatarUrl() throws Exception {
		byte[] avatar = someBytes();
		String roomJid = "lounge@conference.chat.example";
		String boundary = "===" + System.currentTimeMillis() + "===";
		HttpURLConnection conn = (HttpURLConnection) new URL("http://file.example/upload/avaterUploadRoom.php").openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes("--" + boundary + "\r\n");
		dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + ImageUtils.stringToHex(roomJid) + ".jpg\"\r\n");
		dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
		dos.write(avatar);
		dos.writeBytes("\r\n--" + boundary + "--");
		dos.close();
		assertEquals(200, conn.getResponseCode());
		String resp = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertFalse("upload answered " + resp, resp.isEmpty() || resp.contains("error"));

		assertArrayEquals(avatar, get("http://file.chat.example/upload/avaterRoom/" + ImageUtils.stringToHex(roomJid) + ".jpg"));
	}
}
