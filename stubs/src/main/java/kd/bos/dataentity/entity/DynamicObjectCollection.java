package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the Cosmic platform's object collection: entry rows of a parent object, or query rows. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType itemType;
	private final transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("row", true), null);
	}

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent, List<DynamicObject> rows) {
		this(itemType, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject getParent() {
		return parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.setParent(parent);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
