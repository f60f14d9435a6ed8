package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

/**
 * Stand-in for the Cosmic platform's entity type: a name, its properties (matched without regard to case)
 * and the store its objects are kept in. An open type (an entity without metadata, or a query row) takes any name.
 */
public class DynamicObjectType {
	private final String name;
	private final boolean open;
	private String storeName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicProperty> byName = new HashMap<>();

	public DynamicObjectType(String name) {
		this(name, false);
	}

	public DynamicObjectType(String name, boolean open) {
		this.name = name;
		this.open = open;
		this.storeName = name;
	}

	public String getName() {
		return name;
	}

	public boolean isOpen() {
		return open;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public void addProperty(DynamicProperty p) {
		if (!byName.containsKey(p.getName().toLowerCase())) {
			properties.add(p);
		}
		byName.put(p.getName().toLowerCase(), p);
	}

	public DynamicProperty getProperty(String name) {
		return byName.get(name.toLowerCase());
	}

	public IDataEntityProperty getPrimaryKey() {
		return getProperty("id");
	}

	public boolean isEntry(String name) {
		DynamicProperty p = getProperty(name);
		return p != null && (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF);
	}
}
