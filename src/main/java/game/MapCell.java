package game;

import java.util.Hashtable;
import java.util.Vector;

public final class MapCell {
	
	public int cellX;
	public int cellY;
	public int group;
	public int index;
	public boolean done = false;
	public String loadMap;
	public String name;
	public String description;
	public String up;
	public String down;
	public String left;
	public String right;

	public static Hashtable cellsByKey;
	public static Vector cellList;

	/**
	 * A cell counts as reached if it belongs to this group and is done, is first in its group, or
	 * follows a done cell. The previous cell must exist in cellsByKey.
	 */
	public boolean isReached(int group) {
		if (this.group != group) {
			return false;
		}
		if (done) {
			return true;
		}
		if (this.index == 0) {
			return true;
		}
		if (getByIndex(this.group, this.index - 1).done) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keys take the form "group_index", e.g. group 2, index 5 gives "2_5".
	 */
	public static MapCell getByIndex(int group, int index) {
		return getByKey(new StringBuffer().append(group).append("_").append(index).toString());
	}

	public static MapCell getByKey(String key) {
		return (MapCell) cellsByKey.get(key);
	}
	
}
