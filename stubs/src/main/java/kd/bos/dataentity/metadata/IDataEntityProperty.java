package kd.bos.dataentity.metadata;

/** Stand-in for the Cosmic platform's entity property interface. */
public interface IDataEntityProperty {
	String getName();
}
