/*
 * Keeps the save as an in-memory table of named values and stores the whole table as one
 * serialized record of a phone record store. Each value is a string, an int array or a string
 * array. The constructor opens the store, creating it if needed, and decodes the record if there
 * is one. The put and get methods touch only the table, so nothing reaches the phone until
 * commit() encodes every entry and overwrites or adds that record.
 */
package lhq.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named values of the save, kept in one record of the phone's record store.
 * They are read back when the store opens; commit() writes them.
 */
public class SaveStore {

	/**
	 * Type tags written before each value. Reading treats any tag other than TEXT or INTS as
	 * TEXTS.
	 */
	private static final int TEXT = 0;
	private static final int INTS = 1;
	private static final int TEXTS = 2;

	private String storeName;
	private Hashtable values = new Hashtable();

	public SaveStore(String storeName) {
		this.storeName = storeName;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// The record begins with the entry count; each entry then holds the key, the tag
				// byte and the value, and array values are preceded by their length.
				for (int n = in.readInt(); n > 0; n--) {
					String key = in.readUTF();
					int type = in.readByte();
					if (type == TEXT) {
						values.put(key, in.readUTF());
					} else if (type == INTS) {
						int[] ints = new int[in.readInt()];
						for (int i = 0; i < ints.length; i++) {
							ints[i] = in.readInt();
						}
						values.put(key, ints);
					} else {
						String[] texts = new String[in.readInt()];
						for (int i = 0; i < texts.length; i++) {
							texts[i] = in.readUTF();
						}
						values.put(key, texts);
					}
				}
			}
		} catch (Exception e) {
			// On a read error the table keeps the entries decoded before it, so a damaged record
			// gives a partial or empty save rather than a failed start.
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Null when the key is absent; a key holding an array makes the cast throw.
	 */
	public String getString(String key) {
		return (String) values.get(key);
	}

	public void putInts(String key, int[] value) {
		values.put(key, value);
	}

	public int[] getIntArray(String key) {
		return (int[]) values.get(key);
	}

	public void putStrings(String key, String[] value) {
		values.put(key, value);
	}

	public String[] getStringArray(String key) {
		return (String[]) values.get(key);
	}

	/**
	 * Empties only the memory; the stored record keeps the old values until the next commit().
	 */
	public void clear() {
		values.clear();
	}

	/** writes every value to the record store; false when it could not */
	public boolean commit() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The count comes first so the constructor knows how many entries to read back;
			// entries may come out in any order, since each carries its own key.
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object value = values.get(key);
				out.writeUTF(key);
				if (value instanceof String) {
					out.writeByte(TEXT);
					out.writeUTF((String) value);
				} else if (value instanceof int[]) {
					int[] ints = (int[]) value;
					out.writeByte(INTS);
					out.writeInt(ints.length);
					for (int i = 0; i < ints.length; i++) {
						out.writeInt(ints[i]);
					}
				} else {
					String[] texts = (String[]) value;
					out.writeByte(TEXTS);
					out.writeInt(texts.length);
					for (int i = 0; i < texts.length; i++) {
						out.writeUTF(texts[i]);
					}
				}
			}
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(storeName, true);
			// Record ids start at 1, so a store that already holds a record is overwritten in
			// place and an empty one gets its first record.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(rs);
		}
	}

	/**
	 * Errors on closing are ignored so that the finally blocks cannot replace the result or
	 * exception of the read or write.
	 */
	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
