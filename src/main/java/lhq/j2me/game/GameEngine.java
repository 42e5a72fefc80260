package lhq.j2me.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the scripts of the attached map. A script is a list of lines
 * <code>command param|param|...</code>; the engine keeps variables itself
 * (<code>set var|value</code>, <code>if var|value</code> ... <code>else</code> ...
 * <code>endif</code>) and hands every other command to the attached screen.
 */
public class GameEngine extends Screen {

	private static GameEngine instance;
	/** script variables, saved with the game */
	public static Hashtable scriptVars = new Hashtable();
	/** loaded sprite data by file name */
	public static Hashtable cache = new Hashtable();

	private GameMap map;
	private Screen handler;
	private Vector script;
	private int line;

	public static GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	public void attachMap(GameMap map, Screen handler) {
		this.map = map;
		this.handler = handler;
	}

	/** runs script <code>id</code> of the map; at its end <code>returnTo</code> becomes current */
	public synchronized void runScript(Screen returnTo, int id) {
		script = map == null ? null : map.getScript(id);
		line = 0;
		show(returnTo);
	}

	public synchronized void update() {
		while (script != null && line < script.size()) {
			String text = (String) script.elementAt(line++);
			int space = text.indexOf(' ');
			String name = space < 0 ? text : text.substring(0, space);
			String[] params = space < 0 ? new String[0] : Sprite.split(text.substring(space + 1), '|');
			if ("set".equals(name)) {
				scriptVars.put(params[0], params[1]);
			} else if ("if".equals(name)) {
				if (!params[1].equals(scriptVars.get(params[0]))) {
					skip(true);
				}
			} else if ("else".equals(name)) {
				skip(false);
			} else if (!"endif".equals(name) && handler.handleScriptCommand(name, params)) {
				return;
			}
		}
		script = null;
		goBack();
	}

	/** skips to the matching endif, or to the matching else when <code>toElse</code> */
	private void skip(boolean toElse) {
		for (int depth = 0; line < script.size(); line++) {
			String text = (String) script.elementAt(line);
			if (text.startsWith("if ")) {
				depth++;
			} else if (depth > 0 && "endif".equals(text)) {
				depth--;
			} else if (depth == 0 && ("endif".equals(text) || (toElse && "else".equals(text)))) {
				line++;
				return;
			}
		}
	}

	public void paint(Graphics g) {
		if (previous != null) {
			previous.paint(g);
		}
	}
}
