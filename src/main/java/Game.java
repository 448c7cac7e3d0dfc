import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas, the main loop and the top-level states. getState returns the value last
 * passed to setState: 20 title, 50 menus (GameScreens), 60 fight, 70 before or between fights, 80
 * back to the main menu, 90 name entry, 100 exit, 130 reset saved data. Everything is static but
 * the MIDP callbacks, so the game survives a pause and startApp.
 */
public final class Game extends Canvas implements Runnable {
    static MIDlet midlet;
    static Display display;
    static Game instance;
    /** Set while the title waits for a key; a key acts as a tap in the middle of the screen. */
    static Game titleHandler;
    static Random random;
    static int screenWidth, screenHeight;
    /** Milliseconds of game time per update; the fight runs in fixed steps of FRAME. */
    static int frameTime = 50, frameDelta, tickCounter;
    static final int FRAME = 50;
    static int pauseDepth;
    static int settingsValue;
    private static boolean running;
    private static GameLoop loop;
    private static int state, enteredState = -1;
    private static boolean shown;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static Image shade;
    private static int shadeColor;

    // Key state: one bit per key. Digits 0-9 are bits 0-9, * 10, # 11, left soft 12, right soft
    // 13, fire 14, left 15, right 16, up 17, down 18 and clear 19. Key 5 held with nothing else
    // gives held 32, so isHeld(16416L, 16416L) is true.
    private static final Object keyLock = new Object();
    private static long keysDown, pressLatch, releaseLatch, repeatLatch;
    private static long pressed, released, repeated, held;
    private static int holdTime;
    static long lastPressed, lastReleased, lastRepeated;
    static boolean resumed, talkKeyPressed, inputLocked, hasDigitKeys, codeEntered;
    static int inputMode, enteredCodes;
    private static final StringBuffer typed = new StringBuffer();

    // Flow and options.
    static int gameMode = -1, themeIndex, dummyActionIndex, dummyGuardIndex, dummyRecoveryIndex;
    static int dummyAction, dummyGuard, dummyRecovery;
    static boolean trainingMode, pauseRequested, shopUnvisited;
    static int arcadeWins, beatenSlots, storyRung, chosenPalette;
    static int arcadeScore, storyScore;
    private static boolean soundOn = true;

    // Progress: the G wallet, flags (0 story done, 1 shop open), the unlocked fighters,
    // mode bits (bit 1 unlocks everything) and the owned costume palettes per fighter.
    private static int wallet, flagBits, unlockedBits = 0x7f, modeBits;
    private static final byte[] owned = new byte[8];

    // Fight.
    static Fighter player1, player2;
    static SpriteData[] spriteData = new SpriteData[8];
    static SpriteData effectData, bannerSprite;
    private static final SpriteData[] setCache = new SpriteData[16];
    /** Board slot s is fighter type s. */
    static int[] slotFighterTypes = {0, 1, 2, 3, 4, 5, 6, 7};
    static int[] fighterSlots = slotFighterTypes;
    static int selectedSlot, maxSpread, groundY, cameraX, cameraY, idleStance;
    static int roundEndState, matchMode, aggressionBase, arcadeAggression, storyAggression;
    static int[][] buttonMoves = new int[8][];
    static short[][][] moveFrames = new short[8][][];
    static short[][][] stateBoxes = new short[8][][];
    static short[][] frameBoxes = new short[8][];
    private static int[][] moveWindowTables = new int[8][];
    private static short[][][] sequences;
    private static final int WORLD = 320, GRAVITY = 1600;
    private static int opponent, roundPhase, phaseTime, round, roundTime, winner, shakeTime;
    private static final int[] roundsWon = new int[2], serial = new int[2], motionTime = new int[2], motionSpeed = new int[2];
    private static final int[] boxA = new int[5], boxB = new int[5], hitPoint = new int[2], sparks = new int[12];
    private static short[] talkIds;
    private static int talkPos, afterTalk;

    /**
     * Per move: attack box top, left, right, bottom (pixels from the feet, facing right), knock x
     * and y, guard time and hit stun in ms, hit flags, damage, then motion speed and lift. Flag 4
     * is a low hit, 2 an overhead, 64 heavy, 128 a flash, 256 a knock-down and 512 a grab; for
     * example the sweep (row 4) is low, heavy and knocks down. Move 13 follows the throw (12).
     */
    private static final int[][] MOVES = {
        {-40, 8, 28, -34, 200, 0, 150, 250, 48, 4, 0, 0}, {-40, 8, 28, -34, 250, 0, 200, 300, 48, 6, 0, 0},
        {-8, 8, 30, -2, 250, 0, 200, 300, 44, 6, 0, 0}, {-26, 8, 32, -20, 300, 0, 250, 400, 72, 9, 0, 0},
        {-8, 8, 30, -2, 300, -800, 250, 400, 332, 8, 0, 0}, {-60, 6, 18, -36, 200, -2000, 250, 400, 464, 10, 0, 0},
        {-20, 8, 28, -10, 300, 0, 200, 350, 82, 8, 0, 0}, {-42, 8, 40, -28, 400, -600, 300, 450, 200, 12, 6400, 0},
        {-26, 8, 32, -20, 400, -1000, 300, 450, 328, 11, 0, 0}, {-40, 8, 28, -34, 300, 0, 250, 350, 80, 8, 12800, 0},
        {-26, 8, 32, -20, 350, 0, 250, 400, 72, 9, 0, 0}, {-8, 8, 30, -2, 200, 0, 150, 250, 52, 5, 0, 0},
        {-38, 8, 22, -30, 0, 0, 0, 0, 512, 0, 0, 0}, {-96, -30, 60, 0, 500, -1500, 0, 500, 384, 14, 0, 0},
        {-30, 8, 26, -20, 250, 0, 200, 300, 50, 6, 0, 0}, {-20, 8, 28, -10, 400, -800, 300, 450, 328, 10, 12800, -400000}
    };

    /**
     * buttonMoves entries as slot * 4 + column, move: column 1 is key 5 and column 3 is key 9.
     * Slot 14 is a plain press, so 14 * 4 + 1 = 57 holds the punch (move 1).
     */
    private static final byte[] BUTTONS = {
        1, 7, 3, 8, 5, 7, 7, 8, 9, 9, 11, 4, 13, 5, 15, 10, 17, 7, 19, 8, 21, 9, 23, 8, 25, 12, 27, 10, 29, 9, 31, 8,
        33, 11, 35, 4, 41, 0, 43, 3, 45, 12, 47, 10, 49, 5, 51, 15, 53, 11, 55, 2, 57, 1, 59, 3, 60, 6, 61, 14, 63, 6,
        64, 5, 65, 5, 67, 8
    };

    static {
        // Body boxes: start, end (animation ticks), top, left, right, bottom.
        short[] stand = {0, 999, -48, -8, 8, 0}, crouch = {0, 999, -30, -9, 9, 0}, air = {0, 999, -40, -9, 9, 0};
        short[] hurt = {0, 999, -46, -12, 6, 0}, none = {};
        short[][] boxes = {stand, stand, stand, stand, stand, crouch, crouch, air, crouch, stand, stand, hurt, hurt, hurt, hurt,
                air, stand, crouch, stand, stand, none, crouch, crouch, crouch, crouch, crouch, crouch, stand};
        short[][] rows = new short[MOVES.length * 4][];
        int[] ranges = new int[MOVES.length * 4];
        for (int m = 0; m < MOVES.length; m++) {
            int[] spec = MOVES[m];
            // Animation 29 + m holds a 2-tick wind-up, a 4-tick strike and 3 ticks of return, so
            // the attack box lives in ticks 2 to 5 (100 to 300 ms) and the body box throughout.
            rows[m * 4] = new short[]{(short) (29 + m)};
            rows[m * 4 + 1] = new short[]{0, 0, 999, (short) (spec[8] == 4 || m == 2 || m == 11 ? -30 : -48), -9, 9, 0, 0,
                    1, 2, 5, (short) spec[0], (short) spec[1], (short) spec[2], (short) spec[3], 0};
            rows[m * 4 + 2] = spec[10] == 0 ? new short[]{-1} : new short[]{1, 0, 9, (short) spec[10], (short) (spec[11] >> 8)};
            rows[m * 4 + 3] = new short[]{(short) spec[4], (short) spec[5], (short) spec[6], (short) spec[7], (short) spec[8], (short) spec[9]};
            ranges[m * 4] = 100;
            ranges[m * 4 + 1] = 300;
            ranges[m * 4 + 3] = spec[8];
        }
        int[] attr = new int[68];
        for (int i = 0; i < 68; i++) {
            attr[i] = -1;
        }
        for (int i = 0; i < BUTTONS.length; i += 2) {
            attr[BUTTONS[i]] = BUTTONS[i + 1];
        }
        for (int t = 0; t < 8; t++) {
            buttonMoves[t] = attr;
            moveFrames[t] = rows;
            stateBoxes[t] = boxes;
            frameBoxes[t] = stand;
            moveWindowTables[t] = ranges;
        }
        // Chains: move, unused, button (6 = key 5, 7 = key 9), window start and end, start time
        // in ms. The last one is the string the CPU plays as its finisher.
        sequences = new short[][][]{
            {{0, 0, 6, 0, 0, 0}, {1, 0, 6, 100, 400, 300}, {3, 0, 7, 100, 400, 300}},
            {{1, 0, 6, 0, 0, 0}, {3, 0, 7, 100, 400, 300}, {8, 0, 7, 100, 400, 350}},
            {{11, 0, 6, 0, 0, 0}, {2, 0, 7, 100, 400, 300}, {4, 0, 7, 100, 400, 300}},
            {{0, 0, 6, 0, 0, 0}, {1, 0, 6, 100, 400, 300}, {5, 0, 6, 100, 400, 300}}
        };
    }

    public Game(MIDlet owner, Display display) {
        midlet = owner;
        Game.display = display;
        instance = this;
        random = new Random();
        setFullScreenMode(true);
    }

    // ------------------------------------------------------------------ start-up and main loop

    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        GameSupport.initPages();
        GameSupport.loadPage(0);
        GameSupport.loadPage(1);
        GameSupport.usePage(0);
        // A menu row is a text line plus 4 px; scrolling text uses the plain line pitch.
        GameScreens.lineHeight = GameSupport.glyphHeight + 4;
        GameScreens.itemSpacing = GameSupport.glyphHeight + 2;
        GameSupport.initStrings();
        GameSupport.loadLanguageList();
        GameSupport.loadSettings();
        GameSupport.loadInfoUrl();
        SpriteData[] ui = new SpriteData[8];
        for (int k = 0; k < 8; k++) {
            ui[k] = loadSpriteSet("ui", 16, GameSupport.uiGroupOffsets, k << 1, false, false, k == 7);
        }
        GameScreens.iconSprite = ui[0];
        GameScreens.arrowSprite = ui[1];
        GameScreens.cellSprite = ui[2];
        GameScreens.overlaySprite = ui[3];
        GameScreens.frameSprite = ui[4];
        GameScreens.countSprite = ui[5];
        bannerSprite = ui[6];
        effectData = ui[7];
        GameScreens.loadLanguageTitles();
        loadData();
        GameSupport.startSoundThread();
        GameSupport.setSoundEnabled(soundOn, soundOn);
        GameScreens.defaultTextId = soundOn ? 669 : 670;
        GameScreens.computeLayoutMetrics();
        GameScreens.openFirstScreen();
        loop = new GameLoop(this);
        new Thread(loop).start();
        running = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - last);
            last = now;
            pollKeys();
            if (shown) {
                shown = false;
                GameSupport.resumeSounds();
                if (enteredState == state) {
                    GameSupport.onResume();
                }
            }
            // After an interruption (resumed by GameSupport.onResume) keys held before it are
            // dropped.
            if (resumed) {
                resumed = false;
                resetInput();
            }
            update();
            if (running) {
                repaint();
                serviceRepaints();
            }
            long spare = FRAME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(spare > 1 ? spare : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void update() {
        // A failed save shows its prompt over everything until a soft key answers it.
        if (GameSupport.storeState != 0) {
            GameSupport.updateSavePrompt();
            updateInput();
            if (GameSupport.storeState != 0) {
                GameSupport.drawSavePrompt(bufferGraphics);
                return;
            }
            GameScreens.dirty = GameScreens.needsRedraw = true;
        }
        if (enteredState != state) {
            enter(state);
        }
        Graphics g = bufferGraphics;
        switch (state) {
            case 20:
                GameSupport.drawTitle(g);
                if (pressed != 0 && titleHandler != null) {
                    titleHandler.leaveTitle(screenWidth >> 1, screenHeight >> 1);
                }
                updateInput();
                break;
            case 50:
                GameScreens.updateScreen();
                if (state == 50) {
                    GameScreens.paint(g);
                }
                saveIfChanged();
                pauseDepth++;
                GameSupport.openPlatformUrl();
                pauseDepth--;
                if (GameSupport.isPlatformRequested()) {
                    setState(100);
                }
                break;
            case 60:
                updateFight();
                drawFightScene(g);
                break;
            case 70:
                updateTalk();
                drawFightScene(g);
                // A key that ends the VS screen starts the round at once: its message replaces the
                // names.
                if (state == 70) {
                    drawTalk(g);
                }
                break;
            case 90:
                GameScreens.updateNameEntry();
                updateInput();
                if (state == 90) {
                    GameScreens.drawNameEntry(g);
                    GameScreens.drawBottomMarkers(g);
                }
                break;
            default:
                updateInput();
                break;
        }
    }

    /** Entry actions run once, on the first update after setState. */
    private static void enter(int newState) {
        int old = enteredState;
        enteredState = newState;
        titleHandler = null;
        switch (newState) {
            case 20:
                titleHandler = instance;
                break;
            case 50:
                GameScreens.dirty = true;
                break;
            case 70:
                // The board finished: a new match starts from the player's choice.
                if (old == 50) {
                    beginMatch(GameScreens.chosenPlayerSlot, GameScreens.chosenOpponentSlot);
                }
                break;
            case 80:
                player1 = player2 = null;
                trainingMode = false;
                inputLocked = false;
                GameScreens.openScreen(2);
                startMusic(false);
                break;
            case 90:
                GameScreens.initScores();
                GameScreens.setNameEntryStep(0);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 100:
                shutdown();
                midlet.notifyDestroyed();
                break;
            case 130:
                resetProgress();
                GameScreens.openScreen(2);
                break;
            default:
                break;
        }
    }

    static int getState() {
        return state;
    }

    /**
     * Sets the state; its entry actions run on the next update, so calling it again with the same
     * value, as the board does every frame, changes nothing.
     */
    static void setState(int newState) {
        state = newState;
    }

    /** Four times a second: the blink and cycle counter of the menus. */
    static void tick() {
        tickCounter++;
    }

    /**
     * A key on the title (state 20) opens the main menu. The bars and the banner gap are measured
     * again, since the first language list cleared the gap.
     */
    final void leaveTitle(int x, int y) {
        titleHandler = null;
        startMusic(false);
        GameScreens.computeLayoutMetrics();
        GameScreens.openScreen(2);
    }

    protected final void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected final void hideNotify() {
        GameSupport.pauseSounds();
    }

    /**
     * The return is handled by the main loop: an emulator may call hideNotify right after
     * showNotify, and the sounds must come back after that.
     */
    protected final void showNotify() {
        shown = true;
    }

    /** pauseApp: the sounds stop at once, and a running fight opens its pause menu. */
    static void pause() {
        GameSupport.pauseSounds();
        pauseRequested = state == 60;
    }

    static void shutdown() {
        running = false;
        if (loop != null) {
            loop.running = false;
        }
        GameSupport.stopAllSounds();
    }

    // ------------------------------------------------------------------ keys

    protected final void keyPressed(int code) {
        long bit = keyBit(code);
        synchronized (keyLock) {
            keysDown |= bit;
            pressLatch |= bit;
        }
        if (bit != 0 && bit < 1024) {
            hasDigitKeys = true;
        }
        // The hidden codes, typed in the menus: 1 3 7 9 adds 5000 G, 9 7 3 1 unlocks everything.
        if (state == 50 && (code == '1' || code == '3' || code == '7' || code == '9')) {
            typed.append((char) code);
            if (typed.length() > 4) {
                typed.deleteCharAt(0);
            }
            String last = typed.toString();
            if (last.equals("1379") || last.equals("9731")) {
                enteredCodes |= last.charAt(0) == '1' ? 2 : 4;
                codeEntered = true;
                typed.setLength(0);
            }
        }
        if (state == 70) {
            talkKeyPressed = true;
        }
    }

    protected final void keyReleased(int code) {
        long bit = keyBit(code);
        synchronized (keyLock) {
            keysDown &= ~bit;
            releaseLatch |= bit;
        }
    }

    protected final void keyRepeated(int code) {
        long bit = keyBit(code);
        synchronized (keyLock) {
            repeatLatch |= bit;
        }
    }

    private long keyBit(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1L << (code - KEY_NUM0);
        }
        switch (code) {
            case KEY_STAR:
                return 1024L;
            case KEY_POUND:
                return 2048L;
            case -6:
                return 4096L;
            case -7:
                return 8192L;
            case -8:
                return 524288L;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case FIRE:
                return 16384L;
            case LEFT:
                return 32768L;
            case RIGHT:
                return 65536L;
            case UP:
                return 131072L;
            case DOWN:
                return 262144L;
            default:
                return 0L;
        }
    }

    /**
     * Takes the keys that arrived since the last update. A key held for 400 ms repeats every 150
     * ms: held from 0 ms, it repeats at 400, 550 and 700.
     */
    private static void pollKeys() {
        synchronized (keyLock) {
            pressed = pressLatch;
            released = releaseLatch;
            repeated = repeatLatch;
            held = keysDown | pressLatch;
            pressLatch = releaseLatch = repeatLatch = 0;
        }
        if (keysDown == 0 || pressed != 0) {
            holdTime = 0;
        } else {
            holdTime += frameDelta;
            if (holdTime >= 400) {
                repeated |= keysDown;
                holdTime -= 150;
            }
        }
    }

    /** The second mask is the keypad turned for a landscape screen. */
    private static long pick(long portrait, long landscape) {
        return screenWidth > screenHeight ? landscape : portrait;
    }

    static boolean isPressed(long portrait, long landscape) {
        return (pressed & pick(portrait, landscape)) != 0;
    }

    static boolean isHeld(long portrait, long landscape) {
        return (held & pick(portrait, landscape)) != 0;
    }

    static boolean isRepeated(long portrait, long landscape) {
        return (repeated & pick(portrait, landscape)) != 0;
    }

    /** True once per physical press, when the key comes back up. */
    static boolean isReleased(long portrait, long landscape) {
        return (released & pick(portrait, landscape)) != 0;
    }

    /** Publishes this update's key activity and ends it, so each press acts once. */
    static void updateInput() {
        lastPressed = pressed;
        lastReleased = released;
        lastRepeated = repeated;
        pressed = released = repeated = 0;
        codeEntered = false;
    }

    static void resetInput() {
        synchronized (keyLock) {
            pressLatch = releaseLatch = repeatLatch = 0;
        }
        pressed = released = repeated = held = 0;
        holdTime = 0;
    }

    // ------------------------------------------------------------------ resources

    /**
     * The whole resource is read into memory, so one read call gets all it asks for. Returns null
     * for a missing resource.
     */
    static InputStream openStream(String name) {
        InputStream in = Game.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString());
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    static DataInputStream openResource(String name) {
        InputStream in = openStream(name);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Sprite id is the description and id + 1 its image, read through ChunkReader.init(prefix,
     * count, offsets). keepData keeps the palettes for editing, cached shares one copy per id (the
     * editor and the fight then wear the same colours) and release closes the reader afterwards.
     */
    static SpriteData loadSpriteSet(String prefix, int count, int[] offsets, int id, boolean keepData, boolean cached, boolean release) {
        if (cached && setCache[id] != null) {
            return setCache[id];
        }
        ChunkReader.init(prefix, count, offsets);
        SpriteData data = new SpriteData();
        data.load(ChunkReader.readChunk(id), 0);
        data.loadWithImage(ChunkReader.readChunk(id + 1), 0, keepData);
        if (release) {
            ChunkReader.release();
        }
        if (cached) {
            setCache[id] = data;
        }
        return data;
    }

    /** A fighter's sprite, wearing the saved custom palette 7. */
    private static SpriteData fighterSprite(int type) {
        if (spriteData[type] == null) {
            spriteData[type] = loadSpriteSet("fs", 16, GameSupport.fighterGroupOffsets, GameScreens.fighterChunkIds[type], true, true, true);
            if (GameScreens.customColors[type] != null) {
                GameScreens.applyCustomColors(spriteData[type], type, 7, GameScreens.customColors[type]);
            }
        }
        return spriteData[type];
    }

    // ------------------------------------------------------------------ sound, options, drawing

    /** Starts the menu tune a0 unless it already plays; force restarts it. */
    static void startMusic(boolean force) {
        if (soundOn && (force || !GameSupport.isSoundPlaying(32768))) {
            GameSupport.stopAllPlayers();
            GameSupport.queueSound(32768, -1);
        }
    }

    /** Sound has two values, so either direction toggles it. */
    static void toggleSound(boolean next) {
        soundOn = !soundOn;
        GameSupport.setSoundEnabled(soundOn, soundOn);
        GameScreens.defaultTextId = soundOn ? 669 : 670;
        if (soundOn && state == 50 && GameScreens.screenType(GameScreens.currentScreen) != 8) {
            startMusic(true);
        }
    }

    /** Toggles vibration; turning it on gives a short buzz. */
    static void toggleVibration() {
        GameSupport.setVibrateEnabled(!GameSupport.isVibrateEnabled());
        GameSupport.vibrate(200);
    }

    /**
     * Blends argb over the rectangle, inside the current clip. It is drawn as an image with alpha,
     * which every phone blends; the image is kept for the next call of the same size and colour.
     */
    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        if (shade == null || shade.getWidth() != w || shade.getHeight() != h || shadeColor != argb) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            shade = Image.createRGBImage(pixels, w, h, true);
            shadeColor = argb;
        }
        g.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The main menu shows the G wallet in its top right corner. */
    static void drawWallet(Graphics g) {
        GameSupport.usePage(0);
        GameSupport.setFontFrame(1);
        GameSupport.drawString(g, new StringBuffer().append(wallet).append(GameSupport.getText(612)).toString(), screenWidth - 4, GameScreens.iconSprite.partHeight(3) + 2, Graphics.RIGHT);
        GameSupport.setFontFrame(0);
    }

    /** A new language drops the cached fighter names. */
    static void clearFighterNames() {
        names = null;
    }

    // ------------------------------------------------------------------ saved data

    private static int savedSignature = -2;

    /** Saves whenever a menu changed a setting, or a code changed the G or the unlocks. */
    private static void saveIfChanged() {
        int signature = GameScreens.languageIndex + (soundOn ? 16 : 0) + (GameSupport.isVibrateEnabled() ? 32 : 0) + (themeIndex << 6)
                + (GameScreens.cpuLevel << 8) + (GameScreens.roundsToWinIndex << 10) + (GameScreens.controlModeIndex << 13)
                + (flagBits << 14) + (unlockedBits << 22) ^ modeBits ^ wallet * 31;
        if (signature != savedSignature) {
            savedSignature = signature;
            if (GameScreens.languageIndex >= 0) {
                saveData();
            }
        }
    }

    /** Slot 0 holds the settings, the wallet, unlocks, owned palettes and custom colours. */
    static void saveData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(GameScreens.languageIndex);
            out.writeBoolean(soundOn);
            out.writeBoolean(GameSupport.isVibrateEnabled());
            out.writeByte(themeIndex);
            out.writeByte(GameScreens.cpuLevel);
            out.writeByte(GameScreens.roundsToWinIndex);
            out.writeByte(GameScreens.controlModeIndex);
            out.writeInt(wallet);
            out.writeByte(flagBits);
            out.writeByte(unlockedBits);
            out.writeByte(modeBits);
            out.writeBoolean(shopUnvisited);
            out.write(owned);
            for (int c = 0; c < 8; c++) {
                int[] colors = GameScreens.customColors[c];
                out.writeByte(colors == null ? 0 : colors.length);
                for (int i = 0; colors != null && i < colors.length; i++) {
                    out.writeInt(colors[i]);
                }
            }
        } catch (Exception e) {
        }
        GameSupport.writeRecord(0, bytes);
    }

    /** Restores slot 0; without it the language list opens first and defaults apply. */
    private static void loadData() {
        for (int c = 0; c < 8; c++) {
            owned[c] = 3;
        }
        ByteArrayInputStream bytes = GameSupport.readRecord(0);
        if (bytes == null) {
            return;
        }
        DataInputStream in = new DataInputStream(bytes);
        try {
            int language = in.readByte();
            soundOn = in.readBoolean();
            GameSupport.setVibrateEnabled(in.readBoolean());
            GameScreens.setTheme(in.readByte());
            GameScreens.setCpuLevel(in.readByte());
            GameScreens.setRoundsToWin(in.readByte());
            GameScreens.setControlMode(in.readByte());
            wallet = in.readInt();
            flagBits = in.readByte() & 255;
            unlockedBits = in.readByte() & 255;
            modeBits = in.readByte() & 255;
            shopUnvisited = in.readBoolean();
            in.readFully(owned);
            for (int c = 0; c < 8; c++) {
                int n = in.readByte();
                if (n > 0) {
                    GameScreens.customColors[c] = new int[n];
                    for (int i = 0; i < n; i++) {
                        GameScreens.customColors[c][i] = in.readInt();
                    }
                }
            }
            if (language >= 0 && language < GameSupport.availableLanguages.length) {
                GameScreens.languageIndex = language;
                GameSupport.unloadAllPacks();
                GameSupport.setPackId(GameSupport.languagePackIds[GameSupport.availableLanguages[language]]);
                for (int i = 0; i < 7; i++) {
                    GameSupport.loadPack(i);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Slot 1: tables 0-2 as count, then value and name per row, then the two best scores. */
    static void saveScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int t = 0; t < 3; t++) {
                out.writeByte(GameScreens.scoreValues[t].length);
                for (int i = 0; i < GameScreens.scoreValues[t].length; i++) {
                    out.writeInt(GameScreens.scoreValues[t][i]);
                    out.writeUTF(GameScreens.scoreNames[t][i]);
                }
            }
            out.writeInt(GameScreens.bestArcadeScore);
            out.writeInt(GameScreens.bestStoryScore);
        } catch (Exception e) {
        }
        GameSupport.writeRecord(1, bytes);
    }

    static void loadScores() {
        ByteArrayInputStream bytes = GameSupport.readRecord(1);
        if (bytes == null) {
            GameScreens.resetScores();
            return;
        }
        DataInputStream in = new DataInputStream(bytes);
        try {
            for (int t = 0; t < 3; t++) {
                int n = in.readByte();
                GameScreens.scoreValues[t] = new int[n];
                GameScreens.scoreNames[t] = new String[n];
                for (int i = 0; i < n; i++) {
                    GameScreens.scoreValues[t][i] = in.readInt();
                    GameScreens.scoreNames[t][i] = in.readUTF();
                }
            }
            GameScreens.bestArcadeScore = in.readInt();
            GameScreens.bestStoryScore = in.readInt();
        } catch (Exception e) {
            GameScreens.resetScores();
        }
    }

    /** Options row 72: scores, G, unlocks, purchases and custom colours go; settings stay. */
    private static void resetProgress() {
        wallet = flagBits = modeBits = 0;
        unlockedBits = 0x7f;
        shopUnvisited = false;
        for (int c = 0; c < 8; c++) {
            owned[c] = 3;
            GameScreens.customColors[c] = null;
            spriteData[c] = null;
        }
        for (int i = 0; i < 16; i++) {
            setCache[i] = null;
        }
        GameScreens.initScores();
        GameScreens.resetScores();
        saveScores();
        saveData();
    }

    /** A failed save: the back key leaves the game, the left soft key plays on. */
    static void onStoreErrorKey() {
        GameSupport.storeState = 0;
        setState(100);
    }

    // ------------------------------------------------------------------ unlocks and the shop

    static boolean isFlagSet(int flag) {
        return (flagBits & 1 << flag) != 0 || (modeBits & 2) != 0;
    }

    static void setFlag(int flag, boolean on) {
        flagBits = on ? flagBits | 1 << flag : flagBits & ~(1 << flag);
    }

    static void setFighterUnlocked(int slot, boolean on) {
        unlockedBits = on ? unlockedBits | 1 << slot : unlockedBits & ~(1 << slot);
    }

    static void setModeBit(int bit, boolean on) {
        modeBits = on ? modeBits | 1 << bit : modeBits & ~(1 << bit);
    }

    /**
     * Unlocked fighters can be picked; once an arcade run has begun only its fighter can, so the
     * run keeps one fighter.
     */
    static boolean isSlotAvailable(int slot) {
        boolean unlocked = (unlockedBits & 1 << slot) != 0 || (modeBits & 2) != 0;
        return unlocked && (gameMode != 1 || arcadeWins == 0 || slot == selectedSlot);
    }

    /** True while the arcade run has not beaten this slot yet (the board crosses out the rest). */
    static boolean isSlotOpen(int slot) {
        return (beatenSlots & 1 << slot) == 0;
    }

    /** Any fighter but the player's own may be drawn as an opponent. */
    static boolean isSlotEnabled(int slot) {
        return slot != GameScreens.chosenPlayerSlot;
    }

    /** 0 not offered, 1 for sale, 2 owned. Palettes 0 and 1 come with every fighter. */
    static byte paletteState(int character, int palette) {
        return (byte) ((owned[character] & 1 << palette) != 0 ? 2 : 1);
    }

    /** Palette 2 costs 400 G and each later one 200 more; the custom palette 7 costs 1500. */
    static int getCost(int palette) {
        return palette == 7 ? 1500 : 200 * palette;
    }

    static int getWallet() {
        return wallet;
    }

    static void addToWallet(int amount) {
        wallet += amount;
        if (wallet > 9999999) {
            wallet = 9999999;
        }
    }

    static void buyPalette(int character, int palette) {
        wallet -= getCost(palette);
        owned[character] |= 1 << palette;
    }

    static int collectOwnedPalettes(int slot, int[] out) {
        int n = 0;
        for (int p = 0; p < 8; p++) {
            if (paletteState(slot, p) == 2) {
                out[n++] = p;
            }
        }
        return n;
    }

    /** The shop opens: the match is dropped and the fighters put on their saved colours. */
    static void prepareShop() {
        player1 = player2 = null;
        for (int t = 0; t < 8; t++) {
            if (GameScreens.customColors[t] != null) {
                fighterSprite(t);
            }
        }
    }

    static void unloadEditor() {
        ChunkReader.release();
    }

    static int getPlayerId() {
        return selectedSlot;
    }

    // ------------------------------------------------------------------ matches

    /**
     * Sets up a match between board slots playerSlot and opponentSlot. In story mode the opponent
     * comes from the player's ladder, FixedMath.permutations, and the pairing's opening lines are
     * shown first.
     */
    private static void beginMatch(int playerSlot, int opponentSlot) {
        if (gameMode == 2) {
            opponentSlot = FixedMath.storyLadders[slotFighterTypes[playerSlot]][storyRung];
            if (storyRung == 0) {
                storyScore = 0;
            }
        } else if (gameMode == 1 && arcadeWins == 0) {
            arcadeScore = 0;
        }
        selectedSlot = playerSlot;
        opponent = opponentSlot;
        matchMode = inputMode = gameMode;
        trainingMode = gameMode == 3;
        aggressionBase = GameScreens.cpuLevel;
        arcadeAggression = arcadeWins >> 1;
        storyAggression = storyRung >> 1;
        roundsWon[0] = roundsWon[1] = 0;
        round = 0;
        newRound();
        talkIds = null;
        afterTalk = 60;
        if (gameMode == 2) {
            talk(0, 60);
        }
        talkKeyPressed = false;
    }

    /** Shows part 0 (before), 1 (after a win) or 2 (after a loss) of the pairing's lines. */
    private static void talk(int part, int next) {
        short[] run = FixedMath.storyLines[selectedSlot][opponent];
        int from = part == 0 ? 2 : 2 + run[part - 1];
        int to = part == 0 ? 2 + run[0] : part == 1 ? 2 + run[1] : run.length;
        talkIds = new short[to - from];
        System.arraycopy(run, from, talkIds, 0, talkIds.length);
        talkPos = 0;
        afterTalk = next;
        GameSupport.startScroll(GameSupport.getText(talkIds[0]), 30);
        setState(70);
    }

    private static Fighter newFighter(int type, int x, int variant) {
        Fighter f = new Fighter();
        f.pos = new int[4];
        f.history = new int[15];
        f.lastHit = new int[8];
        f.sequences = sequences;
        f.moveWindows = moveWindowTables[type];
        f.aiMoveMask = 0xffffL & ~(1L << 13) & ~(1L << 14);
        fighterSprite(type);
        f.reset();
        f.setup(type, x, 0, variant);
        f.spawn();
        return f;
    }

    private static void newRound() {
        // The points of the match's earlier rounds stay with the player.
        int points = round++ > 0 ? player1.score : 0;
        names = null;
        player1 = newFighter(selectedSlot, WORLD / 2 - 40, chosenPalette);
        player1.score = points;
        player2 = newFighter(opponent, WORLD / 2 + 40, 0);
        player2.dir = player2.nextDir = -1;
        if (trainingMode) {
            player2.aiEnabled = true;
        } else {
            player2.cpuControlled = true;
            player2.visible = false;
        }
        roundPhase = trainingMode ? 1 : 0;
        if (!trainingMode) {
            GameSupport.stopAllPlayers();
            GameSupport.queueSound(32770, 0);
        }
        phaseTime = 0;
        roundTime = 60000;
        roundEndState = 0;
        maxSpread = screenWidth - 8;
        groundY = 0;
        cameraY = -(screenHeight - 28);
        motionTime[0] = motionTime[1] = 0;
        side = 1;
        placeCamera();
    }

    /** The typewriter lines of state 70; a key finishes a line, then moves to the next. */
    private static void updateTalk() {
        if (talkIds == null) {
            // The fighters face each other for a moment before the round starts.
            phaseTime += FRAME;
            if (phaseTime > 1500 || talkKeyPressed) {
                talkKeyPressed = false;
                phaseTime = 0;
                setState(60);
            }
            updateInput();
            return;
        }
        boolean done = GameSupport.advanceScroll(frameDelta);
        if (talkKeyPressed) {
            talkKeyPressed = false;
            if (!done) {
                GameSupport.startScroll(GameSupport.getText(talkIds[talkPos]), 1);
                GameSupport.advanceScroll(100000);
            } else if (++talkPos < talkIds.length) {
                GameSupport.startScroll(GameSupport.getText(talkIds[talkPos]), 30);
            } else {
                talkIds = null;
                next(afterTalk);
            }
        }
        updateInput();
    }

    private static void drawTalk(Graphics g) {
        if (talkIds == null) {
            drawMessage(g, new StringBuffer().append(names()[0]).append(" - ").append(names()[1]).toString());
            return;
        }
        int h = (GameSupport.glyphHeight + 2) * 4 + 6;
        int y = screenHeight - h - 4;
        GameScreens.dimArea(g, 4, y, screenWidth - 8, h);
        GameScreens.drawBorder(g, 4, y, screenWidth - 8, h, 2, 16478220, 16303620);
        GameSupport.usePage(0);
        GameSupport.setFontFrame(0);
        GameSupport.drawScroll(g, 8, y + 3, screenWidth - 16, h - 6, 0, 0);
    }

    /** 60 fights on, 90 shows the result, 18 reopens the arcade board, 71 starts the next story fight. */
    private static void next(int step) {
        switch (step) {
            case 18:
                GameScreens.openScreen(18);
                break;
            case 71:
                storyRung++;
                beginMatch(selectedSlot, 0);
                break;
            default:
                setState(step);
                break;
        }
    }

    /**
     * A match is over. Arcade: a win crosses the opponent out and reopens the board until all
     * seven fell. Story: the lines after the fight, then the next rung or the result. Finishing
     * a run opens the shop; the story also unlocks the eighth fighter.
     */
    static void endMatch() {
        boolean won = winner == 0;
        boolean complete;
        inputLocked = false;
        if (gameMode == 1) {
            arcadeScore += player1.score;
            if (won) {
                beatenSlots |= 1 << opponent;
                arcadeWins++;
            }
            complete = won && arcadeWins == 7;
            next(won && !complete ? 18 : 90);
        } else if (gameMode == 2) {
            storyScore += player1.score;
            complete = won && storyRung == 6;
            if (complete) {
                setFlag(0, true);
                setFighterUnlocked(7, true);
            }
            talk(won ? 1 : 2, won && !complete ? 71 : 90);
        } else {
            setState(80);
            return;
        }
        // Banked: from here the HUD adds only the points of the fight in play.
        player1.score = 0;
        if (complete && !isFlagSet(1)) {
            setFlag(1, true);
            shopUnvisited = true;
        }
    }

    /** Opens the pause menu over the fight: 36 in training, 9 otherwise. */
    static void openPauseMenu() {
        GameScreens.openScreen(trainingMode ? 36 : 9);
    }

    /**
     * One fight update: both fighters, their movement, the push between them and the hits, then
     * the round rules. Phase 0 announces the round, 1 fights, 2 holds a knock-out (roundEndState
     * 40) and 3 shows the match result (roundEndState 100).
     */
    private static void updateFight() {
        // A soft key (Fighter's inputs 11 and 12) or an interruption pauses the round.
        if (pauseRequested || roundPhase == 1 && (isPressed(4096L, 4096L) || isPressed(532480L, 532480L))) {
            pauseRequested = false;
            updateInput();
            openPauseMenu();
            return;
        }
        phaseTime += FRAME;
        if (shakeTime > 0) {
            shakeTime -= FRAME;
        }
        boolean locked = roundPhase != 1;
        for (int i = 0; i < 2; i++) {
            Fighter f = i == 0 ? player1 : player2;
            Fighter other = i == 0 ? player2 : player1;
            if (other.pos[0] != f.pos[0]) {
                f.nextDir = other.pos[0] > f.pos[0] ? 1 : -1;
            }
            // The opponent never reads the keys, and only the player's knock-down vibrates. The
            // CPU acts only while the round is on; once knocked out, its brain still runs to bank
            // the last string's bonus for the player.
            inputLocked = locked || i == 1;
            f.active = !locked || i == 0 || f.health <= 0;
            f.update();
            move(f, i);
        }
        inputLocked = locked;
        separate();
        checkHits(player1, player2, 0);
        checkHits(player2, player1, 1);
        placeCamera();
        updateInput();
        switch (roundPhase) {
            case 0:
                if (phaseTime > 1600) {
                    roundPhase = 1;
                    phaseTime = 0;
                }
                break;
            case 1:
                if (trainingMode) {
                    dummyAction = dummyActionIndex;
                    dummyGuard = dummyGuardIndex;
                    dummyRecovery = dummyRecoveryIndex;
                    // In training the player gets up again with full health.
                    if (player1.health <= 0 && player1.state == 20 && player1.isAnimFinished()) {
                        player1.health = 100;
                        player1.setState(22);
                    }
                    break;
                }
                roundTime -= FRAME;
                if (player1.health <= 0 || player2.health <= 0 || roundTime <= 0) {
                    winner = player1.health == player2.health ? -1 : player1.health > player2.health ? 0 : 1;
                    (winner == 0 ? player2 : player1).dead = winner >= 0;
                    roundPhase = 2;
                    phaseTime = 0;
                    roundEndState = 40;
                    GameSupport.stopAllPlayers();
                    GameSupport.queueSound(32772, 0);
                }
                break;
            case 2:
                if (phaseTime > 2500) {
                    if (winner >= 0) {
                        roundsWon[winner]++;
                    }
                    if (winner >= 0 && roundsWon[winner] > GameScreens.roundsToWinIndex) {
                        roundPhase = 3;
                        phaseTime = 0;
                        roundEndState = 100;
                    } else {
                        newRound();
                    }
                }
                break;
            default:
                if (phaseTime > 2500) {
                    endMatch();
                }
                break;
        }
    }

    /**
     * Walking, jump and hit impulses, move motions and gravity. Velocities pos[2] and pos[3] move
     * v * frameTime / 8000 units a step: a jump at -640000 rises 4000 units (15 px) in its first
     * 50 ms step and about 70 px in all. A motion speed moves speed * frameTime / 250 units, so a
     * dash at 12800 covers 10 px a step.
     */
    private static void move(Fighter f, int index) {
        int[] v = boxB;
        if (f.getVelocity(v, 0)) {
            moveFighter(f, v[0] * frameTime / 1000, 0);
        }
        v[0] = f.pos[2];
        v[1] = f.pos[3];
        if (f.getImpulse(v, 0)) {
            f.pos[2] = v[0];
            f.pos[3] = v[1];
        }
        v[0] = 0;
        boolean motion = f.getMotion(v, 0);
        if (v[0] == -1) {
            motionTime[index] = 0;
        } else if (motion && v[0] == 1) {
            motionTime[index] = v[2];
            motionSpeed[index] = v[3];
            f.pos[3] += v[4] << 8;
        }
        if (motionTime[index] > 0) {
            motionTime[index]--;
            moveFighter(f, motionSpeed[index] * frameTime / 250, 0);
        }
        if (f.pos[1] < 0 || f.pos[3] != 0) {
            f.pos[3] += GRAVITY * frameTime;
            moveFighter(f, f.pos[2] * frameTime / 8000, f.pos[3] * frameTime / 8000);
            if (f.pos[1] >= 0 && f.pos[3] > 0) {
                f.pos[1] = f.pos[2] = f.pos[3] = 0;
                f.addFlag(8);
            }
        } else {
            f.pos[2] = 0;
        }
    }

    /** Moves in 8.8 fixed point and keeps the fighter on the stage. */
    static void moveFighter(Fighter f, int dx, int dy) {
        f.pos[0] += dx;
        f.pos[1] += dy;
        if (f.pos[0] < 12 << 8) {
            f.pos[0] = 12 << 8;
        } else if (f.pos[0] > WORLD - 12 << 8) {
            f.pos[0] = WORLD - 12 << 8;
        }
    }

    /** 1 while the player stands left of the opponent, -1 while right. */
    private static int side = 1;

    /**
     * Bodies on the ground may not overlap or pass through each other: their frameBoxes half
     * widths (8 + 8 = 16 px) keep them apart on the sides they had, each giving way by half. A
     * jump may cross over.
     */
    private static void separate() {
        int[] rects = new int[7];
        player1.fillHitboxes(rects, player1.stance);
        int width = rects[4];
        player2.fillHitboxes(rects, player2.stance);
        width += rects[4];
        int gap = (player2.pos[0] - player1.pos[0]) >> 8;
        boolean grounded = player1.pos[1] > -24 << 8 && player2.pos[1] > -24 << 8 && player1.state != 19 && player2.state != 19;
        if (grounded) {
            int overlap = width - gap * side;
            if (overlap > 0) {
                moveFighter(player1, -side * overlap << 7, 0);
                moveFighter(player2, side * overlap << 7, 0);
            }
        } else if (gap != 0) {
            side = gap > 0 ? 1 : -1;
        }
    }

    /** Attack boxes of attacker against body boxes of defender; the first overlap becomes one hit. */
    private static void checkHits(Fighter attacker, Fighter defender, int attackerIndex) {
        int attacks = attacker.countBoxes(1);
        int bodies = defender.countBoxes(0);
        for (int n = 0; n < attacks; n++) {
            attacker.getFrameBox(1, n, boxA, 0);
            for (int m = 0; m < bodies; m++) {
                defender.getFrameBox(0, m, boxB, 0);
                if (boxA[1] < boxB[2] && boxB[1] < boxA[2] && boxA[0] < boxB[3] && boxB[0] < boxA[3]) {
                    short[] data = moveFrames[attacker.typeId][attacker.move * 4 + 3];
                    int[] hit = new int[8];
                    for (int k = 0; k < 6; k++) {
                        hit[k] = data[k];
                    }
                    // The serial makes each new attack differ from the last hit taken.
                    hit[6] = serial[attackerIndex] * 8 + boxA[4];
                    hitPoint[0] = (Math.max(boxA[1], boxB[1]) + Math.min(boxA[2], boxB[2])) >> 1;
                    hitPoint[1] = (Math.max(boxA[0], boxB[0]) + Math.min(boxA[3], boxB[3])) >> 1;
                    defender.applyHit(attacker, hit, hitPoint);
                    return;
                }
            }
        }
    }

    static void onAttackStart(Fighter f) {
        serial[f == player1 ? 0 : 1]++;
    }

    /** A clean hit that knocks out throws the loser up: its knock becomes at least -1200 high. */
    static void onHitTaken(Fighter victim) {
        if (victim.health <= 0 && victim.hitData[1] > -1200) {
            victim.hitData[1] = -1200;
        }
    }

    /** A fighter pinned at the stage edge cannot be pushed back, so a hit knocks it down. */
    static boolean isAtEdge(Fighter f) {
        return f.pos[0] <= 12 << 8 || f.pos[0] >= WORLD - 12 << 8;
    }

    /** Kind 1 guarded (blue spark), 2 hit (yellow spark and the hit sound), 3 heavy (white flash). */
    static void applyHitEffect(int kind, int[] point, int offset, int[] hit, int dir) {
        int slot = kind - 1;
        sparks[slot * 4] = point[offset];
        sparks[slot * 4 + 1] = point[offset + 1];
        sparks[slot * 4 + 2] = 4;
        sparks[slot * 4 + 3] = dir;
        if (kind == 2) {
            GameSupport.queueSound(3, 0);
        }
    }

    /** Shakes the screen for a moment. */
    static void shakeScreen() {
        shakeTime = 250;
    }

    static int randomBitIndex(long mask) {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if ((mask & 1L << i) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        // A random set bit: with mask 0b1010 and a draw of 1 the answer is 3.
        int chosen = (random.nextInt() & Integer.MAX_VALUE) % count;
        for (int i = 0; i < 64; i++) {
            if ((mask & 1L << i) != 0 && chosen-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static String[] names;

    /** The fighters' names in the current language, cached for the HUD. */
    private static String[] names() {
        if (names == null) {
            names = new String[]{player1.toString(), player2.toString()};
        }
        return names;
    }

    static String fighterName(int type) {
        return GameSupport.getText(FixedMath.fighterNameIds[type]);
    }

    private static void placeCamera() {
        int mid = (player1.pos[0] + player2.pos[0]) >> 9;
        int x = mid - (screenWidth >> 1);
        cameraX = x < 0 ? 0 : x > WORLD - screenWidth ? WORLD - screenWidth : x;
    }

    // ------------------------------------------------------------------ the fight scene

    /** The stage of themeIndex, the fighters, sparks and the HUD: the whole fight picture. */
    static void drawFightScene(Graphics g) {
        if (player1 == null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int shake = shakeTime > 0 ? (tickCounter & 1) * 4 - 2 : 0;
        int ground = -cameraY;
        int[][] colors = {{0x8a5a2b, 0x3a2410, 0xb07a40}, {0x9ad0ff, 0x3a70c0, 0x707070}, {0x101040, 0x000010, 0x203020}};
        int[] theme = colors[themeIndex];
        GameScreens.fillVerticalGradient(g, 0, 0, screenWidth, ground, theme[0], theme[1]);
        g.setColor(theme[2]);
        g.fillRect(0, ground, screenWidth, screenHeight - ground);
        for (int x = 0; x < WORLD; x += 40) {
            int sx = x - cameraX + shake;
            if (themeIndex == 0) {
                g.setColor(0x4a3018);
                g.fillRect(sx, 0, 6, ground);
            } else if (themeIndex == 1) {
                g.setColor(0x505868 + (x & 0x30));
                g.fillRect(sx, ground - 40 - (x * 7 % 50), 34, 40 + x * 7 % 50);
            } else {
                g.setColor(0xffffff);
                g.fillRect(sx + x % 23, 10 + x * 13 % 70, 1, 1);
            }
        }
        if (themeIndex == 2) {
            g.setColor(0xeeeecc);
            g.fillArc(screenWidth - 50 - cameraX / 4, 20, 24, 24, 0, 360);
        }
        cameraX -= shake;
        player1.drawShadow(g);
        player2.drawShadow(g);
        player2.draw(g);
        player1.draw(g);
        for (int k = 0; k < 3; k++) {
            if (sparks[k * 4 + 2] > 0) {
                sparks[k * 4 + 2]--;
                g.setColor(k == 0 ? 0x66ccff : k == 1 ? 0xffee00 : 0xffffff);
                int r = 12 - sparks[k * 4 + 2] * 2 + k * 4;
                g.fillArc(sparks[k * 4] - cameraX - r / 2, sparks[k * 4 + 1] - cameraY - r / 2, r, r, 0, 360);
            }
        }
        cameraX += shake;
        drawFightHud(g);
    }

    /** Health bars, names, round marks, the clock, the player's score and round messages. */
    private static void drawFightHud(Graphics g) {
        int w = (screenWidth >> 1) - 18;
        for (int i = 0; i < 2; i++) {
            Fighter f = i == 0 ? player1 : player2;
            int x = i == 0 ? 4 : screenWidth - 4 - w;
            int health = f.health < 0 ? 0 : f.health;
            g.setColor(0x400000);
            g.fillRect(x, 4, w, 7);
            g.setColor(health > 30 ? 0xffd000 : 0xff3000);
            g.fillRect(i == 0 ? x + w - w * health / 100 : x, 4, w * health / 100, 7);
            g.setColor(0xffffff);
            g.drawRect(x, 4, w, 7);
            for (int r = 0; r < roundsWon[i]; r++) {
                g.fillArc(i == 0 ? x + r * 7 : x + w - 5 - r * 7, 24, 5, 5, 0, 360);
            }
        }
        GameSupport.usePage(0);
        GameSupport.setFontFrame(0);
        String[] fighterNames = names();
        GameSupport.drawString(g, fighterNames[0], 4, 13, 0);
        GameSupport.drawString(g, fighterNames[1], screenWidth - 4, 13, Graphics.RIGHT);
        if (!trainingMode) {
            GameSupport.drawString(g, String.valueOf((roundTime + 999) / 1000), screenWidth >> 1, 3, Graphics.HCENTER);
            GameSupport.drawString(g, String.valueOf((gameMode == 1 ? arcadeScore : storyScore) + player1.score), 4, screenHeight - 12, 0);
        }
        // A string of hits taken (Fighter.combo) shows its length under the attacker's bar.
        for (int i = 0; i < 2; i++) {
            int combo = (i == 0 ? player2 : player1).combo;
            if (combo > 1) {
                GameSupport.setFontFrame(1);
                GameSupport.drawString(g, new StringBuffer().append(combo).append(' ').append(GameSupport.getText(614)).toString(), i == 0 ? 4 : screenWidth - 4, 32, i == 0 ? 0 : Graphics.RIGHT);
                GameSupport.setFontFrame(0);
            }
        }
        // Round messages belong to the fight itself, not to the talk before it.
        switch (state == 60 ? roundPhase : -1) {
            case 0:
                drawMessage(g, phaseTime < 1000 ? new StringBuffer().append(GameSupport.getText(600)).append(' ').append(round).toString() : GameSupport.getText(601));
                break;
            case 2:
                drawMessage(g, GameSupport.getText(winner < 0 ? 605 : roundTime <= 0 ? 606 : 602));
                break;
            case 3:
                drawMessage(g, GameSupport.getText(winner == 0 ? 603 : 604));
                break;
            default:
                break;
        }
    }

    private static void drawMessage(Graphics g, String text) {
        GameSupport.setFontFrame(1);
        GameSupport.drawString(g, text, screenWidth >> 1, screenHeight / 3, Graphics.HCENTER);
        GameSupport.setFontFrame(0);
    }

    private static int boardTick;

    /** While the board waits for a choice, it is repainted whenever the blink counter moves. */
    static void updateBoardBlink() {
        if (boardTick != tickCounter) {
            boardTick = tickCounter;
            GameScreens.dirty = true;
        }
    }
}
