/*
 * Loads the item catalogue once from an XML resource into a shared table keyed "d" plus index, and
 * createItem hands out new Item objects built from those templates. Loading stops at the first
 * missing index, so entries are read only while their indices run on without a gap from 0.
 * createItem calls loadItems itself, so no call order is needed.
 */
package game;

import java.util.Hashtable;

import lhq.j2me.game.Sprite;

public final class Item {

	public String name;
	public int index;
	private String description;
	public int count = 1;
	private int price;
	public Sprite sprite;
	/**
	 * Template items keyed "d0", "d1" and so on; null until loadItems first runs.
	 */
	public static Hashtable items;

	public static void loadItems() {
		if (items == null) {
			// The table is made before reading, so a failed read is not retried on later calls.
			items = new Hashtable();
			// Any exception, such as a non-numeric money value, ends loading and keeps the entries
			// read so far.
			try {
				final XmlReader xml = new XmlReader("/daoju.xml");
				int index = 0;
				while (xml.findElement(new StringBuffer().append("d").append(index).toString())) {
					final Item item = new Item();
					item.index = index;
					item.name = xml.getAttribute("name");
					item.description = xml.getAttribute("shuoming");
					item.price = Integer.parseInt(xml.getAttribute("money"));
					items.put(new StringBuffer().append("d").append(index).toString(), item);
					item.sprite = Sprite.load("hs.an");
					// Each item's animation is named by its index as a decimal string.
					item.sprite.setAnimation(new StringBuffer().append("").append(item.index).toString(), 0);
					++index;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Item createItem(int index, int count) {
		Item.loadItems();
		// Returns null for an index missing from the catalogue; otherwise builds a new Item from
		// the template's fields with the given count.
		final Item item = (Item) items.get(new StringBuffer().append("d").append(index).toString());
		if (item == null) {
			System.out.println(new StringBuffer().append("daoju.xml没有找到").append(index).toString());
			return null;
		}
		final Item newItem = new Item();
		newItem.name = item.name;
		newItem.index = index;
		newItem.description = item.description;
		newItem.sprite = item.sprite.copy();
		newItem.sprite.setAnimation(item.sprite.currentAnimationIndex(), 0);
		newItem.price = item.price;
		newItem.count = count;
		return newItem;
	}
}
