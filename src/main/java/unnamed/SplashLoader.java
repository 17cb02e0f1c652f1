/*
 * Shows a splash screen while game resources load: handleEvent stores the host and starts run on a
 * new thread, which loads three logos and then the game data, raising ResourceLoader.loaded toward
 * a total of 47. The thread and draw share the stage counter. An even stage makes draw clear the
 * screen to white and step to the next odd stage, whose logo is then drawn once. throttle moves
 * stage 1 to 2 and 3 to 4 as loading passes one third and two thirds, sleeping to pad each logo's
 * time to about two seconds, then asks the host view to repaint. At the end, run builds the menu
 * layout, sets finished and drops the images.
 */
package unnamed;

import cross.NAFMX10XENDEX;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen that loads the game resources on a background thread
// and draws the logos and a progress bar meanwhile.

public class SplashLoader implements Drawable, Runnable {

    private AppHost host;
    public boolean finished;
    public boolean stopped;
    private int stage;

    public void draw(Graphics g) {
        if (stopped) {
            return;
        }

        // Stage 0 becomes 1 on the first paint, and 2 becomes 3 and 4 becomes 5 the same way, so
        // each logo is drawn on a fresh white screen.
        if (stage % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, host.width, host.height);
            stage++;
        }

        // A local copy, as the loader thread drops the array once loading ends.
        Image[] images = this.images;
        if (images == null) {
            return;
        }

        // Nulling the slot after drawing means each logo is drawn only on the first paint of its
        // stage.
        if ((stage == 1) && images[0] != null) {
            g.drawImage(images[0], host.width >> 1, (host.height - 9) >> 1, Graphics.HCENTER | Graphics.VCENTER);
            images[0] = null;
        }

        if ((stage == 3) && images[1] != null) {
            g.drawImage(images[1], host.width >> 1, (host.height - 9) >> 1, Graphics.HCENTER | Graphics.VCENTER);
            images[1] = null;
        }

        if ((stage == 5) && images[2] != null) {
            g.drawImage(images[2], host.width >> 1, (host.height - 9) - 2, Graphics.HCENTER | Graphics.BOTTOM);
            images[2] = null;
        }

        // logoHeight stays 0 until run loads the splash image, so the progress bar appears only
        // from then on.
        if (logoHeight > 0) {
            int y = host.height - 9;
            g.setColor(0xc0c0c0);
            g.fillRect(5, y, host.width - 10, 7);
            y++;
            if (ResourceLoader.total > 0) {
                // Fixed point with 10 fraction bits, e.g. barWidth 228, total 47, loaded 20:
                // (233472/47)*20>>10 = 97 pixels.
                int bar = ((barWidth << 10) / ResourceLoader.total) * ResourceLoader.loaded >> 10;
                g.setColor(0x50337D);
                g.fillRect(6, y, bar, 5);
            }
        }
    }
    private Image[] images;
    private int logoHeight;
    private int logoY;
    private int barWidth;
    private long stageStartTime;

    public void setSelected(int value) {
    }

    /**
     * Stores the host and starts loading; draw must not use host before this call.
     */
    public boolean handleEvent(AppHost host) {
        this.host = host;
        new Thread(this).start();
        return true;
    }

    public void update() {
        stopped = true;
    }

    public void setFocused(boolean flag) {
    }

    public int getSelection() {
        return 0;
    }

    private final void throttle() {
        // With total 47, stage 1 ends once loaded reaches 16, since 47 / 3 is 15 in integer
        // division.
        if ((stage == 1) && (ResourceLoader.loaded > ResourceLoader.total / 3)) {
            // stageStartTime now holds the time spent in this stage, so the sleep covers only what
            // is left of 2000 ms, and none if that much time has already passed.
            stageStartTime = System.currentTimeMillis() - stageStartTime;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStartTime));
            } catch (Exception e) {
            }
            stage = 2;
        }
        if ((stage == 3) && (ResourceLoader.loaded > 2 * ResourceLoader.total / 3)) {
            stageStartTime = System.currentTimeMillis() - stageStartTime;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStartTime));
            } catch (Exception e) {
            }
            stage = 4;
        }
        // Stage 5 does not advance; it only holds the last logo until loading is complete.
        if ((stage == 5) && (ResourceLoader.loaded == ResourceLoader.total)) {
            stageStartTime = System.currentTimeMillis() - stageStartTime;
            try {
                Thread.sleep(Math.max(0L, 2000L - stageStartTime));
            } catch (Exception e) {
            }
        }

        // An even stage marks the start of a new logo period, so its start time is recorded here.
        if (stage % 2 == 0) {
            stageStartTime = System.currentTimeMillis();
        }

        host.view.refresh();
        Thread.yield();
    }

    public void onResourceLoaded(String name) {
        if (name.equals("tileset")) {
            GameData.setState(0);
        }
        throttle();
    }

    public void run() {
        images = new Image[3];
        stopped = false;
        // At stage 0 this records the start time and triggers the first repaint, which clears the
        // screen and moves draw to stage 1.
        throttle();

        ResourceLoader.listener = this;
        images[0] = ResourceLoader.loadImage("dbi");
        ResourceLoader.release("dbi");
        stage = 1;
        throttle();

        images[1] = ResourceLoader.loadImage("xendex");
        ResourceLoader.release("xendex");
        images[2] = ResourceLoader.loadImage("splash");
        ResourceLoader.release("splash");
        logoHeight = images[2].getHeight();
        barWidth = host.width - 12;
        logoY = host.height - logoHeight - 4;
        // The progress formula in draw divides by this total, so the bar can only show once it is
        // set.
        ResourceLoader.total = 47;
        ResourceLoader.loaded++;
        throttle();

        MenuScreen.musicPlayer.load(MenuScreen.STATE_START, "/cross/res/sounds.bin",
                new Integer[]{MusicPlayer.TYPE_MIDI, MusicPlayer.TYPE_MIDI, MusicPlayer.TYPE_MIDI,
                    MusicPlayer.TYPE_WAV, MusicPlayer.TYPE_WAV, MusicPlayer.TYPE_WAV});
        ResourceLoader.loaded++;
        throttle();

        ResourceLoader.load("images.png");
        System.gc();
        throttle();

        Image boost = ResourceLoader.loadImage("boost");
        Image hud = ResourceLoader.loadImage("hud");
        TileRenderer.setViewport(0, boost.getHeight(), host.width, host.height - (boost.getHeight() + hud.getHeight()));
        ResourceLoader.loaded++;

        new GameData().start();
        ResourceLoader.loaded++;
        throttle();

        System.gc();
        ResourceLoader.loaded++;
        throttle();

        ResourceLoader.loadObject("mapping.bin");
        ResourceLoader.loaded++;
        throttle();

        GameData.initialize();
        ResourceLoader.loaded++;
        throttle();

        String language = NAFMX10XENDEX.readAppProperty("UNITYLANGUAGE");
        if (language == null) {
            language = NAFMX10XENDEX.readAppProperty("UNITYFORCELANGUAGE");
        }
        // Language codes longer than two characters are replaced by null before they are passed to
        // the string loader.
        if ((language != null) && (language.length() > 2)) {
            language = null;
        }

        StringTable.loadStrings("/cross/res/text.lng", language);
        ResourceLoader.loaded++;
        // loaded is forced up to total so the stage 5 condition in throttle holds and the bar is
        // drawn full.
        ResourceLoader.loaded = ResourceLoader.total;
        throttle();

        ((MenuScreen) host).buildLayout();
        System.gc();
        finished = true;
        // draw works on its own local copy of the array, so clearing this field while a paint is
        // running does not break that paint.
        images = null;
    }
}
