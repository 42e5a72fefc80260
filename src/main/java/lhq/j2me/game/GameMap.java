package lhq.j2me.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map read from a plain text file of lines:
 * <pre>
 * size W H                       the map in pixels
 * ground RRGGBB RRGGBB           colours of the ground and of the walls
 * wall X Y W H                   a place no one walks
 * region N X Y W H               a numbered region (10..800 on entering, over 800 on fire)
 * object FILE.an X Y key=value ... a sprite of the map, with its properties
 * script ID                      the lines up to "end" are script ID
 * </pre>
 * A package (named in /mappkg.txt) holds several maps, each after a line "map NAME".
 */
public class GameMap {

	private static Vector loadedFiles = new Vector();

	public int viewX;
	public int viewY;

	private String name;
	private int width;
	private int height;
	private int groundColor;
	private int wallColor;
	private Vector walls = new Vector();
	private Vector regions = new Vector();
	private Vector objects = new Vector();
	private Vector objectSprites = new Vector();
	private Vector sprites = new Vector();
	private Hashtable scripts = new Hashtable();
	private int pauseTicks;

	public GameMap(String name) {
		this.name = name;
		read(Sprite.split(Sprite.readText(name), '\n'), 0);
	}

	/** reads map <code>name</code> from the package <code>pkg</code> */
	public GameMap(String pkg, String name) {
		this.name = name;
		String[] lines = Sprite.split(Sprite.readText(pkg), '\n');
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().equals("map " + name)) {
				read(lines, i + 1);
				return;
			}
		}
		throw new RuntimeException(name + " is not in " + pkg);
	}

	private void read(String[] lines, int from) {
		Vector script = null;
		for (int i = from; i < lines.length; i++) {
			String text = lines[i].trim();
			if (script != null) {
				if ("end".equals(text)) {
					script = null;
				} else if (text.length() > 0) {
					script.addElement(text);
				}
				continue;
			}
			String[] w = Sprite.split(text, ' ');
			if (w == null || w[0].startsWith("#")) {
				continue;
			}
			if ("map".equals(w[0])) {
				return;
			} else if ("size".equals(w[0])) {
				width = Integer.parseInt(w[1]);
				height = Integer.parseInt(w[2]);
			} else if ("ground".equals(w[0])) {
				groundColor = Integer.parseInt(w[1], 16);
				wallColor = Integer.parseInt(w[2], 16);
			} else if ("wall".equals(w[0])) {
				walls.addElement(ints(w, 1, 4));
			} else if ("region".equals(w[0])) {
				regions.addElement(ints(w, 1, 5));
			} else if ("object".equals(w[0])) {
				Hashtable props = new Hashtable();
				props.put("anfile", w[1]);
				for (int p = 4; p < w.length; p++) {
					int eq = w[p].indexOf('=');
					props.put(w[p].substring(0, eq), w[p].substring(eq + 1));
				}
				Sprite s = Sprite.load(w[1]);
				remember(w[1]);
				s.x = Integer.parseInt(w[2]);
				s.y = Integer.parseInt(w[3]);
				objects.addElement(props);
				objectSprites.addElement(s);
				sprites.addElement(s);
			} else if ("script".equals(w[0])) {
				script = new Vector();
				scripts.put(w[1], script);
			}
		}
	}

	private static int[] ints(String[] w, int from, int count) {
		int[] v = new int[count];
		for (int i = 0; i < count; i++) {
			v[i] = Integer.parseInt(w[from + i]);
		}
		return v;
	}

	private static void remember(String anFile) {
		if (!loadedFiles.contains(anFile)) {
			loadedFiles.addElement(anFile);
		}
	}

	/** the lines of script <code>id</code>, or null */
	Vector getScript(int id) {
		return (Vector) scripts.get(String.valueOf(id));
	}

	/** loads a sprite file into the cache before a map needs it */
	public static void preload(String anFile) {
		Sprite.load(anFile);
		remember(anFile);
	}

	/** drops the sprite data that maps loaded from the cache */
	public static void releaseAll() {
		for (int i = 0; i < loadedFiles.size(); i++) {
			GameEngine.cache.remove(loadedFiles.elementAt(i));
		}
		loadedFiles.removeAllElements();
	}

	public void release() {
		sprites.removeAllElements();
		objectSprites.removeAllElements();
		objects.removeAllElements();
		scripts.clear();
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** maps load whole in their constructor: nothing is left loading */
	public int getLoadingCount() {
		return 0;
	}

	public int getObjectCount() {
		return objects.size();
	}

	public Sprite getObjectSprite(int i) {
		return (Sprite) objectSprites.elementAt(i);
	}

	public String getProperty(int i, String key) {
		return (String) ((Hashtable) objects.elementAt(i)).get(key);
	}

	public Vector getSprites() {
		return sprites;
	}

	public void addSprite(Sprite s) {
		sprites.addElement(s);
	}

	public void removeSprite(Sprite s) {
		sprites.removeElement(s);
	}

	public int getPauseTicks() {
		return pauseTicks;
	}

	/** stops every sprite of the map for that many frames */
	public void setPauseTicks(int ticks) {
		pauseTicks = ticks;
	}

	public void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/** keeps the view on the map */
	public void updateView() {
		viewX = Math.max(0, Math.min(viewX, width - Screen.screenWidth));
		viewY = Math.max(0, Math.min(viewY, height - Screen.screenHeight));
	}

	/**
	 * 0 where the sprite's boxes of <code>type</code> (its foot point when it has none) touch a wall,
	 * the region's number inside a region, else 1
	 */
	public int checkTerrain(Sprite s, int type, int[] out) {
		int[][] boxes = s.getFrameBoxes();
		int[] box = { s.x, s.y, 1, 1 };
		for (int i = 0; boxes != null && i < boxes.length; i++) {
			if (boxes[i][4] == type) {
				box = new int[] { s.x + boxes[i][0], s.y + boxes[i][1], boxes[i][2], boxes[i][3] };
				break;
			}
		}
		for (int i = 0; i < walls.size(); i++) {
			int[] w = (int[]) walls.elementAt(i);
			if (Sprite.overlap(box[0], box[1], box[2], box[3], w[0], w[1], w[2], w[3], out)) {
				return 0;
			}
		}
		for (int i = 0; i < regions.size(); i++) {
			int[] r = (int[]) regions.elementAt(i);
			if (Sprite.overlap(box[0], box[1], box[2], box[3], r[1], r[2], r[3], r[4], out)) {
				return r[0];
			}
		}
		return 1;
	}

	/** the ground and the regions */
	public void drawBackground(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(groundColor);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(wallColor);
		for (int i = 0; i < regions.size(); i++) {
			int[] r = (int[]) regions.elementAt(i);
			g.drawRect(r[1] - viewX, r[2] - viewY, r[3] - 1, r[4] - 1);
		}
	}

	/** the sprites in y order, each advanced a frame unless the map is paused */
	public void drawSprites(Graphics g) {
		for (int i = 1; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			int j = i;
			while (j > 0 && ((Sprite) sprites.elementAt(j - 1)).y > s.y) {
				j--;
			}
			if (j != i) {
				sprites.removeElementAt(i);
				sprites.insertElementAt(s, j);
			}
		}
		boolean paused = pauseTicks > 0;
		if (paused) {
			pauseTicks--;
		}
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.paint(g, viewX, viewY);
			if (!paused) {
				s.nextFrame();
			}
		}
	}

	/** the walls, over the sprites */
	public void drawForeground(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(wallColor);
		for (int i = 0; i < walls.size(); i++) {
			int[] w = (int[]) walls.elementAt(i);
			g.fillRect(w[0] - viewX, w[1] - viewY, w[2], w[3]);
		}
	}
}
