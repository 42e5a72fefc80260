package game;

import java.util.Hashtable;
import java.util.Vector;

public final class MapCell {
	
	public int cellX;
	public int cellY;
	public int group;
	public int step;
	public boolean done = false;
	public String label;
	public String hint;
	public String prompt;
	public String dialogText;
	public String tip;
	public String caption;
	public String footer;

	public static Hashtable cellsByKey;
	public static Vector cellList;

	public boolean isReached(int group) {
		if (this.group != group) {
			return false;
		}
		if (done) {
			return true;
		}
		if (this.step == 0) {
			return true;
		}
		if (getByCoords(this.group, this.step - 1).done) {
			return true;
		}
		return false;
	}
	
	public static MapCell getByCoords(int x, int y) {
		return getByKey(new StringBuffer().append(x).append("_").append(y).toString());
	}

	public static MapCell getByKey(String key) {
		return (MapCell) cellsByKey.get(key);
	}
	
}
