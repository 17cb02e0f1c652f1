/*
 * Keeps setting items and links by id, with the visible ones also listed in the order added for
 * menus, plus string key/value pairs. Levels change only through setLevel, which clamps to each
 * item's range and reports whether the value changed. save writes everything as one record: a
 * count byte, one int level per id 0..n-1, then a count byte and UTF key/value pairs. load reads
 * the same layout back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds numeric settings and links by id, plus string values, and stores them all in one record.
 */
public class Settings {

	public String storeName;
	public Hashtable itemsById = new Hashtable();
	public Hashtable linksById = new Hashtable();

	public Hashtable values = new Hashtable();
	public Vector visibleItems = new Vector();

	public Settings(String name) {
		storeName = name;
	}

	public void addItem(int id, int labelId, int type, int initialLevel,
			int step, int minLevel, int maxLevel, boolean visible) {
		SettingItem item = new SettingItem(id, type, initialLevel, labelId,
				minLevel, maxLevel, step, visible);

		if (visible)
			visibleItems.addElement(item);

		// save and load address levels by position, so item ids are expected to be 0 to
		// itemsById.size() - 1.
		itemsById.put(new Integer(id), item);
	}

	public void addLink(int id, int labelId, int screenId, boolean visible) {
		// A link keeps the screen it opens in its level; its range is 0 to 0.
		SettingItem item = new SettingItem(id, Settings.LINK, screenId, labelId, 0, 0,
				0, visible);

		if (visible)
			visibleItems.addElement(item);

		// Links are kept apart, so their levels are never saved or counted in itemsById.
		linksById.put(new Integer(id), item);
	}

	public Vector getVisibleItems() {
		return visibleItems;
	}

	public static final int VALUE_TOGGLE = 0;
	public static final int VALUE_LEVEL_INDEX = 1;
	public static final int LINK = 2;
	public static final int VALUE_LEVEL_ZERO_PERCENT = 3;

	// add a string setting
	public void putValue(String key, String val) {
		values.put(key, val);
	}

	public String getValue(String key) {
		return (String) values.get(key);
	}

	/**
	 * Items are looked up before links, so an id found in both resolves to the item.
	 */
	public SettingItem getItem(int id) {
		SettingItem item = (SettingItem) itemsById.get(new Integer(id));
		if (item == null)
			item = (SettingItem) linksById.get(new Integer(id));
		return item;
	}

	public int getLevel(int id) {
		return getItem(id).level;
	}

	/**
	 * Clamps to minLevel..maxLevel: with a range of 0..10, a request for 12 stores 10. Returns
	 * true only when the stored level changes.
	 */
	public boolean setLevel(SettingItem item, int newLevel) {		
		newLevel = Math.min(item.maxLevel, newLevel);
		newLevel = Math.max(item.minLevel, newLevel);
		boolean changed = item.level != newLevel;
		item.level = newLevel;
		return changed;
	}

	public boolean setLevelById(int id, int newLevel) {		
		return setLevel(getItem(id), newLevel);
	}

	/**
	 * A delta moves whole steps: level 50, step 10 and delta -1 give 40, before clamping.
	 */
	public boolean adjustLevel(SettingItem item, int delta) {
		return setLevel(item, item.level + delta * item.step);
	}

	public void load() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, false);
			if (rs == null)
				return;

			if (rs.getNumRecords() == 0)
				return;

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			re.destroy();

			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(byteIn);

			// Levels stored beyond the current item count are read and discarded, which keeps the
			// stream aligned for the string values.
			int levelCount = dis.readUnsignedByte();

			for (int i = 0; i < levelCount; i++) {

				if (i < itemsById.size()) {
					// Stored levels are clamped to the item's current range as they are applied.
					setLevelById(i, dis.readInt());
				} else
					dis.readInt();
			}

			// read in the values, if any
			int count = dis.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				String key = dis.readUTF();
				String val = dis.readUTF();
				values.put(key, val);
			}

			dis.close();
		} catch (Exception ex) {
			// no record store
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
		}

	}

	public void save() {
		RecordStore rs = null;

		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);

			int levelCount = itemsById.size();
			// Written as one byte, matching readUnsignedByte in load.
			out.writeByte(levelCount);
			for (int i = 0; i < levelCount; i++) {
				out.writeInt(getItem(i).level);

			}

			// write out the values, if any
			out.writeByte(values.size());
			Enumeration keys = values.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String val = (String) values.get(key);
				out.writeUTF(key);
				out.writeUTF(val);
			}

			out.flush();
			byte[] data = byteOut.toByteArray();
			out.close();

			try {
				// The store is removed before recreating it so it holds a single record; failures,
				// such as a missing store, are ignored.
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception ex) {
			}
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception ex) {
			}
			// Recreated empty, then given the single encoded record.
			rs = RecordStore.openRecordStore(storeName, true);

			rs.addRecord(data, 0, data.length);

		} catch (Exception e) {

		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
					rs = null;
				} catch (Exception ex) {
				}
		}

	}

}
