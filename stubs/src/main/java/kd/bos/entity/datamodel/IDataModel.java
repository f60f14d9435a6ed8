package kd.bos.entity.datamodel;

/** Stand-in for the Cosmic platform's form data model: the members that the library calls. */
public interface IDataModel {
	void setValue(String key, Object value);

	void deleteEntryData(String entryKey);
}
