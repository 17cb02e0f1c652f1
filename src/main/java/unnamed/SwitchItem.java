package unnamed;

public class SwitchItem extends ListView
{
    private String []labels;
    private int saveIndex, exitIndex, resumeIndex;
    private boolean compact;
    private int validCount;
    
    public SwitchItem(boolean compact)
    {
        // Five entry slots plus a save item, with one more item for exit (full list) or resume
        // (compact debug list).
        super(compact ? 33 : 45, 5 + ((MenuScreen.debugMode && compact || !compact) ? 2 : 1), true);
        this.margin = 4;
        if (compact)
        {
            // Slots 0..4 are entries. Compact debug: 5 resume, 6 save. Compact: 5 save. Full: 5
            // exit, 6 save. An index of -1 never matches a row.
            saveIndex   = 5 + (MenuScreen.debugMode ? 1 : 0); 
            exitIndex   = -1;
            resumeIndex = MenuScreen.debugMode ? 5 : -1;
        }
        else
        {
            saveIndex   = 6;
            resumeIndex = -1;
            exitIndex   = 5;
        }

        this.compact = compact;
        this.subtitle = "";
    }

    public void activate(int index)
    {
        if (index == saveIndex)
        {
            select(-2);
        }
        else
        if (index == resumeIndex)
        {
            select(8);
        }
        else
        if (index == exitIndex)
        {
            select(21);
        }
        else
        {
            // Any other row selects that entry as both the current and the pending one.
            GameSession session = GameData.instance.getSession();
            PageEntry page = session.getEntry(index);
            session.currentEntry = page;
            session.pendingEntry = page;
            // In the full list, item 22 receives this list's subtitle, the session name, before it
            // is selected.
            if (compact)
            {
                select(28); //separate case
            }
            else
            {
                ((MenuItem)owner.getScreen(22)).subtitle = subtitle;
                select(22);
            }            
        }
    }

    /**
     * Needs loadLabels to have run first. Exit is enabled only when at least one slot holds an
     * entry. Empty slots are found by reference comparison with the same getString(23) call
     * loadLabels uses to fill them.
     */
    public boolean isItemEnabled(int i)
    {
        return 
            i == saveIndex || i == resumeIndex ||
            (i == exitIndex && validCount > 0) ||
            (i < labels.length && labels[i] != StringTable.getString(23));
    }
    
    public String getItemText(int index)
    {
        if (index == saveIndex)
        {
            return StringTable.getString(12);
        }
        else
        if (index == exitIndex)
        {
            return StringTable.getString(24);
        }
        else
        if (index == resumeIndex)
        {
            return StringTable.getString(21);
        }
        return labels[index];
    }

    private void loadLabels()
    {
        GameSession session = GameData.instance.getSession();
        session.prepare();
        this.subtitle = "("+session.name+")";
        validCount = 0;
        int max;

        max = 5;
        // Allocated once and refilled each time the list gains focus.
        if (labels == null)
        {
            labels = new String[max];
        }
        PageEntry page;
        for (int i = 0; i < max; i++)
        {
            page = session.getEntry(i);
            if (page != null)
            {
                labels[i] = page.getLabel();
                validCount++;
            }
            else
            {
                labels[i] = StringTable.getString(23);
            }
        }
    }
    
    /**
     * Clears the current and pending selection before resetting the session.
     */
    public void update()
    {
        GameSession session = GameData.instance.getSession();
        session.currentEntry = null;
        session.pendingEntry = null;
        session.reset();
    }
    
    public void setFocused(boolean focus)
    {
        if (focus)
        {
            loadLabels();
        }
        super.setFocused(focus);
    }
    
    public int getSelection()
    {
        return 1;
    }
}
