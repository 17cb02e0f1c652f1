package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One saved run: the player name, the time in ms (the sort key of PageCache) and the
 * recorded inputs. key tells apart runs of equal time.
 */
public class PageEntry {
	public long key;
	public int time;
	public String name;
	public Timeline inputs;

	public PageEntry() {
		inputs = new Timeline();
	}

	/**
	 * Keeps a copy of the log, because the racer's own log is cleared by the next race.
	 */
	public PageEntry(String name, int time, Timeline log) {
		this.name = name;
		this.time = time;
		key = System.currentTimeMillis();
		inputs = new Timeline(log);
	}

	/**
	 * The fields go out in the same order read takes them back, so the two methods must change
	 * together.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(key);
		out.writeInt(time);
		// writeUTF cannot take null, so a missing name is stored as an empty one.
		out.writeUTF(name == null ? "" : name);
		inputs.write(out);
	}

	/**
	 * Fills the existing inputs rather than making a new one, so inputs must already exist; both
	 * constructors create it.
	 */
	public void read(DataInputStream in) throws IOException {
		key = in.readLong();
		time = in.readInt();
		name = in.readUTF();
		inputs.read(in);
	}

	/**
	 * The list row: the name, then after '|' the time, drawn right-aligned.
	 */
	public String getLabel() {
		return name + "|" + GameData.formatTime(time);
	}
}
