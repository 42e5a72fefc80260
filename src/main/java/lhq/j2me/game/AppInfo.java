package lhq.j2me.game;

/**
 * The game's identity on the phone; its id names the record store of the save.
 */
public class AppInfo {

	public String id;

	public AppInfo(String id) {
		this.id = id;
	}
}
