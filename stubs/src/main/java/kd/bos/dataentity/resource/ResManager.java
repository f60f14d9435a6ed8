package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Stand-in for the Cosmic platform's resource texts: the text itself, formatted with its arguments. */
public class ResManager {
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args != null && args.length > 0 ? MessageFormat.format(text, args) : text;
	}
}
