package lhq.j2me.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite read from a sprite file (*.an), a plain text of lines:
 * <pre>
 * image NAME.png                       an image the frames cut from
 * frame IMG SX SY W H AX AY [MX MY]     cut (SX,SY,W,H) of image IMG drawn at (x+AX, y+AY), moving (MX,MY)
 * box X Y W H TYPE                      a box of the frame above, relative to (x, y)
 * anim NAME F F ...                     an animation: frames in play order
 * </pre>
 * The parsed file is shared through GameEngine.cache; each sprite keeps its own
 * place, direction and animation state.
 */
public class Sprite {

	private static final int TRANS_MIRROR = 2;
	private static Random rnd = new Random();
	private static int[] clip;

	public int x;
	public int y;
	/** added to y when drawing only */
	public int offsetY;
	public boolean flipped;
	/** per frame: image, sx, sy, w, h, ax, ay, mx, my */
	public int[][] frames;
	public Image[] images;
	/** per frame, its boxes {x, y, w, h, type} */
	public int[][][] boxes;
	/** the same boxes mirrored, used when flipped */
	public int[][][] flipBoxes;

	private String name;
	private String[] animNames = new String[0];
	private int[][] anims = new int[0][];
	private int anim = -1;
	private int times;
	private int played;
	private int pos;
	private boolean done;
	private int pauseTicks;
	private Vector queue = new Vector();

	public static Sprite load(String name) {
		Sprite proto = (Sprite) GameEngine.cache.get(name);
		if (proto == null) {
			proto = parse(name, readText(name));
			GameEngine.cache.put(name, proto);
		}
		return proto.copy();
	}

	private static Sprite parse(String name, String text) {
		Vector images = new Vector();
		Vector frames = new Vector();
		Vector boxes = new Vector();
		Vector names = new Vector();
		Vector anims = new Vector();
		String[] lines = split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String[] w = split(lines[i].trim(), ' ');
			if (w == null || w[0].startsWith("#")) {
				continue;
			}
			if ("image".equals(w[0])) {
				images.addElement(createImage(w[1]));
			} else if ("frame".equals(w[0])) {
				frames.addElement(toInts(w, 1, 9));
				boxes.addElement(new Vector());
			} else if ("box".equals(w[0])) {
				((Vector) boxes.lastElement()).addElement(toInts(w, 1, 5));
			} else if ("anim".equals(w[0])) {
				names.addElement(w[1]);
				anims.addElement(toInts(w, 2, w.length - 2));
			}
		}
		Sprite s = new Sprite();
		s.name = name;
		s.images = new Image[images.size()];
		images.copyInto(s.images);
		s.frames = new int[frames.size()][];
		frames.copyInto(s.frames);
		s.boxes = new int[frames.size()][][];
		s.flipBoxes = new int[frames.size()][][];
		for (int f = 0; f < s.frames.length; f++) {
			Vector v = (Vector) boxes.elementAt(f);
			s.boxes[f] = new int[v.size()][];
			v.copyInto(s.boxes[f]);
			s.flipBoxes[f] = new int[v.size()][];
			for (int b = 0; b < v.size(); b++) {
				int[] box = s.boxes[f][b];
				s.flipBoxes[f][b] = new int[] { -box[0] - box[2], box[1], box[2], box[3], box[4] };
			}
		}
		s.animNames = new String[names.size()];
		names.copyInto(s.animNames);
		s.anims = new int[anims.size()][];
		anims.copyInto(s.anims);
		s.anim = s.anims.length > 0 ? 0 : -1;
		return s;
	}

	private static int[] toInts(String[] w, int from, int count) {
		int[] v = new int[count];
		for (int i = 0; i < count && from + i < w.length; i++) {
			v[i] = Integer.parseInt(w[from + i]);
		}
		return v;
	}

	private static Image createImage(String file) {
		try {
			return Image.createImage(file.startsWith("/") ? file : "/" + file);
		} catch (Exception e) {
			throw new RuntimeException("image " + file + ": " + e);
		}
	}

	/** the whole text of a resource of the game, read as UTF-8 */
	static String readText(String name) {
		try {
			InputStream in = Sprite.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n != -1; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + name + ": " + e);
		}
	}

	/** a sprite whose images[0] is the PNG, drawn whole */
	public static Sprite loadImage(String png) {
		Sprite s = new Sprite();
		s.name = png;
		s.images = new Image[] { createImage(png) };
		s.frames = new int[][] { { 0, 0, 0, s.images[0].getWidth(), s.images[0].getHeight(), 0, 0, 0, 0 } };
		s.boxes = new int[][][] { new int[0][] };
		s.flipBoxes = s.boxes;
		s.anims = new int[][] { { 0 } };
		s.animNames = new String[] { png };
		s.anim = 0;
		return s;
	}

	/** a new sprite sharing this one's data, at the same place and animation */
	public Sprite copy() {
		Sprite s = new Sprite();
		s.name = name;
		s.images = images;
		s.frames = frames;
		s.boxes = boxes;
		s.flipBoxes = flipBoxes;
		s.animNames = animNames;
		s.anims = anims;
		s.x = x;
		s.y = y;
		s.offsetY = offsetY;
		s.flipped = flipped;
		s.anim = anim;
		s.times = times;
		return s;
	}

	public static void release(Sprite s) {
		if (s != null) {
			s.images = null;
			s.frames = null;
			s.boxes = null;
			s.flipBoxes = null;
			s.queue.removeAllElements();
		}
	}

	public String getName() {
		return name;
	}

	public int findAction(String animName) {
		for (int i = 0; i < animNames.length; i++) {
			if (animNames[i].equals(animName)) {
				return i;
			}
		}
		return -1;
	}

	public void setAnimation(String animName, int times) {
		int i = findAction(animName);
		if (i < 0) {
			System.out.println(name + " has no animation " + animName);
		}
		setAnimation(i, times);
	}

	/** plays the animation <code>times</code> times, 0 = for ever; the same one still playing goes on */
	public void setAnimation(int index, int times) {
		queue.removeAllElements();
		if (index == anim && times == this.times && !done) {
			return;
		}
		start(index, times);
	}

	private void start(int index, int times) {
		anim = index;
		this.times = times;
		played = 0;
		pos = 0;
		done = false;
	}

	/** plays after the current animation */
	public void queueAnimation(int index, int times) {
		queue.addElement(new int[] { index, times });
	}

	public void resetQueue() {
		queue.removeAllElements();
	}

	public int currentAnimationIndex() {
		return anim;
	}

	public String currentAnimationName() {
		return anim < 0 ? "" : animNames[anim];
	}

	public boolean isAnimationDone() {
		return done;
	}

	public int getPauseTicks() {
		return pauseTicks;
	}

	/** holds the current frame for that many frames */
	public void setPauseTicks(int ticks) {
		pauseTicks = ticks;
	}

	public void nextFrame() {
		if (pauseTicks > 0) {
			pauseTicks--;
		} else if (done || anim < 0 || pos + 1 >= anims[anim].length) {
			if (anim >= 0 && !done && (times == 0 || ++played < times)) {
				pos = 0;
			} else if (queue.size() > 0) {
				int[] next = (int[]) queue.elementAt(0);
				queue.removeElementAt(0);
				start(next[0], next[1]);
			} else {
				done = true;
			}
		} else {
			pos++;
		}
	}

	/** the place in the current animation */
	public int getFrameIndex() {
		return pos;
	}

	private int frame() {
		return anim < 0 || frames == null ? -1 : anims[anim][pos];
	}

	/** the boxes of the current frame, mirrored when flipped */
	public int[][] getFrameBoxes() {
		int f = frame();
		return f < 0 ? null : (flipped ? flipBoxes[f] : boxes[f]);
	}

	public int[] getMoveOffset() {
		int f = frame();
		if (f < 0) {
			return new int[2];
		}
		return new int[] { flipped ? -frames[f][7] : frames[f][7], frames[f][8] };
	}

	/** draws at (x-ox, y-oy+offsetY), inside the clip of setClipRect */
	public void paint(Graphics g, int ox, int oy) {
		int f = frame();
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		} else {
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		}
		if (f < 0) {
			return;
		}
		int[] fr = frames[f];
		int dx = flipped ? x - ox - fr[5] - fr[3] : x - ox + fr[5];
		g.drawRegion(images[fr[0]], fr[1], fr[2], fr[3], fr[4], flipped ? TRANS_MIRROR : 0, dx,
				y - oy + offsetY + fr[6], Graphics.TOP | Graphics.LEFT);
	}

	/** a box of typeA of a's frame overlaps one of typeB of b's; out gets the overlap */
	public static boolean collides(Sprite a, int typeA, Sprite b, int typeB, int[] out) {
		int[][] ba = a.getFrameBoxes();
		int[][] bb = b.getFrameBoxes();
		if (ba == null || bb == null) {
			return false;
		}
		for (int i = 0; i < ba.length; i++) {
			if (ba[i][4] != typeA) {
				continue;
			}
			for (int j = 0; j < bb.length; j++) {
				if (bb[j][4] == typeB && overlap(a.x + ba[i][0], a.y + ba[i][1], ba[i][2], ba[i][3],
						b.x + bb[j][0], b.y + bb[j][1], bb[j][2], bb[j][3], out)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean overlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int[] out) {
		int left = Math.max(x1, x2);
		int top = Math.max(y1, y2);
		int right = Math.min(x1 + w1, x2 + w2);
		int bottom = Math.min(y1 + h1, y2 + h2);
		if (left >= right || top >= bottom) {
			return false;
		}
		if (out != null) {
			out[0] = left;
			out[1] = top;
			out[2] = right - left;
			out[3] = bottom - top;
		}
		return true;
	}

	public static void setClipRect(int x, int y, int w, int h) {
		clip = new int[] { x, y, w, h };
	}

	public static void clearClipRect() {
		clip = null;
	}

	public static int random(int min, int max) {
		return min + Math.abs(rnd.nextInt() % (max - min + 1));
	}

	public static int abs(int n) {
		return n < 0 ? -n : n;
	}

	/** the parts of s between the separators c; null for a null or empty string */
	public static String[] split(String s, char c) {
		if (s == null || s.length() == 0) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		for (int i = s.indexOf(c); i != -1; i = s.indexOf(c, start)) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
