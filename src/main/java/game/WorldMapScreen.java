/*
 * World map on which a cursor moves between cells loaded once from /bigmap.xml, drawing a marker
 * on each cell whose isReached returns true for the current group. A description panel grows next
 * to the cursor, moves left or up when it would reach the screen edges, and scrolls when the text
 * is long. FIRE starts loading the map named in the current cell's loadMap. The current group and
 * cell are static and set by setStart, which must run before paint (open calls it).
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

public final class WorldMapScreen extends Screen {


	private static WorldMapScreen instance;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Sprite mapImage,cityImage, cursorImage;
	private static int currentGroup;
	private static MapCell currentNode;
	public static Image tileImage;

	public static WorldMapScreen getInstance() {
		if (instance == null) {
			instance = new WorldMapScreen();
		}
		return instance;
	}
     
	private WorldMapScreen() {
		loadNodes();
	}
    /**
     * Each map element becomes a MapCell stored under the key "group_idx" (for example "2_5") and
     * appended to cellList in file order. A parse failure ends the loop but keeps the cells
     * already read, and the null check means loading happens only once.
     */
    public static void loadNodes() {
		if (MapCell.cellsByKey == null) {
			MapCell.cellsByKey = new Hashtable();
			MapCell.cellList = new Vector();
			try {
				XmlReader xr = new XmlReader("/bigmap.xml");
				while (xr.findNextElement("map")) {
						MapCell node = new MapCell();
						
					    node.group = Integer.parseInt(xr.getAttribute("group"));
						node.index = Integer.parseInt(xr.getAttribute("idx"));
						node.cellX = Integer.parseInt(xr.getAttribute("x"));
						node.cellY = Integer.parseInt(xr.getAttribute("y"));
						node.loadMap = xr.getAttribute("loadmap");
						node.name = xr.getAttribute("name");
						node.description=xr.getAttribute("shuoming");
						node.up = xr.getAttribute("up");
						node.down = xr.getAttribute("down");
						node.left = xr.getAttribute("left");
						node.right = xr.getAttribute("right");
						MapCell.cellsByKey.put(node.group+"_"+node.index, node);
						MapCell.cellList.addElement(node);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (tileImage == null) {
			// 19×19 tinted tile used to fill the description panel.
			tileImage = GraphicsUtil.createTintedImage(19,19, 0x000000, 80);
		}
	}

    public static void setStart(int group,int idx) {
		// The sprites are loaded once; the city marker and the cursor are copies of the map sprite
		// set to other animations.
		if (mapImage == null){
			mapImage = Sprite.load("wmap.an");
			mapImage.setAnimation("wmap_map",0);
			cityImage = mapImage.copy();
			cityImage.setAnimation("wmap_ld",0);
			cursorImage = mapImage.copy();
			cursorImage.setAnimation("wmap_gb",0);
		} 
		currentGroup=group;
		currentNode = MapCell.getByIndex(group,idx );
		// If the requested cell is missing, group 1 index 0 is used instead, while currentGroup
		// keeps the requested group.
		if (currentNode == null) {
			currentNode = MapCell.getByIndex(1,0);
		}
	}

	public final void open(Screen nextScreen,int group,int idx) {
		setStart(group,idx);
		refreshDescription();
		super.show(null);
	}
   /**
    * The panel's full size is fixed at 100×100; clipWidth and clipHeight animate toward it.
    */
   private int panelWidth =100;
   private int panelHeight =100;
   private int clipWidth;
   private int clipHeight;
   private Vector descLines;
   private int scrollY;
	public final void paint(Graphics g) {
		mapImage.paint(g, 0, 0);
		for (int i = 0; i < MapCell.cellList.size(); i++) {
			MapCell n = (MapCell) MapCell.cellList.elementAt(i);
			if (n.isReached(currentGroup)) {
				cityImage.x = n.cellX;
				cityImage.y = n.cellY;
				cityImage.paint(g, 0, 0);
			}
		}
		cursorImage.x = currentNode.cellX;
	    cursorImage.y = currentNode.cellY;
	    cursorImage.paint(g, 0, 0);	
	    cursorImage.nextFrame();
		// The panel is anchored 10 pixels right of and below the cursor cell.
		int px = currentNode.cellX + 10;
		int py = currentNode.cellY + 10;
	     {
			
			if (descLines == null||descLines.size()<=0) {
				return;
			}
			// Each paint grows the clip by 16 up to 100; it reaches full size on the seventh paint
			// (112 clamped to 100).
			if ((clipWidth += 16) >= (panelWidth)) {
				clipWidth = (panelWidth);
			}
			if ((clipHeight += 16) >= (panelHeight)) {
				clipHeight = (panelHeight);
			}
			g.setClip(px, py, (clipWidth), (clipHeight));
			int clipX = px;
			int clipY = py;
			boolean overRight = false;
			boolean overBottom = false;
			// When the panel would come within 10 pixels of the right edge it flips to the
			// cursor's left, with its x clamped to 1; the bottom case below works the same way.
			if ((px + (panelWidth)) > (screenWidth - 10)) {
				clipX = px - (panelWidth);
				overRight = true;
				if (clipX <= 0)
					clipX = 1;
			}
			if (py + (panelHeight) > (screenHeight - 10)) {
				clipY = py - (panelHeight);
				overBottom = true;
				if (clipY <= 0)
					clipY = 1;
			}
			// When flipped, the clip is anchored at the far corner so the panel grows away from
			// the cursor, while its near edge stays fixed at the anchor point.
			if (overRight && overBottom) {
				g.setClip(clipX + (panelWidth) - (clipWidth), clipY
				        + (panelHeight) - (clipHeight), (clipWidth),
				        (clipHeight));
			} else if (overRight) {
				g.setClip(clipX + (panelWidth) - (clipWidth), clipY,
				        (clipWidth), (clipHeight));
			} else if (overBottom) {
				g.setClip(clipX, clipY + (panelHeight) - (clipHeight),
				        (clipWidth), (clipHeight));
			}
			g.setFont(font);
		
				// One extra tile on each axis: 100 / 19 = 5, plus 1 gives 6 tiles (114 pixels),
				// which the clip trims.
				int xCount = (panelWidth) / tileImage.getWidth() + 1;
				int yCount = (panelHeight) / tileImage.getHeight() + 1;
				int yy = clipY;
				for (int y = 0; y < yCount; y++) {
					for (int x = 0; x < xCount; x++) {
						g.drawImage(tileImage, clipX + x
						        * tileImage.getWidth(), yy, 0);
					}
					yy += tileImage.getHeight();
				}
				g.setColor(0xd0a72f);
				if (overRight && overBottom) {
					g.drawRect(clipX + (panelWidth) - (clipWidth),
					        clipY + (panelHeight) - (clipHeight),
					        (clipWidth) - 1, (clipHeight) - 1);
				} else if (overRight) {
					g.drawRect(clipX + (panelWidth) - (clipWidth),
					        clipY, (clipWidth) - 1,
					        (clipHeight) - 1);
				} else if (overBottom) {
					g.drawRect(clipX, clipY + (panelHeight)
					        - (clipHeight), (clipWidth) - 1,
					        (clipHeight) - 1);
				} else {
					g.drawRect(clipX, clipY, (clipWidth) - 1,
					        (clipHeight) - 1);
				}
			
			// Text scrolls only once the panel is fully grown and the lines fill at least 90
			// pixels. For example, 7 lines at a 14-pixel pitch give 98, so the text moves up one
			// pixel per paint and restarts at 100 after passing -98.
			int totalPixels = descLines.size() * (font.getHeight() + 2);
			if (totalPixels >= (panelHeight) - 10 && clipWidth >= (panelWidth)
			        && clipHeight >= (panelHeight)) {
				scrollY--;
				if (scrollY < -totalPixels) {
					scrollY = (panelHeight);
				}
				// A 2-pixel inset keeps scrolling text from drawing over the border.
				g.setClip(clipX + 2, clipY + 2, (clipWidth) - 4,
				        (clipHeight) - 4);
			} else {
				scrollY = 4;
			}
			int yPos = clipY + scrollY;
			for (int i = 0; i < descLines.size(); i++) {
				char[] line = (char[]) descLines.elementAt(i);
				// The first line, which holds the cell name, is drawn yellow and the rest white.
				if (i == 0)
					g.setColor(0xf2f047);
				else
					g.setColor(0xffffff);
				g.drawChars(line, 0, line.length, clipX + 4, yPos, 0);
				yPos += font.getHeight() + 2;
			}

		}
	}

	public final void handleKey(int key) {
	
		int action = canvas.getGameAction(key);
		/* If a directional, move to the map's node specified in the map data */
		if (action == Canvas.UP) {
			// The cursor moves only when the neighbour key names an existing cell that is reached;
			// otherwise it stays where it is.
			MapCell dest = MapCell.getByKey(currentNode.up);
			if (dest != null&&dest.isReached(currentGroup)) {
				
                     currentNode=dest;
                     refreshDescription();
			}
			return;
		} else if (action == Canvas.DOWN) {
			MapCell dest = MapCell.getByKey(currentNode.down);
			if (dest != null&&dest.isReached(currentGroup)) {
			
                      currentNode=dest;
                      refreshDescription();
			}
			return;
		} else if (action == Canvas.LEFT) {
			MapCell dest = MapCell.getByKey(currentNode.left);
			if (dest != null&&dest.isReached(currentGroup)) {
				currentNode=dest;
                refreshDescription();
			}
			return;
		} else if (action == Canvas.RIGHT) {
			MapCell dest = MapCell.getByKey(currentNode.right);
			if (dest != null&&dest.isReached(currentGroup)) {
				currentNode=dest;
                refreshDescription();
			}
			return;
		}
		/* fire loads the map on the map's specified node */
		else if (action == Canvas.FIRE) {
			// loadMap holds three comma-separated parts: a resource name and two integers that are
			// passed to the loading screen.
			String[] mapInfo = Sprite.split(currentNode.loadMap, ',');
			LoadingScreen.getInstance().startWithResource(
			        this, mapInfo[0], Integer.parseInt(mapInfo[1]),
			        Integer.parseInt(mapInfo[2]));
		}
	}
	private void refreshDescription(){
		// Text wraps at panelWidth - 12 = 88 pixels. Resetting the scroll and clip makes the panel
		// grow again from zero for the new cell.
		descLines= GraphicsUtil.wrapText(
				         currentNode.name+"\n"+ currentNode.description,
		                font, panelWidth - 12);
	scrollY = 4;
	clipWidth = 0;
	clipHeight = 0;
	}
}
