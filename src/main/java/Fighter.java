/*
 * Runs one fighter of a two-player match: an input history and a pattern table turn player presses
 * into moves, a state machine built on setState and tick handles movement, attacks, hit reactions,
 * guards, grabs and get-ups, and CPU and dummy routines drive fighters without a player. update is
 * the per-frame entry. It drains the push slide, honours hit stop, advances the sprites and calls
 * tick, which runs updatePlayerInput, updateOpponentAI, advanceSequence and updateAutoPlay in that
 * order before the per-state transitions. The public queries countBoxes, getFrameBox, getImpulse,
 * getMotion and getVelocity report boxes and one-shot movement, and applyHit takes incoming hits.
 * Positions are 8-bit fixed point and times are milliseconds stepped by Game.frameTime.
 * grabImmuneTime and the button-repeat counters are static, so both fighters share them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * pos, history, lastHit, sequences and moveWindows are not allocated in this class and must hold
 * arrays before setup, update or applyHit use them: pos needs at least 4 entries, history at least
 * 15 and lastHit at least 8.
 */
public final class Fighter {
    public Sprite anim;
    // Input history ring buffer: low bits hold the input, the bits above 9 hold how long it was held.
    public int[] history;
    /**
     * Each sequence is an array of step rows read as [0] move, [2] required button input (6 or 7),
     * [3] and [4] the inclusive stateTime window for chaining into that step, and [5] the
     * stateTime at which the step starts.
     */
    short[][][] sequences;
    /**
     * Counts the hits taken in the current string. setState raises it for states 11 to 15 and 19,
     * resetCombo zeroes it, and applyDamage uses it to scale damage down.
     */
    public int combo;
    /**
     * Guard wishes are rewritten each tick: by updateWants for a player, by updateOpponentAI for
     * the CPU and by updateAutoPlay for a dummy. applyHit and the guard-state exits in tick read
     * them.
     */
    private boolean wantsStandGuard;
    private boolean wantsCrouchGuard;
    public int historyIndex;
    /**
     * 0 means no choice has been made yet, 1 means no recovery at landing, and 2 means a recovery
     * is armed with recoveryKind; recoveryTimer counts the 300 ms window of value 2.
     */
    private int recovery;
    private int recoveryTimer;
    /**
     * applyHit sets these as a pair when a grab lands: tick's state 18 pins grabbed in front of
     * this fighter, and state 19 waits on grabbedBy.
     */
    private Fighter grabbed;
    private Fighter grabbedBy;
    public int variant;
    private static int maxNeutralGap;
    /**
     * Milliseconds of freeze after a hit or a guard. update counts it down and skips animation and
     * tick while it stays above 0.
     */
    int hitStop;
    private static final byte[] patterns;
    public Sprite effect;
    public int[] pos;
    /**
     * Holds the hit array last passed to applyHit, by reference, until getImpulse consumes it.
     * setState also reads [3] from it for states 11 to 14.
     */
    public int[] hitData = null;
    /**
     * Holds [0], [1], [4], [6] and [7] of the last hit taken, which differsFrom compares against
     * so that a hit counts once.
     */
    public int[] lastHit = null;
    /**
     * Copied from Game.idleStance on entering state 28 and handed out as rects[6] by fillHitboxes.
     */
    public int stance;
    public int chain;
    /**
     * move indexes the rows of moveFrames and moveWindows (row base move * 4) and is -1 when there
     * is no attack.
     */
    public short move;
    public short sequence;
    public boolean playingSequence;
    public short seqStep;
    public short throwMove;
    /**
     * A follow-up queued by tryChain, and the stateTime at which tick starts it by re-entering
     * state 28.
     */
    public short nextMove;
    public int nextAt;
    public int animId;
    public int health;
    public int guardStun;
    /**
     * Reaction lengths in ms compared with stateTime: hitStun comes from hit[3], and guardStun
     * stacks hit[2] up to 400.
     */
    public int hitStun;
    /**
     * By the code: 1 and 3 walk along and against dir, 2 and 4 dash, 6 leaves the ground and 7
     * waits for the landing bit before 8, 9 lasts chargeTime before 10, 11 to 15 react to hits, 16
     * and 17 react to guarded hits, 18 and 19 are grabber and grabbed, 20 to 26 count as knocked
     * down, and 28 plays an attack.
     */
    public int state;
    public int stateTime;
    public int typeId;
    public int dir;
    /**
     * Bit 1 is the landing bit, set by addFlag(8) or by the settled check in tick; bit 2 comes
     * from addFlag(2) or addFlag(4). tick clears every bit when it ends.
     */
    public int flags;
    public int nextDir;
    public boolean active;
    public boolean cpuControlled;
    public boolean aiEnabled;
    public boolean grounded;
    public int airHits;
    /**
     * Row of moveSets for this type, giving move ids: [0] for input 8, plan 0 and dummy action 9;
     * [1] for plan 11; [2] for the air attacks of plans 2 and 3; [4] for plan 8 and dummy action
     * 5.
     */
    public byte[] moveTable;
    /**
     * Four ints per move: [0] start and [1] end of its window, and [3] flag bits that the AI
     * tests.
     */
    public int[] moveWindows;
    /**
     * Bit i allows move i for pickMoveStartingBefore and pickFreeMove.
     */
    public long aiMoveMask;
    /**
     * Horizontal speed that getMotion writes for dashes and get-up rolls; chargeTime is the ms
     * state 9 must last before tick moves to 10.
     */
    private int dashSpeed = 12800;
    private int chargeTime = 750;
    private boolean reverseMotion = false;
    /**
     * 0, 1 or 2 picks the horizontal part of the next jump in getImpulse; it is set back to 0 once
     * the jump fires.
     */
    private int jumpKind = 0;
    public int damage;
    public int score;
    public boolean effectPlaying = false;
    public boolean dead;
    public boolean visible;
    /**
     * A pattern move that arrived while the fighter was not actionable, kept until bufferTime runs
     * out.
     */
    private short bufferedMove;
    private int bufferTime;
    /**
     * The move found by this frame's pattern match, or -1.
     */
    private short inputMove;
    /**
     * pushDistance is the slide still owed, drained by update; knockDistance is the total set by
     * the latest hit, which builds up while launched.
     */
    private int pushDistance;
    private int knockDistance;
    /**
     * Set when a press misses every chain window; tryChain then stops trying until resetSequence.
     */
    private boolean chainBroken;
    /**
     * Upper bound on seqStep for advanceSequence; 99 leaves a sequence uncapped until the AI
     * lowers it.
     */
    private short maxStep;
    private static int grabImmuneTime;
    private int recoveryKind;
    public static int controlMode;
    /**
     * aiPlan is the CPU plan being run (-1 for none), and aiStep is the step within it.
     */
    public int aiPlan;
    public int aiStep;
    public static final byte[][] aiPlans;
    /**
     * aggression is recomputed each CPU frame in the range 0 to 10; the other fields carry the CPU
     * decision between frames.
     */
    private int aggression;
    private boolean pendingAttack;
    private boolean feint;
    private int reactTime;
    private int aiTimer;
    private int idleTime;
    /**
     * Shared by both fighters: recordInput counts repeated presses of 6, 7 or 8, and
     * updateOpponentAI reads them and counts repeatTimer down.
     */
    private static int lastButton;
    private static int buttonRepeats;
    private static int repeatTimer;
    public static final byte[][] moveSets;

    static {
        // maxNeutralGap is the limit in ms for neutral gaps: shorter ones are skipped inside
        // patterns and double taps, and longer ones break them.
        maxNeutralGap = 200;
        // Each entry: move slot, input count, then the inputs to match.
        patterns = new byte[]
        {
            3, 3,8,2,4, 1, 3,4,2,8, 4, 3,2,4,8,
            2, 2,2,4, 5, 2,4,8, 6, 2,8,4, 7, 2,8,8, 8,
            2, 2,2, 0, 2,2,8, 9, 2,4,4, 10, 1,4, 11, 1,8, 12, 1,1, 13, 1,2, 14, 0
        };
        // In mode 0 a player's input 1 becomes 10 and enters state 9; in mode 1 it stays a jump,
        // and applyHit sets both guard wishes for a player who can guard.
        controlMode = 0;
        // Row 0 lists the plans chosen when the opponent is in state 20.
        aiPlans = new byte[][]{{12}, {10, 5}, {3, 5, 6, 7, 9, 0, 11, 2}};
        // One row per fighter type, picked by setup as moveTable.
        moveSets = new byte[][]{{7, 12, 6, 11, 4}, {7, 4, 6, 5, 4}, {7, 15, 6, 17, 4}, {7, 4, 6, 8, 4}, {7, 15, 6, 17, 4},
                {7, 5, 6, 2, 4}, {7, 15, 6, 17, 4}, {7, 5, 6, 2, 4}};
    }

    /**
     * Places the fighter at pixel (x, y), stored shifted left by 8, and builds new body and effect
     * sprites. pos must already exist. state and health are left for spawn and reset to set.
     */
    public final void setup(int type, int x, int y, int newVariant)
    {
        active = true;
        typeId = type;
        pos[0] = x << 8;
        pos[1] = y << 8;
        moveTable = moveSets[type];
        score = 0;
        variant = newVariant;
        anim = new Sprite(0, Game.spriteData[type]);
        this.effect = new Sprite(0, Game.effectData);
        this.effect.setAnimation((short)0);
    }

    public final void drawShadow(Graphics g)
    {
        // Shadow width shrinks with height above groundY: 20 pixels up gives size 44, an ellipse
        // 44 by 6 centred under the fighter, and from 64 pixels up nothing is drawn. It always
        // sits on the ground line, not at the fighter's y.
        int height = Game.groundY - pos[1] >> 8;
        int drawX = (pos[0] >> 8) - Game.cameraX;
        int drawY = (Game.groundY >> 8) - Game.cameraY;

        int size;
        if ((size = 64 - height) > 0)
        {
            g.setColor(0);
            g.fillArc(drawX - (size >> 1), drawY - 3, size, 6, 0, 360);
        }
    }

    /**
     * Turns a matched pattern slot and the pressed button's history entry into inputMove by
     * reading a per-type table with four columns per slot.
     */
    private void lookupMove(int slot, int entry)
    {
        // A fighter that is not grounded reads slot 15, and one in state 9 reads slot 16. The
        // state 9 check comes later, so it wins.
        if (!grounded)
        {
            slot = 15;
        }

        // In state 28 a new press also tries to chain the running move before the pattern result
        // is stored.
        if (state == 28)
        {
            tryChain();
        }

        if (state == 9)
        {
            slot = 16;
        }

        this.inputMove = -1;
        int column;
        // Shifting left then right by 23 keeps the low 9 bits and drops the held time. recordInput
        // only stores 32 or 128 for buttons, so columns 1 and 3 are the ones reached; any other
        // value leaves inputMove at -1.
        switch (entry << 23 >> 23)
        {
            case 16:
                column = 0;
                break;
            case 32:
                column = 1;
                break;
            case 64:
                column = 2;
                break;
            case 128:
                column = 3;
                break;
            default:
                return;
        }

        // Each buttonMoves row holds 4 columns per slot: slot 3 with entry 32 reads index 13.
        // Slots reach 16, so a row needs at least 68 values. Indexes 60 and 64, read elsewhere,
        // are column 0 of slots 15 and 16.
        this.inputMove = (short)Game.buttonMoves[typeId][(slot << 2) + column];
    }

    /**
     * Returns the button input that triggers moveId in any of slots 0 to 16: 6 for column 1 and 7
     * for column 3, which are the inputs recordInput stores as 32 and 128. Slots are scanned in
     * order and column 1 is checked first, so the first hit wins; -1 means no button gives the
     * move.
     */
    public final short buttonForMove(int moveId)
    {
        for (int i = 0; i < 17; ++i)
        {
            if (Game.buttonMoves[typeId][i * 4 + 1] == moveId)
            {
                return 6;
            }

            if (Game.buttonMoves[typeId][i * 4 + 3] == moveId)
            {
                return 7;
            }
        }

        return -1;
    }

    /**
     * end is the ring index just before the button press. Patterns are tried in table order and
     * the first match wins, so earlier, longer patterns beat later ones, and the final entry (slot
     * 14, count 0) has an empty loop and always matches. Pattern inputs are read last to first
     * against entries from newest to oldest: for slot 3 (8, 2, 4), the entry at end needs bit 4,
     * the one before it bit 2, and the one before that bit 8.
     */
    private void matchPattern(int end)
    {
        int entry = 0;

        while (entry < patterns.length) {
            byte count = patterns[entry + 1];
            int back = 0;
            boolean matched = true;

            // A neutral entry held for less than maxNeutralGap ms is skipped: step is raised again
            // so the same pattern input is tried on the next older entry. A neutral held that long
            // or longer ends the match.
            for (int step = count; step > 0; --step) {
                // A negative index wraps by adding 15, and this branch repeats the checks below on
                // the wrapped index.
                if (end - back < 0) {
                    if (15 + end - back == 0) {
                        matched = false;
                        break;
                    }

                    // Without bit 256 the entry is directional, and it matches when it shares a
                    // bit with the pattern input.
                    if ((this.history[15 + end - back] & 256) == 0) {
                        if ((this.history[15 + end - back] & patterns[entry + 1 + step]) == 0) {
                            matched = false;
                            break;
                        }

                        ++back;
                        continue;
                    }

                    if (this.history[15 + end - back] >> 9 >= maxNeutralGap) {
                        matched = false;
                        break;
                    }

                    ++step;
                } else if ((this.history[end - back] & 256) != 0) {
                    if (this.history[end - back] >> 9 >= maxNeutralGap) {
                        matched = false;
                        break;
                    }

                    ++step;
                } else if ((this.history[end - back] & patterns[entry + 1 + step]) == 0) {
                    matched = false;
                    break;
                }

                ++back;
            }

            if (matched) {
                // The newest entry is the button press that started the scan (32 or 128), and it
                // picks the column in lookupMove.
                this.lookupMove(patterns[entry], this.history[this.historyIndex]);
                return;
            }

            // Skips the slot byte, the count byte and count inputs, so entry advances by count +
            // 2.
            ++entry;
            entry += count + 1;
        }
    }

    /**
     * Folds this frame's input into the 15-slot ring. If the newest entry already holds the bit
     * for the same input, its held time above bit 9 grows by frameTime; otherwise a new entry
     * starts in the next slot. With frameTime 20, a new input-4 entry is 8, and two more frames
     * make it 20 * 512 + 8 = 10248, then 40 * 512 + 8. Inputs 4, 3, 1, 5, 6 and 7 store 8, 4, 1,
     * 2, 32 and 128; -1 stores 256, which the matchers treat as a neutral gap.
     */
    private void recordInput()
    {
        int input = currentInput();

        // Each merge branch drops the low bits with >> 9, adds the frame time, shifts back and
        // adds the input bit again.
        if ((this.history[this.historyIndex] & 8) != 0 && input == 4) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 8;
        } else if ((this.history[this.historyIndex] & 4) != 0 && input == 3) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 4;
        } else if ((this.history[this.historyIndex] & 1) != 0 && input == 1) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 1;
        } else if ((this.history[this.historyIndex] & 256) != 0 && input == -1) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 256;
        } else if ((this.history[this.historyIndex] & 2) != 0 && input == 5) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 2;
        } else if ((this.history[this.historyIndex] & 32) != 0 && input == 6) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 32;
        } else if ((this.history[this.historyIndex] & 128) != 0 && input == 7) {
            this.history[this.historyIndex] = this.history[this.historyIndex] >> 9;
            this.history[this.historyIndex] += Game.frameTime;
            this.history[this.historyIndex] = this.history[this.historyIndex] << 9;
            this.history[this.historyIndex] += 128;
        } else {
            // Counts repeats of input 6, 7 or 8 that arrive while repeatTimer is still running,
            // and each one refreshes the timer to 1000 ms. Only inputs that start a new entry
            // reach this point.
            if (lastButton == input && repeatTimer > 0) {
                buttonRepeats++;
                repeatTimer = 1000;
            } else if (input == 6 || input == 7 || input == 8) {
                lastButton = input;
                buttonRepeats = 0;
                repeatTimer = 1000;
            }

            // Inputs 0, 2, 8, 11 and 12 also reach the last branch and start a 256 entry, so while
            // they last a new neutral entry with no held time is pushed every frame.
            if (input == 4) {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 8;
            } else if (input == 3) {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 4;
            } else if (input == 1) {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 1;
            } else if (input == 5) {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 2;
            } else if (input == 6) {
                // Only a press that starts a new entry runs matchPattern, so holding 6 or 7 over
                // several frames matches once. The scan starts at the entry before the button and
                // wraps from 0 to 14.
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 32;
                if (this.historyIndex > 0) {
                    this.matchPattern(this.historyIndex - 1);
                } else {
                    this.matchPattern(14);
                }
            } else if (input == 7) {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 128;
                if (this.historyIndex > 0) {
                    this.matchPattern(this.historyIndex - 1);
                } else {
                    this.matchPattern(14);
                }
            } else {
                this.historyIndex = (this.historyIndex + 1) % 15;
                this.history[this.historyIndex] = 256;
            }
        }
    }

    /**
     * Puts the fighter in state 0 facing dir 1 with health 100. anim must already exist, because
     * setState calls anim.setAnimation.
     */
    public final void spawn()
    {
        dir = 1;
        active = true;
        health = 100;
        setState(0);
    }

    public final boolean inHitStop() {
        return hitStop > 0;
    }

    /**
     * pushDistance drains at 65536 units (256 pixels) per second, even during hit stop, while
     * hitStop > 0 freezes animation and state logic. With frameTime 20 each step is 1310, so a
     * pushDistance of 3276 moves 1310, 1310 and then 656.
     */
    public final void update()
    {
        hitStop -= Game.frameTime;

        if (pushDistance != 0)
        {
            int unitsPerSecond = 65536;
            int frameDistance = unitsPerSecond * Game.frameTime / 1000;

            if (pushDistance > 0)
            {
                if (pushDistance > frameDistance)
                {
                    Game.moveFighter(this, frameDistance, 0);
                    pushDistance -= frameDistance;
                }
                else
                {
                    Game.moveFighter(this, pushDistance, 0);
                    pushDistance = 0;
                }
            }
            else if (pushDistance < 0)
            {
                if (pushDistance < -frameDistance)
                {
                    Game.moveFighter(this, -frameDistance, 0);
                    pushDistance += frameDistance;
                }
                else
                {
                    Game.moveFighter(this, pushDistance, 0);
                    pushDistance = 0;
                }
            }
        }

        if (hitStop > 0)
        {
            return;
        }
        // Keeps hitStop at 0 instead of letting it sink further each tick.
        hitStop = 0;

        // With animId -1 the body sprite is neither advanced here nor drawn by drawSelf.
        if (animId != -1)
        {
            anim.tick();
        }

        // The effect sprite plays once, after tick restarts it on landing from state 15.
        if (effectPlaying)
        {
            effect.tick();
            if (effect.ended)
            {
                effectPlaying = false;
            }
        }

        tick();
    }

    public final void draw(Graphics graphics)
    {
        drawSelf(graphics);
    }

    /**
     * Returns the fighter to an unused slot: state -1 makes drawSelf skip it, typeId -1 makes
     * toString use its fallback, and pos is zeroed in place rather than replaced. hitStop,
     * pushDistance, aiPlan and the buffers keep their values.
     */
    public final void reset()
    {
        guardStun = 0;
        hitStun = 0;
        state = -1;
        stateTime = 0;
        typeId = -1;
        active = false;
        grounded = true;
        nextMove = -1;
        move = -1;
        wantsStandGuard = false;
        flags = 0;
        combo = 0;
        health = 0;
        sequence = -1;
        seqStep = -1;
        nextDir = 1;
        dir = 1;
        if (pos != null)
        {
            for (int i = 0; i < pos.length; i++)
            {
                pos[i] = 0;
            }
        }
    }

    /**
     * onStateExit sees the old state before anything changes, so leaving 28 with a queued nextMove
     * keeps the sequence data. Every state except 28 clears move and nextMove. stateTime restarts
     * at 0 even when the same state is re-entered, and the one-shot impulses in getImpulse and
     * getMotion depend on that.
     */
    public final void setState(int newState)
    {
        onStateExit(state);
        boolean keepMove = false;
        switch (newState)
        {
            // Idle clears any move and the stand-guard wish, and resetCombo banks any combo bonus
            // for the opponent.
            case 0:
                grounded = true;
                move = -1;
                nextMove = -1;
                wantsStandGuard = false;
                resetCombo();
                resetSequence();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Walking, dashing, state 5 and jump states end any combo string and any sequence.
                resetCombo();
                resetSequence();
                break;
            case 8:
                grounded = true;
                resetCombo();
                resetSequence();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // hitData must be set before entering 11 to 14, because hitStun comes from
                // hitData[3]; applyHit stores it before calling setState.
                this.hitStun = hitData[3];
                ++this.combo;
                resetSequence();
                break;
            case 15:
                // Each entry into 15 marks the fighter airborne and clears the recovery choice, so
                // updateRecovery starts again from 0 after each hit in the air.
                grounded = false;
                ++this.airHits;
                ++this.combo;
                this.resetRecovery();
                resetSequence();
                break;
            case 16:
            case 17:
                // Guard states set wantsStandGuard. tick's state-16 exit waits for that wish to
                // clear, which updateWants, updateOpponentAI or updateAutoPlay do on a later tick.
                wantsStandGuard = true;
                grounded = true;
                resetCombo();
                resetSequence();
                break;
            case 18:
                // move is cleared below for every state except 28, so it is saved here. tick later
                // resumes in state 28 with throwMove + 1.
                throwMove = move;
                break;
            case 19:
                // A grabbed fighter drops both guard wishes, and the grab counts as a combo hit.
                wantsCrouchGuard = false;
                wantsStandGuard = false;
                ++this.combo;
                break;
            case 20:
                Game.shakeScreen();
                if (!Game.inputLocked)
                {
                    GameSupport.vibrate(500);
                }

                grounded = true;
                break;
            case 24:
            case 25:
            case 26:
                Game.shakeScreen();
                break;
            case 28:
                // A queued follow-up becomes the current move here, which is how tick's nextAt
                // check starts the move that tryChain queued.
                if (nextMove != -1)
                {
                    move = nextMove;
                    nextMove = -1;
                    ++chain;
                }

                resetCombo();
                stance = Game.idleStance;
                keepMove = true;
                Game.onAttackStart(this);
                break;
            default:
                break;
        }

        if (!keepMove)
        {
            move = -1;
            nextMove = -1;
        }

        // In state 28 the animation is the first value of the move's frame row,
        // moveFrames[typeId][move * 4][0], and re-entering 28 from 28 always takes that path.
        // Other states use their own number as animId. Leaving a hit state (11 to 15) always uses
        // newState.
        if (state != newState || !keepMove)
        {
            if (state == 15 || state == 13 || state == 11 || state == 14 || state == 12)
            {
                this.animId = newState;
            }
            else if (state != newState)
            {
                if (!keepMove)
                {
                    this.animId = newState;
                }
                else
                {
                    this.animId = Game.moveFrames[this.typeId][this.move * 4 + 0][0];
                }
            }
        }
        else
        {
            this.animId = Game.moveFrames[this.typeId][this.move * 4 + 0][0];
        }

        state = newState;
        stateTime = 0;
        anim.setAnimation((short)animId);
    }

    /**
     * True when the ring, newest first, reads: a neutral shorter than maxNeutralGap, input 4,
     * another short neutral, input 4. That is input 4 tapped twice with the second release already
     * recorded. doubleTappedBack applies the same test to input 3.
     */
    private boolean doubleTappedForward() {
        if ((this.history[this.historyIndex] & 256) != 0 && this.history[this.historyIndex] >> 9 < maxNeutralGap) {
            int oneBack;
            if ((oneBack = historyIndex - 1) < 0) { oneBack += 15; }
            if ((this.history[oneBack] & 8) != 0) {
                int twoBack;
                if ((twoBack = historyIndex - 2) < 0) { twoBack += 15; }
                if ((this.history[twoBack] & 256) != 0 && this.history[twoBack] >> 9 < maxNeutralGap) {
                    int threeBack;
                    if ((threeBack = historyIndex - 3) < 0) { threeBack += 15; }
                    if ((this.history[threeBack] & 8) != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean doubleTappedBack() {
        if ((this.history[this.historyIndex] & 256) != 0 && this.history[this.historyIndex] >> 9 < maxNeutralGap) {
            int oneBack;
            if ((oneBack = historyIndex - 1) < 0) { oneBack += 15; }
            if ((this.history[oneBack] & 4) != 0) {
                int twoBack;
                if ((twoBack = historyIndex - 2) < 0) { twoBack += 15; }
                if ((this.history[twoBack] & 256) != 0 && this.history[twoBack] >> 9 < maxNeutralGap) {
                    int threeBack;
                    if ((threeBack = historyIndex - 3) < 0) { threeBack += 15; }
                    if ((this.history[threeBack] & 4) != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A player's guard wish comes straight from the held input, and only while canGuard allows: 3,
     * the input that walks against dir, asks for a standing guard, and 5 asks for a crouching one.
     */
    private void updateWants()
    {
        int input = currentInput();
        wantsStandGuard = false;
        wantsCrouchGuard = false;
        if (canGuard())
        {
            if (input == 3)
            {
                wantsStandGuard = true;
                return;
            }
            if (input == 5)
            {
                wantsCrouchGuard = true;
            }
        }
    }

    /**
     * Returns one input code per frame by priority: -1 with no health, in inputMode 5 or while
     * input is locked; then 1; then 0 and 2, swapped by dir; then 3 and 4, swapped by dir, and 5;
     * then the held buttons 6, 7 and 8, the presses 11 and 12, or -1. The swap keeps 4 as the code
     * that walks along dir (state 1) and 3 as the one that walks against it.
     */
    private int currentInput() {
        if (this.health <= 0) {
            return -1;
        }
        if (Game.inputMode == 5) {
            return -1;
        }
        if (Game.inputLocked) {
            return -1;
        }
        if (Game.isHeld(131076L, 131136L)) {
            return 1;
        }
        if (Game.isPressed(2L, 2L)) {
            return this.dir == 1 ? 0 : 2;
        }
        if (Game.isPressed(8L, 8L)) {
            return this.dir == 1 ? 2 : 0;
        }
        // A directional group wins over every button, so a button held together with 3, 4 or 5 is
        // not reported.
        if (!Game.isPressed(32784L, 32772L) && !Game.isHeld(32784L, 32772L)) {
            if (!Game.isPressed(65600L, 65792L) && !Game.isHeld(65600L, 65792L)) {
                if (!Game.isPressed(262400L, 262160L) && !Game.isHeld(262400L, 262160L)) {
                    if (Game.isHeld(16416L, 16416L)) {
                        return 6;
                    }
                    if (Game.isHeld(512L, 512L)) {
                        return 7;
                    }
                    if (Game.isHeld(128L, 128L)) {
                        return 8;
                    }
                    if (Game.isPressed(4096L, 4096L)) {
                        return 11;
                    }
                    if (Game.isPressed(532480L, 532480L)) {
                        return 12;
                    }
                    return -1;
                }
                return 5;
            }
            return this.dir == 1 ? 4 : 3;
        }
        return this.dir == 1 ? 3 : 4;
    }

    /**
     * True in every state from 0 to 10, where a new move may start. Hit, guard, grab, down, get-up
     * and attack states are all 11 or above.
     */
    private boolean isActionable() {
        return this.state == 0 || this.state == 5 || this.state == 3 || this.state == 1 || this.state == 2 || this.state == 4 || this.state == 6 || this.state == 7 || this.state == 8 || this.state == 9 || this.state == 10;
    }

    public final void clearBuffer()
    {
        this.bufferedMove = -1;
        this.bufferTime = 0;
    }

    /**
     * Per-frame player control: records the input, starts or buffers a pattern move, then maps the
     * plain input to a state change for the current state. States 1 and 3 return to 0 on -1, while
     * 2 and 8 end through tick when their animation finishes.
     */
    private void updatePlayerInput() {
        if (this.cpuControlled || this.dead) {
            return;
        }

        this.updateWants();
        this.inputMove = -1;
        this.recordInput();
        this.bufferTime -= Game.frameTime;
        if (this.bufferTime < 0) {
            this.clearBuffer();
        }

        // A pattern move from recordInput starts at once when the fighter is actionable. Otherwise
        // it waits in bufferedMove for up to 300 ms, and only a grounded fighter may buffer.
        if (this.isActionable()) {
            if (this.inputMove != -1) {
                if (this.move == -1) {
                    this.move = this.inputMove;
                    this.setState(28);
                    return;
                }
            }
        } else if (this.inputMove != -1 && this.bufferedMove == -1) {
            if (this.grounded) {
                this.bufferedMove = this.inputMove;
                this.bufferTime = 300;
            } else {
                this.clearBuffer();
            }
        }

        if (this.bufferTime < 0) {
            this.bufferTime = 0;
        }

        if (this.bufferedMove != -1 && this.isActionable()) {
            if (this.bufferTime > 0) {
                this.move = this.bufferedMove;
                this.bufferedMove = -1;
                this.bufferTime = 300;
                this.setState(28);
            } else {
                this.bufferedMove = -1;
                this.bufferTime = 0;
            }
        }

        int next = -1;
        int input = this.currentInput();
        // Outside controlMode 1, input 1 becomes 10, which enters state 9 instead of a jump.
        if (controlMode != 1 && input == 1) {
            input = 10;
        }

        // Input 0 sets jumpKind 2, 1 sets 1 and 2 sets 0, and getImpulse turns these into a jump
        // against dir, with no horizontal speed, or along dir. Holding an input that maps to the
        // current state, such as 4 in state 1, calls setState again each frame and so restarts
        // stateTime.
        switch (this.state) {
            case 0:
            case 8:
                switch (input) {
                    case 0:
                        this.jumpKind = 2;
                        next = 6;
                        break;
                    case 1:
                        this.jumpKind = 1;
                        next = 6;
                        break;
                    case 2:
                        this.jumpKind = 0;
                        next = 6;
                        break;
                    case 3:
                        next = 3;
                        break;
                    case 4:
                        next = 1;
                        break;
                    case 5:
                        next = 5;
                        break;
                    case 8:
                        if (this.isActionable()) {
                            this.move = this.moveTable[0];
                        }
                        next = 28;
                        break;
                    case 10:
                        next = 9;
                        break;
                    default:
                        break;
                }

                if (next >= 0) {
                    this.setState(next);
                } else if (this.doubleTappedForward()) {
                    this.setState(2);
                } else if (this.doubleTappedBack()) {
                    this.setState(4);
                }
                break;
            case 1:
                switch (input) {
                    case -1:
                        next = 0;
                        break;
                    case 0:
                        this.jumpKind = 2;
                        next = 6;
                        break;
                    case 1:
                        this.jumpKind = 1;
                        next = 6;
                        break;
                    case 2:
                        this.jumpKind = 0;
                        next = 6;
                        break;
                    case 3:
                        next = 3;
                        break;
                    case 4:
                        next = 1;
                        break;
                    case 5:
                        next = 5;
                        break;
                    case 8:
                        if (this.isActionable()) {
                            this.move = this.moveTable[0];
                        }
                        next = 28;
                        break;
                    case 10:
                        next = 9;
                        break;
                    default:
                        break;
                }

                if (next >= 0) {
                    this.setState(next);
                } else if (this.doubleTappedForward()) {
                    this.setState(2);
                }
                break;
            // State 2 has no case for 4 or -1, so the dash runs until tick ends it when the
            // animation finishes.
            case 2:
                switch (input) {
                    case 0:
                        this.jumpKind = 2;
                        next = 6;
                        break;
                    case 1:
                        this.jumpKind = 1;
                        next = 6;
                        break;
                    case 2:
                        this.jumpKind = 0;
                        next = 6;
                        break;
                    case 3:
                        next = 3;
                        break;
                    case 5:
                        next = 5;
                        break;
                    case 8:
                        if (this.isActionable()) {
                            this.move = this.moveTable[0];
                        }
                        next = 28;
                        break;
                    case 10:
                        next = 9;
                        break;
                    default:
                        break;
                }

                if (next >= 0) {
                    this.setState(next);
                }
                break;
            case 3:
                switch (input) {
                    case -1:
                        next = 0;
                        break;
                    case 0:
                        this.jumpKind = 2;
                        next = 6;
                        break;
                    case 1:
                        this.jumpKind = 1;
                        next = 6;
                        break;
                    case 2:
                        this.jumpKind = 0;
                        next = 6;
                        break;
                    case 4:
                        next = 1;
                        break;
                    case 5:
                        next = 5;
                        break;
                    case 8:
                        if (this.isActionable()) {
                            this.move = this.moveTable[0];
                        }
                        next = 28;
                        break;
                    case 10:
                        next = 9;
                        break;
                    default:
                        break;
                }

                if (next >= 0) {
                    this.setState(next);
                } else if (this.doubleTappedBack()) {
                    this.setState(4);
                }
                break;
            case 5:
                switch (input) {
                    case 0:
                        this.jumpKind = 2;
                        next = 6;
                        break;
                    case 1:
                        this.jumpKind = 1;
                        next = 6;
                        break;
                    case 2:
                        this.jumpKind = 0;
                        next = 6;
                        break;
                    case 3:
                        next = 3;
                        break;
                    case 4:
                        next = 1;
                        break;
                    case 5:
                        next = 5;
                        break;
                    case 8:
                        if (this.isActionable()) {
                            this.move = this.moveTable[0];
                        }
                        next = 28;
                        break;
                    case 10:
                        next = 9;
                        break;
                    default:
                        break;
                }

                if (next >= 0) {
                    this.setState(next);
                }
                break;
            // After the down animation ends, an input picks the get-up: 3 gives 21 and 4 gives 23,
            // which getMotion moves against and along dir; the other listed inputs give 22.
            case 20:
                if (this.isAnimFinished()) {
                    switch (input) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                            next = 22;
                            break;
                        case 3:
                            next = 21;
                            break;
                        case 4:
                            next = 23;
                            break;
                        default:
                            break;
                    }
                }

                if (next >= 0) {
                    this.setState(next);
                }
                break;
            default:
                break;
        }
    }

    private void resetRecovery() {
        this.recovery = 0;
        this.recoveryTimer = 0;
    }

    /**
     * Runs in state 15. A press of 3, 4 or 6 arms recovery 2 for 300 ms with the kind it chose,
     * and recovery 1 after the timer runs out means no recovery at landing. A KO forces recovery
     * 1. Recovery 1 holds until resetRecovery, which every setState(15) calls.
     */
    private void updateRecovery() {
        int input = this.currentInput();
        if (this.health <= 0) {
            this.recovery = 1;
            return;
        }

        // The kind follows the input: 3 gives kind 0 (state 24, moved against dir), 6 gives 1
        // (state 25), and 4 gives 2 (state 26, moved along dir).
        boolean trigger = input == 6 || input == 4 || input == 3;
        switch (this.recovery) {
            case 0:
                if (!this.dead && !this.cpuControlled && trigger) {
                    this.recovery = 2;
                    this.recoveryTimer = 300;
                    switch (input) {
                        case 3:
                            this.recoveryKind = 0;
                            break;
                        case 4:
                            this.recoveryKind = 2;
                            break;
                        case 6:
                            this.recoveryKind = 1;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                this.recoveryTimer -= Game.frameTime;
                if (this.recoveryTimer <= 0) {
                    this.recovery = 1;
                }
                break;
            default:
                break;
        }
    }

    private void tick() {
        this.stateTime += Game.frameTime;
        // grabImmuneTime is static, so both fighters share it and each fighter's tick subtracts
        // frameTime from it.
        grabImmuneTime -= Game.frameTime;
        if (grabImmuneTime < 0) {
            grabImmuneTime = 0;
        }

        // Facing flips only in states 0, 5, 1, 3 and 8, so a turn asked for through nextDir waits
        // in every other state.
        if (this.nextDir != this.dir && (this.state == 0 || this.state == 5 || this.state == 1 || this.state == 3 || this.state == 8)) {
            this.dir = this.nextDir;
        }

        // Order matters here. Later steps overwrite wantsStandGuard and wantsCrouchGuard, so
        // updateAutoPlay has the last word. updatePlayerInput returns at once while cpuControlled,
        // and updateOpponentAI needs cpuControlled.
        this.updatePlayerInput();
        this.updateOpponentAI();
        this.advanceSequence();
        this.updateAutoPlay();
        // settled needs pos[1], pos[2] and pos[3] all at 0, the animation finished and state 15;
        // it sets the same landing bit that addFlag(8) sets.
        boolean settled = this.pos[1] == 0 && this.pos[2] == 0 && this.pos[3] == 0 && this.isAnimFinished() && this.state == 15;
        if (settled) {
            this.flags |= 1;
        }

        // These states play their animation once and then return to idle.
        switch (this.state) {
            case 2:
            case 4:
            case 8:
            case 10:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (this.isAnimFinished()) {
                    this.setState(0);
                }
                break;
            case 6:
                // 6 passes to 7 once pos[3] turns positive, and 7 waits for the landing bit before
                // going to 8.
                if (this.pos[3] > 0) {
                    this.setState(7);
                }
                break;
            case 7:
                if ((this.flags & 1) != 0) {
                    this.setState(8);
                }
                break;
            case 9:
                if (this.isAnimFinished() && this.stateTime > this.chargeTime) {
                    this.setState(10);
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // hitStun came from hitData[3] on entry, so the reaction lasts that many ms of
                // stateTime.
                if (this.stateTime >= this.hitStun) {
                    this.hitStun = 0;
                    this.setState(0);
                }
                break;
            case 15:
                if ((this.flags & 1) != 0) {
                    this.hitStun = 0;
                    this.effectPlaying = true;
                    this.effect.reset();
                    // recovery 2 means a recovery input came within the 300 ms before landing.
                    // recoveryKind 0, 1 and 2 pick states 24, 25 and 26; without recovery 2 the
                    // fighter lands in 20.
                    if (this.recovery != 2) {
                        this.setState(20);
                        break;
                    }
                    switch (this.recoveryKind) {
                        case 0:
                            this.setState(24);
                            break;
                        case 1:
                            this.setState(25);
                            break;
                        case 2:
                            this.setState(26);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                // A guard reaction ends once guardStun has run out and the matching wish is gone.
                if (this.stateTime >= this.guardStun && !this.wantsStandGuard) {
                    this.guardStun = 0;
                    this.setState(0);
                }
                break;
            case 17:
                if (this.stateTime >= this.guardStun && !this.wantsCrouchGuard) {
                    this.guardStun = 0;
                    this.setState(5);
                }
                break;
            case 18:
                if (this.isAnimFinished()) {
                    // The throw continues with the move after throwMove in the move numbering.
                    this.move = (short)(this.throwMove + 1);
                    this.setState(28);
                }
                break;
            case 19:
                // The grabbed fighter stays in 19 while its grabber is in 18 or 28, and otherwise
                // returns to idle.
                if (this.grabbedBy != null && (this.grabbedBy.state == 28 || this.grabbedBy.state == 18)) {
                    break;
                }
                this.setState(0);
                break;
            case 20:
                // The automatic get-up to 22 needs the animation finished, more than 500 ms in the
                // state, health left, and Game.roundEndState other than 40 and 100.
                if (Game.roundEndState != 40 && Game.roundEndState != 100 && this.isAnimFinished() && this.stateTime > 500 && this.health > 0) {
                    this.setState(22);
                }
                break;
            case 28:
                // A landing bit during an attack ends it in landing state 8.
                if ((this.flags & 1) != 0) {
                    this.setState(8);
                    break;
                }
                // A finished move leaves a fighter that is not grounded waiting in 28 for the
                // landing bit. Only a grounded fighter drops straight back to 0.
                if (this.isAnimFinished() && !this.grounded) {
                    break;
                }
                if (this.isAnimFinished() && this.grounded) {
                    this.move = -1;
                    this.setState(0);
                    break;
                }
                // A chain queued by tryChain starts once stateTime reaches nextAt; setState(28)
                // then moves nextMove into move.
                if (this.nextMove != -1 && this.stateTime >= this.nextAt) {
                    this.setState(28);
                }
                break;
            default:
                break;
        }

        switch (this.state) {
            case 15:
                this.updateRecovery();
                break;
            case 18:
                if (this.grabbed != null) {
                    // 12288 units is 48 pixels in front of the grabber along dir.
                    int offset = 12288 * this.dir;
                    int[] grabbedPos = this.grabbed.pos;
                    grabbedPos[0] = this.pos[0] + offset;
                    grabbedPos[1] = this.pos[1];
                }
                break;
            default:
                break;
        }

        // Flag bits last one tick. Bits set by addFlag stay until the next tick that runs, which
        // is not until hit stop is over, and are then cleared.
        this.flags = 0;
    }

    public final void resetSequence()
    {
        sequence = -1;
        seqStep = 0;
        chainBroken = false;
        playingSequence = false;
        maxStep = 99;
    }

    /**
     * True when two sequences agree on move ([0]) and required input ([2]) for their first count
     * steps. A sequence too short for count fails, and count 0 gives false. tryChain uses this to
     * keep the sequences that share the path already played.
     */
    private boolean matchSequences(int first, int second, int count)
    {
        if (count == 0)
        {
            return false;
        }

        short[][] firstSteps = sequences[first];
        short[][] secondSteps = sequences[second];
        for (int i = 0; i < count; ++i)
        {
            boolean same = firstSteps.length > i && secondSteps.length > i && firstSteps[i][0] == secondSteps[i][0] && firstSteps[i][2] == secondSteps[i][2];

            if (!same)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Plays a CPU-chosen sequence step by step. The first step waits for an actionable state, and
     * each later step fires once stateTime in the running attack reaches the step's [5],
     * restarting state 28 with the step's move. seqStep stops at the sequence length or at
     * maxStep. The last move then finishes, tick goes to 0, and setState(0) calls resetSequence,
     * which clears playingSequence.
     */
    private void advanceSequence()
    {
        if (!playingSequence ||
                (sequence == -1
                || seqStep == 0
                && !isActionable()))
        {
            return;
        }

        short[][] steps = sequences[sequence];
        if (seqStep < steps.length && stateTime >= steps[seqStep][5] && seqStep < maxStep)
        {
            move = steps[seqStep][0];
            setState(28);
            seqStep += 1;
        }
    }

    /**
     * Queues the next move of a sequence when a press lands inside its window. A newest history
     * entry with bit 16 or 32 counts as input 6, and one with 64 or 128 as input 7. Example:
     * seqStep 0, move equal to step 0's move, and a press of 6 at stateTime 180 against step 1
     * with input 6 and window 150 to 250 make nextMove step 1's move and nextAt its [5].
     */
    private void tryChain()
    {
        // Nothing happens when a follow-up is already queued, chaining has failed for this move,
        // or a CPU sequence is playing.
        if (this.nextMove == -1 && !this.chainBroken && !this.playingSequence)
        {
            int entry = this.history[this.historyIndex];
            int wantInput = -1;
            if ((entry & 48) != 0)
            {
                wantInput = 6;
            }
            else if ((entry & 192) != 0)
            {
                wantInput = 7;
            }

            int candidates = 0;

            // candidates marks every sequence still consistent with the steps played, or all of
            // them while sequence is -1. It is an int bitmask, so it can mark only sequences 0 to
            // 31.
            for (int i = 0; i < this.sequences.length; ++i)
            {
                if (this.sequence == -1 || this.sequence == i || this.matchSequences(this.sequence, i, this.seqStep))
                {
                    candidates |= 1 << i;
                }
            }

            boolean missed = false;

            for (short i = 0; i < this.sequences.length; ++i)
            {
                if ((candidates & 1 << i) != 0)
                {
                    short[][] steps = this.sequences[i];
                    if (this.seqStep < steps.length - 1)
                    {
                        short currentMove = steps[this.seqStep][0];
                        short followMove = steps[this.seqStep + 1][0];
                        short windowStart = steps[this.seqStep + 1][3];
                        short windowEnd = steps[this.seqStep + 1][4];
                        short requiredInput = steps[this.seqStep + 1][2];
                        short startAt = steps[this.seqStep + 1][5];
                        if (this.move == currentMove && this.stateTime >= windowStart && this.stateTime <= windowEnd && requiredInput == wantInput)
                        {
                            this.sequence = i;
                            this.nextMove = followMove;
                            this.nextAt = startAt;
                            this.seqStep += 1;
                            this.chainBroken = false;
                            return;
                        }

                        if (wantInput != -1)
                        {
                            missed = true;
                        }
                    }
                }
            }

            // A press that fits no candidate ends chaining for this move. chainBroken stays set
            // until resetSequence.
            if (missed)
            {
                this.chainBroken = true;
            }
        }
    }

    private void drawSelf(Graphics graphics)
    {
        // State -1, as left by reset, draws nothing.
        if (state == -1)
        {
            return;
        }

        int drawX = (pos[0] >> 8) - Game.cameraX;
        int drawY = (pos[1] >> 8) - Game.cameraY;

        if (Game.player1 != null && Game.player2 != null)
        {
            int player2X = (Game.player2.pos[0] >> 8) - Game.cameraX;
            int player1X = (Game.player1.pos[0] >> 8) - Game.cameraX;
            int distance = Math.abs(player2X - player1X);

            // Pull the fighters together when they stand too far apart for the screen.
            int excess = (distance + Game.spriteData[Game.fighterSlots[Game.selectedSlot]].partWidth(0) - Game.maxSpread) / 2;
            // Example: fighters 200 pixels apart with part width 40 and maxSpread 220 give excess
            // 10, so each moves 10 pixels (2560 units) toward the other. This changes positions
            // while drawing, and the second fighter's draw then finds excess 0.
            if (excess > 0)
            {
                if (player1X > player2X)
                {
                    Game.player1.pos[0] -= excess << 8;
                    Game.player2.pos[0] += excess << 8;
                }
                else
                {
                    Game.player1.pos[0] += excess << 8;
                    Game.player2.pos[0] -= excess << 8;
                }
            }
        }

        if (animId != -1)
        {
            anim.setPalette(variant, false);
            // The mirror flag 1 is used whenever dir is not 1.
            anim.draw(graphics, drawX, drawY, dir == 1 ? 0 : 1);
        }
    }

    /**
     * Leaving any get-up state from 21 to 26 starts the shared 3000 ms grabImmuneTime, and
     * canBeGrabbed refuses grabs while it runs. Leaving 28 with no queued move and no sequence
     * playingSequence clears the sequence data.
     */
    private void onStateExit(int oldState)
    {
        switch (oldState)
        {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                grabImmuneTime = 3000;
                break;
            case 28:
                if ((nextMove == -1) && !playingSequence)
                {
                    resetSequence();
                }
                break;
            default:
                break;
        }
    }

    public final boolean isAnimFinished()
    {
        return anim.ended;
    }

    /**
     * Copies the six box values for frameIndex from this type's frameBoxes row, starting at 6 *
     * frameIndex, and puts stance in rects[6], so rects needs 7 slots. Returns false and leaves
     * rects alone when the type has no table.
     */
    public final boolean fillHitboxes(int[] rects, int frameIndex)
    {
        if (Game.frameBoxes[typeId] != null)
        {
            int base = 6 * frameIndex;
            rects[0] = Game.frameBoxes[typeId][base + 0];
            rects[1] = Game.frameBoxes[typeId][base + 1];
            rects[2] = Game.frameBoxes[typeId][base + 2];
            rects[3] = Game.frameBoxes[typeId][base + 3];
            rects[4] = Game.frameBoxes[typeId][base + 4];
            rects[5] = Game.frameBoxes[typeId][base + 5];
            rects[6] = stance;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * rect receives top, left, right and bottom from offset on, plus a fifth value for kind 1.
     * boxIndex picks the (boxIndex+1)th box active now, and it must be below countBoxes(kind) or
     * the scan runs past the table. A box counts if the current anim time or the time one frame
     * earlier (not below 0) lies in its start to end, so boxes shorter than a frame still
     * register.
     */
    public final boolean getFrameBox(int kind, int boxIndex, int[] rect, int offset)
    {
        int x = pos[0] >> 8;
        int y = pos[1] >> 8;
        int found;

        switch (kind)
        {
            case 0:
                // Grab states use a fixed box 16 pixels wide and 96 tall standing on pos, and the
                // get-ups 21, 23, 24 and 26 a 32 by 32 box.
                if (state == 19 || state == 18)
                {
                    rect[offset + 0] = y - 96;
                    rect[offset + 1] = x - 8;
                    rect[offset + 2] = x + 8;
                    rect[offset + 3] = y;
                    return true;
                }

                if (state == 24 || state == 26 || state == 21 || state == 23)
                {
                    rect[offset + 0] = y - 32;
                    rect[offset + 1] = x - 16;
                    rect[offset + 2] = x + 16;
                    rect[offset + 3] = y;
                    return true;
                }

                if (state != 28)
                {
                    found = 0;

                    int i;
                    // stateBoxes rows are 6 values: start, end, top, left, right, bottom. They
                    // carry no kind field, so every row counts for kind 0.
                    for (i = 0; i < Game.stateBoxes[typeId][state].length; i += 6)
                    {
                        if (Game.stateBoxes[typeId][state][i + 0] <= anim.elapsed && Game.stateBoxes[typeId][state][i + 1] >= anim.elapsed
                             || Game.stateBoxes[typeId][state][i + 0] <= Math.max(0, anim.elapsed - Game.frameTime)
                             && Game.stateBoxes[typeId][state][i + 1] >= Math.max(0, anim.elapsed - Game.frameTime))
                        {
                            ++found;
                        }

                        if (found == boxIndex + 1)
                        {
                            break;
                        }
                    }

                    rect[offset + 0] = y + Game.stateBoxes[typeId][state][i + 2];

                    // When dir is not 1 the box is mirrored around x, with left and right negated
                    // and swapped so left stays the smaller. Example: left -10 and right 30 at x
                    // 100 give 90 to 130 at dir 1 and 70 to 110 otherwise.
                    if (dir == 1)
                    {
                        rect[offset + 1] = x + Game.stateBoxes[typeId][state][i + 3];
                        rect[offset + 2] = x + Game.stateBoxes[typeId][state][i + 4];
                    }
                    else
                    {
                        rect[offset + 2] = x - Game.stateBoxes[typeId][state][i + 3];
                        rect[offset + 1] = x - Game.stateBoxes[typeId][state][i + 4];
                    }

                    rect[offset + 3] = y + Game.stateBoxes[typeId][state][i + 5];
                    return true;
                }

                // In state 28, kind-0 boxes come from the move's box row moveFrames[typeId][move *
                // 4 + 1], which mixes kinds, so only rows whose [0] equals kind are counted.
                if (this.move != -1)
                {
                    found = 0;

                    int i;
                    // moveFrames box rows are 8 values: kind, start, end, top, left, right,
                    // bottom, and one more that kind 1 returns in rect[offset + 4].
                    for (i = 0; i < Game.moveFrames[typeId][move * 4 + 1].length; i += 8)
                    {
                        if (Game.moveFrames[typeId][move * 4 + 1][i] == kind && (Game.moveFrames[typeId][move * 4 + 1][i + 1] <= anim.elapsed && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= anim.elapsed
                             || Game.moveFrames[typeId][move * 4 + 1][i + 1] <= Math.max(0, anim.elapsed - Game.frameTime)
                             && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= Math.max(0, anim.elapsed - Game.frameTime)))
                        {
                            ++found;
                        }

                        if (found == boxIndex + 1)
                        {
                            break;
                        }
                    }

                    rect[offset + 0] = y + Game.moveFrames[typeId][move * 4 + 1][i + 3];
                    if (dir == 1)
                    {
                        rect[offset + 1] = x + Game.moveFrames[typeId][move * 4 + 1][i + 4];
                        rect[offset + 2] = x + Game.moveFrames[typeId][move * 4 + 1][i + 5];
                    }
                    else
                    {
                        rect[offset + 2] = x - Game.moveFrames[typeId][move * 4 + 1][i + 4];
                        rect[offset + 1] = x - Game.moveFrames[typeId][move * 4 + 1][i + 5];
                    }

                    rect[offset + 3] = y + Game.moveFrames[typeId][move * 4 + 1][i + 6];
                    return true;
                }
                // State 28 with no move gives false.
                break;
            case 1:
                // Kind-1 boxes exist only during an attack; every other state gives false.
                if (state != 28)
                {
                    return false;
                }

                if (this.move != -1)
                {
                    found = 0;

                    int i;
                    for (i = 0; i < Game.moveFrames[typeId][move * 4 + 1].length; i += 8)
                    {
                        if (Game.moveFrames[typeId][move * 4 + 1][i] == kind && (Game.moveFrames[typeId][move * 4 + 1][i + 1] <= anim.elapsed && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= anim.elapsed
                                     || Game.moveFrames[typeId][move * 4 + 1][i + 1] <= Math.max(0, anim.elapsed - Game.frameTime)
                                     && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= Math.max(0, anim.elapsed - Game.frameTime)))
                        {
                            ++found;
                        }

                        if (found == boxIndex + 1)
                        {
                            break;
                        }
                    }

                    if (this.dir > 0)
                    {
                        rect[offset + 0] = y + Game.moveFrames[typeId][move * 4 + 1][i + 3];
                        rect[offset + 1] = x + Game.moveFrames[typeId][move * 4 + 1][i + 4];
                        rect[offset + 2] = x + Game.moveFrames[typeId][move * 4 + 1][i + 5];
                    }
                    else
                    {
                        rect[offset + 0] = y + Game.moveFrames[typeId][move * 4 + 1][i + 3];
                        rect[offset + 1] = x - Game.moveFrames[typeId][move * 4 + 1][i + 5];
                        rect[offset + 2] = x - Game.moveFrames[typeId][move * 4 + 1][i + 4];
                    }

                    rect[offset + 3] = y + Game.moveFrames[typeId][move * 4 + 1][i + 6];
                    rect[offset + 4] = Game.moveFrames[typeId][move * 4 + 1][i + 7];
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Uses the same time test as getFrameBox, so the count it returns is the upper bound for
     * getFrameBox's boxIndex.
     */
    public final int countBoxes(int kind)
    {
        int count = 0;

        switch (kind)
        {
            case 0:
                if (state != 28)
                {
                    for (int i = 0; i < Game.stateBoxes[typeId][state].length; i += 6)
                    {
                        if (Game.stateBoxes[typeId][state][i + 0] <= anim.elapsed && Game.stateBoxes[typeId][state][i + 1] >= anim.elapsed || Game.stateBoxes[typeId][state][i + 0] <= Math.max(0, anim.elapsed - Game.frameTime) && Game.stateBoxes[typeId][state][i + 1] >= Math.max(0, anim.elapsed - Game.frameTime))
                        {
                            ++count;
                        }
                    }

                    return count;
                }

                for (int i = 0; i < Game.moveFrames[typeId][move * 4 + 1].length; i += 8)
                {
                    if (Game.moveFrames[typeId][move * 4 + 1][i] == kind && (Game.moveFrames[typeId][move * 4 + 1][i + 1] <= anim.elapsed && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= anim.elapsed || Game.moveFrames[typeId][move * 4 + 1][i + 1] <= Math.max(0, anim.elapsed - Game.frameTime) && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= Math.max(0, anim.elapsed - Game.frameTime)))
                    {
                        ++count;
                    }
                }
                return count;
            case 1:
                if (state == 28)
                {
                    for (int i = 0; i < Game.moveFrames[typeId][move * 4 + 1].length; i += 8)
                    {
                        if (Game.moveFrames[typeId][move * 4 + 1][i] == kind && (Game.moveFrames[typeId][move * 4 + 1][i + 1] <= anim.elapsed && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= anim.elapsed || Game.moveFrames[typeId][move * 4 + 1][i + 1] <= Math.max(0, anim.elapsed - Game.frameTime) && Game.moveFrames[typeId][move * 4 + 1][i + 2] >= Math.max(0, anim.elapsed - Game.frameTime)))
                        {
                            ++count;
                        }
                    }
                    return count;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * States 1 and 3 move at 24576 units (96 pixels in 8-bit fixed point), 1 along dir and 3
     * against it. Other states return false and leave out unchanged.
     */
    public final boolean getVelocity(int[] out, int offset)
    {
        switch (this.state)
        {
            case 1:
                out[offset + 0] = 24576 * dir;
                out[offset + 1] = 0;
                break;
            case 3:
                out[offset + 0] = -24576 * dir;
                out[offset + 1] = 0;
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * out[0] is horizontal and out[1] vertical. A stored hit is used once: a guarded one
     * (hitData[7] == 1) zeroes both values. Other hits push only when bit 256 is set or this
     * fighter is not grounded, and otherwise leave out unchanged. While knocked down or getting up
     * (states 20 to 26), vertical knock is divided by 8.
     */
    public final boolean getImpulse(int[] out, int offset)
    {
        boolean handled = false;
        int divisor = 1;
        if (isKnockedDown()) {
            divisor = 8;
        }

        if (this.hitData != null) {
            if (this.hitData[7] == 1) {
                out[offset + 1] = 0;
                out[offset + 0] = 0;
                this.hitData = null;
                handled = true;
            } else {
                if ((this.hitData[4] & 256) != 0 || !this.grounded) {
                    out[offset + 1] = (this.hitData[1] << 8) / divisor;
                    // The push runs opposite to dir: hit[0] 10 at dir 1 gives -2560. While the
                    // fighter is down, hit[1] -100 gives -25600 / 8 = -3200.
                    out[offset + 0] = -(this.hitData[0] << 8) * this.dir;
                }

                this.hitData = null;
                handled = true;
            }
        } else if (this.state == 6 && this.stateTime >= 50 && this.grounded) {
            if (this.jumpKind == 2) {
                out[offset + 0] = -87040 * this.dir;
            } else if (this.jumpKind == 1) {
                out[offset + 0] = 0;
            } else {
                out[offset + 0] = 87040 * this.dir;
            }

            out[offset + 1] = -640000;
            this.jumpKind = 0;
            this.grounded = false;
            handled = true;
        } else if (this.state == 17 && this.stateTime == 0) {
            out[offset + 0] = -256000 * this.dir;
            out[offset + 1] = 0;
            handled = true;
        }

        return handled;
    }

    /**
     * out[0] == -1 marks no motion. On the first call in state 28, the move's motion row
     * (moveFrames row move * 4 + 2) is copied unless its [0] is -1, and [3] is turned by dir.
     * States 2, 23 and 26 move along dir, and 4, 21 and 24 against it, at dashSpeed for the length
     * of the animation. States 11 to 15 write -1 and return false; 18 and 19 write -1 and return
     * true.
     */
    public final boolean getMotion(int[] out, int offset)
    {
        if (this.state != 19 && this.state != 18) {
            // out[2] is a duration, and for dashes and get-up rolls it is the whole animation
            // length.
            if (this.state == 28 && this.stateTime == 0 && Game.moveFrames[typeId][move * 4 + 2][0] != -1) {
                out[offset + 0] = Game.moveFrames[typeId][move * 4 + 2][0];
                out[offset + 1] = Game.moveFrames[typeId][move * 4 + 2][1];
                out[offset + 2] = Game.moveFrames[typeId][move * 4 + 2][2];
                out[offset + 4] = Game.moveFrames[typeId][move * 4 + 2][4];
                if (!this.reverseMotion) {
                    out[offset + 3] = this.dir * Game.moveFrames[typeId][move * 4 + 2][3];
                } else {
                    out[offset + 3] = -this.dir * Game.moveFrames[typeId][move * 4 + 2][3];
                    this.reverseMotion = false;
                }
                return true;
            }

            this.reverseMotion = false;
            if ((this.state != 2 && this.state != 26 && this.state != 23) || this.stateTime != 0) {
                if ((this.state != 4 && this.state != 24 && this.state != 21) || this.stateTime != 0) {
                    if (this.state == 15 || this.state == 13 || this.state == 11 || this.state == 12 || this.state == 14) {
                        out[offset + 0] = -1;
                        out[offset + 1] = 0;
                        out[offset + 2] = 0;
                        out[offset + 4] = 0;
                        out[offset + 3] = 0;
                    }

                    return false;
                }

                out[offset + 0] = 1;
                out[offset + 1] = 0;
                out[offset + 2] = anim.totalDuration(this.animId);
                out[offset + 4] = 0;
                out[offset + 3] = -this.dir * this.dashSpeed * 32 / 32;
            } else {
                out[offset + 0] = 1;
                out[offset + 1] = 0;
                out[offset + 2] = anim.totalDuration(this.animId);
                out[offset + 4] = 0;
                out[offset + 3] = this.dir * this.dashSpeed * 32 / 32;
            }
        } else {
            out[offset + 0] = -1;
        }

        return true;
    }

    /**
     * True when any of [0], [1], [4] or [6] differs from lastHit; [7] is saved but not compared.
     */
    private boolean differsFrom(int[] hit) {
        return this.lastHit[0] != hit[0] || this.lastHit[1] != hit[1] || this.lastHit[4] != hit[4] || this.lastHit[6] != hit[6];
    }

    /**
     * As read here, hit holds: [0] and [1] knock, [2] guard time added to guardStun, [3] wait
     * time, [4] flag bits, [5] damage, and [7], which this method writes as the guarded marker.
     * hitData keeps a reference to the caller's array, so writing [7] changes that array too. The
     * method always returns 0.
     */
    public final int applyHit(Fighter other, int[] hit, int[] hitPoint)
    {
        // A player in controlMode 1 who can guard guards every hit; a fighter who cannot guard
        // drops both wishes.
        if (!this.canGuard()) {
            this.wantsStandGuard = this.wantsCrouchGuard = false;
        } else if (!this.cpuControlled && !this.dead && controlMode == 1) {
            this.wantsStandGuard = this.wantsCrouchGuard = true;
        }

        boolean atEdge = Game.isAtEdge(this);
        // Any hit in matchMode 3 restarts both fighters' idle time, which updateAutoPlay counts.
        if (Game.matchMode == 3) {
            this.idleTime = 0;
            other.idleTime = 0;
        }

        // In states 9 and 10 a new hit is ignored unless it is a grab or has bit 64 without bit
        // 256.
        if (this.differsFrom(hit) && (this.state == 9 || this.state == 10) && (hit[4] & 512) == 0 && ((hit[4] & 64) == 0 || (hit[4] & 256) != 0)) {
            return 0;
        }

        // Bit 512 is a grab. It links the pair, with this fighter in 19 and the other in 18, and
        // starts the shared 3000 ms grabImmuneTime. The grab is ignored when canBeGrabbed fails.
        if ((hit[4] & 512) != 0) {
            if (!this.canBeGrabbed()) {
                return 0;
            }

            grabImmuneTime = 3000;
            this.setState(19);
            other.setState(18);
            this.grabbedBy = other;
            other.grabbed = this;
            return 0;
        }
        // differsFrom compares [0], [1], [4] and [6] with the last hit taken, so a hit seen on
        // consecutive frames counts once. wantsStandGuard guards hits without bit 4.
        // wantsCrouchGuard guards hits without bit 2, and only while the attacker is grounded.
        if (this.differsFrom(hit) && this.wantsStandGuard && (hit[4] & 4) == 0 || this.differsFrom(hit) && this.wantsCrouchGuard && (hit[4] & 2) == 0 && other.grounded) {
            Game.applyHitEffect(1, hitPoint, 0, hit, this.dir);
            this.saveHit(hit);
            this.hitData = hit;
            this.hitData[7] = 1;
            // guardStun stacks over guarded hits up to 400 ms: 250 and then 250 give 400.
            this.guardStun += hit[2];
            if (this.guardStun > 400) {
                this.guardStun = 400;
            }

            // A crouching guard shows 17 only against hits with bit 4; every other guarded hit
            // shows 16.
            if (this.wantsCrouchGuard && (hit[4] & 4) != 0) {
                this.setState(17);
            } else {
                this.setState(16);
            }

            // Both fighters freeze 100 ms for a bit-64 hit and 50 ms otherwise, and the defender
            // slides 4 or 2 pixels against its dir.
            int stunAmount = (hit[4] & 64) != 0 ? 100 : 50;
            other.hitStop = stunAmount;
            this.hitStop = stunAmount;
            int pushAmount = (hit[4] & 64) != 0 ? 1024 : 512;
            this.knockDistance = -this.dir * pushAmount;
            this.pushDistance = this.knockDistance;
        } else if (this.differsFrom(hit) && (this.flags & 1) == 0) {
            this.saveHit(hit);
            this.hitData = hit;
            this.hitData[7] = 0;
            this.hitStun = hit[3];
            this.applyDamage();
            Game.onHitTaken(this);
            // Score: +30 when the attacker is airborne, plus one grade: 100 for the slot-16 move,
            // 30 for bit 4, and for bit 16 or bit 8, 20 or 15 with bit 32 and 50 with bit 64.
            if (!other.grounded) {
                other.score += 30;
            }

            if (other.move == Game.buttonMoves[typeId][64]) {
                other.score += 100;
            } else if ((hit[4] & 512) != 0) {
                other.score += 100;
            } else if ((hit[4] & 4) != 0) {
                other.score += 30;
            } else if ((hit[4] & 16) != 0) {
                if ((hit[4] & 32) != 0) {
                    other.score += 20;
                } else if ((hit[4] & 64) != 0) {
                    other.score += 50;
                }
            } else if ((hit[4] & 8) != 0) {
                if ((hit[4] & 32) != 0) {
                    other.score += 15;
                } else if ((hit[4] & 64) != 0) {
                    other.score += 50;
                }
            }

            int stunAmount = (hit[4] & 64) != 0 ? 100 : 50;
            other.hitStop = stunAmount;
            this.hitStop = stunAmount;
            boolean launched = false;
            // A grounded fighter on its feet with health left and Game.isAtEdge false gets a
            // ground reaction chosen by bits 4, 2 and 1: states 12, 13 and 14, otherwise 11. Bit
            // 256, isAtEdge, a KO or a hit while knocked down sends the fighter into 15 instead.
            if (this.grounded && (hit[4] & 256) == 0 && !atEdge && this.health > 0 && !this.isKnockedDown()) {
                if ((this.hitData[4] & 4) != 0) {
                    this.setState(12);
                } else if ((this.hitData[4] & 2) != 0) {
                    this.setState(13);
                } else if ((this.hitData[4] & 1) != 0) {
                    this.setState(14);
                } else {
                    this.setState(11);
                }
            } else {
                this.setState(15);
                launched = true;
            }

            // The slide against dir is 1638 units (6.4 pixels), or 3276 with bit 64, and update
            // drains it over the following frames.
            int knockAmount = (hit[4] & 64) != 0 ? 3276 : 1638;
            // During state 15, knockDistance keeps growing by 1638 or 3276 per hit until
            // resetCombo zeroes it.
            if (launched) {
                this.knockDistance = this.knockDistance - this.dir * knockAmount;
            } else {
                this.knockDistance = -this.dir * knockAmount;
            }

            this.pushDistance = this.knockDistance;
            Game.applyHitEffect(2, hitPoint, 0, hit, this.dir);
            // Bits 128 or 256 add a screen shake and a second effect.
            if ((this.hitData[4] & 384) != 0) {
                Game.shakeScreen();
                Game.applyHitEffect(3, hitPoint, 0, hit, this.dir);
            }
        }

        return 0;
    }

    /**
     * Only a grounded fighter outside states 5, 17 and 20 to 26, with grabImmuneTime at 0, can be
     * grabbed.
     */
    private boolean canBeGrabbed() {
        return this.grounded && grabImmuneTime == 0 && this.state != 5 && this.state != 17 && this.state != 20 && this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24 && this.state != 25 && this.state != 26;
    }

    private boolean isKnockedDown() {
        return this.state == 20 || this.state == 21 || this.state == 22 || this.state == 23 || this.state == 24 || this.state == 25 || this.state == 26;
    }

    /**
     * The loop runs combo - 1 times, and combo is raised only when setState runs after this call,
     * so with combo 0 or 1 the full damage applies. Example: hit[5] 10 with combo 3 goes 2560,
     * 2450, 2344, and health drops by 9. Health is not clamped here.
     */
    private void applyDamage() {
        int amount = this.hitData[5] << 8;

        // Each further hit in a combo deals about 96% of the previous one.
        for (int i = 1; i < this.combo; ++i) {
            amount = (int)(amount * 245L >> 8);
        }

        this.health -= amount >> 8;
    }

    private void saveHit(int[] hit) {
        this.lastHit[0] = hit[0];
        this.lastHit[1] = hit[1];
        this.lastHit[4] = hit[4];
        this.lastHit[6] = hit[6];
        this.lastHit[7] = hit[7];
    }

    /**
     * combo counts the hits this fighter took, so strings of two or more bank 30 per hit into the
     * score of the opponent who landed them (combo 4 adds 120) before zeroing. knockDistance is
     * reset here too, ending the build-up from state 15 hits.
     */
    private void resetCombo() {
        if (this.combo > 1) {
            this.opponent().score += 30 * this.combo;
        }

        this.knockDistance = 0;
        this.airHits = 0;
        this.combo = 0;
    }

    /**
     * Maps outside signals onto the one-tick flag bits: 2 and 4 set bit 2, and 8 sets the landing
     * bit 1 that tick reads in states 7, 15 and 28. Other values are ignored.
     */
    public final void addFlag(int flag)
    {
        switch (flag)
        {
            case 2:
            case 4:
                flags |= 2;
                return;
            case 8:
                flags |= 1;
                return;
            default:
                return;
        }
    }

    /**
     * Uses a fixed text when no type is set, as after reset.
     */
    public final String toString()
    {
        if (typeId >= 0)
        {
            return Game.fighterName(typeId);
        }
        return "ErrMac";
    }

    /**
     * Returns 0 before the move's window (moveWindows +0), 2 after it (+1) and 1 inside it, with
     * both ends inclusive. Returns -1 when there is no move.
     */
    private int movePhase() {
        if (this.move == -1) {
            return -1;
        }
        int base = this.move * 4;
        if (this.stateTime < this.moveWindows[base + 0]) {
            return 0;
        }
        if (this.stateTime > this.moveWindows[base + 1]) {
            return 2;
        }
        return 1;
    }

    /**
     * Time left to the next boundary of the move: the window start in phase 0, the window end in
     * phase 1, the animation end in phase 2. Example: a window of 100 to 200 at stateTime 150
     * gives 50. The AI passes the opponent's value to pickMoveStartingBefore to find a move that
     * starts sooner.
     */
    private int remainingTime() {
        int range;
        if ((range = this.movePhase()) == -1) {
            return -1;
        }
        int base = this.move * 4;
        int start = this.moveWindows[base + 0];
        int end = this.moveWindows[base + 1];
        int total = this.anim.totalDuration(this.animId);
        if (range == 0) {
            return start - this.stateTime;
        }
        if (range == 1) {
            return end - this.stateTime;
        }
        return total - this.stateTime;
    }

    private int currentMoveFlags() {
        if (this.move == -1) {
            return -1;
        }
        return this.flagsOf(this.move);
    }

    /**
     * Fourth value of the move's moveWindows row; the AI tests bits 513 and 64 in it.
     */
    private int flagsOf(int moveId) {
        return this.moveWindows[moveId * 4 + 3];
    }

    private int startOf(int moveId) {
        return this.moveWindows[moveId * 4 + 0];
    }

    /**
     * Keeps the aiMoveMask moves whose start comes before limit. In states 9 and 10 only the
     * slot-16 move (buttonMoves index 64) remains. A fighter that is not grounded always gets the
     * slot-15 move (index 60), and a grounded one never does.
     */
    private int pickMoveStartingBefore(int limit) {
        long mask = 0L;
        int moveCount = Game.moveFrames[this.typeId].length / 4;

        for (int i = 0; i < moveCount; ++i) {
            if ((this.aiMoveMask & 1L << i) != 0L && this.startOf(i) < limit) {
                mask |= 1 << i;
            }
        }

        if (this.state == 10 || this.state == 9) {
            mask &= 1 << Game.buttonMoves[this.typeId][64];
        }

        long choice = this.grounded ? mask & ~(1 << Game.buttonMoves[this.typeId][60]) : 1 << Game.buttonMoves[this.typeId][60];
        return Game.randomBitIndex(choice);
    }

    /**
     * Like pickMoveStartingBefore without the timing test: any allowed move, narrowed the same way
     * for states 9 and 10 and for a fighter off the ground.
     */
    private int pickFreeMove() {
        long mask = this.aiMoveMask;
        if (this.state == 10 || this.state == 9) {
            mask &= 1 << Game.buttonMoves[this.typeId][64];
        }

        long choice = this.grounded ? mask & ~(1 << Game.buttonMoves[this.typeId][60]) : 1 << Game.buttonMoves[this.typeId][60];
        return Game.randomBitIndex(choice);
    }

    /**
     * Any fighter other than player1 gets player1.
     */
    private Fighter opponent() {
        if (this == Game.player1) {
            return Game.player2;
        }
        return Game.player1;
    }

    /**
     * States 0, 3, 5, 16 and 17 can always guard, and the get-ups 21 to 26 only after 200 ms;
     * state 20 and every other state cannot.
     */
    public final boolean canGuard() {
        return this.state == 0 || this.state == 16 || this.state == 5 || this.state == 17 || this.state == 3 || (this.state == 24 || this.state == 25 || this.state == 26 || this.state == 21 || this.state == 22 || this.state == 23) && this.stateTime > 200;
    }

    /**
     * cpuControlled must be true, so this runs only for an active fighter that is cpuControlled
     * and not visible. updateAutoPlay sets both of those together when Game.dummyAction is 8.
     */
    private void updateOpponentAI()
    {
        if (this.active && this.cpuControlled && (!this.cpuControlled || !this.visible))
        {
            this.aiTimer += Game.frameTime;
            // Example: aggressionBase 2 gives 6, and the additions below can raise it to at most
            // 10.
            this.aggression = Game.aggressionBase * 3;
            // repeatTimer is static and counted down only here, so the player's repeat streak
            // fades on the CPU's clock.
            repeatTimer -= Game.frameTime;

            if (repeatTimer > 0)
            {
                // Repeats of input 6, 7 or 8 beyond five raise aggression while repeatTimer lasts:
                // buttonRepeats 8 adds 3. The total is capped at 10 below.
                this.aggression += 0 >= buttonRepeats - 5 ? 0 : buttonRepeats - 5;
            }

            if (Game.matchMode == 1)
            {
                this.aggression += Game.arcadeAggression;
            }
            else if (Game.matchMode == 2)
            {
                this.aggression += Game.storyAggression;
            }

            if (this.aggression > 10)
            {
                this.aggression = 10;
            }

            Fighter opp = this.opponent();
            // The CPU leaves guard states as soon as guardStun has run out, without the wait for a
            // cleared guard wish that tick applies.
            if (this.state == 16 && this.stateTime >= this.guardStun)
            {
                this.setState(0);
            }
            else if (this.state == 17 && this.stateTime >= this.guardStun)
            {
                this.setState(5);
            }

            // A pending answer fires on the first actionable frame with a move that starts before
            // the opponent's current phase ends; the flag clears whether or not such a move was
            // found.
            if (this.isActionable() && this.move == -1 && this.aiPlan == -1 && this.pendingAttack)
            {
                int best;
                if ((best = this.pickMoveStartingBefore(opp.remainingTime())) != -1)
                {
                    this.move = (short)best;
                    this.setState(28);
                }

                this.aiPlan = -1;
                this.pendingAttack = false;
            }

            // A plan older than 3000 ms is dropped, so a step whose condition never comes true
            // cannot hold the CPU.
            if (this.aiTimer > 3000)
            {
                this.aiPlan = -1;
                this.aiStep = 0;
                this.aiTimer = 0;
            }

            if (this.isActionable() && this.move == -1 && this.aiPlan == -1 && !this.pendingAttack)
            {
                if (opp.state == 20)
                {
                    // The (nextInt() & Integer.MAX_VALUE) % n form gives 0 to n - 1. Here it picks
                    // from aiPlans[0].
                    this.aiPlan = aiPlans[0][(Game.random.nextInt() & Integer.MAX_VALUE) % aiPlans[0].length];
                }
                else if (opp.state == 15)
                {
                    // With aggression a, plan 9 is chosen with chance 1 in a + 1, otherwise plan
                    // 6. The general draw gives 0 to 12, so plans 13 to 15 come only from the
                    // reads below.
                    this.aiPlan = (Game.random.nextInt() & Integer.MAX_VALUE) % (this.aggression + 1) == 0 ? 9 : 6;
                }
                else
                {
                    this.aiPlan = (Game.random.nextInt() & Integer.MAX_VALUE) % 13;
                }

                // reactTime ranges from 300 - 30a to 1000 - 100a: a of 0 gives 300 to 1000 ms, a
                // of 5 gives 150 to 500, and a of 10 gives exactly 0.
                this.reactTime = 300 - this.aggression * 30 + (Game.random.nextInt() & Integer.MAX_VALUE) % (700 - 70 * this.aggression + 1);
                // feint is a + random(0 to 10 - a) > 9: certain at a 10, one chance in 11 at a 0.
                this.feint = this.aggression + (Game.random.nextInt() & Integer.MAX_VALUE) % (10 - this.aggression + 1) > 9;
                this.aiStep = 0;
                this.aiTimer = 0;
            }

            // Each guard wish is drawn again every frame as a + random(0 to 10 - a) > 6: always
            // true from a 7, four chances in 11 at a 0.
            this.wantsStandGuard = this.aggression + (Game.random.nextInt() & Integer.MAX_VALUE) % (10 - this.aggression + 1) > 6;
            this.wantsCrouchGuard = this.aggression + (Game.random.nextInt() & Integer.MAX_VALUE) % (10 - this.aggression + 1) > 6;
            if (this.feint && this.canGuard())
            {
                this.wantsStandGuard = true;
                this.wantsCrouchGuard = true;
            }

            int oppRange;
            // With feint set the CPU reads the opponent's attack phase. Before the window it
            // strikes at once if a move starts in time against a grounded opponent, else picks
            // plan 13 for flag bits 513, plan 14 for bit 64, or a pending attack. Inside the
            // window it picks plan 15 against an airborne opponent, else the same flag tests.
            // After the window it sets a pending attack.
            if (this.feint && this.isActionable() && this.grounded && (oppRange = opp.movePhase()) != -1)
            {
                int best = this.pickMoveStartingBefore(opp.remainingTime());
                int oppFlags = opp.currentMoveFlags();
                if (oppRange == 0)
                {
                    if (best == -1)
                    {
                        if (opp.grounded)
                        {
                            if ((oppFlags & 513) != 0)
                            {
                                this.aiPlan = 13;
                                this.aiStep = 0;
                            }
                            else if ((oppFlags & 64) != 0)
                            {
                                this.aiPlan = 14;
                                this.aiStep = 0;
                            }
                            else
                            {
                                this.pendingAttack = true;
                            }
                        }
                        else
                        {
                            this.pendingAttack = true;
                        }
                    }
                    else if (opp.grounded)
                    {
                        this.aiPlan = -1;
                        this.move = (short)best;
                        this.setState(28);
                    }
                    else
                    {
                        this.pendingAttack = true;
                    }
                }
                else if (oppRange == 1)
                {
                    if (!opp.grounded)
                    {
                        this.aiPlan = 15;
                        this.aiStep = 0;
                    }
                    else if ((oppFlags & 513) != 0)
                    {
                        this.aiPlan = 13;
                        this.aiStep = 0;
                    }
                    else if ((oppFlags & 64) != 0)
                    {
                        this.aiPlan = 14;
                        this.aiStep = 0;
                    }
                    else
                    {
                        this.pendingAttack = true;
                    }
                }
                else if (oppRange == 2)
                {
                    this.pendingAttack = true;
                }
            }

            // go gates the first step of most plans: actionable, grounded and past reactTime in
            // the current state.
            boolean go = this.isActionable() && this.grounded && this.stateTime >= this.reactTime;
            switch (this.aiPlan)
            {
                // Plan 0: state 2, then moveTable[0] after 150 ms or at the animation end.
                case 0:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(2);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.state == 2 && (this.isAnimFinished() || this.stateTime > 150))
                            {
                                this.move = this.moveTable[0];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 1: a jump with jumpKind 0, along dir.
                case 1:
                    if (this.aiStep == 0 && go)
                    {
                        this.jumpKind = 0;
                        this.setState(6);
                        this.aiPlan = -1;
                    }
                    break;
                // Plan 2: a jump, then a coin flip picks step 2 (moveTable[2] after 100 ms of
                // state 6) or step 3 (the same after 100 ms of state 7).
                case 2:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.jumpKind = 0;
                                this.setState(6);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if ((Game.random.nextInt() & Integer.MAX_VALUE) % 2 == 0)
                            {
                                ++this.aiStep;
                            }
                            else
                            {
                                this.aiStep += 2;
                            }
                            break;
                        case 2:
                            if (this.state == 6 && this.stateTime > 100)
                            {
                                this.move = this.moveTable[2];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        case 3:
                            if (this.state == 7 && this.stateTime > 100)
                            {
                                this.move = this.moveTable[2];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 3: walk in state 1 for reactTime, jump with whatever jumpKind is left, then
                // attack in the air as plan 2 does.
                case 3:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(1);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.state == 1 && this.stateTime > this.reactTime)
                            {
                                this.setState(6);
                                ++this.aiStep;
                            }
                            break;
                        case 2:
                            if ((Game.random.nextInt() & Integer.MAX_VALUE) % 2 == 0)
                            {
                                ++this.aiStep;
                            }
                            else
                            {
                                this.aiStep += 2;
                            }
                            break;
                        case 3:
                            if (this.state == 6 && this.stateTime > 100)
                            {
                                this.move = this.moveTable[2];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        case 4:
                            if (this.state == 7 && this.stateTime > 100)
                            {
                                this.move = this.moveTable[2];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 4: a jump with a random jumpKind from 0 to 2.
                case 4:
                    if (this.aiStep == 0 && go)
                    {
                        this.jumpKind = (Game.random.nextInt() & Integer.MAX_VALUE) % 3;
                        this.setState(6);
                        this.aiPlan = -1;
                    }
                    break;
                // Plan 5: enter 9 and, once tick has moved on to 10, attack with the slot-16 move.
                case 5:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(9);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.state == 10)
                            {
                                this.move = (short)Game.buttonMoves[this.typeId][64];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 6: state 2, then a random sequence capped at 99, 3 or 5 steps, starting
                // after 90 ms (step 1) or at the animation end (step 2); step 3 waits until
                // resetSequence clears playingSequence.
                case 6:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(2);
                                this.aiStep = 1 + (Game.random.nextInt() & Integer.MAX_VALUE) % 2;
                            }
                            break;
                        case 1:
                            if (this.stateTime >= 90)
                            {
                                this.playingSequence = true;
                                this.sequence = (short)((Game.random.nextInt() & Integer.MAX_VALUE) % this.sequences.length);

                                switch ((Game.random.nextInt() & Integer.MAX_VALUE) % 3)
                                {
                                    case 0:
                                        this.maxStep = 99;
                                        break;
                                    case 1:
                                        this.maxStep = 3;
                                        break;
                                    case 2:
                                        this.maxStep = 5;
                                        break;
                                    default:
                                        break;
                                }

                                this.aiStep = 3;
                            }
                            break;
                        case 2:
                            if (this.isAnimFinished())
                            {
                                this.playingSequence = true;
                                this.sequence = (short)((Game.random.nextInt() & Integer.MAX_VALUE) % this.sequences.length);

                                switch ((Game.random.nextInt() & Integer.MAX_VALUE) % 3)
                                {
                                    case 0:
                                        this.maxStep = 99;
                                        break;
                                    case 1:
                                        this.maxStep = 3;
                                        break;
                                    case 2:
                                        this.maxStep = 5;
                                        break;
                                    default:
                                        break;
                                }

                                this.aiStep = 3;
                            }
                            break;
                        case 3:
                            if (!this.playingSequence)
                            {
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 7: play the last sequence without a cap.
                case 7:
                    if (this.aiStep == 0 && go && this.isActionable())
                    {
                        this.playingSequence = true;
                        this.sequence = (short)(this.sequences.length - 1);
                        this.maxStep = 99;
                        this.aiPlan = -1;
                    }
                    break;
                // Plan 8: attack with moveTable[4].
                case 8:
                    if (this.aiStep == 0 && go)
                    {
                        this.move = this.moveTable[4];
                        this.setState(28);
                        this.aiPlan = -1;
                    }
                    break;
                // Plan 9: state 2, then any allowed move after 80 ms plus reactTime or at the
                // animation end; a coin flip then repeats the plan or ends it.
                case 9:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(2);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.stateTime > 80 + this.reactTime || this.isAnimFinished())
                            {
                                this.move = (short)this.pickFreeMove();
                                this.setState(28);
                                ++this.aiStep;
                            }
                            break;
                        case 2:
                            if ((Game.random.nextInt() & Integer.MAX_VALUE) % 2 == 0)
                            {
                                this.aiStep = 0;
                            }
                            else
                            {
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 10: state 4, then any allowed move after 150 ms or at the animation end.
                case 10:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(4);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.stateTime > 150 || this.isAnimFinished())
                            {
                                this.move = (short)this.pickFreeMove();
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 11: state 5 for 200 ms, then moveTable[1].
                case 11:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                this.setState(5);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (this.state == 5 && this.stateTime > 200)
                            {
                                this.move = this.moveTable[1];
                                this.setState(28);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 12: walk in state 1 or 3, picked by a coin flip, for 500 ms, then back to
                // 0.
                case 12:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (go)
                            {
                                if ((Game.random.nextInt() & Integer.MAX_VALUE) % 2 == 0)
                                {
                                    this.setState(1);
                                    ++this.aiStep;
                                }
                                else
                                {
                                    this.setState(3);
                                    ++this.aiStep;
                                }
                            }
                            break;
                        case 1:
                            if (this.stateTime > 500)
                            {
                                this.setState(0);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plans 13 to 15 answer an opponent attack and skip the go test. Plan 13 enters 5,
                // waits until the opponent's move is past its window or gone, then strikes with a
                // move that starts in time.
                case 13:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (this.isActionable())
                            {
                                this.setState(5);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (opp.movePhase() != 0 && opp.movePhase() != 1)
                            {
                                ++this.aiStep;
                            }
                            break;
                        case 2:
                            int best;
                            if ((best = this.pickMoveStartingBefore(opp.remainingTime())) != -1)
                            {
                                this.move = (short)best;
                                this.setState(28);
                            }

                            this.aiPlan = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 14 enters 9 and, once the opponent's move is past its window, hands over to
                // the pending attack.
                case 14:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (this.isActionable())
                            {
                                this.setState(9);
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (opp.movePhase() == 2)
                            {
                                this.pendingAttack = true;
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Plan 15 enters 3 with a pending attack, and returns to 0 once the opponent's
                // move is past its window or gone.
                case 15:
                    switch (this.aiStep)
                    {
                        case 0:
                            if (this.isActionable())
                            {
                                this.setState(3);
                                this.pendingAttack = true;
                                ++this.aiStep;
                            }
                            break;
                        case 1:
                            if (opp.movePhase() != 0 && opp.movePhase() != 1)
                            {
                                this.setState(0);
                                this.aiPlan = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            int stepCap;
            // Lower aggression caps sequences shorter: below 2 allows 1 step, below 4 two, below 6
            // three, below 8 four. maxStep is only lowered here, so the cap holds until
            // resetSequence or plan 6 or 7 sets it again.
            if ((stepCap = this.aggression < 2 ? 1 : (this.aggression < 4 ? 2 : (this.aggression < 6 ? 3 : (this.aggression < 8 ? 4 : 99)))) < this.maxStep)
            {
                this.maxStep = (short)stepCap;
            }

            switch (this.state)
            {
                case 11:
                case 12:
                case 13:
                case 14:
                    this.aiPlan = -1;
                    break;
                // While launched, the CPU re-arms recovery every frame, so its 300 ms timer never
                // runs out. Above 8 it picks kind 2 (state 26), above 2 kind 1 (state 25); at 2 or
                // less recovery stays 0 and the fighter lands in 20.
                case 15:
                    this.aiPlan = -1;
                    if (this.health > 0)
                    {
                        if (this.aggression > 8)
                        {
                            this.recovery = 2;
                            this.recoveryTimer = 300;
                            this.recoveryKind = 2;
                        }
                        else if (this.aggression > 5)
                        {
                            this.recovery = 2;
                            this.recoveryTimer = 300;
                            this.recoveryKind = 1;
                        }
                        else if (this.aggression > 2)
                        {
                            this.recovery = 2;
                            this.recoveryTimer = 300;
                            this.recoveryKind = 1;
                        }
                    }
                    break;
                case 16:
                case 17:
                    this.aiPlan = -1;
                    break;
                case 20:
                    if (this.isAnimFinished())
                    {
                        // A CPU with health left gets up with 22 as soon as the down animation
                        // ends.
                        if (this.health > 0)
                        {
                            this.aiPlan = -1;
                            this.setState(22);
                            return;
                        }
                        // With no health the fighter stays in 20, and resetCombo banks the combo
                        // bonus for the opponent.
                        this.resetCombo();
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // When the AI does not run, a dead fighter drops its plan and both guard wishes.
        if (this.dead)
        {
            this.aiPlan = -1;
            this.aiStep = 0;
            this.wantsStandGuard = false;
            this.wantsCrouchGuard = false;
        }
    }

    /**
     * Drives a dummy from Game.dummyAction and Game.dummyGuard. It runs last in tick, so its wish
     * flags override earlier ones. Health refills to 100 once idleTime passes 2000.
     */
    private void updateAutoPlay() {
        if (!this.aiEnabled) {
            return;
        }

        this.idleTime += Game.frameTime;
        // With frameTime 20, idleTime passes 2000 after just over 100 frames without a hit. From
        // then on health refills every frame and guards are dropped, until applyHit resets
        // idleTime in matchMode 3.
        if (this.idleTime > 2000) {
            this.health = 100;
            if (this.state == 16 || this.state == 17) {
                this.setState(0);
            }

            this.wantsStandGuard = false;
            this.wantsCrouchGuard = false;
        } else if (this.canGuard() && Game.dummyGuard == 1) {
            this.wantsStandGuard = true;
            this.wantsCrouchGuard = true;
        }

        // dummyGuard 0 never guards, 2 guards whenever attackable, and 1 guards while attackable
        // and not idle.
        switch (Game.dummyGuard) {
            case 0:
                this.wantsStandGuard = false;
                this.wantsCrouchGuard = false;
                break;
            case 2:
                if (this.canGuard()) {
                    this.wantsStandGuard = true;
                    this.wantsCrouchGuard = true;
                } else {
                    this.wantsStandGuard = false;
                    this.wantsCrouchGuard = false;
                }
                break;
            default:
                break;
        }

        // dummyAction 8 hands the fighter to updateOpponentAI from the next tick, which needs
        // cpuControlled set and visible cleared; any other value gives control back.
        if (Game.dummyAction == 8) {
            this.cpuControlled = true;
            this.visible = false;
        } else {
            this.cpuControlled = false;
            this.visible = true;
        }

        // In state 0 the dummy waits 1000 ms, then acts: 1 enters 5; 2, 3 and 4 jump with jumpKind
        // 1, 0 and 2; 5 uses moveTable[4]; 6 and 7 use the fixed moves 1 and 3; 9 uses
        // moveTable[0].
        switch (this.state) {
            case 0:
                if (this.stateTime < 1000) {
                    return;
                }

                switch (Game.dummyAction) {
                    case 1:
                        this.setState(5);
                        return;
                    case 2:
                        this.jumpKind = 1;
                        this.setState(6);
                        return;
                    case 3:
                        this.jumpKind = 0;
                        this.setState(6);
                        return;
                    case 4:
                        this.jumpKind = 2;
                        this.setState(6);
                        return;
                    case 5:
                        this.move = this.moveTable[4];
                        this.setState(28);
                        return;
                    case 6:
                        this.move = 1;
                        this.setState(28);
                        return;
                    case 7:
                        this.move = 3;
                        this.setState(28);
                        return;
                    case 9:
                        this.move = this.moveTable[0];
                        this.setState(28);
                        return;
                    default:
                        return;
                }
            case 5:
                // The dummy leaves 5 at once unless its action keeps it there.
                if (Game.dummyAction != 1 && Game.dummyAction != 8) {
                    this.setState(0);
                }
                return;
            case 15:
                // dummyRecovery forces the recovery: 0 none; 1, 2 and 3 kinds 2, 0 and 1 (states
                // 26, 24 and 25); 4 picks one of these at random.
                switch (Game.dummyRecovery) {
                    case 0:
                        this.recovery = 1;
                        return;
                    case 1:
                        this.recovery = 2;
                        this.recoveryTimer = 300;
                        this.recoveryKind = 2;
                        return;
                    case 2:
                        this.recovery = 2;
                        this.recoveryTimer = 300;
                        this.recoveryKind = 0;
                        return;
                    case 3:
                        this.recovery = 2;
                        this.recoveryTimer = 300;
                        this.recoveryKind = 1;
                        return;
                    case 4:
                        // Case 4 draws again on every frame in state 15. updateAutoPlay runs
                        // before tick's state switch, so the draw made on the landing frame
                        // decides, and the 300 ms timer that is set again each frame never runs
                        // out.
                        switch ((Game.random.nextInt() & Integer.MAX_VALUE) % 4) {
                            case 0:
                                this.recovery = 1;
                                return;
                            case 1:
                                this.recovery = 2;
                                this.recoveryTimer = 300;
                                this.recoveryKind = 2;
                                return;
                            case 2:
                                this.recovery = 2;
                                this.recoveryTimer = 300;
                                this.recoveryKind = 0;
                                return;
                            case 3:
                                this.recovery = 2;
                                this.recoveryTimer = 300;
                                this.recoveryKind = 1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // A grabbed dummy never guards.
            case 19:
                this.wantsStandGuard = false;
                this.wantsCrouchGuard = false;
                return;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (this.canGuard() && Game.dummyGuard == 1) {
                    this.wantsStandGuard = true;
                    this.wantsCrouchGuard = true;
                }
                return;
            default:
                return;
        }
    }
}
