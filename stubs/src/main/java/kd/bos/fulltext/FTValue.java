package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * Stand-in for the Cosmic platform's full-text search value. Names are kept in one language here and have no
 * pinyin, so a language or pinyin value is matched against the text itself.
 */
public class FTValue {
	final FTDataType type;
	final Object value;

	private FTValue(FTDataType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public static FTValue normal(FTDataType type, Object value) {
		return new FTValue(type, value);
	}

	public static FTValue lang(Lang lang, String text) {
		return new FTValue(FTDataType.STRING, text);
	}

	public static FTValue pinyin(String text) {
		return new FTValue(FTDataType.STRING, text);
	}

	@Override
	public String toString() {
		return value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value);
	}
}
