/*
 * Modal choice screen drawn over the previous screen, with three modes: a text dialog with
 * bracketed buttons (openDialog), a sprite panel answered by the soft keys (openPanel), and an
 * exit prompt chosen when the dialog text contains a set substring. Choices are passed back
 * through previous.onDialogResult as an index. The dialog appears as a square clip that grows 40
 * pixels per paint, and keys are ignored until that clip covers the panel. The static
 * MainMenuScene.confirmExit flag picks which exit prompt is drawn, and either soft key clears it.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lhq.j2me.game.InputManager;
import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * ConfirmScreen is used to allow the user to do a Yes/No decision on something.  It accepts a list of 
 * decisions (typically Yes/No) and reports the index of the chosen one to the previous screen.
 */
public final class ConfirmScreen extends Screen {

	/** The singleton instance of this class. */
	private static ConfirmScreen instance;
    private static    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared tinted tile, 20 wide and font height + 6 tall; its height is also the row pitch for
     * text lines and buttons.
     */
    private static   Image buttonBg;
    /**
     * Wrapped text lines from wrapText; paint reads each one as a char array.
     */
    private Vector textLines;
    private int textWidth;
    private int textHeight;
    private int originX;
    private int originY;
    private int textX;
    private String[] buttonLabels;
	private int[] buttonXs;
	private int selectedButton;
	/**
	 * -1 hides the "- n +" counter row; at 0 or above the counter is drawn, and LEFT/RIGHT change
	 * it without letting it go below 0.
	 */
	private int scrollIndex = -1;
	/**
	 * Side of the square reveal clip. It grows until it reaches both textWidth and textHeight, and
	 * handleKey ignores input until then.
	 */
	private int animWidth;
	private Sprite customPanel;
	private boolean isExit = false;
	private Image exitImage;
	/**
	 * Get the singleton instance of this class
	 * 
	 * @return the singleton instance of this class
	 */
	public static ConfirmScreen getInstance() {
		if (instance == null) {
			instance = new ConfirmScreen();
		}
		return instance;
	}

	/** private constructor */
	private ConfirmScreen() {
		if (buttonBg == null) {
			// Created only on first construction; since the instance is a singleton, every dialog
			// shares this one tile.
			buttonBg = GraphicsUtil.createTintedImage(20, font.getHeight() + 6, 0x0156b6, 192);
		}
	}
    /**
     * Shows a sprite panel instead of text. The soft keys report 0 (left) or 1 (right), and the
     * button fields keep whatever the last openDialog set.
     */
    public final void openPanel(Screen backScreen, Sprite sp) {
    	isExit =false;
    	customPanel = sp;
		super.show(backScreen);
    }
	/**
	 * Initialize the state of this screen, including what text to show and
	 * where to return to, then display it.
	 * 
	 * @param backScreen the Screen that directed the player to this Screen
	 * @param text the text to show
	 * @param buttons the labels of the choices offered to the player
	 */
	public final void openDialog(Screen backScreen,String text,String[] buttons) {
		isExit =false;
		// Panel width is screenWidth - 2 and text wraps 20 pixels narrower; for example, a
		// 176-pixel screen gives 174 and 154.
		textWidth = (screenWidth-(6-4));
		textLines = GraphicsUtil.wrapText(text, font, textWidth - 20);
		originX =1;
		textX = 8;
		// One tile row per text line plus two more rows, one for the counter and one for the
		// buttons. For example, with a 12-pixel font the tile is 18 high, so 3 lines give 18 × 5 =
		// 90.
		textHeight = buttonBg.getHeight() * (textLines.size() + 2);
		this.buttonLabels = buttons;
		for(int i=0;i<this.buttonLabels.length;i++){
			// Rewrites the passed array in place, so the caller's own array ends up holding the
			// bracketed labels.
			this.buttonLabels[i]=new StringBuffer().append("[").append(buttonLabels[i]).append("]").toString();
		}
		this.buttonXs = new int[buttonLabels.length];
		// With two buttons the panel sits at the bottom and the labels go to the left and right
		// corners. Any other count centres the panel vertically and spaces the labels at equal
		// intervals; for example, 3 labels on a 176-pixel screen centre at 44, 88 and 132.
		if(this.buttonLabels.length==2){
			originY = (this.screenHeight)-textHeight;
			buttonXs[0] = 2;
			buttonXs[1] = (this.screenWidth - 2) - font.stringWidth(buttonLabels[1]);
		}else{
			originY = (screenHeight-textHeight)/2;		
	       int interval = screenWidth /(buttonLabels.length+1);
			for (int i = 0; i < buttonXs.length; i++) {
			   this.buttonXs[i] =interval+interval*i- font.stringWidth(buttonLabels[i])/2;
			}
		}
		
		this.selectedButton = 0;
		scrollIndex = -1;
		this.animWidth = 0;
		customPanel = null;
		// Text containing this substring switches to exit mode. Setting animWidth to 1000 skips
		// the reveal, so keys are accepted at once.
		if(text.indexOf("退出")!=-1){
			isExit =true;
			animWidth = 1000;
		}
		super.show(backScreen);
	}

	public final void paint(Graphics g) {
		// Exit mode draws either a full-screen text prompt with two corner labels, when
		// confirmExit is set, or an image from exit.png that is loaded once and then kept.
		if(isExit){
			if(MainMenuScene.confirmExit){
		     g.setFont(font);
		     g.setClip(0,0, screenWidth, screenHeight);
		     g.setColor(0x000000);
		     g.fillRect(0, 0, screenWidth, screenHeight);
		     g.setColor(0xffffff);
		     g.drawString("是否返回主菜单", screenWidth/2, screenHeight/2,Graphics.BOTTOM|Graphics.HCENTER);
		     g.drawString("是", 2, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
		     g.drawString("否", screenWidth-2, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
			}else{
				if(exitImage==null){
					exitImage = Sprite.loadImage("exit.png").images[0];
				}
			   g.drawImage(exitImage, 0, 0, 0);		  
			}
		}else{
			 // The previous screen is painted first so the panel or dialog appears on top of it.
			 previous.paint(g);
		if(customPanel!=null){			
			// Custom panel: a tinted band from y 130 to 180 with lines at 132 and 177, plus two
			// framed 35-pixel tinted squares in the bottom corners, with the sprite drawn last.
			GraphicsUtil.tileImage(g, GraphicsUtil.tealMask,0, 130, screenWidth, 50);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x19caff);
			g.drawLine(0, 132, screenWidth, 132);
			g.drawLine(0, 177, screenWidth, 177);
			
			GraphicsUtil.tileImage(g, GraphicsUtil.tealMask,0, screenHeight-35, 35, 35);
			GraphicsUtil.tileImage(g, GraphicsUtil.tealMask,screenWidth-35, screenHeight-35, 35, 35);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x19caff);
			g.drawRect(2, screenHeight-35+2, 35-5, 35-5);
			g.drawRect(screenWidth-35+2, screenHeight-35+2, 35-5, 35-5);
			customPanel.paint(g, 0, 0);
		}else{
		// Grows the reveal by 40 on each paint until it is at least as large as both the width and
		// the height.
		if (animWidth < textWidth || animWidth < textHeight) {
			animWidth += 40;
		}
		g.setFont(font);
		if (textLines != null) {
			// The clip is a square of side animWidth + 1, centred on the panel. For example, with
			// textWidth 174 and animWidth 40 its left edge is originX + 67.
			g.setClip(originX + (textWidth - animWidth) / 2,
			        originY + (textHeight - animWidth) / 2, animWidth + 1,
			        animWidth + 1);
			for (int y = 0; y < textLines.size() + 2; y++) {
				// One extra tile per row covers the part of the width left over after dividing by
				// the tile width.
				int xCount = textWidth / buttonBg.getWidth() + 1;
				for (int x = 0; x < xCount; x++) {
					g.drawImage(buttonBg, originX + x * buttonBg.getWidth(),
					        originY + buttonBg.getHeight() * y, 0);
				}
			}
			g.setColor(0xffffff);
			int yPos = originY + 3;
			for (int i = 0; i < textLines.size(); i++) {
				char[] line =  (char[]) textLines.elementAt(i);
				g.drawChars(line, 0, line.length, textX, yPos, 0);
				yPos += buttonBg.getHeight();
			}
			// The counter is drawn on the row after the text and turns red while focus is on it
			// (selectedButton -1).
			if (scrollIndex >= 0) {
				String text = "- " + scrollIndex + " +";
				if (selectedButton == -1)
					g.setColor(0xff0000);
				else
					g.setColor(0xffffff);
				g.drawString(text, (screenWidth - font.stringWidth(text))/2, yPos,0);
			}
			// The buttons go on the last tile row, one font height above the panel's bottom edge.
			yPos = originY + textHeight - font.getHeight();
			for (int i = 0; i < buttonLabels.length; i++) {
				// With two buttons both labels are highlighted, because each soft key picks one of
				// them directly.
				if (selectedButton == i || buttonLabels.length==2) {
					g.setColor(0xFFF793);
				} else {
					g.setColor(0xA7A7A7);
				}
				g.drawString(buttonLabels[i],buttonXs[i], yPos,0);			
			}
			g.setColor(0x91F8);
			g.drawRect(originX, originY, textWidth, textHeight - 1);
		}
		}
		}
	}

	public final void handleKey(int key) {
	
		// Either soft key clears confirmExit in every mode, before any other handling.
		if(key==InputManager.leftSoftKey||key == InputManager.rightSoftKey){
			 MainMenuScene.confirmExit=false;
		}
		if(customPanel!=null){
			if (key == InputManager.leftSoftKey) {
				previous.onDialogResult(0);
				return;
			} else if (key == InputManager.rightSoftKey) {
				previous.onDialogResult(1);
				return;
			}
		}else{		
		  // Keys are dropped while the reveal is still growing; exit mode starts at 1000, so it
		  // passes this check at once.
		  if (animWidth < textWidth || animWidth < textHeight) {
			return;
		}		
		// Two-button dialogs answer only through the soft keys, left giving 0 and right giving 1;
		// game actions only change the counter when it is shown, and FIRE does nothing.
		if(this.buttonLabels.length==2){
			if (key == InputManager.leftSoftKey) {
				previous.onDialogResult(0);
				return;
			} else if (key == InputManager.rightSoftKey) {
				previous.onDialogResult(1);
				return;
			}
			if (scrollIndex >= 0) {
				int action =  canvas.getGameAction(key);
				if (action == Canvas.LEFT) {
					if (--scrollIndex < 0) {
						scrollIndex = 0;
						return;
					}
				} else if (action == Canvas.RIGHT) {
					scrollIndex++;
					return;
				}
			}
		}else{
			int action = canvas.getGameAction(key);
			// While focus is on the counter, LEFT/RIGHT change its value, DOWN or FIRE move focus
			// back to the first button, and every other key is swallowed.
			if (scrollIndex >= 0 && selectedButton == -1) {
				if (action == Canvas.LEFT) {
					if (--scrollIndex < 0) {
						scrollIndex = 0;
						return;
					}
				} else if (action == Canvas.RIGHT) {
					scrollIndex++;
					return;
				} else if (action == Canvas.DOWN || action == Canvas.FIRE) {
					selectedButton = 0;
					return;
				}
				return;
			}
			// UP moves focus to the counter only when the counter is visible.
			if (action == Canvas.UP) {
				if (scrollIndex >= 0) {
					selectedButton = -1;
					return;
				}
			} else if (action == Canvas.LEFT) {
				// LEFT and RIGHT move between buttons, clamped to the first and last index.
				if (--selectedButton < 0) {
					selectedButton = 0;
					return;
				}
			} else if (action == Canvas.RIGHT) {
				if (++selectedButton >= buttonLabels.length) {
					selectedButton = buttonLabels.length - 1;
					return;
				}				
			} else if (action == Canvas.FIRE) {				
				// FIRE reports the index of the highlighted button to the previous screen.
				previous.onDialogResult(selectedButton);
			}
		 return;			
		}
	  }		
	}
}
