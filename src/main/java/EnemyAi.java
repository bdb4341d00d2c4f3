/**
 * Chooses commands for the unit in GameWorld.currentUnit by reading its attributes and flags from
 * GameWorld and pushing requests through queueAction, queueMove and setMode. updateAi first
 * handles flags 48 and 15, then branches on attribute 1 and, within that, on GameWorld.difficulty,
 * using random rolls from ImageUtils. planMove and startRace queue fixed opening commands and
 * treat the player's unit differently from the rest. All state is static and shared: visited and
 * counters are indexed by the unit's index, retries is a single count for all units, and
 * initCounters must run before updateAi reaches a difficulty-2 branch, which reads counters.
 */
public final class EnemyAi {

    /**
     * One latch per unit index, so unit indices must stay below 8; initCounters does not reset it.
     */
    private static boolean[] visited = new boolean[8];

    /**
     * Per-unit count of difficulty-2 random rolls, capped at 15; null until initCounters runs, and
     * sized for 6 unit indices.
     */
    public static int[] counters;
    /**
     * Shared by every unit, so once any unit has used up the retries, the others skip them too.
     */
    public static int retries;
    /**
     * Holds the most recent randomRange(1, 6) roll and is overwritten on every roll.
     */
    public static int lastRoll;


    public static final void updateAi() {
        // Flag 48 suppresses all AI commands for this unit on this call.
        if (GameWorld.currentUnit.hasFlag(48)) {
            return;
        }

        if (GameWorld.currentUnit.hasFlag(15)) {
            // The visited latch makes the flag-15 block act only once per stretch of flag 15; the
            // else branch re-arms it as soon as the flag clears.
            if (!visited[GameWorld.currentUnit.index]) {
                visited[GameWorld.currentUnit.index] = true;

                // Only the parity of the random bits matters: a positive remainder takes one
                // branch, anything else the other.
                int dir = ImageUtils.nextBits(10) % 2;

                int delta;
                // The test is simply delta != 0. With delta 25, dir 1 queues -25 and dir 0 queues
                // 0; with delta 0 the value is pushed to -30 or +30 instead.
                if ((((delta = GameWorld.getAttribute(10)) > 0)) || (delta < 0)) {
                    if (dir > 0) {
                        GameWorld.queueAction(10, -delta);
                    } else {
                        GameWorld.queueAction(10, 0);
                    }
                } else {
                    if (dir > 0) {
                        GameWorld.queueAction(10, -30);
                    } else {
                        GameWorld.queueAction(10, 30);
                    }
                }
            }
            return;
        } else {
            visited[GameWorld.currentUnit.index] = false;
        }

        switch (GameWorld.getAttribute(1)) {
            case 1: {
                switch (GameWorld.getAttribute(13)) {
                    case 5:
                    case 6:
                        GameWorld.queueAction(3, 96);
                        break;
                    default:
                        GameWorld.queueAction(1, 5);
                        break;
                }
                return;
            }

            case 2: {
                if (GameWorld.getAttribute(4) >= 0) {
                    GameWorld.queueAction(1, 3);
                } else {
                    switch (GameWorld.getAttribute(13)) {
                        case 2: {
                            switch (GameWorld.difficulty) {
                                case 0:
                                    // Difficulty 0 allows one setMode(12) retry in total across
                                    // all units and difficulty 1 allows two. After that, the unit
                                    // commits with action (1, 10) only if the player's unit lacks
                                    // flag 15 and attribute 2 reaches 50 or 75; otherwise it falls
                                    // back to mode 12.
                                    if (retries < 1) {
                                        retries++;
                                        GameWorld.setMode(12);
                                    } else {
                                        if ((!GameWorld.playerUnit.hasFlag(15)) && (GameWorld.getAttribute(2) >= 50)) {
                                            GameWorld.queueAction(1, 10);
                                        } else {
                                            GameWorld.setMode(12);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (retries < 2) {
                                        retries++;
                                        GameWorld.setMode(12);
                                    } else {
                                        if ((!GameWorld.playerUnit.hasFlag(15)) && (GameWorld.getAttribute(2) >= 75)) {
                                            GameWorld.queueAction(1, 10);
                                        } else {
                                            GameWorld.setMode(12);
                                        }
                                    }
                                    break;
                                case 2: {
                                    // Each of the first 15 calls per unit rolls a die: a roll of
                                    // 4, for example, queues only action (1, 10), while a 5 or 6
                                    // also sets mode 14 first.
                                    if (counters[GameWorld.currentUnit.index] < 15) {
                                        counters[GameWorld.currentUnit.index]++;
                                        switch (lastRoll = ImageUtils.randomRange(1, 6)) {
                                            case 1:
                                            case 2:
                                                GameWorld.setMode(12);
                                                break;
                                            case 3:
                                            case 4:
                                                GameWorld.queueAction(1, 10);
                                                break;
                                            case 5:
                                            case 6:
                                                GameWorld.setMode(14);
                                                GameWorld.queueAction(1, 10);
                                                break;
                                        }
                                    } else {
                                        // Once the 15 rolls are spent, the choice becomes
                                        // deterministic, with the attribute 2 bar raised to 99.
                                        if ((!GameWorld.playerUnit.hasFlag(15)) && (GameWorld.getAttribute(2) >= 99)) {
                                            GameWorld.queueAction(1, 10);
                                        } else {
                                            GameWorld.setMode(12);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        default:
                            if (GameWorld.getAttribute(4) <= 0) {
                                // The move is queued at every difficulty before the attribute 8
                                // checks, which only decide whether action (1, 10) or mode 14
                                // follows; a difficulty outside 0 to 2 gets only the move.
                                GameWorld.queueMove(100, FixedMath.toFixed(-10), 15);
                                switch (GameWorld.difficulty) {
                                    case 0:
                                        if (GameWorld.getAttribute(8) > 42) {
                                            GameWorld.queueAction(1, 10);
                                        }
                                        break;
                                    case 1:
                                        if (GameWorld.getAttribute(8) > 84) {
                                            lastRoll = ImageUtils.randomRange(1, 6);
                                            if (lastRoll == 3)
                                                GameWorld.setMode(14);
                                            else
                                                GameWorld.queueAction(1, 10);
                                        }
                                        break;
                                    case 2: {
                                        if (GameWorld.getAttribute(8) > 28) {
                                            // This shares the same per-unit counter as the
                                            // attribute 13 = 2 path, so rolls in either path count
                                            // toward one limit of 15.
                                            if (counters[GameWorld.currentUnit.index] < 15) {
                                                counters[GameWorld.currentUnit.index]++;
                                                // Compared with the attribute 13 = 2 path, a roll of
                                                // 2 here queues action (1, 10) instead of setting
                                                // mode 12.
                                                switch (lastRoll = ImageUtils.randomRange(1, 6)) {
                                                    case 1:
                                                        GameWorld.setMode(12);
                                                        break;
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        GameWorld.queueAction(1, 10);
                                                        break;
                                                    case 5:
                                                    case 6:
                                                        GameWorld.setMode(14);
                                                        GameWorld.queueAction(1, 10);
                                                        break;
                                                }
                                            } else {
                                                // After 15 rolls, this path always queues (1, 10),
                                                // with no attribute check.
                                                GameWorld.queueAction(1, 10);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                GameWorld.queueAction(1, 3);
                            }
                            return;
                    }
                }
                break;
            }

            case 3: {
                // Kind 11 gets half of FixedMath.toFixed(1), the fixed-point one. It is queued
                // before any branch, so it applies whatever attribute 4 holds.
                GameWorld.queueAction(11, FixedMath.toFixed(1) / 2);

                // Attribute 4 is compared against FixedMath.toFixed values, so it is on the
                // fixed-point scale, while attributes 2 and 8 are compared as plain integers.
                if (GameWorld.getAttribute(4) >= 0) {
                    switch (GameWorld.difficulty) {
                        case 0:
                            // Difficulties 0 and 1 differ only in their numbers. Above toFixed(20)
                            // or toFixed(30), kind 3 gets 60 or 70; otherwise it gets 100, plus
                            // action (1, 6) when the player has flag 15 or attribute 2 is under 50
                            // or 75.
                            if (GameWorld.getAttribute(4) > FixedMath.toFixed(20))
                                GameWorld.queueAction(3, 60);
                            else {
                                GameWorld.queueAction(3, 100);
                                if ((GameWorld.playerUnit.hasFlag(15)) || (GameWorld.getAttribute(2) < 50))
                                    GameWorld.queueAction(1, 6);
                            }
                            break;
                        case 1:
                            if (GameWorld.getAttribute(4) > FixedMath.toFixed(30))
                                GameWorld.queueAction(3, 70);
                            else {
                                GameWorld.queueAction(3, 100);
                                if ((GameWorld.playerUnit.hasFlag(15)) || (GameWorld.getAttribute(2) < 75))
                                    GameWorld.queueAction(1, 6);
                            }
                            break;
                        case 2: {
                            switch (GameWorld.getAttribute(13)) {
                                case 1:
                                    // This branch may queue two kind-3 actions in one call: first
                                    // 110 or 100, then 120 when the player test passes and
                                    // attribute 8 is under 42.
                                    if (GameWorld.getAttribute(4) < FixedMath.toFixed(10))
                                        GameWorld.queueAction(3, 110);
                                    else
                                        GameWorld.queueAction(3, 100);
                                    if (((GameWorld.playerUnit.hasFlag(15)) || (GameWorld.getAttribute(2) < 99))
                                            && (GameWorld.getAttribute(8) < 42))
                                        GameWorld.queueAction(3, 120);
                                    break;
                                default:
                                    // Other attribute 13 values follow the difficulty 0 and 1
                                    // pattern, using 30, 80 and an attribute 2 bar of 99.
                                    if (GameWorld.getAttribute(4) > FixedMath.toFixed(30))
                                        GameWorld.queueAction(3, 80);
                                    else {
                                        GameWorld.queueAction(3, 100);
                                        if ((GameWorld.playerUnit.hasFlag(15)) || (GameWorld.getAttribute(2) < 99))
                                            GameWorld.queueAction(1, 6);
                                    }
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // A negative attribute 4 skips the difficulty logic, but the kind 11 action
                    // above has already been queued.
                    GameWorld.queueAction(1, 2);
                }
                return;
            }

            case 5: {
                GameWorld.setMode(12);
                GameWorld.queueAction(3, 140);
                return;
            }

            case 6: {
                if (GameWorld.getAttribute(8) < 56) {
                    GameWorld.queueAction(3, 120);
                } else {
                    GameWorld.queueAction(1, 3);
                }
                return;
            }

            case 7: {
                // In cases 7 to 10, the second argument to countMatching equals the value later
                // passed to queueAction(1, …) (3, 7, 8, 2), so each such action is queued only
                // while that count is zero.
                if (GameWorld.countMatching(7, 3) == 0) {
                    GameWorld.queueAction(3, 85);

                    if (GameWorld.getAttribute(4) <= FixedMath.toFixed(30))
                        GameWorld.queueAction(1, 3);
                } else {
                    GameWorld.queueAction(3, 100);
                }
                return;
            }

            case 8: {
                GameWorld.queueAction(11, FixedMath.toFixed(1) / 4);
                GameWorld.queueMove(100, FixedMath.toFixed(110), 20);

                if (GameWorld.countMatching(7, 7) == 0) {
                    GameWorld.queueAction(1, 7);
                }
                break;
            }

            case 9: {
                if (GameWorld.getAttribute(2) > 20) {
                    if (GameWorld.countMatching(7, 8) == 0) {
                        GameWorld.queueAction(1, 8);
                        return;
                    }
                } else {
                    GameWorld.queueAction(1, 9);
                }
                break;
            }

            case 10: {
                // Example: an attribute 8 of 42 is not above 42, so action (1, 10) is queued
                // directly; 43 queues (1, 2) only when countMatching(7, 2) is zero.
                if (GameWorld.getAttribute(8) > 42) {
                    if (GameWorld.countMatching(7, 2) == 0) {
                        GameWorld.queueAction(1, 2);
                        return;
                    }
                } else {
                    GameWorld.queueAction(1, 10);
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    public static final void planMove(int i) {

        // The player's unit gets fixed values; every other unit gets a randomized kind 6 value and
        // a move built from i.
        if (GameWorld.playerUnit == GameWorld.currentUnit) {
            GameWorld.queueAction(6, 4);
            GameWorld.queueMove(110, FixedMath.toFixed(4), FixedMath.toFixed(3));
            GameWorld.queueAction(11, FixedMath.toFixed(1));
        } else {
            // If nextBits(10) returns 7, then 7 % 3 is 1 and kind 6 gets 3.
            GameWorld.queueAction(6, 2 + ImageUtils.nextBits(10) % 3);
            GameWorld.queueAction(1, 0);
            GameWorld.queueAction(11, FixedMath.toFixed(1) / 2);

            // Odd i takes the -3 side with -50 and even i the +3 side with +50. The first move
            // value grows by 4 per step of i: i = 3 gives toFixed(25) and i = 2 gives toFixed(21).
            // A negative odd i has i % 2 == -1, so it takes the even branch.
            if (i % 2 == 1) {
                GameWorld.queueMove(110, FixedMath.toFixed(13 + i * 2 * 2), FixedMath.toFixed(-3));
                GameWorld.queueAction(10, -50);
            } else {
                GameWorld.queueMove(110, FixedMath.toFixed(13 + i * 2 * 2), FixedMath.toFixed(3));
                GameWorld.queueAction(10, 50);
            }
        }
    }

    public static final void startRace() {
        GameWorld.queueAction(3, 100);
        if (GameWorld.currentUnit != GameWorld.playerUnit) {
            GameWorld.queueAction(1, 1);
        }
    }

    public static final void initCounters() {
        // A new array zeroes all six per-unit roll counts; visited keeps its values.
        counters = new int[6];
        retries = 0;
    }
}
