package unnamed;

public class Racer
{
    public int state;
    public int accumulator;
    public boolean pending = false;
    public int startX;
    public boolean ready;
    public int timeLeft;
    public int score;
    public int turbo;
    public int runs;
    public int stillTicks;
    public boolean mirrored;
    public boolean flipped;
    public Arrow leftArrow;
    public Arrow rightArrow;
    public AnimatedTileSprite sprite;
    public int[] xHistory;
    public int[] yHistory;
    public int power;
    public int groundTime;
    public int boost;
    public int airTime;
    public boolean moved;
    public long lastTime;
    public boolean dragging;
    public Frame startPoint;
    public Frame currentPoint;
    public Timeline timeline;
    public int turn;
    public int angleA;
    public int angleB;
    public int flags;
    public Sled gestureState;
    
    public Racer(boolean flipped)
    {
        this.mirrored = flipped;
        this.startPoint   = new Frame(0, 0);
        this.currentPoint = new Frame(0, 0);
        this.timeline = new Timeline();
        this.xHistory = new int[8];
        this.yHistory = new int[8];
    }
    
    public void bind(AnimatedTileSprite sprite, Arrow left, Arrow right)
    {
        this.sprite     = sprite;
        this.leftArrow  = left;
        this.rightArrow = right;
    }
    
    /**
     * Passing true keeps xHistory and clears only yHistory.
     */
    public final void resetHistory(boolean x)
    {
        for (int i = 0; i < 8; i++)
        {
            if (!x) { xHistory[i] = 0; }
            yHistory[i] = 0;
        }
    }
    
    public void reset()
    {
        timeLeft = -1;
        resetHistory(false);
        moved         = false;
        power = -1;
        score = turbo = runs = 0;
        boost = 0;
        airTime = 0;
        groundTime = 0;
        // Each reset builds a new Sled that is not yet added to the scheduler.
        gestureState          = new Sled(mirrored, flipped);
        timeline.clear();
        gestureState.addedToScheduler = false;
        dragging = false;
        accumulator = 0;
        lastTime    = 0;
        pending = false;
    }
    
    /**
     * Records the starting quadrant, clears the turn count and marks a result as pending.
     */
    public void start(int x1, int y1, int x2, int y2)
    {
        this.accumulator = 0;
        this.state = directionOf(x1, y1, x2, y2);
        pending = true;
    }
    
    /**
     * Counts quadrant changes: adjacent quadrants add the difference. A wrap from 3 to 0 counts
     * +1, from 0 to 3 counts -1, and a jump of two counts one step. A full counterclockwise turn
     * adds 4.
     */
    public final void update(int x1, int y1, int x2, int y2)
    {
        int dir = directionOf(x1, y1, x2, y2);
        if (state != dir)
        {
            if (Math.abs(dir - state) == 1)
            {
                accumulator += dir - state;
            }
            else
            if (dir > state)
            {
                accumulator--;
            }
            else
            {
                accumulator++;
            }
            state = dir;
        }
    }
    
    /**
     * Turns the quarter steps into whole turns, rounding away from zero once three quarters are
     * reached. Examples: 3 gives 1, 7 gives 2, -3 gives -1, 2 gives 0.
     */
    public int consumeSteps()
    {
        pending = false;
        if (accumulator > 0)
        {
            accumulator += 1;
        }
        if (accumulator < 0)
        {
            accumulator -= 1;
        }
            
        return accumulator / 4;
    }
    
    /**
     * Quadrant of the move with screen y growing downward: 0 up-right, 1 up-left, 2 down-left, 3
     * down-right. Zero dx or dy counts as right or up.
     */
    private final int directionOf(int x1, int y1, int x2, int y2)
    {
        final int dx = (x2 - x1);
        final int dy = (y2 - y1);
        if (dy <= 0)
        {
            return (dx >= 0 ? 0 : 1);
        }
        return (dx >= 0 ? 3 : 2);
    }
    
}
