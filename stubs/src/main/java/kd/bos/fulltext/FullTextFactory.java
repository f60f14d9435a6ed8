package kd.bos.fulltext;

/** Stand-in for the Cosmic platform's full-text search factory: one search over the store for every region. */
public class FullTextFactory {
	public static FullTextQuery getFullTextQuery(String region) {
		return new FullTextQuery();
	}
}
