/*
 * Static table of localized strings read from a resource. The file starts with an unsigned byte
 * language count and a short string count. Then, for each language, come a two-byte code and a
 * short offset. For the chosen language, the offset is the number of bytes skipped after this
 * header before its strings, each read with readUTF. getString returns null for nullIndex (-1).
 */
package unnamed;

import java.io.DataInputStream;

public class StringTable
{
    public static int nullIndex = -1;

    public static String[] keys;

    public static String language;

    private static String[] strings;

    public final static String getString(int index)
    {
        // Index -1 gives null instead of an array error; any other index must be within the loaded
        // table.
        return index != nullIndex ? strings[index] : null;
    }

    public final static void setString(int index, String value)
    {
        strings[index] = value;
    }

    public static boolean loadStrings(String filename, String language)
    {
        DataInputStream stream =
            new DataInputStream(filename.getClass().getResourceAsStream(filename));
        if (stream == null)
        {
            return false;
        }
        if (language != null)
        {
            // Codes are compared in upper case, so "en" matches a stored "EN".
            language = language.toUpperCase();
        }
        int tableSize;
        int i;
        int size;
        boolean found = false;
        short start = 0;
        byte[] keyBuf = new byte[2];
        try
        {
            tableSize = stream.readUnsignedByte();
            size = stream.readShort();
            keys = new String[tableSize];
            for (i = 0; i < tableSize; i++)
            {
                keyBuf[0] = stream.readByte();
                keyBuf[1] = stream.readByte();
                keys[i] = new String(keyBuf);
                // If the same code appears twice, the later offset wins because start is
                // overwritten.
                if (language != null && language.equals(keys[i]))
                {
                    found = true;
                    start = stream.readShort();
                }
                else
                {
                    stream.read();
                    stream.read();
                }
            }
            // The array is allocated only on the first load, sized by that file's count; later
            // loads reuse it.
            if (strings == null)
            {
                strings = new String[size];
            }
            // If the language is not in the table, no strings are read, the language field is left
            // unchanged and the method still returns true.
            if (found)
            {
                StringTable.language = language;
                stream.skipBytes(start);
                for (i = 0; i < size; i++)
                {
                    strings[i] = stream.readUTF();
                }
            }
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
