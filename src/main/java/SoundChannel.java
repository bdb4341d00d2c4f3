/**
 * Base for an entity with a world position, a track position and life flags; subclasses supply
 * draw, update, animate and hit. launch sets alive and targetable and returns false, expire clears
 * only alive, and reset clears both and drops noteBuffer. While falling is set, fall lowers the
 * entity by 3.0 in 16.16 units on each call and stops it at its track point's height.
 */
public abstract class SoundChannel
{

    public int[] noteBuffer;

    public final Vec3 worldPosition = new Vec3();

    public final Vec3 center = new Vec3();

    public final Vec3 pitchEnvelope = new Vec3();

    public int nextPoint;

    public int position;

    public int offset;

    public boolean falling;

    public boolean targetable;

    public boolean alive;

    public byte state;

    /**
     * 65536 is 1.0 in 16.16 form.
     */
    public int volumeScale = 65536;

    public int pitchScale = 65536;

    public int lastNote = -1;

    public int lastInstrument = -1;

    public byte channelId;

    public byte index = -1;

    public SoundChannel(byte idx)
    {
        this.channelId = idx;
    }

    public void reset()
    {
        this.targetable = false;
        this.alive = false;
        this.noteBuffer = null;
    }

    public abstract void draw(Vec3[] vertices);

    public abstract void update();

    public abstract void animate(int depth);

    public abstract void hit(byte force);

    public boolean launch()
    {
        this.alive = true;
        this.targetable = true;
        return false;
    }

    public void expire()
    {
        this.alive = false;
    }

    // Lowers a falling object step by step until it reaches the ground at its track point
    public final void fall()
    {
        if (!this.falling) return;
        this.worldPosition.z -= 196608;
        // The modulo wraps the track position, so position 105 on 100 points reads point 5. Only
        // element 0 of that point's array gives the ground height.
        Vec3[] point = GameWorld.instance.trackPoints[this.position % GameWorld.trackPointCount];
        int height = this.worldPosition.z;
        int ground = point[0].z;
        if (height < ground)
        {
            this.worldPosition.z = ground;
            this.falling = false;
        }
    }
}
