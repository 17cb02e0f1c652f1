/*
 * Holds the state of one racer, which reset() restores for a new run. It also counts a circular
 * gesture. start records which quadrant a direction vector falls in, update adds or subtracts a
 * quarter turn each time the vector enters another quadrant, and consumeSteps turns the running
 * count into whole turns. The per-run parts (the Sled, the timeline, and the pending and total
 * trick counts) are rebuilt or cleared on each reset.
 */
package unnamed;

public class Racer
{
    public int quadrant;
    public int quarterTurns;
    public boolean pending = false;
    public int startX;
    public boolean ready;
    public int timeLeft;
    public int score;
    public int turbo;
    public int runs;
    public int airTicks;
    public boolean ghost;
    public boolean wireBike;
    public Arrow backWheelSprite;
    public Arrow frontWheelSprite;
    public AnimatedTileSprite headSprite;
    public int[] trickTotals;
    public int[] pendingTricks;
    public int power;
    public int jumpTicks;
    public int boost;
    public int wheelieTicks;
    public boolean crossedFinish;
    public long raceTime;
    public boolean stopped;
    public Frame backTangent;
    public Frame frontTangent;
    public Timeline timeline;
    public int throttle;
    public int backWheelSpeed;
    public int frontWheelSpeed;
    public int flags;
    public Sled sled;
    
    public Racer(boolean ghost)
    {
        this.ghost = ghost;
        this.backTangent   = new Frame(0, 0);
        this.frontTangent = new Frame(0, 0);
        this.timeline = new Timeline();
        // Both arrays hold 8 entries, matching the loop in resetHistory.
        this.trickTotals = new int[8];
        this.pendingTricks = new int[8];
    }
    
    public void bind(AnimatedTileSprite head, Arrow backWheel, Arrow backMount)
    {
        this.headSprite       = head;
        this.backWheelSprite  = backWheel;
        this.frontWheelSprite = backMount;
    }
    
    /**
     * Passing true keeps trickTotals and clears only pendingTricks.
     */
    public final void resetHistory(boolean keepTotals)
    {
        for (int i = 0; i < 8; i++)
        {
            if (!keepTotals) { trickTotals[i] = 0; }
            pendingTricks[i] = 0;
        }
    }
    
    public void reset()
    {
        timeLeft = -1;
        resetHistory(false);
        crossedFinish = false;
        power = -1;
        score = turbo = runs = 0;
        boost = 0;
        wheelieTicks = 0;
        jumpTicks = 0;
        // A new Sled is built from the current ghost and wireBike values, so wireBike must be set
        // before reset to take effect.
        sled          = new Sled(ghost, wireBike);
        timeline.clear();
        sled.addedToScheduler = false;
        stopped = false;
        quarterTurns = 0;
        raceTime    = 0;
        pending = false;
    }
    
    public void start(int x1, int y1, int x2, int y2)
    {
        this.quarterTurns = 0;
        this.quadrant = directionOf(x1, y1, x2, y2);
        pending = true;
    }
    
    public final void update(int x1, int y1, int x2, int y2)
    {
        int dir = directionOf(x1, y1, x2, y2);
        if (quadrant != dir)
        {
            // Neighbouring quadrants add their difference. Wrapping from 3 to 0 counts +1 and from
            // 0 to 3 counts -1. A jump of two quadrants also counts only one step, with its sign
            // taken from the direction of the jump.
            if (Math.abs(dir - quadrant) == 1)
            {
                quarterTurns += dir - quadrant;
            }
            else
            if (dir > quadrant)
            {
                quarterTurns--;
            }
            else
            {
                quarterTurns++;
            }
            quadrant = dir;
        }
    }
    
    public int consumeSteps()
    {
        pending = false;
        // Pushes the magnitude up by one before dividing, and the division truncates toward zero.
        // Example: 3 becomes 4, giving 1 turn; 2 becomes 3, giving 0; -7 becomes -8, giving -2.
        // The adjusted count stays in quarterTurns until start resets it.
        if (quarterTurns > 0)
        {
            quarterTurns += 1;
        }
        if (quarterTurns < 0)
        {
            quarterTurns -= 1;
        }
            
        return quarterTurns / 4;
    }
    
    private final int directionOf(int x1, int y1, int x2, int y2)
    {
        final int dx = (x2 - x1);
        final int dy = (y2 - y1);
        // Quadrant from the signs of the deltas. dy <= 0 gives 0 when dx >= 0 and 1 otherwise. dy
        // > 0 gives 3 when dx >= 0 and 2 otherwise.
        if (dy <= 0)
        {
            return (dx >= 0 ? 0 : 1);
        }
        return (dx >= 0 ? 3 : 2);
    }
    
}
