package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds up to five entries for the current slot, kept ordered by time, and persists them as
 * one record in a store named storeName plus the slot.
 */
public class PageCache {

	private int count;
	private int slot;
	public PageEntry[] entries = new PageEntry[5];
	public String storeName;
	private boolean loaded;

	public PageCache(String storeName) {
		this.storeName = storeName;
	}

	public int size() {
		if (!loaded)
			load();
		return count;
	}

	/**
	 * Changing slot drops the in-memory entries and marks them unloaded, so the next size() reads
	 * the store for the new slot.
	 */
	public void setSlot(int s) {
		if (s != slot) {
			slot = s;
			clear();
			loaded = false;
		}
	}

	public boolean contains(long key, int time) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].key == key
					&& entries[i].time == time)
				return true;
		}
		return false;
	}

	public int findInsertIndex(long time) {
		int idx = -1;
		for (int i = 0; i < 5; i++) {
			if (entries[i] == null) {
				idx = i;
				break;
			}
			// insert before the first entry whose time is greater
			if (entries[i].time > time) {
				idx = i;
				break;
			}
		}

		return idx;
	}

	public boolean insert(PageEntry entry) {
		if (contains(entry.key, entry.time))
			return false;

		int idx = findInsertIndex(entry.time);
		if (idx < 0)
			return false;

		// make room at idx by shifting the later entries down one place,
		// dropping the last one

		for (int i = 3; i >= idx; i--)
			entries[i + 1] = entries[i];

		entries[idx] = entry;

		// Count is capped at 5 because an insert into a full table replaces the dropped entry
		// rather than adding one.
		count++;
		count = Math.min(count, 5);

		return true;
	}

	// check to see if there is any free space to write a record store
	public static boolean hasFreeSpace() {
		boolean hasSpace = false;
		RecordStore rs = null;
		try {
			// Probes free space by opening a scratch store; it needs more than 1536 bytes, and the
			// store is deleted again afterwards.
			rs = RecordStore.openRecordStore("xxx", true);
			hasSpace = rs.getSizeAvailable() > 1536;
		} catch (Exception ex) {
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
		}
		deleteStore("xxx");
		return hasSpace;
	}

	public PageEntry get(int index) {
		return entries[index];
	}

	// remove an entry, or clear all entries when null
	public void remove(PageEntry ref) {
		if (ref == null) {
			clear();
			save();
			return;
		}

		// Matching is by reference, not by key, and later entries move up one place to keep the
		// table packed from index 0.
		int len = entries.length;
		for (int i = 0; i < len; i++) {
			if (entries[i] == ref) {
				// found the match, shift entries
				for (int j = i; j < (len - 1); j++)
					entries[j] = entries[j + 1];
				entries[len - 1] = null;
				count--;
				save();
				break;
			}
		}
	}

	// delete the record store, retrying until it can no longer be opened;
	// gives up after 5 attempts that leave it in place or fail to open it
	public static void deleteStore(String name) {
		boolean delete = true;
		// Limits retries when the store stays or opening fails for any reason other than the store
		// being absent.
		int attemptsLeft = 5;
		while (delete) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}

			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(name, false);
				if (--attemptsLeft == 0)
					delete = false;
			} catch (RecordStoreNotFoundException ex) {
				delete = false;
			} catch (Exception e) {
				attemptsLeft--;
				if (attemptsLeft == 0)
					delete = false;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
						rs = null;
					}
				} catch (Exception ex) {
				}
			}
		}

	}

	private void clear() {
		for (int i = 0; i < entries.length; i++) {
			entries[i] = null;
		}
		count = 0;
	}

	// save to the disk!
	public void save() {

		// With too little space the old record is kept untouched rather than deleted.
		if (!hasFreeSpace())
			return;

		RecordStore rs = null;
		try {
			String name = storeName + String.valueOf(slot);
			// The old store is removed first so that the store holds a single record; with no
			// entries the store is left deleted.
			deleteStore(name);
			if (count == 0)
				return;

			rs = RecordStore.openRecordStore(name, true);

			// encode the table and write out the records
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			byte[] data = null;
			try {
				// Record layout is an int count followed by each entry in order; load reads the
				// same layout.
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					entries[i].write(out);
				}

				out.flush();
				data = byteOut.toByteArray();
				out.close();

			} catch (IOException e) {

			}

			try {
				rs.addRecord(data, 0, data.length);
			} catch (Exception ex) {

			}

		} catch (RecordStoreException rse) {

		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
					rs = null;
				} catch (Exception ex) {
				}
			}
		}

	}

	// open the record store, read the one and only record, then close it out
	public void load() {
		if (loaded)
			return;

		RecordStore rs = null;
		try {
			// Count is reset before opening, so a missing or empty store leaves the table empty and
			// loaded, and entries inserted later stay counted.
			count = 0;

			String name = storeName + String.valueOf(slot);
			try {
				rs = RecordStore.openRecordStore(name, false);
			} catch (RecordStoreNotFoundException e) {
				loaded = true;
				return;
			}

			// A store with no records is useless, so it is deleted.
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				deleteStore(name);
				loaded = true;
				return;
			}

			RecordEnumeration re = null;

			DataInputStream dis = null;
			boolean empty = true;
			try {
				re = rs.enumerateRecords(null, null, false);
				byte[] data = re.nextRecord();
				re.destroy();
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				dis = new DataInputStream(byteIn);
				empty = false;
			} catch (NoSuchElementException e) {
				empty = true;
			}

			if (empty) {
				rs.closeRecordStore();
				deleteStore(name);
				loaded = true;
				return;
			}

			try {
				// A stored count larger than the table is cut down to five entries.
				int total = Math.min(entries.length, dis.readInt());

				for (int i = 0; i < total; i++) {
					PageEntry e = new PageEntry();
					e.read(dis);
					entries[i] = e;
				}
				dis.close();
				count = total;
			} catch (Exception oex) {
			}

			// Set even when decoding fails, so a corrupt record is not read again until the slot
			// changes.
			loaded = true;
		} catch (RecordStoreException rse) {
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
