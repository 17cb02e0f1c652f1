/*
 * Runs one race with a player sled in racers[0] and an optional replayed ghost in racers[1].
 * handleEvent stores the host and sets pendingStart. The next setFocused(true) calls resetState
 * and then loadResources, which builds the HUD, sprites, tile map and racers and finally sets
 * ready and clears initPending. After that, draw moves the camera, runs the countdown and calls
 * startRace, while setSelected runs input, timers and sled physics each tick. onCollision reports
 * ground contact and crashes back into each Racer's flags. Particles live in four sentinel-headed
 * linked lists that share one free pool, and weather flakes are kept in separate coordinate
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RaceScreen extends Component implements Drawable {
    /**
     * When true, no player sled is placed (racers[0].ready stays false), so only a saved ghost
     * runs. Its finish then switches to screen 25, and racers[1].wireBike is set false.
     */
    public static boolean demoMode;
    public AppHost host;
    /**
     * Camera top-left in fixed point (pixels << 10). draw clamps scrollX to [0, mapWidth -
     * viewWidth] but only caps scrollY from above, so a negative scrollY shows sky above the map.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Visible playfield in fixed point: the host size minus the HUD bands, shifted left by 10. It
     * is set on every loadResources call.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Tile map size in fixed point, from tileMap.getWidth()/getHeight() << 10.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * True from resetState until startRace, and again once the player's finish is processed. While
     * it is true, setSelected skips all racer updates.
     */
    public boolean halted;
    /**
     * The inverse of the last setFocused value. It freezes particle updates, wheel sprite
     * animation, countdown decrements and physics, and draw shows only the menu background unless
     * screen 26 is current.
     */
    public boolean suspended;
    /**
     * Starts at 32 for the intro pan. From 31 down it drops by one per drawn frame while focused
     * and not in the menu. Going below 0 calls startRace, and it keeps falling afterwards.
     */
    public int countdown;
    public BackgroundView backgroundView;
    public AnimatedTileSprite trickIcons;
    public AnimatedTileSprite flameSprite;
    public AnimatedTileSprite smokeSprite;
    public Hud hud;
    public Image redFlagImage;
    public Image targetImage;
    public TileMap tileMap;
    /**
     * Loaded once from "mapping.bin" and handed to the tile renderer in loadLevel along with each
     * level's map bytes.
     */
    public short[] terrainMapping;
    /**
     * Fixed-point x of the finish, taken from the second-to-last checkpoint entry. A running racer
     * whose back wheel passes it is marked as finished in updateRacer.
     */
    public int finishLine;
    public boolean started;
    public long ghostTime;
    /**
     * Set only at the end of loadResources and cleared by resetState. draw returns early and
     * setSelected runs no physics while it is false.
     */
    public boolean ready;
    /**
     * Pixel heights of the HUD's top and bottom bands. Their sum, bandsHeight, is taken off
     * host.height for the playfield and for the sky fill.
     */
    public int topBandHeight;
    public int bottomBandHeight;
    public int bandsHeight;
    /**
     * Set by a fire press during the intro pan. draw then jumps the camera to its target instead
     * of animating.
     */
    public boolean skipPan;
    /**
     * Derived in loadLevel from GameData.getMode(): mode 1 or 3 is winter, 2 or 3 has flames, 4 is
     * desert and 2 is ice. So mode 3 sets two flags and mode 2 also sets two.
     */
    public boolean isWinter;
    public boolean hasFlames;
    public boolean isDesert;
    public boolean isIce;
    /**
     * Set true when loadResources begins. It is cleared when the player crosses the finish, or
     * when either racer does in demo mode.
     */
    public boolean loading;
    /**
     * Sentinel head of the free list. spawnParticle pops from particlePool.next and
     * recycleParticle pushes back onto it, so particle objects are reused instead of reallocated.
     */
    private final Particle particlePool = new Particle();
    /**
     * Four sentinel heads created once in loadResources. The index chooses the gravity in
     * particleGravity and the drawing in drawParticles: 0 dust pixels or lines, 1 flame frames, 2
     * trick icons, 3 smoke frames.
     */
    private Particle[] particleLists;
    private Racer[] racers = new Racer[2];
    /**
     * Per-list value added to a particle's Y acceleration every tick. The negative entry makes
     * list 3 (smoke) rise. In winter or desert, list 0 uses a quarter of it, 640 >> 2 = 160.
     */
    private final int[] particleGravity = {640, 0, 640, -500};
    /**
     * Scratch frame that tileMap.probe fills with the ground tangent. onCollision copies it into a
     * racer's tangent right away, because the next probe overwrites it.
     */
    private Frame tempPoint = new Frame(0, 0);
    private Image tileImage;
    private TileRenderer tileRenderer;
    private Font font;
    private AnimatedTileSprite redFlagSprite;
    private AnimatedTileSprite targetSprite;
    private AnimatedTileSprite starSprite;
    private AnimatedTileSprite countdownSprite;
    private AnimatedTileSprite markerSprite;
    /**
     * Bounds for racer.power. Each press of a power input moves it by 1800 within
     * [minPower, maxPower], and placeRacer starts it at the midpoint, 8192 + (16384
     * >> 1) = 16384.
     */
    private int maxPower = 24576;
    private int minPower = 8192;
    private int defaultPower = 16384;
    /**
     * Divides the distance of power from defaultPower when working out the push impulse.
     * For example, power 24576 gives (24576 - 16384) / 16 = 512.
     */
    private int powerDivisor = 16;
    /**
     * True from resetState until the last line of loadResources. Meanwhile draw paints the menu
     * background and setFocused does nothing beyond updating suspended.
     */
    private boolean initPending;
    /**
     * True while handleFinish is saving a player's result, so draw shows the menu background
     * during the save.
     */
    private boolean racePending;
    /**
     * Level id of the loaded map. -1, set by update and handleFinish, makes the next focus gain
     * reload. A changed id makes loadResources restart the camera at the map's right end.
     */
    private int lastLevelId = -1;
    private static int particleCount = 21;
    /**
     * Cycles 0–7 across weather flakes in drawParticles, giving each flake a one-pixel streak in
     * one of eight directions.
     */
    private int frameIndex;
    /**
     * Leftward drift subtracted from winter flakes each tick. It is re-rolled in [300, 1500] when
     * it is zero or when randomRange(0, 20) returns 0.
     */
    private int gustOffset;
    /**
     * The first color covers flakes 0 through particleCount >> 1, and the second covers the rest.
     */
    private static final int[] particleColors = {0xC0C0F0, 0xF0F0FF};
    /**
     * Fixed-point flake positions and their previous values. updateWind moves flakes by their
     * position difference, so both arrays must shift together when a flake wraps.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] prevParticleX;
    private int[] prevParticleY;
    /**
     * True when both player and ghost are on track. Weather is neither scattered nor drawn in
     * winter then, though ice levels still draw it.
     */
    private boolean bothActive;
    /**
     * Indexed by the decor kind stored in session.decor. Slots 0–3 stay null, so decor of those
     * kinds is skipped.
     */
    private Image[] decorImages;
    private int skyColor;
    /**
     * Set by handleEvent. The next focus gain then runs resetState even if a race is already
     * loaded.
     */
    private boolean pendingStart;

    /**
     * racers[0] becomes the player sled and racers[1] the ghost. The weather arrays are sized from
     * particleCount here. The screen component is parked far above the view.
     */
    public RaceScreen() {
        racers[0] = new Racer(false);
        racers[1] = new Racer(true);
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        prevParticleX = new int[particleCount];
        prevParticleY = new int[particleCount];
        setPosition(0, -10000);
    }

    /**
     * Must run before any other method, because everything below reads this.host. Returning true
     * accepts the event and queues a reload on the next focus gain.
     */
    public boolean handleEvent(AppHost host) {
        this.host = host;
        // The count is already 21. The arrays were sized with this value, so changing it here
        // would overrun them.
        if (host.width < 144) {
            particleCount = 21;
        }
        pendingStart = true;
        return true;
    }

    /**
     * Marks the race as not started and halted, then reloads everything. initPending keeps draw
     * and setFocused idle until loadResources finishes.
     */
    private void resetState(boolean restart) {
        ready = false;
        skipPan = false;
        started = false;
        halted = true;
        initPending = true;
        loadResources();
    }

    /**
     * Puts a racer's sled at racer.startX with power at its midpoint, settles it resting on the
     * ground, syncs its sprites and clears per-run counters. It runs at level load and again when
     * a crash delay expires in updateRacer. racer.runs counts these placements.
     */
    private void placeRacer(Racer racer) {
        Sled sled = racer.sled;
        racer.power = minPower + ((maxPower - minPower) >> 1);
        sled.setLinkValue(racer.power);
        sled.start(160, mapWidth, mapHeight, backgroundView, this);
        int startX = racer.startX;
        int endX = startX + (sled.frontWheel.x - sled.backWheel.x);
        // The start height comes from the ground under both wheel x positions. Math.min takes the
        // higher point because y grows downward. MathUtil.fixed(32) is then subtracted so the sled
        // starts above the surface.
        int startY = Math.min(tileMap.heightAt(startX, true), tileMap.heightAt(endX, true)) - MathUtil.fixed(32);
        sled.shift(racer.startX, startY);
        sled.relax();
        sled.solve();
        int backX = sled.backWheel.x;
        int frontX = sled.frontWheel.x;
        // The wheel targets sit 2048 units (2 pixels) above the ground under each wheel.
        int backY = tileMap.heightAt(backX, true) - 2048;
        int frontY = tileMap.heightAt(frontX, true) - 2048;
        // Each pass relaxes the sled, then re-pins both wheels before and after every solve. The
        // solver can move only the other points, so after 14 passes the body settles around wheels
        // fixed on the ground.
        for (int k = 0; k < 14; k++) {
            sled.relax();
            sled.backWheel.x = backX;
            sled.backWheel.y = backY;
            sled.frontWheel.x = frontX;
            sled.frontWheel.y = frontY;
            sled.solve();
            sled.backWheel.x = backX;
            sled.backWheel.y = backY;
            sled.frontWheel.x = frontX;
            sled.frontWheel.y = frontY;
            sled.solve();
        }
        // Sprites take pixel coordinates, so fixed-point positions are shifted right by 10.
        racer.backWheelSprite.setPosition(sled.backWheel.x >> 10, sled.backWheel.y >> 10);
        racer.frontWheelSprite.setPosition(sled.frontWheel.x >> 10, sled.frontWheel.y >> 10);
        racer.headSprite.setPosition(sled.headPoint.x >> 10, sled.headPoint.y >> 10);
        racer.runs++;
        racer.boost = 0;
        racer.wheelieTicks = 0;
        racer.jumpTicks = 0;
        racer.airTicks = 0;
        // Discards any rotation count tracked before the reset, so the new run cannot score it
        // through collectScore.
        racer.consumeSteps();
        sled.reset();
        racer.resetHistory(true);
    }

    private void prepareView() {
    }

    /**
     * Drawn each frame. Besides painting, it advances the camera and the countdown and so starts
     * the race. Game timing therefore depends on both draw and setSelected being called.
     */
    public final void draw(Graphics graphics) {
        if (initPending || racePending) {
            MenuScreen.drawBackground(graphics);
            return;
        }
        if (!ready) {
            return;
        }
        // 1 when the host is showing screen 26 (the InfoPanel cast below) over the race. The
        // countdown then pauses and the progress line is replaced by the panel's highlight.
        int inMenu = host.current == host.getScreen(26) ? 1 : 0;
        if (suspended && inMenu == 0) {
            MenuScreen.drawBackground(graphics);
            return;
        }
        // The camera follows the player's body, or the ghost's when no player is placed.
        int refX = racers[0].ready ? racers[0].sled.body.x : racers[1].sled.body.x;
        int refY = racers[0].ready ? racers[0].sled.body.y : racers[1].sled.body.y;
        // The target keeps the racer a quarter of the width from the left and vertically centred.
        // With a 176-pixel view, targetX is body.x minus 44 pixels.
        int targetX = refX - (viewWidth >> 2);
        int targetY = refY - (viewHeight >> 1);
        int clampedX = Math.max(0, targetX);
        // countdown == 32 means the camera is still panning from the map end to the start, so no
        // countdown digits are shown. The digits change at 30, 20 and 10, the fourth frame shows
        // at 0, and below 0 startRace flips the race into its running state.
        if (started || countdown == 32 || inMenu != 0) {
            countdownSprite.setVisible(false);
        } else {
            countdownSprite.setVisible(true);
            if (countdown == 30) {
                countdownSprite.setFrame(0);
                MenuScreen.playState(MenuScreen.STATE_MENU);
            } else if (countdown == 20) {
                countdownSprite.setFrame(1);
                MenuScreen.playState(MenuScreen.STATE_MENU);
            } else if (countdown == 10) {
                countdownSprite.setFrame(2);
                MenuScreen.playState(MenuScreen.STATE_MENU);
            } else if (countdown == 0) {
                MenuScreen.playState(MenuScreen.STATE_OPTIONS);
                countdownSprite.setFrame(3);
            } else if (countdown < 0) {
                countdownSprite.setVisible(false);
                startRace();
            }
        }
        racers[0].frontWheelSprite.paused = suspended;
        racers[0].backWheelSprite.paused = suspended;
        racers[1].frontWheelSprite.paused = suspended;
        racers[1].backWheelSprite.paused = suspended;
        // racer.raceTime grows by 50 per tick, and its integer value gives the HUD minutes,
        // seconds and hundredths.
        int time = (int) (racers[0].ready ? racers[0].raceTime : racers[1].raceTime);
        hud.setValue(GameData.getMinutes(time), 0);
        hud.setValue(GameData.getSeconds(time), 1);
        hud.setValue(GameData.getHundredths(time), 2);
        // Intro pan. A skip request jumps the camera straight to the target and leaves 32,
        // which starts the normal countdown.
        if (countdown == 32) {
            // After a skip the gap is zero, so the distance test below also reaches its else
            // branch and decrements again. countdown lands on 30, and the first digit appears on
            // the next frame.
            if (skipPan) {
                scrollX = clampedX;
                scrollY = targetY;
                countdown--;
                scatterWeather();
            }
            // While farther than one view width, the camera closes 1/20 of the horizontal gap per
            // frame, capped at ±17000. Vertically it closes an eighth of the distance to the
            // ground height at scrollX, placing that ground mid-view. A gap of 400000 gives 20000,
            // which is capped to 17000.
            if (Math.abs(clampedX - scrollX) > viewWidth) {
                int stepX = (clampedX - scrollX) / 20;
                int stepY = (tileMap.heightAt(scrollX, false) - viewHeight + (viewHeight >> 1) - scrollY) >> 3;
                if (stepX > 17000) {
                    stepX = 17000;
                }
                if (stepX < -17000) {
                    stepX = -17000;
                }
                scrollX += stepX;
                scrollY += stepY;
            } else if (Math.abs(clampedX - scrollX) > 2048) {
                scrollX += (clampedX - scrollX) / 10;
                scrollY += (targetY - scrollY) / 10;
            } else {
                countdown--;
            }
        } else {
            // During the race x halves the remaining gap each frame while y snaps to the target at
            // once.
            scrollX += (clampedX - scrollX) >> 1;
            scrollY += targetY - scrollY;
            if (!suspended && inMenu == 0) {
                countdown--;
            }
        }
        scrollX = Math.max(0, scrollX);
        int viewW = viewWidth;
        int viewH = viewHeight;
        scrollX = Math.min(mapWidth - viewW, scrollX);
        scrollY = Math.min(mapHeight - viewH, scrollY);
        // Sleds whose pivot is more than 49152 units (48 pixels) outside the view are hidden.
        // applyPhysics then skips them, so off-screen sleds get no particles or spin updates.
        for (int r = 0; r < 2; r++) {
            if (racers[r].ready) {
                Sled sled = racers[r].sled;
                int sx = sled.pivotPoint.x;
                int sy = sled.pivotPoint.y;
                boolean visible = true;
                if (sx < scrollX - 49152) {
                    visible = false;
                } else if (sx > scrollX + viewW + 49152) {
                    visible = false;
                } else if (sy < scrollY - 49152) {
                    visible = false;
                } else if (sy > scrollY + viewH + 49152) {
                    visible = false;
                }
                sled.setVisible(visible);
            }
        }
        // Pixel camera position for the background view, whose height excludes both HUD bands.
        int tileX = scrollX >> 10;
        int tileY = scrollY >> 10;
        backgroundView.scroll(tileX, tileY, host.width, host.height - bandsHeight);
        // A negative tileY means the view starts above the map top. That strip, -tileY pixels tall
        // and capped at the playfield height, is filled with skyColor.
        if (tileY < 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0, topBandHeight, host.width, Math.min(host.height - bandsHeight, -tileY));
        }
        backgroundView.drawAt(graphics, 0, topBandHeight);
        if (!started || inMenu != 0) {
            hud.setVisible(false);
        }
        hud.drawAt(graphics, 0, 0);
        // The progress line runs between 10-pixel margins just below the top band.
        // MathUtil.ratio's result times lineW is shifted right by 10, so it acts as a fraction of
        // 1024. For example, ratio 512 on a 156-pixel line puts the marker at 78 + 10 pixels.
        if (inMenu == 0) {
            int margin = 10;
            int lineY = topBandHeight + margin;
            int lineW = host.width - (margin << 1);
            graphics.setColor(0xACCFEA);
            graphics.drawLine(margin, lineY + 4, lineW + margin, lineY + 4);
            if (racers[0].ready) {
                int markX = Math.min(lineW, (MathUtil.ratio(racers[0].sled.backWheel.x, mapWidth) * lineW) >> 10) + margin;
                markerSprite.setFrame(0);
                markerSprite.setPosition(markX, lineY);
                markerSprite.paintFrame(graphics);
            }
            if (racers[1].ready) {
                int markX = Math.min(lineW, (MathUtil.ratio(racers[1].sled.backWheel.x, mapWidth) * lineW) >> 10) + margin;
                markerSprite.setFrame(1);
                markerSprite.setPosition(markX, lineY);
                markerSprite.paintFrame(graphics);
            }
        } else {
            ((InfoPanel) host.getScreen(26)).highlightColor = (!started && Math.abs(scrollX - clampedX) <= 1024) ? 0xFF404040 : 0x404040;
        }
        // The countdown frame is hidden once the player has crossed the finish, and while
        // unfocused.
        if (countdownSprite.isVisible() && !suspended && !racers[0].crossedFinish) {
            countdownSprite.paintFrame(graphics);
        }
    }

    /**
     * Called once when the countdown goes below zero. It clears both timers, starts a new
     * recording for the player and rewinds the ghost replay. started == true and halted == false
     * mean "racing" for setSelected.
     */
    private void startRace() {
        if (!started) {
            halted = false;
            racers[0].raceTime = 0;
            racers[1].raceTime = 0;
            if (racers[0].ready) {
                // The player's input log starts empty so it records only this run, while the
                // ghost's log restarts from its first recorded value.
                racers[0].timeline.clear();
            }
            if (racers[1].ready) {
                racers[1].timeline.rewind();
            }
            started = true;
        }
    }

    /**
     * Per-tick input handler. Fire during the intro pan skips the pan. Physics only runs once
     * the countdown has started, the screen is focused and loading is done.
     */
    public final void setSelected(int input) {
        if (!started && countdown == 32 && (input & GameCanvas.FIRE_PRESSED) != 0) {
            skipPan = true;
        }
        if (!halted && !suspended && started && ready) {
            for (int i = 0; i < 2; i++) {
                Racer racer = racers[i];
                // A negative timeLeft means the racer is running normally. A positive value is a
                // crash or finish delay during which input is ignored but updateRacer keeps
                // counting down.
                if (racer.ready && !racer.stopped) {
                    if (racer.timeLeft < 0) {
                        applyInput(racer, input);
                    }
                    updateRacer(racer);
                    applyPhysics(racer, input);
                }
            }
            // After forces are applied, each active sled is relaxed and solved twice, and the
            // sprites are moved to the new fixed-point positions in pixels.
            if (countdown <= 0) {
                for (int i = 0; i < 2; i++) {
                    Racer racer = racers[i];
                    if (racer.ready && !racer.stopped) {
                        racer.sled.relax();
                        racer.sled.solve();
                        racer.sled.solve();
                        racer.backWheelSprite.setPosition(racer.sled.backWheel.x >> 10, racer.sled.backWheel.y >> 10);
                        racer.frontWheelSprite.setPosition(racer.sled.frontWheel.x >> 10, racer.sled.frontWheel.y >> 10);
                        racer.headSprite.setPosition(racer.sled.headPoint.x >> 10, racer.sled.headPoint.y >> 10);
                    }
                }
            }
        }
    }

    /**
     * timeLeft counts down every tick. Reaching 0 ends a delay: after a finish handleFinish runs,
     * and after a crash placeRacer respawns the sled at racer.startX. A crash sets 10, so the sled
     * reappears 10 ticks later, while a finish sets 5.
     */
    private final void updateRacer(Racer racer) {
        racer.timeLeft--;
        if (racer.timeLeft == 0) {
            if (racer.crossedFinish) {
                handleFinish(racer);
            } else {
                placeRacer(racer);
            }
        }
        // Pending tricks are banked by collectScore before crossedFinish is set, because
        // collectScore only acts while timeLeft < 0.
        if (racer.timeLeft < 0 && racer.sled.backWheel.x > finishLine) {
            collectScore(racer);
            racer.crossedFinish = true;
            racer.timeLeft = 5;
            // The soft-key labels are cleared when the racer that owns the screen finishes.
            if (demoMode || racer == racers[0]) {
                loading = false;
                host.view.setLeftText(null);
                host.view.setRightText(null);
            }
        }
        // raceTime stops at the finish, so the value read in handleFinish is the finishing time.
        if (!racer.crossedFinish) {
            racer.raceTime += 50;
        }
    }

    /**
     * Turns one tick's input into sled forces. Bit 1 of racer.flags means the back wheel touches
     * ground and bit 2 the front wheel, both set by onCollision. Landings, wheelies and air time
     * become trick counts in racer.pendingTricks, which collectScore later banks.
     */
    private final void applyInput(Racer racer, int input) {
        int bonus = 0;
        // A positive exitPose left by the sled is counted as one trick of that index. -1 marks it
        // as used so it is counted once.
        if (racer.sled.exitPose > 0 && racer.timeLeft < 0) {
            racer.pendingTricks[racer.sled.exitPose]++;
            racer.sled.exitPose = -1;
        }
        // Thrust is cleared whenever the back wheel is airborne or a delay runs, so force from an
        // earlier tick never carries over.
        if ((racer.flags & 1) == 0 || racer.timeLeft > 0) {
            racer.sled.backWheel.forceX = 0;
            racer.sled.backWheel.forceY = 0;
        }
        // When the timeline reports state 2, input is taken from its stored values instead of the
        // keys; this is how racers[1] replays a saved run. Otherwise the live input is appended,
        // building the log that handleFinish saves with a ranked time.
        if (!suspended && countdown <= 0) {
            if (racer.timeline.getState() == 2) {
                input = racer.timeline.nextValue();
            } else {
                racer.timeline.addValue(input);
            }
            int pushed = 0;
            // Each press moves power by 1800 within [minPower, maxPower]. Five presses of left
            // from 16384 would reach 25384, but the value is capped at 24576.
            if ((input & GameCanvas.LEFT_PRESSED) != 0) {
                racer.power = Math.min(maxPower, racer.power + 1800);
                pushed = 1;
            }
            if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
                racer.power = Math.max(minPower, racer.power - 1800);
                pushed = 1;
            }
            // Fire or up gives a forward bonus of 1536 and throttle 1024. With boost left and the
            // back wheel grounded, 150 is added while boost drains 5 per tick and turbo grows by
            // 5.
            if ((input & GameCanvas.FIRE_PRESSED) == 0 && (input & GameCanvas.UP_PRESSED) == 0) {
                racer.throttle = 0;
            } else {
                bonus = 1536;
                if (racer.boost > 0 && (racer.flags & 1) != 0) {
                    bonus += 150;
                    racer.boost = Math.max(0, racer.boost - 5);
                    racer.turbo += 5;
                }
                racer.throttle = 1024;
            }
            // Any wheel on the ground ends the air phase. Each 50 ticks of jumpTicks count as one
            // kind-2 trick, so 120 ticks bank 2.
            if ((racer.flags & 1) != 0 || (racer.flags & 2) != 0) {
                racer.airTicks = 0;
                if (racer.sled.pose >= 0) {
                    racer.sled.setPose(4);
                }
                int landed = racer.jumpTicks / 50;
                if (landed > 0) {
                    racer.pendingTricks[2] += landed;
                }
                racer.jumpTicks = 0;
                // Pending tricks are banked only when both wheels are down.
                if ((racer.flags & 1) != 0 && (racer.flags & 2) != 0) {
                    collectScore(racer);
                }
                if ((racer.flags & 1) != 0) {
                    // Down on the ground reverses the drive, giving bonus -768 and throttle -1024.
                    if ((input & GameCanvas.DOWN_PRESSED) != 0) {
                        bonus = -768;
                        racer.throttle = -1024;
                    }
                    // Thrust goes along the ground tangent under the back wheel. When going uphill
                    // (backTangent.posY < 0) it is scaled up. For example, posY = -512 gives a
                    // scale of 1024 + 320 = 1344, about 1.31 times.
                    int vx = bonus * racer.backTangent.posX >> 10;
                    int vy = bonus * racer.backTangent.posY >> 10;
                    if (racer.backTangent.posY < 0) {
                        int scale = 1024 - ((640 * racer.backTangent.posY) >> 10);
                        vx = (vx * scale) >> 10;
                        vy = (vy * scale) >> 10;
                    }
                    racer.sled.backWheel.forceX = vx;
                    racer.sled.backWheel.forceY = vy;
                    // Back wheel down with the front wheel up counts wheelie ticks once the back
                    // wheel is past the red flag's pixel x. A grounded front wheel resets the
                    // count.
                    if ((racer.flags & 2) == 0) {
                        if ((racer.sled.backWheel.x >> 10) > redFlagSprite.getX()) {
                            racer.wheelieTicks++;
                        }
                    } else {
                        racer.wheelieTicks = 0;
                    }
                }
                // Each 15 wheelie ticks add one kind-3 trick, so 45 ticks give 3. When the back
                // wheel is grounded too, the count was zeroed just above, so only a landing on the
                // front wheel alone banks it.
                if ((racer.flags & 2) != 0) {
                    int penalty = racer.wheelieTicks / 15;
                    racer.pendingTricks[3] += penalty;
                    racer.wheelieTicks = 0;
                }
            } else {
                // After more than 10 airborne ticks, the direction bits pick a trick action. A
                // bare down picks action 0.
                if (racer.airTicks > 10) {
                    int dir = -1;
                    if ((input & GameCanvas.GAME_A_PRESSED) != 0) {
                        dir = 1;
                    } else if ((input & GameCanvas.GAME_B_PRESSED) != 0) {
                        dir = 2;
                    } else if ((input & GameCanvas.GAME_C_PRESSED) != 0) {
                        dir = 3;
                    } else if (input == GameCanvas.DOWN_PRESSED) {
                        dir = 0;
                    }
                    if (dir >= 0) {
                        racer.sled.setPose(dir);
                    }
                }
                // The first airborne tick starts tracking from both wheel positions and later
                // ticks update it. collectScore reads the result through consumeSteps while
                // racer.pending is set.
                if (!racer.pending) {
                    racer.start(racer.sled.backWheel.x, racer.sled.backWheel.y, racer.sled.frontWheel.x, racer.sled.frontWheel.y);
                } else {
                    racer.update(racer.sled.backWheel.x, racer.sled.backWheel.y, racer.sled.frontWheel.x, racer.sled.frontWheel.y);
                }
                racer.jumpTicks++;
                racer.airTicks++;
            }
            // The current power is applied to the sled every tick, not only when it changes.
            racer.sled.setLinkValue(racer.power);
            // A power change kicks the sled along the normal of the wheel axis, and the opposite
            // force goes to the body. When airborne (flags == 0) the kick is step * 1300/1024. On
            // the ground, increases are halved and decreases doubled.
            if (pushed != 0) {
                // With power at 24576, step is 512. Airborne that gives a lift of 512 * 1300 >> 10
                // = 650. On the ground it gives 256, while a drop to 8192 gives step -512 and lift
                // -1024.
                int step = (racer.power - defaultPower) / powerDivisor;
                int lift;
                if (racer.flags == 0) {
                    lift = (step * 1300) >> 10;
                } else {
                    if (step > 0) {
                        lift = step >> 1;
                    } else {
                        lift = step << 1;
                    }
                }
                // (dy, -dx) is perpendicular to the back-to-front wheel axis. inverseLength scales
                // it to a unit vector in 1024 units before it is multiplied by lift.
                int dy = racer.sled.frontWheel.y - racer.sled.backWheel.y;
                int dx = -(racer.sled.frontWheel.x - racer.sled.backWheel.x);
                int normal = MathUtil.inverseLength(dy, dx);
                int nx = (dy * normal) >> 10;
                int ny = (dx * normal) >> 10;
                int pushX = (nx * lift) >> 10;
                int pushY = (ny * lift) >> 10;
                Particle burst = racer.sled.pointAt(5);
                burst.forceX = pushX;
                burst.forceY = pushY;
                racer.sled.body.forceX = -pushX;
                racer.sled.body.forceY = -pushY;
            }
        }
    }

    /**
     * Runs when a finished racer's delay expires. The ghost just stops, and the player loses
     * boost. For the player, the result is saved under a progress bar: the level's unlock bit,
     * then the ranking and the input log. After that, the player (or either racer in demo mode)
     * leaves the race screen.
     */
    private void handleFinish(Racer racer) {
        boolean isPlayer = racers[0].ready && racer == racers[0];
        if (racer == racers[1]) {
            racer.stopped = true;
        } else {
            racer.boost = 0;
            hud.setBoost(0, false);
        }
        if (isPlayer) {
            halted = true;
            racePending = true;
            host.startProgress(StringTable.getString(85), 4);
            racer.stopped = true;
            int time = (int) racer.raceTime;
            GameSession session = GameData.instance.getSession();
            int flags = host.getSetting(3);
            int oldFlags = flags;
            // Unlock bits are kept per level in setting 3. Level 3 uses bit 8, and it is set only
            // once and only if GameData.canUnlock accepts the run.
            int bit = 1 << GameData.instance.getCurrent();
            host.stepProgress(1);
            boolean unlocked = false;
            if ((flags & bit) == 0 && GameData.canUnlock(racer)) {
                flags |= bit;
                unlocked = true;
                host.putSetting(3, flags);
                host.saveSettings();
            }
            host.stepProgress(1);
            session.entry = null;
            session.prepare();
            // time is the player's timer value at the finish, used as the ranking key. An
            // index >= 0 means it ranks, and the run plus its input log are saved when there is
            // room.
            int index = session.pageCache.findInsertIndex(time);
            ((RaceEventSink) host.getScreen(4)).notifyFinish((MenuScreen) host, index + 1, session, time, unlocked, oldFlags, flags, racer);
            host.stepProgress(1);
            // The run is stored under the name from the "HSLAST" setting together with the
            // player's recorded timeline, and becomes session.entry.
            if (index >= 0 && PageCache.hasFreeSpace()) {
                host.stepProgress(1);
                String saved = host.getStringSetting("HSLAST");
                PageEntry entry = new PageEntry(saved, time, racer.timeline);
                session.pageCache.insert(entry);
                session.entry = entry;
                session.pageCache.save();
            }
            // -1 closes the progress bar, matching the other calls that end loading.
            host.stepProgress(-1);
            racePending = false;
        }
        if (isPlayer || demoMode) {
            if (!demoMode) {
                host.showScreen(14);
                host.showScreen(4);
            } else {
                host.showScreen(25);
            }
            hud.setBoost(0, true);
            hud.setVisible(false);
            // -1 makes the next focus gain rebuild the level instead of resuming this finished
            // race.
            lastLevelId = -1;
        }
    }

    /**
     * Updates wheel spin sprites and spawns dust, flame and smoke particles for one racer. Sleds
     * hidden by draw's culling are skipped entirely.
     */
    private final void applyPhysics(Racer racer, int input) {
        if (!racer.sled.isVisible()) {
            return;
        }
        // The back wheel's movement this tick. Its dot product with a ground tangent gives the
        // rolling speed, which only changes while the matching contact bit is set.
        int dxBack = racer.sled.backWheel.x - racer.sled.backWheel.oldX;
        int dyBack = racer.sled.backWheel.y - racer.sled.backWheel.oldY;
        int vxBack = racer.sled.backWheel.forceX;
        int vyBack = racer.sled.backWheel.forceY;
        if ((racer.flags & 1) != 0) {
            racer.backWheelSpeed = MathUtil.dot(dxBack, dyBack, racer.backTangent.posX, racer.backTangent.posY);
        }
        if ((racer.flags & 2) != 0) {
            racer.frontWheelSpeed = MathUtil.dot(dxBack, dyBack, racer.frontTangent.posX, racer.frontTangent.posY);
        }
        // While throttle is applied, the shown speed is forced to throttle * 100, so 1024 gives
        // 102400 however fast the sled really moves.
        if (racer.throttle != 0) {
            racer.backWheelSpeed = racer.throttle * 100;
        }
        // Below 512, or before the countdown ends, spin is set to 100. Otherwise spin is 3 minus
        // the speed in whole units, so speed 2048 gives 1, and the direction follows the sign.
        if (Math.abs(racer.backWheelSpeed) >= 512 && countdown <= 0) {
            racer.backWheelSprite.setReversed(racer.backWheelSpeed < 0);
            int spin = 3 - (Math.abs(racer.backWheelSpeed) >> 10);
            racer.backWheelSprite.setSpin(spin);
        } else {
            racer.backWheelSprite.setSpin(100);
        }
        if (Math.abs(racer.frontWheelSpeed) >= 512 && countdown <= 0) {
            racer.frontWheelSprite.setReversed(racer.frontWheelSpeed < 0);
            int spin = 3 - (Math.abs(racer.frontWheelSpeed) >> 10);
            racer.frontWheelSprite.setSpin(spin);
        } else {
            racer.frontWheelSprite.setSpin(100);
        }
        if (racer.sled.isVisible()) {
            if ((racer.flags & 1) != 0) {
                // A boosting grounded wheel pushing forward emits a five-tick flame on list 1 at
                // the ground height under the wheel.
                if (racer.boost > 0 && racer.sled.backWheel.forceX > 0) {
                    int x = racer.sled.backWheel.x;
                    spawnParticle(5, x, tileMap.heightAt(x, false), 1);
                } else if (isPassable(racer.sled.backWheel) || isWinter) {
                    int h1 = MathUtil.length(dxBack, dyBack);
                    int h2 = MathUtil.length(vxBack, vyBack);
                    int h4 = h1 >> 2;
                    int count = (!isWinter && !isDesert) ? 1 : 4;
                    int sign = vxBack > 0 ? 1 : -1;
                    for (int n = Math.min(count, h2 - h4); n > 0; n--) {
                        // Shards fly upward and backward against the thrust direction. On winter
                        // and desert levels they are damped by the 900/950 scales in
                        // updateParticles.
                        int pushX = MathUtil.randomRange(-4096, -1024) * sign;
                        int pushY = MathUtil.randomRange(-5120, -2048);
                        Particle shard = spawnParticle(MathUtil.randomRange(10, 3),
                                racer.sled.backWheel.x,
                                racer.sled.backWheel.y + racer.sled.backWheel.radius,
                                0);
                        shard.setVel(pushX, pushY);
                        if (isWinter || isDesert) {
                            shard.setScale(900, 950);
                        }
                    }
                }
            }
            // Smoke appears when the random draw equals 2. With fire held the draw comes from
            // randomRange(0, 4), and otherwise from randomRange(0, 7).
            if (MathUtil.randomRange(0, (input & GameCanvas.FIRE_PRESSED) != 0 ? 4 : 7) == 2) {
                int baseX = racer.sled.backAxle.x;
                int baseY = racer.sled.backAxle.y;
                int dx = racer.sled.frontAxle.x - racer.sled.backAxle.x;
                int dy = racer.sled.frontAxle.y - racer.sled.backAxle.y;
                // The unit axis vector (ux, uy), in 1024 units, rotates the two exhaust offsets
                // from the sled's axle frame into world space. The puff starts at the first point
                // and moves toward the second.
                int normal = MathUtil.inverseLength(dx, dy);
                int ux = (dx * normal) >> 10;
                int uy = (dy * normal) >> 10;
                int r0 = racer.sled.exhaustPoints[0];
                int r1 = racer.sled.exhaustPoints[1];
                int r2 = racer.sled.exhaustPoints[2];
                int r3 = racer.sled.exhaustPoints[3];
                int px1 = baseX + (r0 * ux - r1 * uy);
                int py1 = baseY + (r0 * uy + r1 * ux);
                int px2 = baseX + (r2 * ux - r3 * uy);
                int py2 = baseY + (r2 * uy + r3 * ux);
                Particle spark = spawnParticle(9, px1, py1, 3);
                spark.setScale(800, 800);
                spark.setVel(px2 - px1, py2 - py1);
            }
        }
    }

    /**
     * Throws 10 upward dust particles on list 0 from a crashed body point, with random lives from
     * randomRange(20, 10).
     */
    private final void spawnBurst(Particle particle) {
        int baseX = particle.x;
        int baseY = particle.y;
        for (int i = 0; i < 10; i++) {
            int vx = MathUtil.randomRange(-2048, 2048);
            int vy = MathUtil.randomRange(-6000, -1024);
            spawnParticle(MathUtil.randomRange(20, 10), baseX, baseY, 0).setVel(vx, vy);
        }
    }

    /**
     * Reports whether the tile under a particle allows dust. Fixed point is shifted right by 10 to
     * pixels and then by 6 to 64-pixel cells, matching the 64x64 tiles of the TileMap, so x = 200
     * pixels gives cell 3. Negative cells clamp to 0, and cells 33–69 return false.
     */
    private final boolean isPassable(Particle particle) {
        int cellX = particle.x >> 10 >> 6;
        int cellY = particle.y >> 10 >> 6;
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        int cell = tileRenderer.getCell(cellX, cellY);
        if (cell >= 33 && cell < 70) {
            return false;
        }
        return true;
    }

    /**
     * Banks pendingTricks into trickTotals, score and boost while the racer runs and sled.pose is
     * not 4. side is 0 for the ghost when a player is present, so the ghost's tricks spawn no
     * icons, play no sound and leave the HUD alone.
     */
    private final void collectScore(Racer racer) {
        if (racer.timeLeft < 0 && racer.sled.pose != 4) {
            int side = (racers[0].ready && racer != racers[0]) ? 0 : 1;
            if (racer.pending) {
                // A negative settled count is added to kind 1 and a positive one to kind 0.
                int settled = racer.consumeSteps();
                if (settled < 0) {
                    racer.pendingTricks[1] += -settled;
                }
                if (settled > 0) {
                    racer.pendingTricks[0] += settled;
                }
            }
            Particle burst = racer.sled.pointAt(7);
            int total = 0;
            int[] pend = racer.pendingTricks;
            int len = pend.length;
            int kinds = 0;
            for (int k = 0; k < len; k++) {
                racer.trickTotals[k] += pend[k];
                // total accumulates across kinds for the boost; score gets each kind's points once.
                total += pend[k] * GameData.scoreWeights[k];
                racer.score += pend[k] * GameData.scoreWeights[k];
                if (side != 0) {
                    int count = pend[k];
                    if (count > 0) {
                        kinds++;
                    }
                    for (int n = 0; n < count; n++) {
                        int sx = burst.x - burst.oldX + MathUtil.randomRange(-6000, 6000);
                        int sy = MathUtil.randomRange(-6000, -2000);
                        // Each trick spawns one icon particle on list 2 with a life of 35. Its
                        // kind is then overwritten with the trick index, which drawParticles uses
                        // as the icon frame.
                        Particle shard = spawnParticle(35, burst.x, burst.y, 2);
                        shard.kind = k;
                        shard.setVel(sx, sy);
                    }
                }
                pend[k] = 0;
            }
            // One trick kind plays one sound state and several kinds play another.
            if (kinds > 0) {
                if (kinds > 1) {
                    MenuScreen.playState(MenuScreen.STATE_PAUSE);
                } else {
                    MenuScreen.playState(MenuScreen.STATE_PLAY);
                }
            }
            // Boost is capped at 1000. Two tricks of a kind with weight w add 2w.
            racer.boost = Math.min(1000, racer.boost + total);
            if (side != 0) {
                hud.setBoost(racer.boost, false);
            }
        }
    }

    /**
     * Drops the session's ghost and entry and the level's map, renderer and background so they can
     * be collected. lastLevelId = -1 forces a full reload on the next focus gain.
     */
    public void update() {
        GameSession session = GameData.instance.getSession();
        session.ghost = null;
        session.entry = null;
        tileMap = null;
        tileRenderer = null;
        backgroundView = null;
        System.gc();
        lastLevelId = -1;
    }

    /**
     * Focus loss only sets suspended. On gain, in order: the first-run flag opens screen 5, a
     * queued start reloads, a finished race (lastLevelId -1) reloads, and otherwise the race
     * resumes with the HUD hidden.
     */
    public void setFocused(boolean focused) {
        suspended = !focused;
        if (initPending) {
            return;
        }
        if (focused) {
            if (SelectorScreen.firstRun) {
                SelectorScreen.firstRun = false;
                host.showScreen(5);
            } else if (pendingStart) {
                pendingStart = false;
                resetState(true);
            } else if (ready && lastLevelId == -1) {
                resetState(true);
            } else {
                hud.setVisible(false);
                prepareView();
            }
            // The right soft key gets its label only while the level's info text is available.
            if (hud != null && hud.showInfo) {
                host.view.setRightText(StringTable.getString(80));
            } else {
                host.view.setRightText(null);
            }
        }
    }

    /**
     * Moves the particles of one list by a Verlet step: the new position is pos + (pos - old) *
     * scale / 1024 + force + gravity. Particles whose life reached 0 are unlinked. A positive life
     * counts down, so a particle spawned with life 3 survives three updates.
     */
    private void updateParticles(int listIndex) {
        if (suspended) {
            return;
        }
        Particle head = particleLists[listIndex];
        int gravity = particleGravity[listIndex];
        if (listIndex == 0 && (isWinter || isDesert)) {
            gravity >>= 2;
        }
        // head only advances past kept particles, because recycleParticle unlinks head.next and
        // the loop must re-check the new successor.
        while (head.next != null) {
            if (head.next.life == 0) {
                recycleParticle(head);
                continue;
            }
            Particle particle = head.next;
            int dx;
            int dy;
            particle.accX = particle.forceX;
            particle.accY = particle.forceY + gravity;
            if (particle.scaleX == 1024) {
                dx = particle.x - particle.oldX;
            } else {
                dx = ((particle.x - particle.oldX) * particle.scaleX) >> 10;
            }
            if (particle.scaleY == 1024) {
                dy = particle.y - particle.oldY;
            } else {
                dy = ((particle.y - particle.oldY) * particle.scaleY) >> 10;
            }
            int nx = particle.x + (dx + particle.accX);
            int ny = particle.y + (dy + particle.accY);
            particle.oldX = particle.x;
            particle.x = nx;
            particle.oldY = particle.y;
            particle.y = ny;
            if (particle.life > 0) {
                particle.life--;
            }
            head = particle;
        }
    }

    /**
     * Advances the weather flakes. In winter each keeps 3/4 of its last movement (ddx >> 1 plus
     * ddx >> 2), drifts left by gustOffset and falls 300 + 8 * i per tick, so flake 10 falls 80
     * units faster than flake 0. Ice flakes stay put except for the horizontal wrap.
     */
    private final void updateWind() {
        int camW = viewWidth;
        int camH = viewHeight;
        int maxX = scrollX + camW;
        int maxY = scrollY + camH;
        int rnd = MathUtil.randomRange(0, 20);
        if (gustOffset == 0 || rnd == 0) {
            gustOffset = MathUtil.randomRange(300, 1500);
        }
        for (int i = 0; i < particleCount; i++) {
            int px = particleX[i];
            int py = particleY[i];
            int nx;
            int ny;
            if (isWinter) {
                int ddx = px - prevParticleX[i];
                int ddy = py - prevParticleY[i];
                nx = px + ((ddx >> 1) + (ddx >> 2)) - gustOffset;
                ny = py + ((ddy >> 1) + (ddy >> 2)) + 300 + (i << 3);
            } else {
                nx = px;
                ny = py;
            }
            // A flake leaving the view re-enters on the other side. Its previous position moves by
            // the same amount so its velocity is unchanged.
            if (nx < scrollX) {
                nx += camW;
                px += camW;
            } else if (nx >= maxX) {
                nx -= camW;
                px -= camW;
            }
            if (isWinter) {
                if (ny < scrollY) {
                    ny += camH;
                    py += camH;
                } else if (ny > maxY) {
                    ny -= camH;
                    py -= camH;
                }
            }
            particleX[i] = nx;
            particleY[i] = ny;
            prevParticleX[i] = px;
            prevParticleY[i] = py;
        }
    }

    /**
     * Reuses a pooled particle or allocates one, then pushes it onto the front of list kind, so
     * kind must be 0–3. Callers may later overwrite particle.kind, as collectScore does for list
     * 2.
     */
    public final Particle spawnParticle(int life, int x, int y, int kind) {
        Particle particle = particlePool.next;
        if (particle == null) {
            particle = new Particle(life, x, y, kind);
        } else {
            particlePool.next = particle.next;
            particle.next = null;
            particle.life = life;
            particle.kind = kind;
            particle.placeAt(x, y);
        }
        particle.next = particleLists[kind].next;
        particleLists[kind].next = particle;
        if (kind == 3) {
            particle.frameDelay = 3;
        }
        return particle;
    }

    /**
     * Unlinks node.next, which must not be null, and pushes it onto the free pool. The old pool
     * head is read first so it can be linked behind the released particle.
     */
    private final void recycleParticle(Particle node) {
        Particle dead = node.next;
        dead.release();
        Particle free = particlePool.next;
        particlePool.next = dead;
        node.next = node.next.next;
        dead.next = free;
    }

    /**
     * Empties all four lists into the pool. particleLists must already exist, so loadResources
     * calls this only after its one-time setup.
     */
    private final void clearParticles() {
        for (int i = 0; i < 4; i++) {
            Particle head = particleLists[i];
            while (head.next != null) {
                recycleParticle(head);
            }
        }
    }

    /**
     * Updates and then paints each list, dropping particles whose life reached 0 before they are
     * drawn. Flame frames advance every draw and smoke every third draw, each particle keeping its
     * own frame.
     */
    public void drawParticles(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            updateParticles(i);
            Particle head = particleLists[i];
            while (head.next != null) {
                if (head.next.life == 0) {
                    recycleParticle(head);
                    continue;
                }
                Particle particle = head.next;
                int px = particle.x >> 10;
                int py = particle.y >> 10;
                if (i == 0) {
                    if (isWinter) {
                        graphics.setColor(0xD0D0F0);
                        graphics.drawLine(px, py, px, py);
                    } else if (isDesert) {
                        graphics.setColor(0xFFB970);
                        graphics.drawLine(px, py, px, py);
                    } else {
                        graphics.setColor(0x4B3B23);
                        graphics.drawLine(particle.oldX >> 10, particle.oldY >> 10, px, py);
                    }
                } else if (i == 1) {
                    flameSprite.setFrame(particle.frame);
                    flameSprite.setPosition(px, py);
                    flameSprite.paintFrame(graphics);
                    flameSprite.nextFrame();
                    particle.frame = flameSprite.getFrame();
                } else if (i == 2) {
                    trickIcons.setFrame(particle.kind);
                    trickIcons.setPosition(px, py);
                    trickIcons.paintFrame(graphics);
                } else if (i == 3) {
                    smokeSprite.setFrame(particle.frame);
                    smokeSprite.setPosition(px, py);
                    smokeSprite.paintFrame(graphics);
                    if (--particle.frameDelay <= 0) {
                        smokeSprite.nextFrame();
                        particle.frameDelay = 3;
                        particle.frame = smokeSprite.getFrame();
                    }
                }
                head = particle;
            }
        }
        // Weather is drawn in winter only when a single racer is on track, and always on ice.
        if ((isWinter && !bothActive) || isIce) {
            updateWind();
            int half = particleCount >> 1;
            graphics.setColor(particleColors[0]);
            for (int i = 0; i < particleCount; i++) {
                int x1 = particleX[i] >> 10;
                int y1 = particleY[i] >> 10;
                int x2 = x1;
                int y2 = y1;
                if (isWinter) {
                    switch (frameIndex) {
                        case 0:
                            x2--;
                            y2--;
                            break;
                        case 1:
                            y2--;
                            break;
                        case 2:
                            y2++;
                            break;
                        case 3:
                            x2++;
                            break;
                        case 4:
                            x2++;
                            y2++;
                            break;
                        case 5:
                            y2--;
                            x2++;
                            break;
                        case 6:
                            y2++;
                            x2--;
                            break;
                        case 7:
                            x2--;
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawLine(x1, y1, x2, y2);
                // The color switches after flake half is drawn. With 21 flakes that means flakes
                // 0–10 use the first color and 11–20 the second.
                if (i == half) {
                    graphics.setColor(particleColors[1]);
                }
                frameIndex++;
                if (frameIndex > 7) {
                    frameIndex = 0;
                }
            }
        }
    }

    public final int getSelection() {
        return 0;
    }

    /**
     * Probes the tile map at one sled particle. A wheel sets or clears its contact bit and stores
     * the ground tangent, or a zero tangent when airborne. Any of the five body points touching
     * ground while running starts a crash.
     */
    public final void onCollision(Particle particle, Sled sled) {
        Racer racer = (sled == racers[0].sled) ? racers[0] : racers[1];
        boolean hit = tileMap.probe(particle, tempPoint, 7, 1024) != 0;
        if (particle == racer.sled.backWheel) {
            racer.flags = hit ? (racer.flags | 1) : (racer.flags & ~1);
            if (hit) {
                racer.backTangent.posX = tempPoint.posX;
                racer.backTangent.posY = tempPoint.posY;
            } else {
                racer.backTangent.posX = 0;
                racer.backTangent.posY = 0;
            }
        } else if (particle == racer.sled.frontWheel) {
            racer.flags = hit ? (racer.flags | 2) : (racer.flags & ~2);
            if (hit) {
                racer.frontTangent.posX = tempPoint.posX;
                racer.frontTangent.posY = tempPoint.posY;
            } else {
                racer.frontTangent.posX = 0;
                racer.frontTangent.posY = 0;
            }
        } else if (hit
                && (particle == racer.sled.pivotPoint
                        || particle == racer.sled.headPoint
                        || particle == racer.sled.hipPoint
                        || particle == racer.sled.footPoint
                        || particle == racer.sled.handPoint)
                && racer.timeLeft < 0) {
            // The crash runs a 10-tick delay and records the respawn x at the pivot. The sled is
            // posed as 4, and exitPose 0 keeps applyInput from counting a trick.
            racer.timeLeft = 10;
            racer.startX = racer.sled.pivotPoint.x;
            racer.sled.setPose(4);
            racer.sled.exitPose = 0;
            racer.resetHistory(true);
            // HUD boost reset and crash feedback apply to the player, or to the ghost when no
            // player exists. host.alert(550) is used when the option is available and setting 0 is
            // on, and a sound state otherwise.
            if (racer == racers[0] || !racers[0].ready) {
                hud.setBoost(0, true);
                racer.consumeSteps();
                if (host.isOptionAvailable() && host.getSetting(0) != 0) {
                    host.alert(550);
                } else {
                    MenuScreen.playState(MenuScreen.STATE_OVER);
                }
            }
            spawnBurst(particle);
        }
    }

    /**
     * Sets the level mode flags and hands the mode's tileset, sky color and map data to a tile
     * renderer that is reused across loads. Only ice levels give the renderer the star sprite.
     */
    public final void loadLevel(int cols, int rows, byte[] mapData, short[] terrain) {
        int mode = GameData.getMode();
        isWinter = mode == 1 || mode == 3;
        hasFlames = mode == 2 || mode == 3;
        isDesert = mode == 4;
        isIce = mode == 2;
        tileImage = null;
        tileImage = GameData.getTileset(mode);
        if (tileRenderer == null) {
            tileRenderer = new TileRenderer();
        }
        tileRenderer.setTileset(tileImage, skyColor);
        tileRenderer.sprite = isIce ? starSprite : null;
        tileRenderer.setMapData(mapData, cols, rows, terrain);
    }

    /**
     * Places every flake at a random fixed-point position inside the view. On ice levels the y
     * range is one view height above the map top (-camH to 0).
     */
    private final void scatterWeather() {
        if (!isWinter && !isIce) {
            return;
        }
        if (bothActive) {
            return;
        }
        int camW = viewWidth;
        int camH = viewHeight;
        int minX = scrollX;
        int maxX = scrollX + camW;
        int minY = scrollY;
        int maxY = scrollY + camH;
        if (isIce) {
            minY = -camH;
            maxY = 0;
        }
        for (int i = 0; i < particleCount; i++) {
            int rx = MathUtil.randomRange(minX, maxX);
            int ry = MathUtil.randomRange(minY, maxY);
            particleX[i] = rx;
            particleY[i] = ry;
            prevParticleX[i] = rx;
            prevParticleY[i] = ry;
        }
    }

    /**
     * Opens the info panel while the level has info text and the player is still running, and
     * otherwise clears the right soft-key label.
     */
    public void refreshMenu() {
        if (hud.showInfo) {
            if (!racers[0].stopped) {
                host.showScreen(26);
            }
        } else {
            host.view.setRightText(null);
        }
    }

    /**
     * Rebuilds the race for the current session level under a progress bar of 14 steps, or 18 on
     * the first call, which also loads every shared image. It resets both racers, builds the map,
     * places the player and an optional ghost, adds props and info text, and ends with ready =
     * true and initPending = false.
     */
    public void loadResources() {
        loading = true;
        host.startProgress(StringTable.getString(27), 14 + (hud != null ? 0 : 4));
        System.gc();
        host.stepProgress(1);
        if (hud == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            redFlagImage = ResourceLoader.loadImage("redflag");
            targetImage = ResourceLoader.loadImage("ziel");
            hud = new Hud(host.width, host.height);
            topBandHeight = hud.topBand.getHeight();
            bottomBandHeight = hud.bottomBand.getHeight();
            bandsHeight = bottomBandHeight + topBandHeight;
            AnimatedTileSprite headSprite = new AnimatedTileSprite(ResourceLoader.loadImage("head"));
            AnimatedTileSprite headGhost = new AnimatedTileSprite(ResourceLoader.loadImage("headg"));
            host.stepProgress(1);
            headSprite.setOffset(2, 7);
            headGhost.setOffset(2, 7);
            Image wheelBack = ResourceLoader.loadImage("wheel_back");
            int wheelW = wheelBack.getWidth();
            int wheelHalf = wheelW >> 1;
            Arrow wheelBackArrow = new Arrow(wheelBack, wheelW, wheelW);
            wheelBackArrow.setOffset(wheelHalf, wheelHalf);
            Arrow wheelFrontArrow = new Arrow(ResourceLoader.loadImage("wheel_front"), wheelW, wheelW);
            wheelFrontArrow.setOffset(wheelHalf, wheelHalf);
            Arrow wheelBackGhostArrow = new Arrow(ResourceLoader.loadImage("wheel_backg"), wheelW, wheelW);
            wheelBackGhostArrow.setOffset(wheelHalf, wheelHalf);
            Arrow wheelFrontGhostArrow = new Arrow(ResourceLoader.loadImage("wheel_frontg"), wheelW, wheelW);
            wheelFrontGhostArrow.setOffset(wheelHalf, wheelHalf);
            host.stepProgress(1);
            Image flamesImage = ResourceLoader.loadImage("flames");
            // Sprite sheets are split vertically into frames. The divisor gives the frame count: 5
            // flames, 3 smoke, 8 trick icons, 3 stars, 2 markers, and 3 for the flag and target.
            flameSprite = new AnimatedTileSprite(flamesImage, flamesImage.getWidth(), flamesImage.getHeight() / 5);
            flameSprite.setOffset(flamesImage.getWidth() >> 1, flamesImage.getHeight() / 5);
            Image smokeImage = ResourceLoader.loadImage("smoke");
            smokeSprite = new AnimatedTileSprite(smokeImage, smokeImage.getWidth(), smokeImage.getHeight() / 3);
            smokeSprite.setOffset(smokeSprite.getWidth() >> 1, smokeSprite.getHeight() >> 1);
            Image iconsImage = ResourceLoader.loadImage("trick_icons");
            trickIcons = new AnimatedTileSprite(iconsImage, iconsImage.getWidth(), iconsImage.getHeight() / 8);
            trickIcons.setOffset(trickIcons.getWidth() >> 1, trickIcons.getHeight() >> 1);
            countdownSprite = new AnimatedTileSprite(ResourceLoader.loadImage("321go"), 33, 31);
            countdownSprite.setOffset(countdownSprite.getWidth() / 2, countdownSprite.getHeight() / 2);
            countdownSprite.setPosition(host.width / 2, host.height / 2);
            Image starImage = ResourceLoader.loadImage("star");
            starSprite = new AnimatedTileSprite(starImage, starImage.getWidth(), starImage.getHeight() / 3);
            host.stepProgress(1);
            Image markersImage = ResourceLoader.loadImage("markers");
            markerSprite = new AnimatedTileSprite(markersImage, markersImage.getWidth(), markersImage.getHeight() >> 1);
            racers[0].bind(headSprite, wheelBackArrow, wheelFrontArrow);
            racers[1].bind(headGhost, wheelBackGhostArrow, wheelFrontGhostArrow);
            redFlagSprite = new Arrow(redFlagImage, redFlagImage.getWidth(), redFlagImage.getHeight() / 3, 2);
            targetSprite = new Arrow(targetImage, targetImage.getWidth(), targetImage.getHeight() / 3, 2);
            host.stepProgress(1);
            terrainMapping = (short[]) ResourceLoader.loadObject("mapping.bin");
            decorImages = new Image[15];
            decorImages[4] = ResourceLoader.loadImage("stamm");
            decorImages[5] = ResourceLoader.loadImage("ast_links");
            decorImages[6] = ResourceLoader.loadImage("ast_rechts");
            decorImages[7] = ResourceLoader.loadImage("krone_gross");
            decorImages[8] = ResourceLoader.loadImage("krone_klein");
            decorImages[9] = ResourceLoader.loadImage("laterne");
            decorImages[10] = ResourceLoader.loadImage("schneemann");
            decorImages[11] = ResourceLoader.loadImage("kaktus_mitte");
            decorImages[12] = ResourceLoader.loadImage("kaktus_rechts");
            decorImages[13] = ResourceLoader.loadImage("kaktus_links");
            decorImages[14] = ResourceLoader.loadImage("moon");
            particleLists = new Particle[4];
            for (int i = 0; i < 4; i++) {
                particleLists[i] = new Particle();
            }
        }
        clearParticles();
        // The playfield size is recomputed on every load, so a changed host size is picked up.
        viewWidth = host.width << 10;
        viewHeight = (host.height - bandsHeight) << 10;
        host.stepProgress(1);
        racers[0].reset();
        racers[1].wireBike = !demoMode;
        racers[1].reset();
        host.stepProgress(1);
        GameSession session = GameData.instance.getSession();
        skyColor = GameData.getSkyColor();
        byte[] mapBytes = session.getData();
        int levelW = session.width;
        int levelH = session.height;
        host.stepProgress(1);
        loadLevel(levelW, levelH, mapBytes, terrainMapping);
        host.stepProgress(1);
        tileMap = new TileMap(levelW, levelH, 64, 64, mapBytes, GameData.tileSet, true);
        tileMap.setAnimated(false);
        host.stepProgress(1);
        tileMap.setLayer(MathUtil.fixed(9));
        host.stepProgress(1);
        mapWidth = tileMap.getWidth() << 10;
        mapHeight = tileMap.getHeight() << 10;
        // A new level starts the camera at the map's right edge, so the intro pan runs from there
        // back to the start.
        if (lastLevelId != GameData.instance.getCurrent()) {
            lastLevelId = GameData.instance.getCurrent();
            scrollX = (tileMap.getWidth() << 10) - viewWidth;
        }
        host.stepProgress(1);
        // The first checkpoint, shifted to fixed point, is the start x for both sleds. The
        // second-to-last entry, shifted the same way, is the finish line.
        racers[0].startX = session.checkpoints[0] << 10;
        racers[1].startX = racers[0].startX;
        finishLine = session.checkpoints[session.checkpoints.length - 2] << 10;
        backgroundView = new BackgroundView();
        backgroundView.attachTo(this);
        if (!demoMode) {
            placeRacer(racers[0]);
            racers[0].ready = true;
            racers[0].sled.setVisible(true);
            backgroundView.add(racers[0].sled);
            backgroundView.add(racers[0].backWheelSprite);
            backgroundView.add(racers[0].frontWheelSprite);
            backgroundView.add(racers[0].headSprite);
        } else {
            racers[0].ready = false;
        }
        host.stepProgress(1);
        if (session.ghost != null) {
            placeRacer(racers[1]);
            racers[1].ready = true;
            racers[1].sled.setVisible(true);
            racers[1].timeline = new Timeline(session.ghost.inputs);
            racers[1].raceTime = 0;
            ghostTime = session.ghost.time;
            backgroundView.add(racers[1].sled);
            backgroundView.add(racers[1].backWheelSprite);
            backgroundView.add(racers[1].frontWheelSprite);
            backgroundView.add(racers[1].headSprite);
        } else {
            racers[1].ready = false;
        }
        host.stepProgress(1);
        // Must be set before scatterWeather, which does nothing when both racers are on track.
        bothActive = racers[0].ready && racers[1].ready;
        scatterWeather();
        host.stepProgress(1);
        // Checkpoints 0–1 and 2–3 are used unshifted here as the flag and target pixel positions.
        redFlagSprite.setPosition(session.checkpoints[0], session.checkpoints[1]);
        targetSprite.setPosition(session.checkpoints[2], session.checkpoints[3]);
        backgroundView.add(redFlagSprite);
        backgroundView.add(targetSprite);
        // Each decor entry has three shorts (x, y, kind). Kinds without an image are skipped, so
        // 12 shorts give up to 4 props.
        short[] decor = session.decor;
        int decorCount = decor.length / 3;
        int di = 0;
        int dj = 0;
        while (dj < decorCount) {
            short kind = decor[di + 2];
            if (decorImages[kind] != null) {
                Component prop = new AnimatedTileSprite(decorImages[kind]);
                prop.setPosition(decor[di], decor[di + 1]);
                backgroundView.add(prop);
            }
            dj++;
            di += 3;
        }
        host.stepProgress(1);
        backgroundView.add(tileRenderer);
        session.finish();
        // Starting at 32 makes draw run the intro pan before the countdown digits.
        countdown = 32;
        host.stepProgress(1);
        prepareView();
        hud.showInfo = false;
        if (!demoMode) {
            GameData gameData = GameData.instance;
            MenuScreen menu = (MenuScreen) host;
            int level = gameData.getCurrent();
            InfoPanel panel = (InfoPanel) menu.getScreen(26);
            // For a level before the last whose unlock bit is still clear, the panel lists each
            // positive goal. Indices 0–7 become "N x name" lines and index 8 becomes a formatted
            // time. Levels below 9 add hint string 56 + level, so level 2 shows string 58. The
            // last level shows string 83 instead.
            if (level < gameData.getCount() - 1) {
                if ((1 << level & menu.getSetting(3)) == 0) {
                    StringBuffer buffer = new StringBuffer(40);
                    buffer.append(StringTable.getString(49));
                    for (int i = 0; i < 9; i++) {
                        if (i < 8) {
                            int count = GameData.levelGoals[level][i];
                            if (count > 0) {
                                buffer.append('\n');
                                buffer.append(Integer.toString(count));
                                buffer.append('x');
                                buffer.append(' ');
                                buffer.append(StringTable.getString(GameData.scoreNames[i]));
                            }
                        } else if (GameData.levelGoals[level][i] > 0) {
                            buffer.append('\n');
                            buffer.append(StringTable.getString(50));
                            buffer.append(' ');
                            buffer.append(GameData.formatTime(GameData.levelGoals[level][i]));
                        }
                    }
                    if (level < 9) {
                        int extra = 56 + level;
                        buffer.append('\n');
                        buffer.append('\n');
                        buffer.append(StringTable.getString(extra));
                    }
                    panel.bodyText = buffer.toString();
                    panel.highlightColor = 0x404040;
                    hud.showInfo = true;
                    refreshMenu();
                }
            } else {
                panel.bodyText = StringTable.getString(83);
                panel.highlightColor = 0x404040;
                hud.showInfo = true;
                refreshMenu();
            }
        }
        ready = true;
        host.stepProgress(1);
        System.gc();
        hud.refresh();
        hud.setBoost(0, true);
        hud.setVisible(false);
        host.stepProgress(-1);
        // Cleared last so draw and setFocused treat the race as loaded only after everything above
        // is built.
        initPending = false;
    }
}
