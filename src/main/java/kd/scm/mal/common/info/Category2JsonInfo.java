/*
 * One node of a goods category tree for the mall home page, holding id, name, number, long number,
 * level, parent id and a list of child nodes, which lets nodes nest to any depth. It has accessors
 * only and never creates the children list, so children stays null until set.
 */
package kd.scm.mal.common.info;

import java.util.List;

/**
 * 商品分类树节点（转为 JSON 给商城首页）
 */
public class Category2JsonInfo {
	private String id;
	private String name;
	private String number;
	private String longNumber;
	private Integer level;
	private String parentid;
	private List<Category2JsonInfo> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public List<Category2JsonInfo> getChildren() {
		return children;
	}

	public void setChildren(List<Category2JsonInfo> children) {
		this.children = children;
	}
}
