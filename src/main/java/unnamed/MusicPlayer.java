package unnamed;

/**
 * Sound slots played by number. Slot 0 is the music and plays at the music volume; the other slots
 * and tones play at the effects volume.
 */
public abstract class MusicPlayer {
	/**
	 * Media types of the sound resources: MIDI and WAV.
	 */
	public static final Integer TYPE_MIDI = new Integer(1);
	public static final Integer TYPE_WAV = new Integer(2);
	protected Integer defaultType;
	protected int musicVolume;
	protected int soundVolume;
	private int count;

	public MusicPlayer(int count) {
		this.count = count;
	}

	/**
	 * Always the SoundPlayer implementation.
	 */
	public static MusicPlayer create(int count) {
		return new SoundPlayer(count);
	}

	public abstract void play(int index);

	public abstract void playTone(int note, int duration);

	public abstract void loadResources(int index, String path, Integer[] types);

	public abstract void refreshVolume();

	public abstract void stopCurrent();

	public abstract void releasePlayer(int index);

	public abstract void replay();

	public void load(Integer first, String path, Integer[] types) {
		// The first type becomes the default, so types must not be empty.
		defaultType = types[0];
		loadResources(first.intValue(), path, types);
	}

	public void setVolumes(int music, int sound) {
		musicVolume = music;
		soundVolume = sound;
		// Applied at once to what is loaded.
		refreshVolume();
	}

	public void play(Integer id) {
		play(id.intValue());
	}

	/**
	 * Two ints play a tone; one int plays a slot.
	 */
	public void play(int note, int duration) {
		playTone(note, duration);
	}

	/**
	 * Rebuilds the music player after the application was interrupted.
	 */
	public void init() {
		replay();
	}

	public void stop() {
		stopCurrent();
	}

	public void release() {
		// Releases every slot from 0 to count - 1.
		for (int i = 0; i < count; i++) {
			releasePlayer(i);
		}
	}
}
