package kd.bos.fulltext;

/** Stand-in for the Cosmic platform's full-text value types. */
public enum FTDataType {
	STRING, FLOAT
}
