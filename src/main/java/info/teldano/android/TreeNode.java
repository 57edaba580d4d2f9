package info.teldano.android;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a two-level list: a group with child rows, or an entry. An entry's label is its full
 * jid (for a room occupant "room@service/nick"); a group's label is its title.
 */
public class TreeNode {
	private final String label;
	private final boolean entry;
	private final List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(String label, boolean entry) {
		this.label = label;
		this.entry = entry;
	}

	public boolean isEntry() {
		return entry;
	}

	public String getLabel() {
		return label;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		children.add(child);
	}
}
