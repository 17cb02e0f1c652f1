/*
 * Records and replays a per-tick integer flag value as a list of change points. To record, call
 * clear and then addValue once per tick; an entry is stored only when the value differs from the
 * last one. To play, call rewind and then nextValue once per tick; it returns the value of the
 * latest entry whose tick has been reached. read and write store entries as tick deltas with
 * selected flag bits packed into 6 bits. state is 0 when new, 1 after clear, and 2 once ready to
 * play.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Timeline
{
    private int recordTick;
    private int time; // Текущий тик воспроизведения

    private int cursor;

    /**
     * Entries are kept in increasing tick order, because recording ticks only go up and read adds
     * up non-negative deltas.
     */
    private Vector entries = new Vector(40, 20);

    private TimelineEntry current;

    private int state;

    public Timeline()
    {
        this.state = 0;
    }

    /**
     * The copy holds the same TimelineEntry objects as ref, not copies, and starts playing from
     * tick 0.
     */
    public Timeline(Timeline ref)
    {
        this();
        entries.removeAllElements();
        Enumeration e = ref.entries.elements();
        while (e.hasMoreElements())
        {
            entries.addElement(e.nextElement());
        }

        current = entries.size() > 0 ? ((TimelineEntry) entries.firstElement()) : null;
        // Ready to play
        state = 2;
    }

    /**
     * A new entry is added only when the value changes; recordTick is the tick.
     */
    public final void addValue(int value)
    {
        if (current == null || value != current.value)
        {
            current = new TimelineEntry(recordTick, value);
            entries.addElement(current);
        }
        recordTick += 1;
    }

    /**
     * Takes at most one entry per call. Example: with entries (0,5) and (2,7), three calls return
     * 5, 5, 7.
     */
    public final int nextValue()
    {
        if (cursor < entries.size())
        {
            TimelineEntry next = (TimelineEntry) entries.elementAt(cursor);
            if (time >= next.time)
            {
                current = next;
                cursor += 1;
            }
        }
        time += 1;
        return current != null ? current.value : 0;
    }

    public void rewind()
    {
        time = 0;
        cursor = 0;
        state = 2;
    }

    public int getState()
    {
        return state;
    }

    public void clear()
    {
        recordTick = 0;
        entries.removeAllElements();
        current = null;

        state = 1;
    }

    public final void read(DataInputStream input) throws IOException
    {
        recordTick = 0;
        entries.removeAllElements();
        state = 2;

        int timeOffset = 0;

        // Формат: число записей, затем записи (дельта времени << 6 | упакованные флаги)
        int n = input.readShort();

        for (int i = 0; i < n; i++)
        {
            // 0xFFFF is an escape meaning the full record follows as a 32-bit int.
            int delta = input.readUnsignedShort();
            if (delta == 0xFFFF)
            {
                delta = input.readInt();
            }

            // The low 6 bits are the packed flags and the rest is the delta. Example: 133 gives
            // value 5, which is flags 0x2|0x4 = 0x6, and a delta of 2.
            int value = delta & 63;
            delta >>>= 6;

            int flags = (value & 1) == 0 ? 0 : 2;
            flags |= (value & 2) == 0 ? 0 : 0x40;

            flags |= (value & 4) == 0 ? 0 : 4;
            flags |= (value & 8) == 0 ? 0 : 0x20;

            // Bits 4 and 5 together hold one of three exclusive flags: 1 means 0x200, 2 means
            // 0x400, 3 means 0x800.
            flags |= (value & 0x30) == 16 ? 0x200 : 0;
            flags |= (value & 0x30) == 32 ? 0x400 : 0;
            flags |= (value & 0x30) == 48 ? 0x800 : 0;

            // Deltas are added up to give absolute ticks again.
            timeOffset += delta;
            entries.addElement(new TimelineEntry(timeOffset, flags));
        }

        current = entries.size() > 0 ? ((TimelineEntry) entries.firstElement()) : null;
    }

    public final int write(DataOutputStream output) throws IOException
    {
        int last = 0, delta, value;
        output.writeShort(entries.size());
        Enumeration e = entries.elements();
        while (e.hasMoreElements())
        {
            TimelineEntry entry = (TimelineEntry) e.nextElement();

            // Упаковать флаги в 6 бит
            // Both 0x2 and 0x100 pack into bit 0, which reads back as 0x2 only.
            value = (entry.value & 2) == 0 ? 0 : 1;
            value |= (entry.value & 0x100) == 0 ? 0 : 1;
            value |= (entry.value & 0x40) == 0 ? 0 : 2;

            value |= (entry.value & 0x4) == 0 ? 0 : 4;
            value |= (entry.value & 0x20) == 0 ? 0 : 8;

            // Only one of 0x200, 0x400 and 0x800 fits into the 2-bit field; the first one set, in
            // that order, is kept.
            if ((entry.value & 0x200) != 0)
            {
                value |= 0x10;
            }
            else if ((entry.value & 0x400) != 0)
            {
                value |= 0x20;
            }
            else if ((entry.value & 0x800) != 0)
            {
                value |= 0x30;
            }

            delta = entry.time - last;
            last = entry.time;
            int data = (delta << 6) | value;
            // Any record from 65535 up is written wide, so a short value of 0xFFFF always means
            // the escape. A delta of 1024 ticks already gives 65536 and goes wide.
            boolean wide = data >= 65535;

            // Длинные записи помечаются 0xFFFF и пишутся целым int
            if (!wide)
            {
                output.writeShort(data);
            }
            else
            {
                output.writeShort(0xFFFF);
                output.writeInt(data);
            }
        }

        // Always returns 0.
        return 0;
    }
}
