package unnamed;

public class SwitchItem extends ListView
{
    private String []labels;
    private int backIndex, deleteAllIndex, resumeIndex;
    private boolean compact;
    private int validCount;
    
    public SwitchItem(boolean compact)
    {
        // Five entry slots plus a back item, with one more item for delete all (full list) or
        // resume (compact debug list).
        super(compact ? 33 : 45, 5 + ((MenuScreen.debugMode || !compact) ? 2 : 1), true);
        this.margin = 4;
        if (compact)
        {
            // Slots 0..4 are entries. Compact debug: 5 resume, 6 back. Compact: 5 back. Full: 5
            // delete all, 6 back. An index of -1 never matches a row.
            backIndex   = 5 + (MenuScreen.debugMode ? 1 : 0); 
            deleteAllIndex   = -1;
            resumeIndex = MenuScreen.debugMode ? 5 : -1;
        }
        else
        {
            backIndex   = 6;
            resumeIndex = -1;
            deleteAllIndex   = 5;
        }

        this.compact = compact;
        this.subtitle = "";
    }

    public void activate(int index)
    {
        if (index == backIndex)
        {
            select(-2);
        }
        else
        if (index == resumeIndex)
        {
            select(8);
        }
        else
        if (index == deleteAllIndex)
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
                select(28);
            }
            else
            {
                ((MenuItem)owner.getScreen(22)).subtitle = subtitle;
                select(22);
            }            
        }
    }

    /**
     * Needs loadLabels to have run first. Delete all is enabled only when at least one slot holds
     * an entry. Empty slots are found by reference comparison with the same getString(23) call
     * loadLabels uses to fill them.
     */
    public boolean isItemEnabled(int i)
    {
        return 
            i == backIndex || i == resumeIndex ||
            (i == deleteAllIndex && validCount > 0) ||
            (i < labels.length && labels[i] != StringTable.getString(23));
    }
    
    public String getItemText(int index)
    {
        if (index == backIndex)
        {
            return StringTable.getString(12);
        }
        else
        if (index == deleteAllIndex)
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
        int max = 5;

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
