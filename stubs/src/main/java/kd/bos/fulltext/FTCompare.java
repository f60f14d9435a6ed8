package kd.bos.fulltext;

/** Stand-in for the Cosmic platform's full-text comparisons. */
public enum FTCompare {
	EQ, IN, GT, LT, LIKE, MATCH
}
