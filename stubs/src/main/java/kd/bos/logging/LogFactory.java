package kd.bos.logging;

/** Stand-in for the Cosmic platform's log factory: logs print to standard error. */
public class LogFactory {
	public static Log getLog(Class<?> cls) {
		return getLog(cls.getSimpleName());
	}

	public static Log getLog(String name) {
		return new Log() {
			private void print(String level, Object msg) {
				System.err.println(level + " [" + name + "] " + msg);
			}

			@Override
			public void info(String msg) {
				print("INFO", msg);
			}

			@Override
			public void info(String msg, Object... args) {
				print("INFO", msg + " " + java.util.Arrays.toString(args));
			}

			@Override
			public void warn(String msg) {
				print("WARN", msg);
			}

			@Override
			public void warn(String msg, Throwable t) {
				print("WARN", msg + " " + t);
			}

			@Override
			public void error(String msg) {
				print("ERROR", msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				print("ERROR", msg + " " + t);
			}

			@Override
			public void error(Throwable t) {
				print("ERROR", t);
			}

			// Debug messages are dropped here, unlike the platform's log, which records them when
			// debug is enabled.
			@Override
			public void debug(String msg) {
			}

			@Override
			public boolean isInfoEnabled() {
				return true;
			}
		};
	}
}
