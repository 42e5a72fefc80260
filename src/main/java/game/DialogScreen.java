/*
 * Shows a dialog box over the previous screen with text that appears one character at a time. show
 * wraps the text into char[] lines with GraphicsUtil.wrapText, moves the first page into
 * visibleLines and hands control to Screen.show. Each paint call draws the finished lines of the
 * page and reveals one more character of the current line, so reveal speed follows the repaint
 * rate. FIRE either completes the page at once, loads the next page or, once no lines remain,
 * drops the state and returns with goBack. show must run before handleKey, which reads
 * visibleLines without a null check.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lhq.j2me.game.Screen;
import lhq.j2me.game.Sprite;

/**
 * 对话界面，显示 NPC 对话内容。
 * <p>
 * 以逐字动画形式逐行显示对话文本，
 * 支持多行翻页和按键继续。对话完成后关闭界面。
 * </p>
 * <p>
 * 使用单例模式，通过 {@link #getInstance()} 获取实例。
 * </p>
 */
public final class DialogScreen extends Screen {

	/** 单例实例 */
	private static DialogScreen instance;

	/** 通用小字体 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** UI 动画素材 (背景框等) */
	public static Sprite uiAnim;

	/**
	 * Created lazily on first call; the constructor runs init, so the dialog frame sprite is
	 * loaded from "ui.an" at that point.
	 */
	public static DialogScreen getInstance() {
		if (instance == null)
			instance = new DialogScreen();

		return instance;
	}

	private DialogScreen() {
		init();
	}

	/** 加载对话框动画素材 */
	public static void init() {
		/* ui.an: dh1 ===> 对话框 */
		uiAnim = Sprite.load("ui.an");
		uiAnim.setAnimation("dh1", 0);
		uiAnim.y = 25;
	}

	/** 对话时显示的精灵 */
	private Sprite target;

	/** 说话人姓名 */
	private String speaker;

	/** 完整文本行列表 */
	private Vector lines;

	/** 当前显示的文本行列表 */
	private Vector visibleLines;

	/** 对话框宽度 */
	private int boxWidth;

	/** 对话框高度 */
	private int boxHeight;

	/** 对话框 X 坐标 */
	private int boxX;

	/** 对话框 Y 坐标 */
	private int boxY;

	/** 每页最大行数 */
	private int linesPerPage;

	/** 当前页中正在逐字显示的行索引 */
	private int lineIndex;

	/** 当前行中正在逐字显示的字符索引 */
	private int charIndex;

	/**
	 * 显示对话界面。
	 * <p>
	 * 初始化对话框位置、文本换行，并开始逐字显示动画。
	 * </p>
	 *
	 * @param previous  父场景
	 * @param text    对话文本内容
	 * @param target  对话时显示的精灵
	 * @param speaker 说话人姓名
	 */
	public void show(Screen previous, String text, Sprite target, String speaker) {

		this.target = target;
		this.speaker = speaker;
		lineIndex = charIndex = 0;
		boxWidth = 228;
		boxHeight = 58;
		// Page height in lines, using the same font height plus 2 px step that paint uses; for
		// example a 12 px font gives (58 - 10) / 14 = 3 lines.
		linesPerPage = (boxHeight - 10) / (font.getHeight() + 2);
		// The box starts after room for the speaker label drawn at x = 3, one wide character width
		// per name character, so speaker must not be null here.
		boxX = 15 + speaker.length() * font.charWidth('爱');
		boxY = 250;

		// Wrap width is 228 - 50 = 178 px; wrapText keeps a further one-character margin of its
		// own.
		lines = GraphicsUtil.wrapText(text, font, boxWidth - 5 * 10);

		visibleLines = new Vector();
		// The first page is taken off the front of lines, so lines only ever holds the pages not
		// yet shown.
		for (int i = 0; i < linesPerPage; i++) {
			if (lines.size() <= 0)
				break;

			char[] s = (char[]) lines.firstElement();
			lines.removeElementAt(0);
			visibleLines.addElement(s);
		}

		if (this.target != null) {
			this.target.x = 0;
			this.target.y = 0;
		}
		super.show(previous);
	}

	public void paint(Graphics g) {

		previous.paint(g);
		if (target != null)
			target.paint(g, 0, 0);

		// 画对话框区域
		g.setFont(font);
		g.setColor(0xffffff);
		// 对话文本框
		uiAnim.paint(g, 0, 0);

		// Clipping to the box keeps text inside the frame; the +1 includes the right and bottom
		// edge pixels.
		g.setClip(boxX, boxY, boxWidth + 1, boxHeight + 1);
		g.setColor(0);
		if (visibleLines != null) {
			int y = boxY + 5;
			// Lines before lineIndex are already fully revealed and are drawn whole, each one font
			// height plus 2 px below the last.
			for (int i = 0; i < lineIndex; i++) {
				if (i < visibleLines.size()) {
					char[] s = (char[]) visibleLines.elementAt(i);
					g.drawChars(s, 0, s.length, boxX + 10, y, 0);
					y += font.getHeight() + 2;
				}
			}
			if (lineIndex < visibleLines.size()) {
				char[] s = (char[]) visibleLines.elementAt(lineIndex);
				// charIndex counts how many characters to draw and is raised after drawing, so a
				// 3-character line takes four paints (0, 1, 2, 3 characters) before the next line
				// starts.
				if (charIndex > 0) {
					g.drawChars(s, 0, charIndex, boxX + 10, y, 0);
				}
				charIndex++;
				if (charIndex > s.length) {
					charIndex = 0;
					lineIndex++;
				}
			}
		}

		if (speaker != null) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setColor(0xff0000);
			// The box clip is widened to the whole screen, since the label at x = 3 lies left of
			// the box.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(speaker + "：", 3, 250, 0);
		}

	}

	public void handleKey(int key) {
		// FIRE while a page is still being revealed jumps lineIndex to the end so the next paint
		// draws the whole page; FIRE on a finished page loads the next page, or closes the dialog
		// when lines is empty.
		int action = canvas.getGameAction(key);
		if (action == Canvas.FIRE) {
			if (lineIndex >= visibleLines.size()) {
				if (lines.size() > 0) {
					visibleLines.removeAllElements();
					for (int i = 0; i < linesPerPage; i++) {
						if (lines.size() <= 0)
							break;
						char[] s = (char[]) lines.firstElement();
						lines.removeElementAt(0);
						visibleLines.addElement(s);
					}

					lineIndex = charIndex = 0;
					return;
				} else {
					lines = null;
					visibleLines = null;
					target = null;
					goBack();
					return;
				}
			}
			lineIndex = visibleLines.size();
		}
	}
}
