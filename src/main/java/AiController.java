/**
 * Drives a track object and draws its triangle model. draw fills triangles from the last index
 * downward, colouring each by a run-length lookup in defaultOrder or in an orderCycle entry that
 * moves on every cycleLength frame ticks. In state 13, launch saves the position into noteBuffer
 * and snaps it to a track point; update then runs phases that wait, move sideways and forward
 * while updateTarget grabs and carries a nearby object, then drop it and expire; reset restores
 * the saved position. In state 23, update moves toward target and, on reaching it, marks and hits
 * it as a Racer. sortByKey orders keys together with triangleIndices.
 */
public final class AiController extends SoundChannel {
    public int[] sortKeys;
    /**
     * Sideways direction, set on each phase-1 tick to a perpendicular of the track direction in XY
     * with z 0; launch creates it and reset sets it to null, so phase 1 needs launch to have run
     * first.
     */
    public Vec3 position2;
    // vertex index triples of the triangles
    public byte[][] triangleVertices;
    // triangle drawing order
    public byte[] triangleIndices;
    // sort keys of the triangles
    public int[] keys;
    public int scale = 65536;
    // colour data for the triangles
    public int[] defaultOrder;
    /**
     * Alternative colour tables that draw steps through when cycleLength is non-zero; cycleIndex
     * selects the current one.
     */
    public int[][] orderCycle;
    /**
     * Frame-tick period of the colour cycle; 0 makes draw use defaultOrder.
     */
    public byte cycleLength = 0;
    /**
     * Object carried in state 13 or approached in state 23; state 23 treats it as a Racer.
     */
    public SoundChannel target = null;
    // current entry of orderCycle
    public byte cycleIndex;
    /**
     * Reusable temporaries, so update allocates no vectors per tick.
     */
    private final Vec3 scratchA = new Vec3();
    private final Vec3 scratchB = new Vec3();

    public AiController(byte trackNum) {
        super(trackNum);
    }

    /**
     * Projects vertex x to screen X and vertex z to screen Y; vertex y is not used.
     */
    public final void draw(Vec3[] vertices) {
        int maxIndex = triangleIndices.length - 1;
        int[] order;
        if (cycleLength != 0) {
            // Example: with cycleLength 4 the index moves on when frameTick is 0, 4, 8 and so on,
            // wrapping after the last orderCycle entry.
            if (GameWorld.frameTick % cycleLength == 0) {
                cycleIndex = (byte) ((cycleIndex + 1) % orderCycle.length);
            }
            order = orderCycle[cycleIndex];
        } else {
            order = defaultOrder;
        }

        int iA, iB, iC;
        // Walks from the highest index down. For channelId 0 the loop stops at the first key not
        // above currentStep, which relies on keys being in ascending order, as sortByKey leaves
        // it, so that every earlier key is no larger.
        for (int i = maxIndex; i >= 0; i--) {
            if ((channelId) == 0) {
                if (keys[i] <= GameWorld.currentStep)
                    return; // no more to draw -> done
            }

            iA = triangleVertices[triangleIndices[i]][0];
            iB = triangleVertices[triangleIndices[i]][1];
            iC = triangleVertices[triangleIndices[i]][2];

            // The triangle's own index, not its draw position, picks the colour from the
            // run-length table.
            GameWorld.painter.setColor(ImageUtils.runLengthLookup(order, triangleIndices[i]));
            GameWorld.painter.fillTriangle(
                GameWorld.toScreenX(vertices[iA].x),
                GameWorld.toScreenY(vertices[iA].z),
                GameWorld.toScreenX(vertices[iB].x),
                GameWorld.toScreenY(vertices[iB].z),
                GameWorld.toScreenX(vertices[iC].x),
                GameWorld.toScreenY(vertices[iC].z));
        }
    }

    public final boolean launch() {
        // super.launch runs first; state 13 then forces the result to true.
        boolean result = super.launch();
        switch (super.state) {
        case 13:
            // noteBuffer slots: 0 phase, 1 sideways step, 2 phase countdown, 3 target timer, 4 to
            // 6 saved position, 7 height above the track, 8 search value for findTarget, 9 set
            // when the target is a Racer, 10 sideways side.
            noteBuffer = new int[11];
            result = true;

            this.position2 = new Vec3();
            GameWorld.instance.addLive(this);

            // save old data
            noteBuffer[4] = super.worldPosition.x;
            noteBuffer[5] = super.worldPosition.y;
            noteBuffer[6] = super.worldPosition.z;

            // height difference to the track point
            noteBuffer[7] = super.worldPosition.z - GameWorld.instance.trackPoints[this.nextPoint % GameWorld.trackPointCount][0].z;
            // Moves to the track point but keeps the height offset: with z 500 and track z 300,
            // slot 7 is 200, and after the snap z becomes 300 plus 200, so 500 again while x and y
            // change.
            super.worldPosition.set(GameWorld.instance.trackPoints[this.nextPoint % GameWorld.trackPointCount][0]);

            super.worldPosition.z += noteBuffer[7];

            // A non-zero value makes phase 1 use the perpendicular (-y, x), zero the perpendicular
            // (y, -x).
            noteBuffer[10] = ImageUtils.nextBits(10) % 2; // side of the direction vector

            noteBuffer[0] = 0; // phase
            // stateParams for this state: entry 0 is the sideways step, entry 1 the phase-0
            // length, entry 7 the search value.
            noteBuffer[1] = GameWorld.instance.stateParams[super.state][0];
            noteBuffer[2] = GameWorld.instance.stateParams[super.state][1];
            noteBuffer[8] = GameWorld.instance.stateParams[super.state][7];
            break;
        }

        return result;
    }

    public final void update() {
        // fall runs on every tick before the state logic.
        super.fall();
        int difX, difY;
        int temp;
        switch (super.state) {
        case 13:
            switch (noteBuffer[0]) {
            case 0:
                // Pre-decrement countdown: with slot 2 at 3, updateTarget runs on three ticks and
                // the fourth tick switches to phase 1 with stateParams entry 2 as the new
                // countdown.
                if (--noteBuffer[2] >= 0) {
                    updateTarget();
                } else {
                    noteBuffer[0] = 1;
                    noteBuffer[2] = GameWorld.instance.stateParams[super.state][2];
                }
                break;

            case 1:
                if (--noteBuffer[2] >= 0) {
                    temp = this.nextPoint % GameWorld.trackPointCount;

                    // Entry 2 of the track point serves as the direction and entry 0 as the
                    // reference point.
                    Vec3 pseudoTangent = GameWorld.instance.trackPoints[temp][2];
                    Vec3 trackTangent = GameWorld.instance.trackPoints[temp][0];

                    // Perpendicular in the XY plane: (-y, x) for a non-zero side, (y, -x) for side
                    // 0.
                    if (noteBuffer[10] != 0) {
                        position2.set(-pseudoTangent.y, pseudoTangent.x, 0);
                    } else {
                        position2.set(pseudoTangent.y, -pseudoTangent.x, 0);
                    }

                    super.worldPosition.addScaled(position2, noteBuffer[1]);

                    // Forward step along the normalised direction, sized by the player unit's
                    // distance scaled with stateParams entry 3.
                    super.worldPosition.addScaled(scratchB.set(pseudoTangent).normalize(), FixedMath.scale(GameWorld.playerUnit.distance, GameWorld.instance.stateParams[super.state][3]));

                    // offset from the track point, rotated into the track direction
                    scratchA.set(super.worldPosition).subtract(trackTangent);
                    // difX is the offset projected on the direction (x*dx + y*dy) and difY the
                    // part across it; with direction (1, 0) they are simply the x and y offsets.
                    difX = FixedMath.multiply(scratchA.x, pseudoTangent.x) - FixedMath.multiply(scratchA.y, -pseudoTangent.y);

                    // too far to the side: change direction
                    if (FixedMath.abs(difY = FixedMath.multiply(scratchA.x, -pseudoTangent.y) + FixedMath.multiply(scratchA.y, pseudoTangent.x)) >= FixedMath.scale(GameWorld.turnThreshold, 80)) {
                        // Once the across-track distance reaches turnThreshold scaled by 80, the
                        // side toggles 0 to 1 or 1 to 0, reversing the sideways motion.
                        noteBuffer[10] = ++noteBuffer[10] % 2;
                    }

                    // Height follows the track slope: track point z plus direction z times the
                    // along-track distance, plus the height kept from launch.
                    super.worldPosition.z = FixedMath.multiply(pseudoTangent.z, difX) + trackTangent.z + noteBuffer[7];

                    updateTarget();
                } else {
                    // Countdown over: any carried target is dropped and phase 2 starts.
                    if (target != null) {
                        target.falling = true;
                    }

                    target = null;
                    noteBuffer[0] = 2;
                }
                break;

            case 2:
                // Phase 2 waits until offset falls below finishOffset.
                if (offset >= GameWorld.instance.finishOffset)
                    break;

                // Raises the object by twice the sideways step and enters phase 3, which has no
                // case, so later ticks only run fall.
                super.worldPosition.z += noteBuffer[1] << 1;
                noteBuffer[0] = 3;
                expire();
                break;
            }
            break;

        case 23:
            // difX is reused as the step length per tick.
            difX = GameWorld.instance.stateParams[super.state][3];
            // While the value normalizeByLengthXY returns stays above the step, the object moves
            // one step along scratchA with z cleared and its height is set to the track point z
            // plus stateParams entry 2; otherwise it has arrived.
            if (scratchA.set(target.worldPosition).subtract(super.worldPosition).normalizeByLengthXY() > difX) {
                scratchA.z = 0;
                super.worldPosition.addScaled(scratchA, difX);
                super.worldPosition.z = GameWorld.instance.trackPoints[this.nextPoint % GameWorld.trackPointCount][0].z + GameWorld.instance.stateParams[super.state][2];
            } else {
                ((Racer) target).sparkLayer = new Sprite(GameWorld.instance.stateSpriteIds[super.state][0]);
                ((Racer) target).sparkLayer.setSequence(((Racer) target).currentTile);
                ((Racer) target).sparkLayer.advance();
                ((Racer) target).statusBits |= 0x400;
                ((Racer) target).smokeEnabled = true;
                ((Racer) target).steerTimer = GameWorld.instance.stateParams[super.state][4];
                // Arrival needs target to be a non-null Racer, as the casts require; after it gets
                // the spark sprite, status bit 0x400, smoke and a steer timer, it is hit with
                // boostLevel and this object expires.
                target.hit(Racer.boostLevel);

                expire();
            }
            break;
        }
    }

    public final void expire() {
        // Drops the target reference after the parent's expire.
        super.expire();
        target = null;
    }

    /**
     * State 13 restores the position saved by launch before the parent reset runs.
     */
    public final void reset() {
        switch (super.state) {
        case 13:
            super.worldPosition.x = noteBuffer[4];
            super.worldPosition.y = noteBuffer[5];
            super.worldPosition.z = noteBuffer[6];
            break;
        }
        super.reset();
        // Cleared here, so position2 is recreated only by another launch.
        position2 = null;
    }

    /**
     * Slot 3 is a timer: below zero after the decrement, a new target is searched; at zero or
     * more, the current target is carried, or nothing happens during a cool-down.
     */
    private void updateTarget() {
        Racer enemy;

        // Example with stateParams entry 4 at 5: the tick that finds a target sets slot 3 to 5,
        // the next five ticks carry it (4, 3, 2, 1, 0), and the tick reaching 0 releases it and
        // sets slot 3 to entry 6, which then counts down idle.
        if (--noteBuffer[3] < 0) {
            noteBuffer[3] = 0;

            if (target == null) {
                // A Racer is only taken when it lacks flag 512; slot 9 records whether the target
                // is a Racer, which later decides the flag check.
                if ((enemy = GameWorld.instance.findTarget(super.index, super.worldPosition.x, super.worldPosition.y, super.position, noteBuffer[8], false)) != null && !enemy.hasFlag(512)) {
                    target = enemy;
                    noteBuffer[9] = 1;
                } else {
                    noteBuffer[9] = 0;
                }

                // Fallback search by position alone; slot 9 stays 0 for this target.
                if (target == null) {
                    // no racer found, look for a target near the position
                    target = GameWorld.instance.findTarget(super.worldPosition, noteBuffer[8]);
                }

                // The carry time starts only if a target was found; otherwise slot 3 stays 0 and
                // the next tick searches again.
                if (target != null) {
                    noteBuffer[3] = GameWorld.instance.stateParams[super.state][4];
                }
            }
        } else {
            if (target != null) {
                Racer enemy2;
                if (noteBuffer[9] != 0) {
                    enemy2 = (Racer) target;
                    // A Racer that gains flag 512 while carried is dropped at once and the
                    // cool-down from entry 6 starts.
                    if (enemy2.hasFlag(512)) {
                        target.falling = true;
                        target = null;

                        noteBuffer[3] = GameWorld.instance.stateParams[super.state][6];
                        return;
                    }
                }

                // keep the target right above our position
                target.worldPosition.set(super.worldPosition.x, super.worldPosition.y, target.worldPosition.z + GameWorld.instance.stateParams[super.state][5]);

                // Release happens on the carrying tick that brings slot 3 to 0, after that tick's
                // lift; the target's height rises by entry 5 on each carrying tick.
                if (noteBuffer[3] == 0) {
                    // timer ran out: let the target go
                    target.falling = true;
                    target.hit(Racer.wheelFlags);
                    // Releasing the player unit also moves this object to phase 2.
                    if (target == GameWorld.playerUnit) {
                        noteBuffer[0] = 2;
                    }

                    target = null;
                    noteBuffer[3] = GameWorld.instance.stateParams[super.state][6];
                }
            }
        }
    }

    /**
     * In state 13 any hit, whatever its force, drops the target and jumps to phase 2.
     */
    public final void hit(byte force) {
        switch (super.state) {
        case 13:
            if (target != null) {
                target.falling = true;
                target = null;
            }
            noteBuffer[0] = 2;
            break;
        }
    }

    public final void animate(int depth) {
    }

    // quicksort of the triangles by key
    public final void sortByKey(int x, int y) {
        // Sorts keys[x..y], both bounds inclusive, with keys[x] as pivot; ranges under two entries
        // return. Trace for keys 3,1,2: i stops at 2, j stays at 2, swap(0, 2) gives 2,1,3, then
        // the left part becomes 1,2,3.
        int i = x;
        int j = y;
        if ((y - x) >= 1) {
            int pivot = keys[x];

            while (j > i) {
                while (keys[i] <= pivot && i <= y && j > i)
                    i++;

                while (keys[j] > pivot && j >= x && j >= i)
                    j--;

                if (j > i)
                    swap(i, j);
            }

            // j ends on the last entry not above the pivot, so swapping it with x puts the pivot
            // in its final place.
            swap(x, j);
            sortByKey(x, j - 1);
            sortByKey(j + 1, y);
        }
    }

    // sorting algorithm helper
    public final void swap(int i, int j) {
        // Both arrays swap together so each key stays paired with its triangle index.
        byte tempA = triangleIndices[i];
        triangleIndices[i] = triangleIndices[j];
        triangleIndices[j] = tempA;

        int tempB = keys[i];
        keys[i] = keys[j];
        keys[j] = tempB;
    }
}
