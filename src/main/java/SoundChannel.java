public abstract class SoundChannel
{

    public int[] noteBuffer;

    public final Vec3 volumeEnvelope = new Vec3();

    public final Vec3 panEnvelope = new Vec3();

    public final Vec3 pitchEnvelope = new Vec3();

    public int length;

    public int position;

    public int offset;

    public boolean active;

    public boolean released;

    public boolean stopping;

    public byte state;

    public int volumeScale = 65536;

    public int pitchScale = 65536;

    public int lastNote = -1;

    public int lastInstrument = -1;

    public byte channelId;

    public byte priority = -1;

    public SoundChannel(byte idx)
    {
        this.channelId = idx;
    }

    public void reset()
    {
        this.released = false;
        this.stopping = false;
        this.noteBuffer = null;
    }

    public abstract void updateEnvelopes(Vec3[] envelopes);

    public abstract void trigger();

    public abstract void setNote(int midiNote);

    public abstract void setInstrument(byte instrumentId);

    public boolean beginRelease()
    {
        this.stopping = true;
        this.released = true;
        return false;
    }

    public void clearStopping()
    {
        this.stopping = false;
    }

    // Lowers the envelope step by step until it reaches the table's minimum
    public final void fadeVolume()
    {
        if (!this.active) return;
        this.volumeEnvelope.z -= 196608;
        Vec3[] env = GameWorld.instance.trackPoints[this.position % GameWorld.trackPointCount];
        int envelopeIndex = this.volumeEnvelope.z;
        int minValue = env[0].z;
        if (envelopeIndex < minValue)
        {
            this.volumeEnvelope.z = minValue;
            this.active = false;
        }
    }
}
