/**
 * A projectile that leaves a racer, flies along the track while descending, then locks onto a
 * nearby racer and hits it after a countdown. attach copies the racer's position and track
 * placement, sets noteBuffer to phase, step length and countdown, and calls launch to create the
 * sprite. update runs the flight each frame for kind 16 only and hands the shot back to GameWorld
 * when it lands without a target or after the hit. animate picks a sprite sequence by comparing a
 * value against GameWorld.frameThresholds.
 */
public class Shot extends SoundChannel {

    public byte spriteId;
    public Vec3 direction;
    public Racer target;
    public boolean flipped;
    public Sprite sprite;

    public Shot() {
        super((byte) 2);
    }

    public Shot(byte kind) {
        super((byte) 2);
        state = kind;
    }

    public void draw(Vec3[] vertices) {
        sprite.drawAt(GameWorld.toScreenX(super.center.x), GameWorld.toScreenY(super.center.z));
    }

    /**
     * Step length is the racer's distance plus a per-kind parameter, and the vertical direction
     * starts at another per-kind parameter; returns whatever launch returns.
     */
    public final boolean attach(Racer racer) {
        super.index = racer.index;
        super.worldPosition.set(racer.worldPosition);
        direction = new Vec3().set(racer.velocity);
        super.noteBuffer = new int[3];
        super.noteBuffer[0] = 0;
        spriteId = GameWorld.instance.shotSprites[state][0];
        super.noteBuffer[1] = racer.distance + GameWorld.instance.shotParams[state][0];
        direction.z = GameWorld.instance.shotParams[state][1];
        super.position = racer.position;
        super.nextPoint = racer.nextPoint;
        super.offset = racer.offset;
        return launch();
    }

    /**
     * When flipped, mirroring is toggled, so a sprite that is already mirrored ends up unmirrored.
     */
    public final boolean launch() {
        boolean flag = super.launch();
        sprite = new Sprite(spriteId);
        sprite.visible = true;
        if (flipped)
            if (sprite.mirrored == 0)
                sprite.mirrored = 1;
            else
                sprite.mirrored = 0;
        return flag;
    }

    public void update() {
        super.fall();
        switch (state) {
            case 16: // '\020'
                // Phase 0 flies and phase 1 follows the target; phase 3 has no branch, so a
                // finished shot does nothing here.
                switch (super.noteBuffer[0x00000000]) {

                    case 0: // '\0'
                        direction.x = GameWorld.instance.trackPoints[super.nextPoint % GameWorld.trackPointCount][2].x;
                        direction.y = GameWorld.instance.trackPoints[super.nextPoint % GameWorld.trackPointCount][2].y;
                        // The vertical component drops by shotDescent each frame before
                        // normalizing, so the path bends downward.
                        direction.z -= GameWorld.shotDescent;
                        direction.normalize();
                        super.worldPosition.addScaled(direction, super.noteBuffer[0x00000001]);
                        // On reaching track height the shot is clamped to it and searches for a
                        // target; finding one switches to phase 1 with a countdown from
                        // shotParams[16][3].
                        if (super.worldPosition.z <= GameWorld.instance.trackPoints[super.nextPoint % GameWorld.trackPointCount][0].z) {
                            super.worldPosition.z = GameWorld.instance.trackPoints[super.nextPoint % GameWorld.trackPointCount][0].z;
                            target = GameWorld.instance.findTarget(super.index, super.worldPosition.x, super.worldPosition.y, super.position, GameWorld.instance.shotParams[16][2], false);
                            if (target != null) {
                                super.noteBuffer[0x00000000] = 1;
                                sprite = new Sprite(GameWorld.instance.shotSprites[16][1]);
                                super.noteBuffer[0x00000002] = GameWorld.instance.shotParams[16][3];
                            } else {
                                super.noteBuffer[0x00000000] = 3;
                                sprite = new Sprite(GameWorld.instance.shotSprites[16][2]);
                                GameWorld.instance.releaseShot(this);
                            }
                        }
                        break;

                    case 1: // '\001'
                        direction.set(target.position3).negate();
                        // Holds a fixed distance back from the target along its position3 vector,
                        // and 65536 above it.
                        super.worldPosition.set(target.worldPosition).addScaled(direction, 6553);
                        super.worldPosition.z += 65536;
                        // The hit lands when the countdown drops below zero, so a countdown of 2
                        // hits on the third update in this phase.
                        if (--super.noteBuffer[2] < 0) {
                            super.noteBuffer[0] = 3;
                            target.hit(Racer.gearIndex);
                            sprite = new Sprite(GameWorld.instance.shotSprites[16][2]);
                            GameWorld.instance.releaseShot(this);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Takes the index of the first threshold above i, or the threshold count when none is, capped
     * at the last sequence; thresholds {10, 20} and i = 15 give 1.
     */
    public void animate(int i) {
        if (sprite.visible) {
            int j = sprite.getFrameIndex();
            int k = GameWorld.frameThresholds.length;
            for (int l = 0; l < GameWorld.frameThresholds.length; l++)
                if (i < GameWorld.frameThresholds[l]) {
                    k = l;
                    break;
                }

            if (k >= sprite.getSequenceCount())
                k = sprite.getSequenceCount() - 1;
            updateFrame(sprite, k, j);
        }
    }

    public final void expire() {
        super.expire();
        target = null;
        sprite.visible = false;
    }

    /**
     * Leaves sprite null until launch creates a new one.
     */
    public final void reset() {
        super.reset();
        sprite = null;
        direction = null;
    }

    /**
     * A sequence change keeps frame j when the new sequence has that many frames; the sprite
     * advances on every call.
     */
    public final void updateFrame(Sprite sprite, int i, int j) {
        if (i != sprite.sequenceIndex) {
            sprite.setSequence(i);
            if (j >= 0 && j < sprite.getFrameCount())
                sprite.selectFrame(i, j);
        }
        sprite.advance();
    }

    public void hit(byte force) {
    }
}
