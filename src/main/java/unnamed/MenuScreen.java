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
  private static int scrollSpeed = 2;
  private static int gameViewWidth, gameViewHeight;

  public static boolean isPremium;
  public static boolean debugMode;
  public static InfoPanel infoPanel;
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
  public static final Integer STATE_START = new Integer(0);
  public static final Integer STATE_MENU = new Integer(1);
  public static final Integer STATE_OPTIONS = new Integer(2);
  public static final Integer STATE_PLAY = new Integer(3);
  public static final Integer STATE_PAUSE = new Integer(4);
  public static final Integer STATE_OVER = new Integer(5);
  public static final Integer STATE_LOAD = new Integer(6);
  public static MusicPlayer musicPlayer = MusicPlayer.create(MenuScreen.STATE_LOAD.intValue());

  public static String version;

  public MenuScreen(GameView v)
  {
    super(v);
    gameViewWidth = width;
    gameViewHeight = height;
    textColor = 0xFFFF00;
    localeScreen = 19;
    AppHost.showStatus = false;
    ResourceLoader.cacheImages = false;
    ResourceLoader.setBasePath("/cross/res/");
  }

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
    // The background image is a vertical strip of square tiles; a 16-wide, 64-high image gives 4
    // rows to scroll through.
    tileRows = bgImage.getHeight() / tileW;
    boolean isRussian = StringTable.language == null;
    boolean showBg = true;
    boolean useLogo = true;
    int useTrailInverted = 1;

    profile = new Settings("cohe");
    profile.addItem(0, 9,
                    0, useTrailInverted,
                    1,
                    0, 1,
                    isOptionAvailable());
    profile.addItem(1, 0x19,
                    useLogo ? 3 : 0, showBg ? 20 : 0,
                    20,
                    0, 100,
                    showBg);
    profile.addItem(2, 8,
                    useLogo ? 3 : 0, showBg ? 20 : 0,
                    20,
                    0, 100,
                    showBg);
    profile.addItem(3, StringTable.nullIndex,
                    1, 0,
                    1,
                    0, Integer.MAX_VALUE,
                    false);
    profile.addItem(4, StringTable.nullIndex,
                    1, 0,
                    1,
                    0, Integer.MAX_VALUE,
                    false);
    profile.addLink(6, 10, 5, true);
    profile.addLink(5, 11, 19, isRussian);
    profile.addLink(7, 0x4c, 27, true);
    profile.addLink(8, 12, -2, true);
    profile.load();

    GameData.instance.setCurrent(getSetting(4));
    setMusicParams(getSetting(1), getSetting(2));

    String strFile = "/cross/res/text.lng";
    Image arrows = ResourceLoader.loadImage("arrowud");
    // The arrow image holds four frames stacked vertically; frames 0-1 animate one arrow and 2-3
    // the other.
    int arrowW = arrows.getWidth(), arrowH = arrows.getHeight() / 4;

    if(StringTable.language == null) {
      Image btnImg = ResourceLoader.loadImage("ok");

      AnimatedTileSprite ok = new Arrow(btnImg, 12, 10, 3);
      ok.setOffset(6, 10);
      ok.setPosition(12, height - 2);
      LocaleSelector ls;
      ls = new LocaleSelector(strFile, ResourceLoader.loadImage("flags"), ok, true);
      screens[19] = ls;
      ls.prevArrow = new Arrow(arrows, arrowW, arrowH, 5);
      ls.prevArrow.setFrameOrder(new int[] { 0, 1 });
      ls.nextArrow = new Arrow(arrows, arrowW, arrowH, 5);
      ls.nextArrow.setFrameOrder(new int[] { 2, 3 });

      String localeName;
      // Without a saved locale, start on the locale picker; otherwise load strings for the stored
      // locale.
      if((localeName = profile.getValue("LOCALE")) == null) {
        startScreen = 19;
      } else
        StringTable.loadStrings(strFile, localeName);
    }

    world = new RaceScreen();
    screens[2] = world;
    ListView.setColors(-18, -14848, -7303024);

    mainMenu = new SelectorScreen(0, 6);
    SelectorScreen selector = mainMenu;
    ((ListView)selector).subtitleId = 1;
    selector.setEntry(0, 0x02, 13);
    selector.setEntry(1, 45, 10);
    selector.setEntry(2, 4, 1);
    selector.setEntry(3, 5, 6);
    selector.setEntry(4, 6, 18);
    selector.setEntry(5, 7, 12);
    screens[0] = selector;

    SwitchItem sw = new SwitchItem(false);
    screens[10] = sw;
    OptionRow optionRow = new OptionRow(4, profile, 13, 14, true);
    screens[1] = optionRow;

    int softH = super.view.getLineHeight() + 10;

    InfoPanel body = new ButtonItem();
    // Panels leave room at the bottom for the soft-key line plus 10 pixels.
    int bodyW = width - 20, bodyH = height - softH;
    body.setBounds(10, 5, bodyW, bodyH);
    body.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    body.upArrow.setFrameOrder(new int[] { 0, 1 });
    body.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    body.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[28] = body;

    InfoPanel ppSel = new InfoPanel(5, 28, false, true);
    ppSel.setBounds(5, 1, width - 10, height - softH);
    ppSel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    ppSel.upArrow.setFrameOrder(new int[] { 0, 1 });
    ppSel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    ppSel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[6] = ppSel;

    InfoPanel levelSel = new InfoPanel(6, 31, true, true);
    levelSel.setBounds(5, 1, width - 10, height - softH);
    levelSel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    levelSel.upArrow.setFrameOrder(new int[] { 0, 1 });
    levelSel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    levelSel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[18] = levelSel;

    levelSel = new RaceEventSink();
    levelSel.setBounds(10, 5, bodyW, bodyH);
    levelSel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    levelSel.upArrow.setFrameOrder(new int[] { 0, 1 });
    levelSel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    levelSel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[4] = levelSel;

    MenuItem item = new MenuItem(30, 4, true);
    item.setEntry(0, 0x15, -2);
    item.setEntry(1, 4, 1);
    item.setEntry(2, 5, 6);
    item.setEntry(3, 0x2F, 23);
    screens[3] = item;
    screens[5] = new HeaderItem(-18, -14848);
    sw = new SwitchItem(true);
    screens[7] = sw;
    screens[11] = new TabItem(20, 18, 19, this, 1, true);
    screens[12] = new TabItem(0x1d, 18, 19, this, 0, true);
    screens[23] = new TabItem(0x20, 18, 19, this, 4, true);
    screens[27] = new TabItem(0x4d, 18, 19, this, 5, true);

    item = new MenuItem(2, 3, true);
    item.setEntry(0, 16, 28);
    currentTab = 1;
    item.setEntry(1, 33, 7);
    item.setEntry(2, 12, -2);
    screens[13] = item;

    int k = 0;
    // Premium builds get a third entry slot, but only two are filled here.
    item = new MenuItem(StringTable.nullIndex, isPremium ? 3 : 2, true);
    item.setEntry(k++, 0x48, -2);
    item.setEntry(k++, 0x2f, -3);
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

    InfoPanel errSel = new InfoPanel(StringTable.nullIndex, StringTable.nullIndex, true, true);
    // The panel sits below the boost bar and its height leaves room for both the boost and HUD
    // bars.
    int boostH = ResourceLoader.loadImage("boost").getHeight();
    int barsH = boostH + ResourceLoader.loadImage("hud").getHeight();
    errSel.setBounds(5, boostH, width - 10, height - barsH);
    errSel.upArrow = new Arrow(arrows, arrowW, arrowH, 5);
    errSel.upArrow.setFrameOrder(new int[] { 0, 1 });
    errSel.downArrow = new Arrow(arrows, arrowW, arrowH, 5);
    errSel.downArrow.setFrameOrder(new int[] { 2, 3 });
    screens[26] = errSel;

    ready = true;
  }

  public static void setInfo(int titleId, int textId, String title, String text)
  {
    infoPanel.titleId = titleId;
    infoPanel.textId = textId;
    infoPanel.customTitle = title;
    infoPanel.bodyText = text;
  }

  public void updateScreen()
  {
    // Flagging here lets the next start-state playback re-initialise the player; when called
    // before the layout is ready, onShow skips the start music once.
    needsStart = true;
    if(!ready) {
      pendingRedraw = true;
      return;
    }
    MenuScreen menu = this;
    MenuScreen s = menu;
    s.view.reset();

    pauseMusic();
    if(s.nextScreen == 3)
      return;
    if(s.current == s.screens[3])
      return ;
    if(s.current == s.screens[17] || s.nextScreen == 17)
      return ;
    if(s.current == s.screens[2] || s.current == s.screens[26]) {
      if(menu.world.loading) {
        s.showScreen(3);
        s.view.refresh();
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
      // Wraps the scroll position to the tile row count, so it cycles 0..tileRows-1; with
      // scrollSpeed 2 it advances once every third call.
      scrollY = ++scrollY % tileRows;
    }
    // Tiles are square, so the image width is used as both tile width and height; logoW is the
    // vertical offset and stays 0.
    int logoW = 0, logoH = bgImage.getWidth();
    int sy = scrollY * logoH;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Each grid cell is clipped to one tile so only the row at scrollY shows; the saved clip is
    // restored afterwards so later drawing is not cut off.
    for(int cy = 0; cy < gameViewHeight; cy += logoH) {
      for(int cx = 0; cx < gameViewWidth; cx += logoH) {
        g.setClip(0 + cx, logoW + cy, logoH, logoH);
        g.drawImage(bgImage, 0 + cx, logoW + cy - sy, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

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
    // Screens that are not list views throw here, and true is then returned to the caller.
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
    if(!checked) {
      return ;
    }
    MenuScreen m = this;
    switch(toggleId) {
      default:
        break;

      case 0:
        pauseMusic();
        m.showScreen(-1);
        break;

      case 2:
      case 3:
        GameSession mainPanel = GameData.instance.getSession();
        startProgress(StringTable.getString(86), 2);
        stepProgress(1);
        // Mode 2 deletes the record shown on screen 22, mode 3 all records of the track.
        mainPanel.pageCache.remove(toggleId == 2 ? mainPanel.currentEntry : null);

        stepProgress(1);
        stepProgress(-1);
        if(toggleId == 2) {
          // With no record left, the record list is left as well.
          if (mainPanel.pageCache.size() == 0) {
            m.returnTo(0);
          } else {
            m.showScreen(-2);
          }
        }
        else
          m.showScreen(-2);
        break;

      case 4:
        m.showScreen(-3);
        break;

      case 5:
        startProgress(StringTable.getString(86), GameData.instance.getCount() + 1);
        m.putSetting(3, 0);
        m.saveSettings();
        stepProgress(1);

        // Setting 3 is reset first, then one ghost store per track is deleted, and the progress
        // steps once per track plus once for the reset.
        for(int level = GameData.instance.getCount() - 1; level >= 0; level--) {
          m.view.refresh();
          PageCache.deleteStore("ghe" + String.valueOf(level));
          stepProgress(1);
        }

        stepProgress(-1);
        break;
    }
  }

  public void drawOverlay(Graphics g)
  {
    if(AppHost.statusText != null) {
      // The constant has seven hex digits; drawing color only uses the low 24 bits, so this draws
      // white.
      g.setColor(0xFFFFFFF);
      g.setFont(Font.getDefaultFont());
      g.drawString(AppHost.statusText, 5, height - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void onKeyAction(int keyCode)
  {
    MenuScreen m = this;
    if(!m.ready)
      return ;

    // 61440 is treated here as the select key; any other code goes to the base class.
    if(keyCode == 61440) {
      if(current == screens[2] || current == screens[26])
      {
        if(m.world.loading) {
          MenuScreen.this.showScreen(3);
        }
        return ;
      }

      if(current == screens[19]) {
        ((LocaleSelector)m.screens[19]).confirm();
        return;
      }

      if(current == screens[4]) {
        MenuScreen.this.showScreen(-2);
        return;
      }

      // When returnTo(2) fails, screen 2 is shown directly; either way the selected item is still
      // activated below.
      if(current == screens[28] && !m.returnTo(2))
        MenuScreen.this.showScreen(2);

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
    if(current == screens[0]) {
      // A redraw requested before the layout was ready takes the place of the first-run start
      // music.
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
      // Entry 7 is enabled only when setting 3 holds some progress and no race is in the history;
      // entry 1 only when no race is in the history.
      setEntryFlag(7, (getSetting(3) == 0) ? false : !isMenuActive());
      setEntryFlag(1, !isMenuActive());
    }

    if(current == screens[28]) {
      MenuScreen m = this;
      m.view.setLeftText(null);
      m.view.setRightText(null);
    }

    if(!(current == screens[2] || isMenuActive())) {
      return;
    }

    pauseMusic();
    // Short pause after stopping the music, before the soft keys are cleared.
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
    MenuScreen m = this;
    AppHost.statusText = null;

    GameView input = m.view;
    if(m.current == m.screens[2]) {
      input.setLeftText(StringTable.getString(79));
      m.view.setOverlayHidden(true);
      return ;
    }

    if(m.current == m.screens[26]) {
      m.view.setOverlayHidden(true);
      input.setLeftText(StringTable.getString(79));
      input.setRightText(StringTable.getString(12));
      return ;
    } else
    if(m.current == m.screens[28]) {
      return ;
    }
    else {
      input.setLeftText(StringTable.getString(15));
      input.setRightText(StringTable.getString(12));
      m.view.setOverlayHidden(false);
    }

    if(m.current == m.screens[0]) {
      input.setRightText(StringTable.getString(7));
      return ;
    }
    if(m.current == m.screens[3]) {
      input.setRightText(StringTable.getString(21));
      return ;

    }
    else if(m.current == m.screens[14] || m.current == m.screens[25]) {
      input.setRightText(null);
    }
    else if(m.current == m.screens[5]) {
      input.setLeftText(null);
      input.setRightText(StringTable.getString(46));
    }
    else
    if(m.current == m.screens[19] || m.current == m.screens[9] || m.current == m.screens[8]) {
      input.setLeftText(null);
      input.setRightText(null);
    }
    else if(m.current == m.screens[4])
    {
      input.setLeftText(StringTable.getString(55));
      input.setRightText(null);
    } else if(!(m.current != m.screens[24] && m.current != m.screens[18] && m.current != m.screens[6]))
    {
      input.setLeftText(null);
    }
  }

  public void handleCheatCode(int key)
  {
    MenuScreen m = this;
    if(!m.ready)
      return ;
    if(m.current != m.screens[18])
      return ;

    // Once the whole key sequence has been matched, the next key picks a cheat and the index
    // resets, so every cheat needs the sequence typed again.
    if(codeIndex >= cheatCodes.length) {
      codeIndex = 0;
      boolean main = true;
      switch(key) {
        case Canvas.KEY_NUM1:
          key = 1;
          break;
        case Canvas.KEY_NUM2:
          key = 2;
          break;
        case Canvas.KEY_NUM3:
          key = 3;
          break;
        // Key 4 only flips the in-memory flag that makes every map count as unlocked; it does not
        // change setting 3 and is not saved.
        case Canvas.KEY_NUM4:
          key = 4;
          cheatsActive = !cheatsActive;
          AppHost.statusText = "CHEAT" + key + (cheatsActive ? ":  activated" : ": cleared");
          return ;
        default:
          main = false;
      }
      if(main) {
        // Keys 1 to 3 map to cheatMasks entries 0 to 2.
        int saved_places = GameData.cheatMasks[key - 1],
         places;
        // A cheat only counts as set when all of its mask bits are already present in setting 3;
        // in that case they are cleared, otherwise they are added.
        if(((places = getSetting(3)) & saved_places) == saved_places) {
          AppHost.statusText = "CHEAT" + key + ":  cleared";
          // XOR with all ones inverts the mask, so this clears just the cheat's bits and keeps the
          // others.
          places &= saved_places ^ 0xFFFFFFFF;
        }
        else {
          AppHost.statusText = "CHEAT" + key + ":  activated";
          places |= saved_places;
        }
        m.putSetting(3, places);
        m.saveSettings();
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

  public boolean isUnlockedIn(int map, int records)
  {
    int m = GameData.unlockMasks[map];
    // The cheat flag overrides the saved records; otherwise every bit of the map's mask has to be
    // set.
    return (cheatsActive ? true : (records & m) == m);
  }

  public final boolean isStageCleared(int minSize)
  {
    // The last track never counts as cleared; for any other track the bit for that index is tested
    // in setting 3.
    return minSize != GameData.instance.getCount() - 1 ? (1 << minSize & getSetting(3)) != 0 : false;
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

  public void setEntryFlag(int saveIndex, boolean flag)
  {
    profile.getItem(saveIndex).enabled = flag;
  }

  public void onSettingChanged(int saveIndex)
  {
    switch(saveIndex) {
      case 1:
      case 2:
        setMusicParams(getSetting(1), getSetting(2));
        // Volume changes replay the start music only outside a race, so a paused race stays
        // silent.
        if(saveIndex == 1 && !isMenuActive())
          playState(STATE_START);
        break;
    }
  }

  private boolean isMenuActive() {
    // The race screen being anywhere in the history means the menu was opened from a running race.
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
    // States are compared by reference, so callers must pass the STATE_ constants themselves
    // rather than equal new Integer values. init runs before the first start-state playback after
    // updateScreen sets needsStart.
    if(needsStart && state == STATE_START) {
      // This call is not guarded by the null check below, so it would fail once releaseResources
      // has cleared the player.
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

  /**
   * The player is cleared after release so the null-checked music helpers do nothing afterwards.
   */
  public void releaseResources()
  {
    if(musicPlayer != null) {
      musicPlayer.release();
      musicPlayer = null;
    }

    super.releaseResources();
  }
}
