/*
 * Episode selector menu. Below the list, the current episode's name is drawn between animated
 * arrows: grey if the episode is locked, orange if it is cleared, yellow otherwise. Left and right
 * input go to adjust, which moves the current episode within range and rechecks whether record
 * entries can be used. Activating item id 2 opens a locked episode's list of missing requirements
 * on screen 24, or otherwise starts the normal activation. draw depends on the arrows that
 * handleEvent creates on its first call. Losing focus while heading for screen 13 saves the
 * current episode to setting 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectorScreen extends MenuItem
{
    private boolean shown;
    public Arrow leftArrow;
    public Arrow rightArrow;
    /**
     * Set to true when an episode is opened while no "HSLAST" string setting exists; nothing here
     * sets it back to false.
     */
    public static boolean firstRun = false;

    public SelectorScreen(int titleId, int count)
    {
        super(titleId, count, true);
    }

    public void draw(Graphics context)
    {
        MenuScreen.drawBackground(context);

        if (shown)
        {
            super.draw(context);
            // The label and arrows appear only when the list animation has finished (frame below
            // zero while moving forward) or animation is turned off.
            if (animationFrame < 0 && animationDirection > 0 || !ListView.animate)
            {
                GameData gameData = GameData.instance;
                int selected = gameData.getCurrent();

                int color = 0xff909090;
                MenuScreen screen = (MenuScreen) owner;
                if (screen.isUnlocked(selected))
                {
                    if (screen.isStageCleared(selected))
                    {
                        color = 0xffffc600;
                    }
                    else
                    {
                        color = 0xffffff40;
                    }
                }

                context.setColor(color);
                context.setFont(ListView.fontItem);

                int centerX = ((AppHost) owner).width >> 1;
                // The label's baseline is one and a half rows below the bottom of the list.
                int centerY = listBottom + rowHeight + (rowHeight >> 1);

                String label = gameData.getLabel(selected);
                context.drawString(label, centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
                int strWidth = ListView.fontItem.stringWidth(label);
                // The left arrow is hidden on the first episode and the right arrow on the last.
                if (selected > 0)
                {
                    // Each arrow sits half of (label width plus arrow width) from the centre. For
                    // a 60-pixel label and 8-pixel arrows, that is centerX - 34 and centerX + 34.
                    leftArrow.setPosition(centerX - ((strWidth + leftArrow.getWidth()) >> 1), centerY);
                    leftArrow.paintFrame(context);
                }
                if (selected < gameData.getCount() - 1)
                {
                    rightArrow.setPosition(centerX + ((strWidth + rightArrow.getWidth()) >> 1), centerY);
                    rightArrow.paintFrame(context);
                }
            }
        }
    }

    public void activate(int index)
    {
        // Screen 13 gets the session name in parentheses as its subtitle, and the session is reset
        // before its records are counted.
        MenuItem menuItem = (MenuItem) owner.getScreen(13);
        GameData gameData = GameData.instance;
        GameSession session = gameData.getSession();
        menuItem.subtitle = "(" + session.name + ")";
        session.reset();
        // The ghost race entry of screen 13 is enabled only when the track has records.
        menuItem.enabled[MenuScreen.currentTab] = session.pageCache.size() > 0;
        if (itemIds[index] == 2)
        {
            MenuScreen menu = (MenuScreen) owner;
            int current = gameData.getCurrent();
            ((MenuItem) owner.getScreen(14)).title = session.name;
            if (!menu.isUnlocked(current))
            {
                // Перечислить недостающие для открытия эпизоды
                int completedMask = menu.getSetting(3);
                StringBuffer sb = new StringBuffer(40);
                sb.append(StringTable.getString(48));
                sb.append('\n');
                // Bit n of each mask stands for episode n. With required 0b101 and completed
                // 0b001, only episode 2 is added to the list.
                int requiredMask = GameData.unlockMasks[current];
                for (int n = 0; n < gameData.getCount(); n += 1)
                {
                    if ((requiredMask & 1) != 0 && (completedMask & 1) == 0)
                    {
                        sb.append('\n');
                        sb.append(gameData.getLabel(n));
                    }
                    requiredMask >>= 1;
                    completedMask >>= 1;
                }

                // The heading string 48 and the missing episode names are shown through setInfo,
                // and then screen 24 is selected in place of opening the episode.
                MenuScreen.setInfo(54, StringTable.nullIndex, null, sb.toString());
                select(24);
            }
            else
            {
                super.activate(index);
                if (owner.getStringSetting("HSLAST") == null)
                {
                    firstRun = true;
                }
            }
        }
        else
        {
            if (itemIds[index] == 6)
            {
                String aboutText = StringTable.getString(31);
                // The last '#' in string 31, the About text, is replaced with the version. The
                // result is written back, so later calls find the '#' only if the new text still
                // contains one.
                int hashIndex = aboutText.lastIndexOf('#');
                if (hashIndex >= 0)
                {
                    // The extra 6 is only a starting capacity; StringBuffer grows if the version
                    // string is longer.
                    StringBuffer updatedText = new StringBuffer(aboutText.length() + 6);
                    updatedText.append(aboutText.substring(0, hashIndex));
                    updatedText.append(MenuScreen.version);
                    updatedText.append(aboutText.substring(hashIndex + 1));
                    StringTable.setString(31, updatedText.toString());
                }
            }
            super.activate(index);
        }
    }

    /**
     * Moves the current episode one step, clamped to 0 through count minus 1. A direction of 0
     * does not move it but still resets the session and rechecks item 1, which is how setFocused
     * refreshes the menu.
     */
    public void adjust(int idx, int direction)
    {
        GameData data = GameData.instance;
        if (direction < 0)
        {
            data.setCurrent(Math.max(0, data.getCurrent() - 1));
        }
        if (direction > 0)
        {
            data.setCurrent(Math.min(data.getCount() - 1, data.getCurrent() + 1));
        }

        GameSession session = GameData.instance.getSession();
        session.reset();
        // Rechecks item 1, the records, after every move; if the selection becomes disabled, it
        // jumps to the next enabled item.
        enabled[1] = session.pageCache.size() > 0;
        if (!isItemEnabled(selected))
        {
            selected = -1;
            moveSelection(1);
        }
    }

    public boolean handleEvent(AppHost host)
    {
        // The arrows are built once, on the first event. The arrow image holds four equal frames:
        // 0 and 1 animate the left arrow, 2 and 3 the right.
        if (leftArrow == null)
        {
            int[] leftAnim =
            {
                0, 1
            };
            int[] rightAnim =
            {
                2, 3
            };
            int baseline = fontItem.getBaselinePosition();
            Image arrowImage = ResourceLoader.loadImage("arrow");
            leftArrow = new Arrow(arrowImage, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 5);
            leftArrow.setFrameOrder(leftAnim);
            leftArrow.setOffset(leftArrow.getWidth(), baseline);

            rightArrow = new Arrow(arrowImage, arrowImage.getWidth() >> 2, arrowImage.getHeight(), 5);
            rightArrow.setFrameOrder(rightAnim);
            rightArrow.setOffset(0, baseline);
        }
        // owner is replaced with the current host on every event, before the list height is
        // recomputed from it.
        owner = host;

        // Обновить высоту
        updateHeight(host.height - ListView.fontItem.getHeight());
        return super.handleEvent(host);
    }

    public void update()
    {
        super.update();
    }

    public void setFocused(boolean inFocus)
    {
        // shown decides whether draw renders the list and label or only the background.
        shown = inFocus;
        super.setFocused(inFocus);

        // При уходе с экрана выбора - сохранить текущий эпизод
        if (!inFocus && pendingScreen == 13)
        {
            owner.putSetting(4, GameData.instance.getCurrent());
            owner.saveSettings();
        }

        if (!inFocus)
        {
            // The selection is kept as the default for the next time the screen is shown.
            defaultIndex = selected;
        }
        else
        {
            RaceScreen.demoMode = false;

            // Moves nothing; it only rechecks the record entry and moves the selection off it if
            // it has become disabled.
            adjust(selected, 0);
        }
    }

    /**
     * Always reports 0, whatever item is selected.
     */
    public int getSelection()
    {
        return 0;
    }
}
