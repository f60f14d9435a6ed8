package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the Cosmic platform's parameters: every system, app and bill parameter is read by its key from the
 * settings file {@code params.properties}; a test may set one with {@link #setParam}.
 */
public class SystemParamServiceHelper {
	private static final Properties PARAMS = new Properties();

	static {
		reset();
	}

	/** Reloads the settings file, dropping what was set. */
	public static void reset() {
		PARAMS.clear();
		try (InputStream in = SystemParamServiceHelper.class.getClassLoader().getResourceAsStream("params.properties")) {
			if (in != null) {
				PARAMS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setParam(String key, String value) {
		PARAMS.setProperty(key, value);
	}

	/** The parameter's text, or null. */
	public static String getParam(String key) {
		return PARAMS.getProperty(key);
	}

	public static Object getBillParameter(String entity, String key) {
		String v = getParam(key);
		return v == null ? null : "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? (Object) Boolean.valueOf(v) : v;
	}
}
