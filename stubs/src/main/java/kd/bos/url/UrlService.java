package kd.bos.url;

/** Stand-in for the Cosmic platform's URL service: an image path under the file server's address. */
public class UrlService {
	public static String getImageFullUrl(String path) {
		if (path == null || path.isEmpty() || path.startsWith("http")) {
			return path;
		}
		return "http://localhost/ierp/fileserver/" + (path.startsWith("/") ? path.substring(1) : path);
	}
}
