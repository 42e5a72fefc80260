/*
 * Static drawing helpers: reading a text resource, wrapping text into char[] lines measured with a
 * Font, tiling an image over a rectangle and making translucent solid-colour images. The static
 * block builds two 40x40 masks at alpha 125 when the class is first used. wrapText's result is the
 * line list that DialogScreen pages through.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏图形工具类。
 * <p>
 * 提供文本加载、自动换行、图片平铺以及纯色着色等图形相关辅助功能。
 * </p>
 */
public final class GraphicsUtil {

	/** 半透明黑色遮罩。 */
	public static Image darkMask;

	/** 半透明遮罩（颜色 0x0075A9）。 */
	public static Image tealMask;

	static {
		// The null checks only matter if the fields were assigned before this block ran; on first
		// load both masks are created here.
		if (darkMask == null)
			darkMask = createTintedImage(40, 40, 0, 125);
		if (tealMask == null)
			tealMask = createTintedImage(40, 40, 30121, 125);
	}

	/**
	 * Reads the whole resource in 1 KB chunks, decodes it with the given encoding or the platform
	 * default, and, when tag is set, keeps only the text between the first opening and first
	 * closing tag. Any exception, including a missing resource, yields null. The lookup goes
	 * through String's Class, so a relative path resolves against java/lang and an absolute path
	 * with a leading slash is what finds a game resource.
	 */
	public static String loadText(String path, String encoding, String tag) {
		String text = null;
		DataInputStream dis = null;
		try {
			System.out.println("loadtxt:" + path);
			dis = new DataInputStream(path.getClass().getResourceAsStream(path));

			int len = -1;
			byte[] ndata = new byte[1024];

			// 将 DataInputStream 中的数据写入到缓冲区中
			ByteArrayOutputStream byteA = new ByteArrayOutputStream(ndata.length);

			len = dis.read(ndata);

			while (len != -1) {
				byteA.write(ndata, 0, len);

				len = dis.read(ndata);
			}

			byte[] btData = byteA.toByteArray();

			if (encoding == null)
				text = new String(btData);
			else
				text = new String(btData, encoding);

			// 标签解析：如果指定了标签名，则提取 <tag>...</tag> 之间的内容
			if (tag != null) {
				int startTag = text.indexOf("<" + tag + ">");
				if (startTag != -1) {
					int endTag = text.indexOf("</" + tag + ">");
					if (endTag != -1)
						text = text.substring(startTag + tag.length() + 2, endTag);
				}
			}

		} catch (Exception e) {
			System.out.println(path + " load error");
			text = null;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}

		return text;
	}

	/**
	 * Builds lines as char arrays: '\n' (10) or '&' forces a break, '\r' (13) and tab (9) are
	 * dropped. A line is cut once its width exceeds w minus one wide character, so there is always
	 * room for one more character. Empty text gives an empty Vector.
	 */
	public static Vector wrapText(String text, Font font, int w) {
		Vector lines = new Vector();
		StringBuffer temp = new StringBuffer();
		char c;
		int chineseWidth = font.charWidth('国');
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == 10 || c == '&') {
				lines.addElement(temp.toString().toCharArray());
				temp.setLength(0);

			} else if (c != 13 && c != 9) {
				temp.append(c);
				// 下一字符为标点时，把当前字符移到下一行，避免行首出现标点
				if (font.stringWidth(temp.toString()) > w - chineseWidth) {
					if (i + 1 < text.length()) {
						c = text.charAt(i + 1);
						if (c == ',' || c == '，' || c == ';' || c == '；' || c == '.' || c == '。' || c == '!' || c == '！'
								|| c == '?' || c == '？' || c == '、' || c == '：' || c == ':') {
							// If the next character is punctuation, the character just added is
							// removed and i is stepped back, so it is read again to start the next
							// line and the punctuation follows it rather than opening a line.
							temp.deleteCharAt(temp.length() - 1);
							i--;
						}
					}
					lines.addElement(temp.toString().toCharArray());
					temp.setLength(0);
				}
			}

			// The last character flushes whatever is left; if that character itself triggered a
			// cut, this adds an empty line, which the check below removes.
			if (i == text.length() - 1)
				lines.addElement(temp.toString().toCharArray());

		}
		// 去掉最后的空行
		if (lines.size() > 0) {
			char[] line = (char[]) lines.lastElement();
			if (line.length <= 0)
				lines.removeElementAt(lines.size() - 1);
		}

		return lines;
	}

	/**
	 * Draws from (x, y) in steps of the image size until reaching the right and bottom edge,
	 * relying on the clip to trim the last column and row; at least one copy is drawn even for
	 * zero size. For width 100 and a 40 px image, copies are drawn at x, x + 40 and x + 80. The
	 * clip is left set on return.
	 */
	public static void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		for (int dy = y;;) {
			for (int dx = x;;) {
				g.drawImage(image, dx, dy, 0);
				dx += image.getWidth();
				if (dx >= x + width)
					break;
			}
			dy += image.getHeight();
			if (dy >= y + height)
				break;
		}
	}

	/**
	 * 创建纯色着色图片。
	 * <p>
	 * 先创建指定大小的纯色图片，再通过调整所有像素的 Alpha 值来设置透明度。
	 * </p>
	 *
	 * @param width  图片宽度
	 * @param height 图片高度
	 * @param color  RGB 颜色值
	 * @param alpha  透明度 (0-255)
	 * @return 着色后的图片
	 */
	public static Image createTintedImage(int width, int height, int color, int alpha) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// getRGB returns ARGB values; pixels filled on a mutable image come back fully opaque.
		int[] rgbData = new int[width * height]; // 用于存放各个像素点的色值
		image.getRGB(rgbData, 0, width, 0, 0, width, height); // 获取像素颜色

		for (int i = 0; i < rgbData.length; i++) {
			int pixel = rgbData[i];
			// 判断该像素点的透明度是否不为 0（0 为完全透明）
			int pixelAlpha = pixel >> 24;
			if (pixelAlpha != 0x00) {
				// Replaces the alpha byte and keeps the colour; for alpha 125 the top byte becomes
				// 0x7D.
				rgbData[i] = (pixel & 0x00ffffff) | (alpha << 24);

			}
		}
		return Image.createRGBImage(rgbData, width, height, true);
		
	}
}
