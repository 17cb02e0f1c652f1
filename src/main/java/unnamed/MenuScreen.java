/*
 * Hosts the game's menus. buildLayout loads the stored settings profile, registers the screens in
 * the screens table by fixed slot and gives the text panels their scroll arrows. The key, back and
 * show handlers then choose what to do by comparing current against those slots, so slot numbers
 * in setEntry targets and showScreen calls must match the ones assigned in buildLayout. All music
 * goes through one static MusicPlayer shared by the static methods. Settings item 3 holds a
 * progress bit mask that the unlock, stage and cheat checks read and write.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends AppHost implements ToggleListener
{
  private RaceScreen world;
  private SelectorScreen mainMenu;
  private Settings profile;
  public static int currentTab;

  private static Image bgImage;
  private static int tileRows;
  private static int scrollY;
  private static int scrollCounter;
  /**
   * scrollCounter counts down from this value, so with 2 the background moves one row on every
   * third drawBackground call.
   */
  private static int scrollSpeed = 2;
  private static int gameViewWidth, gameViewHeight;

  public static boolean isPremium;
  public static boolean debugMode;
  public static InfoPanel infoPanel;
  /**
   * Counts how many keys of cheatCodes have been typed in order; once it reaches the array length,
   * the next key is taken as the cheat key.
   */
  private int codeIndex;
  // key sequence that must be typed before a cheat key is accepted
  private int[] cheatCodes = { 
    Canvas.KEY_NUM2, 
    Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM4, Canvas.KEY_NUM3
  };
  public static boolean cheatsActive;
  private boolean firstRun = true;
  public static boolean pendingRedraw;
  private static boolean needsStart;
  /**
   * playState compares states with ==, so callers must pass these exact Integer objects, not equal
   * values built elsewhere.
   */
  public static final Integer STATE_START = new Integer(0);
  public static final Integer STATE_MENU = new Integer(1);
  public static final Integer STATE_OPTIONS = new Integer(2);
  public static final Integer STATE_PLAY = new Integer(3);
  public static final Integer STATE_PAUSE = new Integer(4);
  public static final Integer STATE_OVER = new Integer(5);
  public static final Integer STATE_LOAD = new Integer(6);
  /**
   * Created when the class loads. releaseResources sets it to null, and pauseMusic, setMusicParams
   * and the play branch of playState check for that.
   */
  public static MusicPlayer musicPlayer = MusicPlayer.create(MenuScreen.STATE_LOAD.intValue());

  public static String version;

  public MenuScreen(GameView v)
  {
    super(v);
    // Copied into statics so the static drawBackground can tile the whole view; the resource base
    // path is set here, before buildLayout loads any image.
    gameViewWidth = width;
    gameViewHeight = height;
    textColor = 0xFFFF00;
    localeScreen = 19;
    AppHost.showStatus = false;
    ResourceLoader.cacheImages = false;
    ResourceLoader.setBasePath("/cross/res/");
  }

  /**
   * Index 0 installs a SplashLoader as the loader and returns -1; any other index returns 0.
   */
  public int chooseItem(int index)
  {
    if(index == 0) {
      loader = new SplashLoader();
      return -1;
    }
    return 0;
  }

  public void buildLayout()
  {
    screens = new Drawable[30];
    history = new Drawable[12];
    version = "1.5.0";
    bgImage = ResourceLoader.loadImage("menuback");
    int tileW = bgImage.getWidth();
    // The background image is a vertical strip of square tiles as wide as the image, so a 16x64
    // image gives 4 rows.
    tileRows = bgImage.getHeight() / tileW;
    // The language entry is offered only when no string table language is loaded yet.
    boolean languageSelectable = StringTable.language == null;

    profile = new Settings("cohe");
    profile.addItem(0, 9,
                    Settings.VALUE_TOGGLE, 1,
                    1,
                    0, 1,
                    isOptionAvailable());
    // Items 1 and 2 are the music and sound volumes, 0 to 100 with a default of 20; they are
    // passed to setMusicParams in that order.
    profile.addItem(1, 0x19,
                    Settings.VALUE_LEVEL_ZERO_PERCENT, 20,
                    20,
                    0, 100,
                    true);
    profile.addItem(2, 8,
                    Settings.VALUE_LEVEL_ZERO_PERCENT, 20,
                    20,
                    0, 100,
                    true);
    // Items 3 and 4 are unbounded integers: 3 holds the progress bit mask and 4 the current track
    // index handed to GameData below.
    profile.addItem(3, StringTable.nullIndex,
                    Settings.VALUE_LEVEL_INDEX, 0,
                    1,
                    0, Integer.MAX_VALUE,
                    false);
    profile.addItem(4, StringTable.nullIndex,
                    Settings.VALUE_LEVEL_INDEX, 0,
                    1,
                    0, Integer.MAX_VALUE,
                    false);
    profile.addLink(6, 10, 5, true);
    profile.addLink(5, 11, 19, languageSelectable);
    profile.addLink(7, 0x4c, 27, true);
    profile.addLink(8, 12, -2, true);
    profile.load();

    // Reads stored values, so it must follow profile.load().
    GameData.instance.setCurrent(getSetting(4));
    setMusicParams(getSetting(1), getSetting(2));

    String strFile = "/cross/res/text.lng";
    Image arrows = ResourceLoader.loadImage("arrowud");
    // The arrow image holds four frames stacked vertically. One column means the frame index
    // equals the row, so orders {0, 1} and {2, 3} animate the up and down arrows.
    int arrowW = arrows.getWidth(), arrowH = arrows.getHeight() / 4;

    // The locale selector exists only when no language is loaded. With no stored LOCALE it becomes
    // the start screen; otherwise the strings for the stored locale are loaded at once.
    if(StringTable.language == null) {
      Image btnImg = ResourceLoader.loadImage("ok");

      AnimatedTileSprite ok = new Arrow(btnImg, 12, 10, 3);
      ok.setOffset(6, 10);
      ok.setPosition(12, height - 2);
      LocaleSelector ls = new LocaleSelector(strFile, ResourceLoader.loadImage("flags"), ok, true);
      screens[19] = ls;
      ls.prevArrow = new Arrow(arrows, arrowW, arrowH, 5);
      ls.prevArrow.setFrameOrder(new int[] { 0, 1 });
      ls.nextArrow = new Arrow(arrows, arrowW, arrowH, 5);
      ls.nextArrow.setFrameOrder(new int[] { 2, 3 });

      String localeName;
      if((localeName = profile.getValue("LOCALE")) == null) {
        startScreen = 19;
      } else
        StringTable.loadStrings(strFile, localeName);
    }

    world = new RaceScreen();
    screens[2] = world;
    ListView.setColors(0xFFFFFFEE, 0xFFFFC600, 0xFF909090);

    mainMenu = new SelectorScreen(0, 6);
    mainMenu.subtitleId = 1;
    mainMenu.setEntry(0, 0x02, 13);
    mainMenu.setEntry(1, 45, 10);
    mainMenu.setEntry(2, 4, 1);
    mainMenu.setEntry(3, 5, 6);
    mainMenu.setEntry(4, 6, 18);
    mainMenu.setEntry(5, 7, 12);
    screens[0] = mainMenu;

    SwitchItem sw = new SwitchItem(false);
    screens[10] = sw;
    OptionRow optionRow = new OptionRow(4, profile, 13, 14, true);
    screens[1] = optionRow;

    // Reserves the soft-key line height plus 10 pixels at the bottom of each text panel.
    int softH = super.view.getLineHeight() + 10;

    InfoPanel startPanel = new ButtonItem();
    int bodyW = width - 20, bodyH = height - softH;
    startPanel.setBounds(10, 5, bodyW, bodyH);
    startPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    startPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    startPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    startPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[28] = startPanel;

    InfoPanel helpPanel = new InfoPanel(5, 28, false, true);
    helpPanel.setBounds(5, 1, width - 10, height - softH);
    helpPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    helpPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    helpPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    helpPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[6] = helpPanel;

    InfoPanel aboutPanel = new InfoPanel(6, 31, true, true);
    aboutPanel.setBounds(5, 1, width - 10, height - softH);
    aboutPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    aboutPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    aboutPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    aboutPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[18] = aboutPanel;

    InfoPanel resultPanel = new RaceEventSink();
    resultPanel.setBounds(10, 5, bodyW, bodyH);
    resultPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    resultPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    resultPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    resultPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[4] = resultPanel;

    MenuItem item = new MenuItem(30, 4, true);
    item.setEntry(0, 0x15, -2);
    item.setEntry(1, 4, 1);
    item.setEntry(2, 5, 6);
    item.setEntry(3, 0x2F, 23);
    screens[3] = item;
    screens[5] = new HeaderItem(0xFFFFFFEE, 0xFFFFC600);
    sw = new SwitchItem(true);
    screens[7] = sw;
    screens[11] = new TabItem(20, 18, 19, this, 1, true);
    screens[12] = new TabItem(0x1d, 18, 19, this, 0, true);
    screens[23] = new TabItem(0x20, 18, 19, this, 4, true);
    screens[27] = new TabItem(0x4d, 18, 19, this, 5, true);

    item = new MenuItem(2, 3, true);
    item.setEntry(0, 16, 28);
    // Static, so it holds across screens.
    currentTab = 1;
    item.setEntry(1, 33, 7);
    item.setEntry(2, 12, -2);
    screens[13] = item;

    item = new MenuItem(StringTable.nullIndex, isPremium ? 3 : 2, true);
    item.setEntry(0, 0x48, -2);
    item.setEntry(1, 0x2f, -3);
    screens[14] = item;

    item = new MenuItem(StringTable.nullIndex, 2, true);
    item.setEntry(0, 0x27, -2);
    item.setEntry(1, 0x2f, -3);
    screens[25] = item;

    screens[20] = new TabItem(0x14, 18, 19, this, 2, true);
    screens[21] = new TabItem(0x14, 18, 19, this, 3, true);

    screens[22] = new ImageItem();
    infoPanel = new InfoPanel(StringTable.nullIndex, StringTable.nullIndex, true, true);
    infoPanel.setBounds(10, 5, bodyW, bodyH);
    infoPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    infoPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    infoPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    infoPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[24] = infoPanel;

    InfoPanel goalsPanel = new InfoPanel(StringTable.nullIndex, StringTable.nullIndex, true, true);
    // The goals panel sits between the two HUD bars: its top is the boost bar height and it loses
    // both bar heights from the view height.
    int boostH = ResourceLoader.loadImage("boost").getHeight();
    int barsH = boostH + ResourceLoader.loadImage("hud").getHeight();
    goalsPanel.setBounds(5, boostH, width - 10, height - barsH);
    goalsPanel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    goalsPanel.upArrow.setFrameOrder(new int[] { 0, 1 });
    goalsPanel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    goalsPanel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[26] = goalsPanel;

    // The event handlers return early until this flag is set.
    ready = true;
  }

  /**
   * Fills the shared panel in slot 24, so it works only after buildLayout has created infoPanel.
   */
  public static void setInfo(int titleId, int textId, String title, String text)
  {
    infoPanel.titleId = titleId;
    infoPanel.textId = textId;
    infoPanel.customTitle = title;
    infoPanel.bodyText = text;
  }

  /**
   * Sets needsStart so the next STATE_START reinitialises the player. Before layout it only
   * records pendingRedraw for onShow. Afterwards it resets the view and stops music, then switches
   * to slot 3 only when the race or goals screen is current and the world is still loading.
   */
  public void updateScreen()
  {
    needsStart = true;
    if(!ready) {
      pendingRedraw = true;
      return;
    }
    view.reset();

    pauseMusic();
    if(nextScreen == 3)
      return;
    if(current == screens[3])
      return ;
    if(current == screens[17] || nextScreen == 17)
      return ;
    if(current == screens[2] || current == screens[26]) {
      if(world.loading) {
        showScreen(3);
        view.refresh();
      }
      return ;
    }
  }

  // scrolls the tiled background by one tile row every few frames
  public static void drawBackground(Graphics g)
  {
    scrollCounter--;
    if(scrollCounter < 0) {
      scrollCounter = scrollSpeed;
      // Wraps through the strip: with 4 rows, scrollY runs 0, 1, 2, 3, 0.
      scrollY = (scrollY + 1) % tileRows;
    }
    // Tiles are square, so the image width is used as both tile width and height.
    int tileSize = bgImage.getWidth();
    int sy = scrollY * tileSize;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for(int cy = 0; cy < gameViewHeight; cy += tileSize) {
      for(int cx = 0; cx < gameViewWidth; cx += tileSize) {
        // Each cell is clipped to one tile and the strip is drawn shifted up by sy, so only row
        // scrollY shows: with 16-pixel tiles and scrollY 2, it is drawn 32 pixels up.
        g.setClip(cx, cy, tileSize, tileSize);
        g.drawImage(bgImage, cx, cy - sy, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Returns true only when the current screen is not a ListView or its select(-2) throws, since
   * the catch takes any Exception. Every handled screen returns false: the race refreshes its
   * menu, the main menu opens slot 12 and slot 28 returns to slot 0.
   */
  public boolean handleBackKey() {
    if(!ready)
      return false;

    if(current == screens[2])
    {
      world.refreshMenu();
      return false;
    }

    if(current == screens[14] || current == screens[25] || current == screens[4])
      return false;

    if(current == screens[0]) {
      showScreen(12);
      return false;
    }
    if(current == screens[17]) {
      return false;
    }
    if(current == screens[19])
    {
      return false;
    }
    if(current == screens[28])
    {
      returnTo(0);
      return false;
    }
    try {
      ((ListView)current).select(-2);
    } catch(Exception ex) {
      return true;
    }
    return false;
  }

  public void onEvent(int e)
  {
    if(e == 1) {
      updateScreen();
    }
  }

  public void onToggle(int toggleId, boolean checked)
  {
    // Only a checked toggle acts; unchecking does nothing.
    if(!checked) {
      return ;
    }
    switch(toggleId) {
      default:
        break;

      case 0:
        pauseMusic();
        showScreen(-1);
        break;

      case 2:
      case 3:
        GameSession session = GameData.instance.getSession();
        // The progress total of 2 matches the two stepProgress(1) calls around the delete.
        startProgress(StringTable.getString(86), 2);
        stepProgress(1);
        // Mode 2 deletes the record shown on screen 22, mode 3 all records of the track.
        session.pageCache.remove(toggleId == 2 ? session.currentEntry : null);

        stepProgress(1);
        stepProgress(-1);
        if(toggleId == 2) {
          // With no record left, the record list is left as well.
          if (session.pageCache.size() == 0) {
            returnTo(0);
          } else {
            showScreen(-2);
          }
        }
        else
          showScreen(-2);
        break;

      case 4:
        showScreen(-3);
        break;

      case 5:
        // One step for saving the cleared progress plus one per track store. The stores are named
        // "ghe" plus the track index and are deleted from the last track down to 0.
        startProgress(StringTable.getString(86), GameData.instance.getCount() + 1);
        putSetting(3, 0);
        saveSettings();
        stepProgress(1);

        for(int level = GameData.instance.getCount() - 1; level >= 0; level--) {
          view.refresh();
          PageCache.deleteStore("ghe" + String.valueOf(level));
          stepProgress(1);
        }

        stepProgress(-1);
        break;
    }
  }

  public void drawOverlay(Graphics g)
  {
    // Status text comes from handleCheatCode and is cleared by updateSoftKeys; it is drawn just
    // above the bottom edge, one default-font line high.
    if(AppHost.statusText != null) {
      g.setColor(0xFFFFFFF);
      g.setFont(Font.getDefaultFont());
      g.drawString(AppHost.statusText, 5, height - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void onKeyAction(int keyCode)
  {
    if(!ready)
      return ;

    // Key code 61440 is handled here and every other code goes to the superclass. For slot 28,
    // after switching screens the code still falls through to activateSelected on whatever is then
    // current, and a current that is not a ListView is ignored.
    if(keyCode == 61440) {
      if(current == screens[2] || current == screens[26])
      {
        if(world.loading) {
          showScreen(3);
        }
        return ;
      }

      if(current == screens[19]) {
        ((LocaleSelector)screens[19]).confirm();
        return;
      }

      if(current == screens[4]) {
        showScreen(-2);
        return;
      }

      if(current == screens[28] && !returnTo(2))
        showScreen(2);

      try {
        ((ListView)current).activateSelected();
      } catch(Exception ex) {
      }
      return ;
    }
    super.onKeyAction(keyCode);
  }

  public void onShow()
  {
    // On the main menu, a pending redraw is consumed without playing; otherwise only the first
    // show since firstRun was set plays STATE_START.
    if(current == screens[0]) {
      if(pendingRedraw) {
        firstRun = false;
        pendingRedraw = false;
      }
      else if(firstRun) {
        playState(STATE_START);
        firstRun = false;
      }
      return ;
    }

    if(current == screens[1]) {
      // Link 7 is enabled only when progress is nonzero and no race is in the history; item 1 only
      // when no race is in the history.
      setEntryFlag(7, getSetting(3) != 0 && !isMenuActive());
      setEntryFlag(1, !isMenuActive());
    }

    if(current == screens[28]) {
      view.setLeftText(null);
      view.setRightText(null);
    }

    // The rest runs only for the race screen or while a race is in the history. It stops music,
    // waits 100 ms and sets firstRun again so the next main menu show restarts STATE_START.
    if(!(current == screens[2] || isMenuActive())) {
      return;
    }

    pauseMusic();
    try {
      Thread.sleep(100);
    } catch(Exception ex) {}
    firstRun = true;
    view.setLeftText(null);
    view.setRightText(null);
    if(!(current == screens[2] || current == screens[26]))
    {
      return;
    }
    view.setOverlayHidden(true);
  }

  public void updateSoftKeys()
  {
    // Soft key labels are set per screen: the race and goals screens hide the overlay, slot 28
    // keeps its labels, and any other screen gets the default pair with the overlay shown before
    // the later branches override them.
    AppHost.statusText = null;

    if(current == screens[2]) {
      view.setLeftText(StringTable.getString(79));
      view.setOverlayHidden(true);
      return ;
    }

    if(current == screens[26]) {
      view.setOverlayHidden(true);
      view.setLeftText(StringTable.getString(79));
      view.setRightText(StringTable.getString(12));
      return ;
    } else
    if(current == screens[28]) {
      return ;
    }
    else {
      view.setLeftText(StringTable.getString(15));
      view.setRightText(StringTable.getString(12));
      view.setOverlayHidden(false);
    }

    if(current == screens[0]) {
      view.setRightText(StringTable.getString(7));
      return ;
    }
    if(current == screens[3]) {
      view.setRightText(StringTable.getString(21));
      return ;

    }
    else if(current == screens[14] || current == screens[25]) {
      view.setRightText(null);
    }
    else if(current == screens[5]) {
      view.setLeftText(null);
      view.setRightText(StringTable.getString(46));
    }
    else
    if(current == screens[19] || current == screens[9] || current == screens[8]) {
      view.setLeftText(null);
      view.setRightText(null);
    }
    else if(current == screens[4])
    {
      view.setLeftText(StringTable.getString(55));
      view.setRightText(null);
    } else if(current == screens[24] || current == screens[18] || current == screens[6])
    {
      view.setLeftText(null);
    }
  }

  public void handleCheatCode(int key)
  {
    if(!ready)
      return ;
    // Works only on the slot 18 screen. A wrong key resets the sequence to the start without
    // counting as its first key.
    if(current != screens[18])
      return ;

    if(codeIndex >= cheatCodes.length) {
      codeIndex = 0;
      boolean maskCheat = true;
      switch(key) {
        // After the full sequence, keys 1 to 3 toggle a progress mask and save it. Key 4 toggles
        // cheatsActive, which is not saved. Any other key does nothing, and in every case
        // codeIndex is reset.
        case Canvas.KEY_NUM1:
          key = 1;
          break;
        case Canvas.KEY_NUM2:
          key = 2;
          break;
        case Canvas.KEY_NUM3:
          key = 3;
          break;
        case Canvas.KEY_NUM4:
          key = 4;
          cheatsActive = !cheatsActive;
          AppHost.statusText = "CHEAT" + key + (cheatsActive ? ":  activated" : ": cleared");
          return ;
        default:
          maskCheat = false;
      }
      if(maskCheat) {
        int mask = GameData.cheatMasks[key - 1],
         progress;
        // A bit is cleared only when every bit of the mask is set: progress 0b0101 with mask
        // 0b0100 becomes 0b0001, while mask 0b0110 would instead set bits to 0b0111.
        if(((progress = getSetting(3)) & mask) == mask) {
          AppHost.statusText = "CHEAT" + key + ":  cleared";
          progress &= ~mask;
        }
        else {
          AppHost.statusText = "CHEAT" + key + ":  activated";
          progress |= mask;
        }
        putSetting(3, progress);
        saveSettings();
      }
    }
    else if(key == cheatCodes[codeIndex]) {
      codeIndex++;
    }
    else
      codeIndex = 0;
  }

  public int getSetting(int index)
  {
    return profile.getLevel(index);
  }

  public boolean isUnlocked(int map)
  {
    return isUnlockedIn(map, getSetting(3));
  }

  /**
   * Every bit of the mask must be set, unless cheats are active: mask 0b0110 with records 0b0010
   * stays locked.
   */
  public boolean isUnlockedIn(int map, int records)
  {
    int mask = GameData.unlockMasks[map];
    return cheatsActive || (records & mask) == mask;
  }

  public final boolean isStageCleared(int track)
  {
    // The last track never reports cleared; any other track tests its own bit, so track 2 checks
    // bit value 4.
    return track != GameData.instance.getCount() - 1 && (1 << track & getSetting(3)) != 0;
  }

  public void putSetting(int i, int value)
  {
    profile.setLevelById(i, value);
  }

  public String getStringSetting(String key)
  {
    return profile.getValue(key);
  }

  public void putStringSetting(String key, String text)
  {
    profile.putValue(key, text);
  }

  /**
   * Enables or disables the profile item or link with that id.
   */
  public void setEntryFlag(int id, boolean enabled)
  {
    profile.getItem(id).enabled = enabled;
  }

  public void onSettingChanged(int id)
  {
    switch(id) {
      case 1:
      case 2:
        // Either volume change reapplies both values. A music volume change also replays
        // STATE_START while no race is in the history.
        setMusicParams(getSetting(1), getSetting(2));
        if(id == 1 && !isMenuActive())
          playState(STATE_START);
        break;
    }
  }

  /**
   * Returns true when the race screen appears in any of the first historySize history entries.
   */
  private boolean isMenuActive() {
    for(int i = 0; i < historySize; i++) {
      if(history[i] == screens[2])
        return true;
    }
    return false;
  }

  public void saveSettings()
  {
    profile.save();
  }

  public static void pauseMusic()
  {
    if(musicPlayer != null) {
      musicPlayer.stop();
    }
  }

  public static void playState(Integer state)
  {
    // Initialisation happens only for STATE_START after updateScreen has set needsStart.
    // STATE_MENU and STATE_OPTIONS play fixed argument pairs, and any other state is passed
    // through unchanged.
    if(needsStart && state == STATE_START) {
      musicPlayer.init();
      needsStart = false;
    }
    if(musicPlayer != null) {
      if(state == STATE_MENU)
        musicPlayer.play(79, 0x78);
      else if(state == STATE_OPTIONS)
        musicPlayer.play(89, 0xf0);
      else
        musicPlayer.play(state);
    }
  }

  public static void setMusicParams(int musicVolume, int soundVolume)
  {
    if(musicPlayer != null) {
      musicPlayer.setVolumes(musicVolume, soundVolume);
    }
  }

  public void releaseResources()
  {
    if(musicPlayer != null) {
      // After this, the static music calls that check for null do nothing.
      musicPlayer.release();
      musicPlayer = null;
    }

    super.releaseResources();
  }
}
