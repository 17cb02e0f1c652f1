package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and data by name from one resource folder and keeps them by name. A pack holds many
 * images: u16 count, then per image a UTF name, an s32 length and that many bytes of PNG.
 */
public class ResourceLoader {
	public static boolean cacheImages = true;
	public static int total;
	public static int loaded;
	public static SplashLoader listener;
	private static String basePath = "";
	private static Hashtable cache = new Hashtable();

	public static void setBasePath(String path) {
		basePath = path;
	}

	private static DataInputStream open(String name) {
		return new DataInputStream(basePath.getClass().getResourceAsStream(basePath + name));
	}

	/**
	 * Returns the image from the cache, else reads name.png, keeping it only when cacheImages is
	 * set. Returns null when there is no such image.
	 */
	public static Image loadImage(String name) {
		Image image = (Image) cache.get(name);
		if (image == null) {
			try {
				// Without cacheImages, every call reads the file again.
				image = Image.createImage(basePath + name + ".png");
			} catch (IOException e) {
				return null;
			}
			if (cacheImages) {
				cache.put(name, image);
			}
		}
		return image;
	}

	public static void release(String name) {
		cache.remove(name);
	}

	/**
	 * Reads every image of a pack into the cache, counting each in loaded and telling the listener.
	 */
	public static void load(String pack) {
		DataInputStream in = open(pack);
		try {
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				// The s32 length sizes the buffer and readFully takes exactly that many bytes, so
				// the next name starts right after the image.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// Pack images are cached whatever cacheImages says, and they stay until release
				// removes them.
				cache.put(name, Image.createImage(data, 0, data.length));
				loaded++;
				if (listener != null) {
					listener.onResourceLoaded(name);
				}
			}
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns a table of shorts (s32 count, then the shorts), read once and then kept.
	 */
	public static Object loadObject(String name) {
		Object table = cache.get(name);
		if (table == null) {
			DataInputStream in = open(name);
			try {
				short[] values = new short[in.readInt()];
				for (int i = 0; i < values.length; i++) {
					values[i] = in.readShort();
				}
				in.close();
				table = values;
				cache.put(name, table);
			} catch (IOException e) {
			}
		}
		return table;
	}
}
