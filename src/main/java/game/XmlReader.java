/*
 * Reads a whole UTF-8 resource into a string and offers a plain text search over it. findElement
 * or findNextElement finds an opening tag by name and keeps the text between the name and the
 * closing '>' as currentTag. getAttribute then pulls quoted values from currentTag.
 * findNextElement continues from searchPos, and findElement resets searchPos to 0, so calling it
 * restarts any iteration.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class XmlReader {
	
	private String xmlText;
	private String searchText;
	private String currentTag;
	private int searchPos;
	
	public XmlReader(String fileName) throws IOException {
		System.out.println("loadxml:" + fileName);
		// A missing resource yields null, and the first read then throws.
		InputStream is = fileName.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		byte data[] = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
		int len = dis.read(data);
		while (len != -1) {
			baos.write(data, 0, len);
			len = dis.read(data);
		}
		dis.close();
		data = baos.toByteArray();
		xmlText = new String(data, "UTF-8");
		searchText = xmlText;
	}
	
	public boolean findElement(String tagName) {
		currentTag = null;
		if (tagName == null) {
			return false;
		}
		if (searchText == null) {
			return false;
		}
		// A space must follow the name, so "<d1 " does not match "<d10 ", and a tag with no
		// attributes is never found.
		int startIdx = searchText.indexOf("<" + tagName + " ");
		if (startIdx == -1) {
			return false;
		}
		int endIdx = searchText.indexOf(">", startIdx + 1);
		if (endIdx == -1) {
			return false;
		}
		if (searchText.charAt(endIdx - 1) == '/') {
			// A self-closing tag drops its '/'. For <d0 name="x"/> currentTag becomes the text
			// from the space after d0 up to the closing quote, leading space included.
			currentTag = searchText.substring((startIdx + tagName.length() + 1), endIdx - 1);
		} else {
			currentTag = searchText.substring(startIdx + tagName.length() + 1, endIdx);
		}
		searchPos = 0;
		return true;
	}
	
	public boolean findNextElement(String tagName) {
		currentTag = null;
		if (tagName == null) {
			return false;
		}
		if (searchText == null) {
			return false;
		}
		searchPos = searchText.indexOf("<" + tagName + " ", searchPos);
		if (searchPos == -1) {
			return false;
		}
		int endIdx = searchText.indexOf(">", searchPos + 1);
		if (endIdx == -1) {
			return false;
		}
		if (searchText.charAt(endIdx - 1) == '/') {
			currentTag = searchText.substring((searchPos + tagName.length() + 1), endIdx - 1);
		} else {
			currentTag = searchText.substring((searchPos + tagName.length() + 1), endIdx);
		}
		// The next search starts at this tag's '>'.
		searchPos = endIdx;
		return true;
	}
	
	public String getAttribute(String attrName) {
		if (currentTag != null) {
			// Matching " name=" works on the first attribute too, thanks to currentTag's leading
			// space; the fallback allows a space before '='.
			int idx = currentTag.indexOf(" " + attrName + "=");
			if (idx == -1) {
				idx = currentTag.indexOf(" " + attrName + " ");
				if (idx == -1) {
					return null;
				}
			}
			// The value is the first double-quoted string after the name, and null is returned
			// when no closing quote follows.
			int start = currentTag.indexOf("\"", idx + 1);
			int end = currentTag.indexOf("\"", start + 1);
			if (start == -1 || end == -1) {
				return null;
			}
			return currentTag.substring(start + 1, end);
		}
		return null;
	}
}
