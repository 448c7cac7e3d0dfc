/*
 * Runs the game's front-end screens from two parallel tables: menuItemCodes holds each screen's
 * title, rows and two soft-key texts, and menuItemActions holds the action each entry triggers.
 * updateScreen and paint go through screenType to one handler family, whose input code calls
 * dispatchAction, which changes Game state or moves screens through switchTo. switchTo runs the
 * family's entry step, pushes the old screen and cursor onto three-deep history stacks, then
 * measures the new text. All state is static and shared, and the dirty flag decides whether paint
 * draws at all. The same paths drive a palette editor, a fighter board, text popups, score tables
 * and name entry.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreens {

    /**
     * Indexed by Game.dummyActionIndex (0-9), dummyGuardIndex (0-2) and dummyRecoveryIndex (0-4).
     * Their lengths must match the wrap limits in cycleDummyAction, cycleDummyGuard and
     * cycleDummyRecovery.
     */
    private static final short[] dummyActionTextIds = {677, 678, 679, 680, 681, 682, 683, 684, 686, 685};
    private static final short[] dummyGuardTextIds = {670, 688, 689};
    private static final short[] dummyRecoveryTextIds = {670, 691, 692, 693, 59};

    /**
     * Geometry of the pause panel, written by layoutPanel and read by drawPauseMenu. panelX and
     * panelY centre a panelWidth by panelHeight box on the screen, and textX is where row text
     * starts.
     */
    public static int panelX;
    public static int panelY;
    public static int textX;
    public static int panelHeight;
    public static int panelWidth;
    public static int iconWidth;
    /**
     * Wrap width for the scrolling text of screen 33. beginPauseMenu sets it to the screen width
     * less 24 px and two widths of icon part 6.
     */
    public static int wrapWidth;
    public static int headerHeight;
    public static int padding;
    /**
     * Set by beginPauseMenu so that the next drawPauseMenu repaints the fight scene and dims it
     * once; drawPauseMenu clears it after that.
     */
    public static boolean needsRedraw;

    /**
     * For each screen, index 0 is the title code, indices 1 to length-3 are rows, and length-2 and
     * length-1 are the two soft keys. A code with bit 0x1000 is a hidden row that cursor movement
     * and row counts skip; 4118 on screen 2 is 22 with that bit, which prepareMenu clears or sets.
     * As a title, 26 draws nothing; as a row it draws a language name only on screen 0. Screen 0's
     * array is built at run time by ensureLanguageMenu.
     */
    static int[][] menuItemCodes = {
        new int[0], // 0
        new int[]{26, 56, 57, 19, 26}, // 1
        new int[]{696, 697, 66, 67, 55, 4118, 60, 19, 60}, // 2
        new int[]{66, 56, 57, 148, 76, 75, 74, 72, 19, 20}, // 3
        new int[]{55, 656, 657, 70, 73, 19, 20}, // 4
        new int[]{73, 712, 26, 20}, // 5
        new int[]{22, 23, 19, 20}, // 6
        new int[]{60, 62, 19, 20}, // 7
        new int[]{85, 63, 19, 20}, // 8
        new int[]{65, 54, 55, 66, 61, 19, 26}, // 9
        new int[]{26, 19, 20}, // 10
        new int[0], new int[0], new int[0], new int[0], // 11..14
        new int[]{697, 47, 48, 655, 699, 19, 20}, // 15
        new int[0], // 16
        new int[]{657, 47, 48, 655, 699, 19, 20}, // 17
        new int[]{653, 26, 26, 26, 26, 19, 20}, // 18
        new int[]{654, 26, 26, 26, 26, 19, 20}, // 19
        new int[]{655, 26, 26, 26, 26, 19, 20}, // 20
        new int[]{658, 26, 26, 26, 26, 19, 20}, // 21
        new int[]{656, 37, 19, 20}, // 22
        new int[]{70, 150, 19, 20}, // 23
        new int[]{653, 639, 19, 20}, // 24
        new int[]{654, 640, 19, 20}, // 25
        new int[]{655, 641, 19, 20}, // 26
        new int[0], // 27
        new int[0], // 28
        new int[]{699, 643, 19, 20}, // 29
        new int[]{26, 26, 20}, // 30
        new int[]{61, 63, 19, 20}, // 31
        new int[]{61, 63, 19, 20}, // 32
        new int[]{55, 110, 110, 20}, // 33
        new int[]{26, 26, 20}, // 34
        new int[]{72, 36, 19, 20}, // 35
        new int[]{65, 54, 55, 66, 668, 694, 61, 19, 26}, // 36
        new int[]{671, 676, 687, 690, 19, 20}, // 37
        new int[0], // 38
        new int[]{66, 56, 57, 19, 20} // 39
    };

    /**
     * Partner of menuItemCodes, row for row and entry for entry. The value at the same screen and
     * index is the action code passed to dispatchAction when that row or soft key is used. A row
     * used as a menu must be at least as long as its codes row, because handlers index it with
     * cursorIndex and currentItems.length. Row 0 is rebuilt at run time by ensureLanguageMenu.
     */
    static int[][] menuItemActions = {
        new int[0], // 0
        new int[]{0, 5, 6, 1, 0}, // 1
        new int[]{0, 20, 23, 25, 24, 22, 10, 1, 0}, // 2
        new int[]{0, 5, 6, 11, 62, 61, 60, 42, 1, 2}, // 3
        new int[]{0, 110, 112, 111, 113, 1, 2}, // 4
        new int[]{0, 0, 0, 2}, // 5
        new int[]{0, 0, 3, 4}, // 6
        new int[]{0, 10, 3, 4}, // 7
        new int[]{0, 13, 1, 2}, // 8
        new int[]{0, 120, 121, 124, 122, 1, 0}, // 9
        new int[]{0, 1, 2}, // 10
        new int[]{0, 30, 31, 32, 1, 2}, // 11
        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, // 12
        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, // 13
        new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, // 14
        new int[]{0, 50, 51, 52, 54, 1, 2}, // 15
        new int[0], // 16
        new int[]{0, 90, 91, 92, 95, 1, 2}, // 17
        new int[]{0, 100, 101, 102, 103, 1, 2}, // 18
        new int[]{0, 100, 101, 102, 103, 1, 2}, // 19
        new int[]{0, 100, 101, 102, 103, 1, 2}, // 20
        new int[]{0, 100, 101, 102, 103, 1, 2}, // 21
        new int[]{0, 0, 0, 2}, // 22
        new int[]{0, 0, 0, 2}, // 23
        new int[]{0, 0, 0, 2}, // 24
        new int[]{0, 0, 0, 2}, // 25
        new int[]{0, 0, 0, 2}, // 26
        new int[]{0, 0, 0, 2}, // 27
        new int[]{0, 0, 0, 2}, // 28
        new int[]{0, 0, 0, 2}, // 29
        new int[]{0, 0, 2}, // 30
        new int[]{0, 129, 1, 2}, // 31
        new int[]{0, 13, 1, 2}, // 32
        new int[]{0, 0, 0, 2}, // 33
        new int[]{0, 1, 2}, // 34
        new int[]{0, 0, 3, 4}, // 35
        new int[]{0, 120, 121, 124, 140, 141, 122, 1, 0}, // 36
        new int[]{0, 150, 151, 152, 1, 2}, // 37
        new int[0], // 38
        new int[]{0, 5, 6, 1, 2} // 39
    };
    /**
     * Index into GameSupport.availableLanguages of the chosen language, or -1 before setLanguage
     * runs. openFirstScreen, prepareMenu and drawMenuBackground treat -1 as the first start.
     */
    static int languageIndex = -1;
    /**
     * Alias of menuItemCodes[currentScreen], set in switchTo after enterState. Handlers index it
     * and menuItemActions[currentScreen] with the same positions.
     */
    static int[] currentItems;
    /**
     * Screen being shown; -1 before the first switchTo.
     */
    static int currentScreen = -1;
    static int cursorIndex = -1;
    /**
     * Three-deep stacks with the newest value at index 0. pushHistory drops the oldest value, and
     * popHistory returns 2 for a -1 slot, so going back past the recorded depth ends on screen 2.
     */
    static int[] cursorHistory = {-1, -1, -1};
    static int[] screenHistory = {-1, -1, -1};
    /**
     * Screen left by the most recent switchTo.
     */
    static int previousScreen = -1;
    /**
     * Row counts from computeVisibleRange or computeScrollRange. visibleCount is the number of
     * non-hidden rows, firstVisibleIndex is the first of them (-1 when there are none),
     * rowsPerPage is the number of rows that fit (at least 1), and displayedRows is the smaller of
     * visibleCount and rowsPerPage.
     */
    static int visibleCount;
    static int firstVisibleIndex;
    static int rowsPerPage;
    static int displayedRows;
    /**
     * Index of the first row drawn. layoutList recomputes it from cursorIndex on every draw of a
     * list, and beginPauseMenu sets it to 1.
     */
    static int scrollOffset;
    /**
     * Text ids of the value shown after a row label. The refresh methods derive the last four from
     * their index fields, and defaultTextId is the value shown after code 56 rows.
     */
    static int defaultTextId = 670;
    static int themeTextId = 77;
    static int cpuLevelTextId = 105;
    static int roundsTextId = 96;
    static int controlModeTextId = 707;
    /**
     * Indexed by cpuLevel 0-3 in refreshCpuLevelLabel.
     */
    static int[] cpuLevelTextIds = {105, 106, 107, 700};
    static int textAlign;
    static int rowTextX;
    static int selectedWidth;
    static int itemCount;
    static int rowsCount;
    /**
     * Holds one [textId, lineIndex] pair per wrapped line, filled by populateItemBuffer and
     * fillItemBuffer and read by the text drawers. An entry whose lineIndex is negative or whose
     * textId is -100 is skipped when drawn. releaseBuffers sets the buffer to null and the fill
     * methods recreate it, so a single fill must stay under 512 lines.
     */
    static int[][] itemBuffer = new int[512][2];
    /**
     * Reused one-element array, so setSingleItem can pass a single text id to fillItemBuffer
     * without allocating.
     */
    static int[] singleItemBuffer = new int[1];

    /**
     * Both start at 0 and must be set before any layout runs. computeVisibleRange and
     * computeScrollRange divide by lineHeight, and the text scrollers step by half of itemSpacing.
     */
    public static int lineHeight = 0;
    public static int itemSpacing = 0;
    /**
     * switchTo starts music on screen 1 only when mode is 1 or 2, and updatePauseMenu calls
     * Game.endMatch after action 120 only when mode is 2.
     */
    public static int mode = 0;
    /**
     * Once the refresh methods run, these defaults select cpuLevelTextIds[2] (106) and text 97 for
     * the rounds value.
     */
    public static int cpuLevel = 2;
    public static int roundsToWinIndex = 1;
    public static int controlModeIndex = 0;

    public static SpriteData overlaySprite;
    public static SpriteData frameSprite;
    /**
     * Indexed by leftMarkerIndex and rightMarkerIndex. drawBottomMarkers draws only indices above
     * 1, so the -1 at index 0 is never looked up as text.
     */
    public static final short[] markerTextIds = {-1, 26, 20, 21, 83, 81, 61, 85, 84};
    public static SpriteData iconSprite;
    public static SpriteData cursorSprite;
    public static SpriteData cellSprite;
    public static SpriteData arrowSprite;
    public static SpriteData countSprite;

    public static int leftMarkerIndex;
    public static int rightMarkerIndex;

    /**
     * Menu geometry from layoutMenu. listTop is the y of the first row, listBottom is the screen
     * height less the footer, and contentBottom is the bottom of the two top bars.
     */
    public static int listTop;
    public static int listBottom;
    /**
     * Top of the popup box, from layoutPopup.
     */
    public static int popupTop;
    /**
     * Bottom of the board header (both bars plus gapBelowHeader), from layoutBoard.
     */
    public static int headerBottom;
    /**
     * On menus, this is false while rows slide in and true once the slide ends. updateMenuInput
     * ignores input while it is false, and dispatchAction ignores every action on a type-0 screen
     * while it is false.
     */
    public static boolean needsRebuild;
    /**
     * Slide state used by drawMenu. slideRowIndex is the row entering, and slideOffset is how far
     * left of its place that row is drawn.
     */
    public static int slideOffset;
    public static int slideRowIndex;
    /**
     * Heights of the top bars and the banner gap, measured from icon parts 3 and 1 and banner part
     * 0 by computeLayoutMetrics; initBoard measures the bars again.
     */
    public static int topBarHeight;
    public static int bottomBarHeight;
    public static int middleGap;
    public static int footerHeight;
    /**
     * True when the screen is too short for the banner. Set by layoutMenu and layoutPopup, and
     * read by the background drawers.
     */
    public static boolean compactLayout;

    /**
     * When true, initScores and initScoreTable keep scoreTableIndex instead of resetting it to 0.
     */
    public static boolean keepTableIndex = false;
    /**
     * paint draws nothing while this is false. Draw methods for static screens clear it, and
     * updateScreen sets it again whenever a key event arrives.
     */
    public static boolean dirty = true;
    public static int contentBottom;
    public static int gapSize;
    /**
     * One glyph array per available language: text 148 from that language's pack 2. This lets the
     * title of screen 0 be drawn in the language under the cursor.
     */
    static short[][] languageTitles;
    /**
     * Set by action 11. When true, action 160 goes back instead of opening screen 1.
     */
    public static boolean languageFromOptions = false;

    /**
     * State of the palette editor's machine in updateEditor; the values are listed there.
     */
    public static int editorState;
    /**
     * Index of the selected swatch in customColors[fighterIndex].
     */
    public static int swatchIndex = 0;

    /**
     * Channels of the swatch being edited. readCurrentColor splits them out, and each change packs
     * them back into customColors.
     */
    public static int colorR;
    public static int colorG;
    public static int colorB;

    /**
     * fighterIndex 0-7 picks a fighterChunkIds entry, paletteIndex 0-7 picks a palette of it, and
     * rgbIndex 0-2 picks the channel (colorR, colorG, colorB) edited in state 3.
     */
    public static int fighterIndex = 0;
    public static int paletteIndex = 0;
    public static int rgbIndex = 0;

    /**
     * Sprite data and sprite of the editor preview, built by loadPreviewFighter and set to null by
     * leaveEditor.
     */
    public static SpriteData previewData;
    public static Sprite previewSprite = null;
    /**
     * Per fighterIndex: the swatch count and the edited colors of palette 7. customColors[i] stays
     * null until that fighter is first loaded, and later loads keep it.
     */
    public static int[] customColorCounts = new int[8];
    public static int[][] customColors = new int[8][];
    /**
     * Swatches per row in the editor grid, 15 px each, from computeColumnsPerRow.
     */
    public static int columnsPerRow;
    /**
     * Text shown in the editor's message box in states 4 and 5.
     */
    public static int messageTextId;
    public static boolean isPortrait = true;
    /**
     * Vertical position of the preview sprite, set by layoutEditor.
     */
    public static int previewY = 0;

    /**
     * The "fs" chunk id of each fighter's sprite set, by fighterIndex 0-7. paletteNameIds is
     * indexed by paletteIndex 0-7.
     */
    public static final int[] fighterChunkIds = {2, 12, 0, 8, 10, 4, 14, 6};
    public static final short[] paletteNameIds = {659, 660, 661, 662, 663, 664, 665, 666};
    /**
     * Label texts for grid positions 0-8 of the board. Position 7 is the random choice.
     */
    public static short[] cellNameIds = {627, 628, 629, 630, 631, 632, 633, 109, 634};

    /**
     * State of the board's machine in updateBoard; the values are listed there.
     */
    public static int arrangeState;
    /**
     * Animated offsets of the left box, which shows the player's slot, and their per-update steps.
     * drawBoard adds the offsets to leftColumnX and leftColumnY.
     */
    public static int leftScrollX;
    public static int leftScrollY;
    public static int leftStepX;
    public static int leftStepY;
    public static int leftColumnX;
    public static int leftColumnY;
    /**
     * The same fields for the right box, which shows the opponent's slot.
     */
    public static int rightScrollX;
    public static int rightScrollY;
    public static int rightStepX;
    public static int rightStepY;
    public static int rightColumnX;
    public static int rightColumnY;
    /**
     * Offset and step of the title strip that slides in during state 0.
     */
    public static int panelScrollX;
    public static int panelStepX;
    public static int panelOffsetX;
    public static int panelTopY;
    /**
     * Vertical offset and step of the centre sprite. scrollFraction is extra pixels added on even
     * steps of state 5 to cover the remainder of the division.
     */
    public static int scrollY;
    public static int scrollStepY;
    public static int scrollFraction;
    /**
     * Position of the centre sprite (cell sprite frame 8) before scrollY is added.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Label anchors for the two boxes. A label is drawn centred on its x unless the overflow flags
     * say it would leave the screen.
     */
    public static int leftLabelX;
    public static int leftLabelY;
    public static int rightLabelX;
    public static int rightLabelY;
    /**
     * For grid positions 0-8: the resting x and y from layoutBoard, plus the slide offset and its
     * step used in states 0 and 5.
     */
    public static int[] cellXs;
    public static int[] cellYs;
    public static int[] cellOffsetX;
    public static int[] cellStepX;
    /**
     * Size of one grid cell and the gaps between cells; each gap is a quarter of the cell size.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int cellGapX;
    public static int cellGapY;
    /**
     * Number of updates each board animation lasts (10), and the current step.
     */
    public static int animSteps;
    public static int animStep;
    /**
     * Size of the two preview boxes and their inset from the screen edge.
     */
    public static int boxWidth;
    public static int boxHeight;
    public static int iconSize;
    public static int gapBelowHeader;
    public static int boxInset;
    /**
     * Grid position under the opponent cursor (0-8) and the slot it maps to; position 8 is slot 7.
     */
    public static int opponentCursorCell;
    public static int chosenOpponentSlot;
    /**
     * The same pair for the player. chosenPlayerSlot is fixed when state 1 is confirmed.
     */
    public static int playerCursorCell;
    public static int chosenPlayerSlot;
    /**
     * Row of the palette list in state 2, from 0 to ownedPaletteCount - 1.
     */
    public static int paletteCursor;
    /**
     * Top-left corner of the 3 by 3 grid, and the gap between the header and the boxes (2 px, or 4
     * px when compact).
     */
    public static int gridTopY;
    public static int gridLeftX;
    public static int extraGap;
    /**
     * Top y of the two preview boxes.
     */
    public static int boxBottomY;
    /**
     * True when the full board layout does not fit the screen height.
     */
    public static boolean isCompact;

    /**
     * Palette numbers owned for chosenPlayerSlot, filled by Game.collectOwnedPalettes, which also
     * returns ownedPaletteCount.
     */
    public static int[] ownedPalettes = new int[8];
    public static int ownedPaletteCount;
    /**
     * Set by updateLeftOverflow and updateRightOverflow each frame, and cleared after the label is
     * drawn.
     */
    public static boolean leftLabelOverflows = false;
    public static boolean rightLabelOverflows = false;
    /**
     * Text area size shared by the popup and pause layouts; listHeight also limits scrolling.
     */
    public static int listHeight;
    public static int listWidth;
    /**
     * Size of the framed text box on type-3 screens.
     */
    public static int selectionPanelHeight;
    public static int selectionPanelWidth;
    /**
     * totalListHeight is the height of all wrapped lines. listScroll is 0 at the top and goes
     * negative as the text moves up, down to listHeight - totalListHeight - half a line step.
     */
    public static int totalListHeight;
    public static int listScroll;
    /**
     * Which score table is shown: 0 and 1 are ranked name tables, and 2 holds the per-player
     * totals.
     */
    public static int scoreTableIndex;
    public static int pagePadding;
    /**
     * Title text of each table, by scoreTableIndex.
     */
    public static int[] scoreTitleIds = {47, 48, 38};
    public static int scoreTableLeft;
    public static int scoreTableTop;
    public static int scoreTableWidth;
    public static int scoreTableHeight;
    public static int scoreTableMargin;
    /**
     * Horizontal inset of the score columns inside the table frame.
     */
    public static int cellInset = 10;
    public static int innerLeftX;
    public static int innerRightX;
    /**
     * scrollFirst is the first table row shown, visibleLines is how many rows fit, and totalLines
     * is the table length. scrollFirst stays within 0 to totalLines - visibleLines.
     */
    public static int scrollFirst;
    public static int visibleLines;
    public static int totalLines;
    /**
     * Four alphabet indices of the name being entered, with -1 for a blank.
     */
    public static byte[] nameLetters;
    /**
     * Three tables, parallel by index, of values and names. The names in table 2 hold player ids
     * as decimal strings.
     */
    public static int[][] scoreValues;
    public static String[][] scoreNames;
    /**
     * Name-entry step: 0 while letters are entered, 1 after the name is stored.
     */
    public static int nameEntryStep;
    public static int letterCursor;
    /**
     * Time counters grown by Game.frameDelta. blinkTime drives the cursor blink in drawNameEntry.
     */
    public static int blinkTime;
    public static String enteredName;
    public static int tickTotal;
    /**
     * 37 entries: indices 0-25 are letters, 26-35 are digits, and 36 is '-', which the entry logic
     * treats as clearing rather than as a character.
     */
    public static final char[] alphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '-'
    };
    /**
     * Highest arcade and story scores seen by insertScore; resetScores sets them to 0.
     */
    public static int bestArcadeScore;
    public static int bestStoryScore;
    public static final short[] defaultScores;
    public static final String[] defaultNames;

    static {
        // Only the first ten values are used, as default scores in resetScores. defaultNames has
        // eleven slots, filled by initScores.
        defaultScores = new short[]{5000, 4200, 2600, 1200, 900, 700, 300, 140, 100, 50, 0};
        defaultNames = new String[11];
    }

    /**
     * Sets up a type-8 pause screen. Row drawing starts at index 1, the full-screen backdrop is
     * requested, and the mode's help text is wrapped into itemBuffer before layoutPanel sizes the
     * panel. All sound players are stopped at the end.
     */
    static void beginPauseMenu(int screen) {
        scrollOffset = 1;
        needsRedraw = true;

        // Help text follows Game.gameMode: 1 gives 672, 2 gives 673, 3 gives 674, and any other
        // mode keeps 0.
        int textId = 0;
        if (Game.gameMode == 1) {
            textId = 672;
        } else if (Game.gameMode == 2) {
            textId = 673;
        } else if (Game.gameMode == 3) {
            textId = 674;
        }

        // Example: screen width 240 and an icon part 6 that is 8 px wide give 240 - 24 - 16 = 200
        // px.
        wrapWidth = Game.screenWidth - 24 - (iconSprite.partWidth(6) << 1);
        populateItemBuffer(textId, wrapWidth);
        layoutPanel(screen);
        // Screen 33 starts at the top of its text.
        listScroll = 0;

        GameSupport.stopAllPlayers();
    }

    /**
     * Handles input on type-8 screens. The list screens 9, 36, 37 and 39 move the cursor, change
     * values in place with the side keys, and run actions. Screens 31 and 32 only confirm or
     * leave, and screen 33 scrolls text.
     */
    private static void updatePauseMenu() {
        switch (currentScreen) {
            case 9:
            case 36:
            case 37:
            case 39: {
                // The 131076/131136 pair moves the cursor back over hidden rows, wrapping from row
                // 1 to the last row at length - 3. Example on screen 9 (length 9): from row 1 the
                // cursor goes to 0, then wraps to 6. At least one row must be visible, or the loop
                // never ends.
                if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                    do {
                        cursorIndex--;
                        if (cursorIndex <= 0) {
                            cursorIndex = currentItems.length - 3;
                        }
                    } while ((currentItems[cursorIndex] & 0x1000) != 0);
                    return;
                }

                // The 262400/262160 pair moves forward the same way, wrapping past length - 3 back
                // to row 1.
                if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                    do {
                        cursorIndex++;
                        if (cursorIndex > currentItems.length - 3) {
                            cursorIndex = 1;
                        }
                    } while ((currentItems[cursorIndex] & 0x1000) != 0);
                    return;
                }

                // Side keys: action 5 toggles sound and 6 toggles vibration with either pair, and
                // 150-152 cycle the dummy's action, guard and recovery.
                // This pair passes 1, which steps backward.
                if (Game.isPressed(32784L, 32772L)) {
                    if (menuItemActions[currentScreen][cursorIndex] == 5) {
                        Game.toggleSound(false);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 6) {
                        Game.toggleVibration();
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 150) {
                        cycleDummyAction(1);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 151) {
                        cycleDummyGuard(1);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 152) {
                        cycleDummyRecovery(1);
                    }
                    return;
                }

                // The 65600/65792 pair steps forward: toggleSound gets true and the dummy cyclers
                // get 0.
                if (Game.isPressed(65600L, 65792L)) {
                    if (menuItemActions[currentScreen][cursorIndex] == 5) {
                        Game.toggleSound(true);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 6) {
                        Game.toggleVibration();
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 150) {
                        cycleDummyAction(0);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 151) {
                        cycleDummyGuard(0);
                    }
                    if (menuItemActions[currentScreen][cursorIndex] == 152) {
                        cycleDummyRecovery(0);
                    }
                    return;
                }

                // Action 120 requests a pause inside dispatchAction after releasing the item
                // buffer. On these screens the request is withdrawn at once, and in mode 2
                // Game.endMatch follows.
                if (Game.isPressed(20512L, 20512L) || Game.isPressed(4096L, 4096L)) {
                    // Runs the action of the row under the cursor.
                    dispatchAction(menuItemActions[currentScreen][cursorIndex]);
                    if (menuItemActions[currentScreen][cursorIndex] == 120) {
                        Game.pauseRequested = false;
                        if (mode == 2) {
                            Game.endMatch();
                        }
                    }
                    return;
                }

                // 532480 runs the last entry's action. On screens 9 and 36 that action is 0, which
                // dispatchAction ignores; on 37 and 39 it is 2, which goes back.
                if (Game.isPressed(532480L, 532480L)) {
                    dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
                }
                return;
            }

            case 31:
            case 32: {
                // When opened through switchToScreen these screens have cursorIndex 1, so 4096
                // runs action 129 on screen 31 and action 13 on screen 32.
                if (Game.isPressed(4096L, 4096L)) {
                    dispatchAction(menuItemActions[currentScreen][cursorIndex]);
                    return;
                }
                if (Game.isPressed(532480L, 532480L)) {
                    dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
                }
                return;
            }

            case 33: {
                // Scrolling reacts to both the press and the release of the pair, moving half of
                // itemSpacing each time. listScroll is clamped at 0 at the top.
                if (Game.isReleased(131076L, 131136L) || Game.isPressed(131076L, 131136L)) {
                    listScroll += (itemSpacing >> 1);
                    if (listScroll >= 0) {
                        listScroll = 0;
                    }
                    return;
                }

                if (Game.isReleased(262400L, 262160L) || Game.isPressed(262400L, 262160L)) {
                    listScroll -= (itemSpacing >> 1);
                    // Clamps at the lowest offset. Example: listHeight 100, totalListHeight 200,
                    // itemSpacing 14 and line spacing 2 give 100 - 200 - 8 = -108.
                    if (listScroll <= listHeight - totalListHeight - ((itemSpacing + GameSupport.getLineSpacing() >> 1))) {
                        listScroll = listHeight - totalListHeight - ((itemSpacing + GameSupport.getLineSpacing() >> 1));
                    }
                    return;
                }

                if (Game.isPressed(532480L, 532480L)) {
                    dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
                }
                return;
            }

            default:
                return;
        }
    }

    /**
     * The panel is sized for the six rows of screen 36 (length 9 minus the title and two soft
     * keys) whatever screen is shown, so all type-8 screens share one frame. Example with
     * lineHeight 16 and padding 20: 2 * (16 + 20) + 6 * 16 = 168 px. If that does not fit between
     * two footer heights, it shrinks to the space left by the top bar, the footer and the score
     * table's scoreTableMargin.
     */
    private static void layoutPanel(int screen) {
        headerHeight = lineHeight;
        padding = 20;
        panelWidth = Game.screenWidth - 21;
        panelHeight = 2 * (headerHeight + padding) + (menuItemCodes[36].length - 3) * lineHeight;

        if (panelHeight > Game.screenHeight - (footerHeight << 1)) {
            panelHeight = Game.screenHeight - topBarHeight - footerHeight - scoreTableMargin;
        }

        iconWidth = iconSprite.partWidth(6);
        // The panel is centred on screen. textX leaves two icon widths, room for the cursor icon
        // drawn at one and a half widths.
        panelX = Game.screenWidth - panelWidth >> 1;
        panelY = Game.screenHeight - panelHeight >> 1;
        textX = panelX + (iconWidth << 1);
        // Scrollable text height: the panel less the header, both paddings and 4 px. Example: 168
        // - 16 - 40 - 4 = 108.
        listHeight = panelHeight - headerHeight - (padding << 1) - 4;
        computeVisibleRange(screen);
    }

    /**
     * Counts the visible rows from 1 to length-3 of the screen, pages them by the panel height,
     * and moves cursorIndex forward to the first visible row if it lies before it. Example for
     * screen 36 with panelHeight 168, lineHeight 16 and padding 20: (168 - 16 - 40) / 16 = 7 rows
     * fit and six exist, so displayedRows is 6.
     */
    private static void computeVisibleRange(int screen) {
        visibleCount = 0;
        firstVisibleIndex = -1;

        for (int i = 1; i <= menuItemCodes[screen].length - 3; i++) {
            if ((menuItemCodes[screen][i] & 0x1000) == 0) {
                if (firstVisibleIndex == -1) {
                    firstVisibleIndex = i;
                }
                visibleCount++;
            }
        }

        rowsPerPage = (panelHeight - headerHeight - (padding << 1)) / lineHeight;
        // A page holds at least one row, even if the panel is shorter than a line.
        if (rowsPerPage == 0) {
            rowsPerPage = 1;
        }

        if (cursorIndex < firstVisibleIndex) {
            cursorIndex = firstVisibleIndex;
        }

        displayedRows = visibleCount > rowsPerPage ? rowsPerPage : visibleCount;
    }

    /**
     * Wraps one text id to width into itemBuffer, using font page 1, with one entry per line
     * holding the id and the line number. A text that yields no lines still takes one entry.
     * rowsCount and totalListHeight measure each line as itemSpacing plus the line spacing.
     * Example: 12 lines with itemSpacing 14 and spacing 2 give totalListHeight 192.
     */
    private static void populateItemBuffer(int textId, int width) {
        GameSupport.usePage(1);
        itemCount = 0;

        int count;
        if ((count = GameSupport.countLinesById(textId, width)) == 0) {
            count = 1;
        }

        // releaseBuffers may have set the buffer to null before a match.
        if (itemBuffer == null) {
            itemBuffer = new int[512][2];
        }

        for (int i = 0; i < count; i++) {
            itemBuffer[itemCount + i][0] = textId;
            itemBuffer[itemCount + i][1] = i;
        }

        itemCount += count;
        rowsCount = listHeight / (itemSpacing + GameSupport.getLineSpacing());
        totalListHeight = itemCount * (itemSpacing + GameSupport.getLineSpacing());
    }

    /**
     * The full-screen background and dimming are drawn only once after beginPauseMenu sets
     * needsRedraw; later frames repaint only the panel over them.
     */
    private static void drawPauseMenu(Graphics graphics) {
        if (needsRedraw) {
            Game.drawFightScene(graphics);
            dimArea(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
            needsRedraw = false;
        }

        // Rows drawn so far, capped at rowsPerPage.
        byte displayed = 0;
        // The first row sits half a line below the header.
        int y = panelY + headerHeight + (lineHeight >> 1);
        GameSupport.usePage(0);
        GameSupport.setFontFrame(0);
        graphics.setColor(3355443);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        // The title bar is 38% of the screen width enlarged by 130%. Width 240 gives 91 px, then
        // 118 px, and the title is centred in that bar.
        fillVerticalGradient(graphics, panelX, panelY, Game.screenWidth * 38 / 100 * 130 / 100, lineHeight, 16504602, 10109959);
        GameSupport.drawStringById(graphics, currentItems[0], panelX + (Game.screenWidth * 38 / 100 * 130 / 100 >> 1), panelY, Graphics.TOP | Graphics.HCENTER);
        switch (currentScreen) {
            // Screen 33 draws every wrapped line of itemBuffer, clipped to the list area and
            // shifted by listScroll.
            case 33: {
                GameSupport.usePage(1);
                GameSupport.setFontFrame(0);
                int lineY = panelY + headerHeight + padding + 2;
                graphics.setClip(0, panelY + headerHeight + padding + 2, Game.screenWidth, listHeight - 4);
                for (int i = 0; i < itemCount; i++) {
                    if (itemBuffer[i][1] >= 0 && itemBuffer[i][0] != -100) {
                        GameSupport.drawWrappedById(graphics, itemBuffer[i][0], panelX + iconWidth, lineY + listScroll, wrapWidth, itemSpacing + GameSupport.getLineSpacing(), itemBuffer[i][1], textAlign);
                    }
                    // Lines advance by the glyph height plus spacing; the clip hides lines outside
                    // the list.
                    lineY += GameSupport.glyphHeight + GameSupport.getLineSpacing();
                }

                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // The up arrow shows once scrolled at all; the down arrow shows while listScroll
                // is above its floor, which uses the same formula as updatePauseMenu.
                if (listScroll < 0) {
                    arrowSprite.drawFrame(graphics, 0, panelX + (panelWidth >> 1), panelY + headerHeight + 3 + 4, 0);
                }
                if (listScroll > listHeight - totalListHeight - (itemSpacing + GameSupport.getLineSpacing() >> 1)) {
                    arrowSprite.drawFrame(graphics, 1, panelX + (panelWidth >> 1), panelY + panelHeight - 3 - 4, 0);
                }

                // Only the right marker, index 2, is shown.
                setMarkers(0, 2);
                break;
            }
            case 39:
            case 37:
            case 36:
            // List screens draw rows from scrollOffset onward, at most rowsPerPage of them. The
            // row at cursorIndex gets a black bar, a 1 px line below it, the cursor icon and font
            // frame 1.
            case 9: {
                layoutList();
                int i = scrollOffset;
                int spriteFrame;
                for (; i < currentItems.length - 2 && displayed < rowsPerPage; displayed++, i++) {
                    if (i == cursorIndex) {
                        graphics.setColor(0);
                        graphics.fillRect(panelX, y, panelWidth, lineHeight);
                        graphics.setColor(7829367);
                        graphics.fillRect(panelX, y + lineHeight, panelWidth, 1);
                        iconSprite.drawFrame(graphics, 6, panelX + (3 * iconWidth >> 1) - 1, y + (lineHeight >> 1), 0);
                        spriteFrame = 1;
                    } else {
                        spriteFrame = 0;
                    }

                    GameSupport.setFontFrame(spriteFrame);
                    // Value rows append ': ' and the current setting. Code 56 shows the
                    // defaultTextId text, 57 shows vibration on or off (669 or 670), and 676, 687
                    // and 690 show the dummy's action, guard and recovery texts from the lookup
                    // tables.
                    switch (currentItems[i]) {
                        case 56:
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(defaultTextId)).toString(), textX, y, textAlign);
                            break;
                        case 57:
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(GameSupport.isVibrateEnabled() ? 669 : 670)).toString(), textX, y, textAlign);
                            break;
                        case 676:
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(dummyActionTextIds[Game.dummyActionIndex])).toString(), textX, y, textAlign);
                            break;
                        case 687:
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(dummyGuardTextIds[Game.dummyGuardIndex])).toString(), textX, y, textAlign);
                            break;
                        case 690:
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(dummyRecoveryTextIds[Game.dummyRecoveryIndex])).toString(), textX, y, textAlign);
                            break;
                        default:
                            GameSupport.drawStringById(graphics, currentItems[i], textX, y, textAlign);
                            break;
                    }
                    y += lineHeight;
                }

                GameSupport.setFontFrame(0);
                // Screens 37 and 39 show both markers. Screens 9 and 36 hide the right one, whose
                // action there is 0.
                if (currentScreen == 37 || currentScreen == 39) {
                    setMarkers(5, 2);
                } else {
                    setMarkers(5, 0);
                }
                break;
            }
            // Screens 31 and 32 show the wrapped text of entry 1, centred in the panel below the
            // header.
            case 32:
                GameSupport.drawWrappedById(graphics, currentItems[1], panelX + iconWidth, panelY + headerHeight, panelWidth - (iconWidth << 1), panelHeight - headerHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
                setMarkers(5, 4);
                break;
            case 31:
                GameSupport.drawWrappedById(graphics, currentItems[1], panelX + iconWidth, panelY + headerHeight, panelWidth - (iconWidth << 1), panelHeight - headerHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
                setMarkers(5, 4);
                break;
            default:
                break;
        }

        // The up arrow appears once the first drawn row is past row 1.
        if (scrollOffset > 1) {
            arrowSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, panelY + headerHeight + 2, 0);
        }

        // The down arrow appears while rows remain after the page. Example for screen 36: 1 < 9 -
        // 2 - 7 is false, so no arrow is drawn.
        if (scrollOffset < currentItems.length - 2 - rowsPerPage) {
            arrowSprite.drawFrame(graphics, 1, Game.screenWidth >> 1, panelY + panelHeight - 5, 0);
        }

        drawBorder(graphics, panelX, panelY, panelWidth, panelHeight, 3, 2236962, 16777215);
        // Cleared so that the panel repaints only after updateScreen sees a key event.
        dirty = false;
    }

    /**
     * Steps Game.dummyActionIndex with wrap over 0-9. Direction 0 adds one (9 becomes 0), 1
     * subtracts one (0 becomes 9), and any other value changes nothing. The range matches
     * dummyActionTextIds.
     */
    private static void cycleDummyAction(int direction) {
        int target;
        switch (direction) {
            case 0:
                Game.dummyActionIndex++;
                if (Game.dummyActionIndex > 9) {
                    target = 0;
                } else {
                    return;
                }
                break;
            case 1:
                Game.dummyActionIndex--;
                if (Game.dummyActionIndex < 0) {
                    target = 9;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        Game.dummyActionIndex = target;
    }

    /**
     * The same stepping for Game.dummyGuardIndex over 0-2, matching dummyGuardTextIds.
     */
    private static void cycleDummyGuard(int direction) {
        int target;
        switch (direction) {
            case 0:
                Game.dummyGuardIndex++;
                if (Game.dummyGuardIndex > 2) {
                    target = 0;
                } else {
                    return;
                }
                break;
            case 1:
                Game.dummyGuardIndex--;
                if (Game.dummyGuardIndex < 0) {
                    target = 2;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        Game.dummyGuardIndex = target;
    }

    /**
     * The same stepping for Game.dummyRecoveryIndex over 0-4, matching dummyRecoveryTextIds.
     */
    private static void cycleDummyRecovery(int direction) {
        int target;
        switch (direction) {
            case 0:
                Game.dummyRecoveryIndex++;
                if (Game.dummyRecoveryIndex > 4) {
                    target = 0;
                } else {
                    return;
                }
                break;
            case 1:
                Game.dummyRecoveryIndex--;
                if (Game.dummyRecoveryIndex < 0) {
                    target = 4;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        Game.dummyRecoveryIndex = target;
    }

    /**
     * Drops the 512-line text buffer before a match (action 120) and asks for garbage collection.
     * The fill methods recreate the buffer when it is needed.
     */
    private static void releaseBuffers() {
        itemBuffer = null;
        System.gc();
    }

    /**
     * Builds languageTitles by unloading all packs, loading each available language's pack 2 in
     * turn, and taking text 148 from it. When the method returns, the pack loaded last belongs to
     * the last language; setLanguage later loads the packs of the chosen one.
     */
    public static void loadLanguageTitles() {
        languageTitles = new short[GameSupport.availableLanguages.length][];
        for (int i = 0; i < GameSupport.availableLanguages.length; i++) {
            GameSupport.unloadAllPacks();
            GameSupport.setPackId(GameSupport.languagePackIds[GameSupport.availableLanguages[i]]);
            GameSupport.loadPack(2);
            languageTitles[i] = GameSupport.getGlyphs(148);
        }
    }

    /**
     * With no entry chosen yet (languageIndex -1), screen 0 opens after the bar heights are
     * measured, and middleGap is then cleared so that layout leaves no banner gap. Otherwise
     * screen 1 opens.
     */
    static void openFirstScreen() {
        if (languageIndex == -1) {
            computeLayoutMetrics();
            middleGap = 0;
            switchToScreen(0, true);
        } else {
            openSoundPrompt();
        }
    }

    /**
     * Opens screen 1 as a forward move.
     */
    private static void openSoundPrompt() {
        switchToScreen(1, true);
    }

    /**
     * Measures the heights that the menu, popup and panel layouts stack: icon parts 3 and 1 for
     * the bars, banner part 0 for the gap, and one line for the footer.
     */
    static void computeLayoutMetrics() {
        topBarHeight = iconSprite.partHeight(3);
        bottomBarHeight = iconSprite.partHeight(1);
        middleGap = Game.bannerSprite.partHeight(0);
        footerHeight = lineHeight;
    }

    /**
     * enteredCodes is cleared before each effect, so each trigger applies once. Bit 2 adds 5000 G
     * to the wallet. Bit 4 sets mode bit 1, which unlocks everything, and clears the flags and the
     * unlocked-fighter bits of all eight slots.
     */
    static void updateScreen() {
        // Code effects apply only on devices with digit keys.
        if (Game.hasDigitKeys) {
            if (Game.codeEntered && (Game.enteredCodes & 2) != 0) {
                Game.enteredCodes = 0;
                Game.addToWallet(5000);
            }

            if (Game.codeEntered && (Game.enteredCodes & 4) != 0) {
                Game.enteredCodes = 0;
                Game.setModeBit(1, true);
                for (int i = 0; i < 8; i++) {
                    Game.setFlag(i, false);
                    Game.setFighterUnlocked(i, false);
                }
            }
        }

        // screenType returns only 0, 1, 3, 4, 5, 6 and 8, so types 2 and 7 have no branch.
        switch (screenType(currentScreen)) {
            case 0:
                updateMenuInput();
                break;
            case 1:
                updatePopup();
                break;
            case 3:
                updatePanel();
                break;
            case 4:
                updateBoard();
                break;
            case 5:
                updateEditor();
                break;
            case 6:
                updateScoreScroll();
                break;
            case 8:
                updatePauseMenu();
                break;
            default:
                break;
        }

        // Any non-zero Game.lastPressed, lastReleased or lastRepeated forces a repaint, even on
        // screens whose draw method cleared dirty.
        Game.updateInput();
        if ((Game.lastPressed | Game.lastReleased | Game.lastRepeated) != 0L) {
            dirty = true;
        }
    }

    /**
     * Draws the current screen through its family's draw method when dirty is set. The wallet is
     * added on screen 2, and the bottom markers are drawn last, on top of everything.
     */
    static void paint(Graphics graphics) {
        if (!dirty) {
            return;
        }

        // Draw methods change the clip, so each frame starts from the full screen.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        switch (screenType(currentScreen)) {
            case 0:
                drawMenu(graphics);
                break;
            case 1:
                drawPopup(graphics);
                break;
            case 3:
                drawSelectionPanel(graphics);
                break;
            case 4:
                drawBoard(graphics);
                break;
            case 5:
                drawEditor(graphics);
                break;
            case 6:
                drawScoreTable(graphics);
                break;
            case 8:
                drawPauseMenu(graphics);
                break;
            default:
                break;
        }

        if (currentScreen == 2) {
            Game.drawWallet(graphics);
        }
        drawBottomMarkers(graphics);
    }

    /**
     * Turns an action code into its effect. On a menu (type 0) it does nothing until the slide-in
     * has finished. Code 0 and unlisted codes do nothing. Several cases call dispatchAction again:
     * 1 reruns the row under the cursor, and 4, screen 6's confirm and a language chosen from
     * options all end in 2.
     */
    static void dispatchAction(int action) {
        if (screenType(currentScreen) != 0 || needsRebuild) {
            switch (action) {
                case 0:
                    return;
                // Action 1 sits at the length-2 entry of many screens. On screen 1 it leaves to
                // Game state 20; elsewhere it runs the action of the row under the cursor.
                case 1:
                    switch (currentScreen) {
                        case 1:
                            Game.resetInput();
                            Game.setState(20);
                            return;
                        default:
                            dispatchAction(menuItemActions[currentScreen][cursorIndex]);
                            return;
                    }
                // Back: pops the screen and the cursor together. Example: with history {3, 2, -1},
                // leaving screen 4 goes to 3 with its saved cursor, then to 2, and then popHistory
                // returns 2 for the -1.
                case 2:
                    switch (currentScreen) {
                        case 3:
                        case 39:
                            Game.resetInput();
                            switchTo(popHistory(screenHistory), popHistory(cursorHistory), false);
                            return;
                        default:
                            switchTo(popHistory(screenHistory), popHistory(cursorHistory), false);
                            return;
                    }
                // Confirm on the type-3 screens: screen 6 stops sound and goes back, screen 7
                // moves to Game state 100, and screen 35 to state 130.
                case 3:
                    switch (currentScreen) {
                        case 6:
                            // Screen 6 stops all players and queues the info URL request before
                            // going back.
                            stopPlayersAndRequestInfo();
                            dispatchAction(2);
                            return;
                        case 7:
                            Game.setState(100);
                            return;
                        case 35:
                            Game.setState(130);
                            return;
                        default:
                            return;
                    }
                case 4:
                    dispatchAction(2);
                    return;
                case 5:
                    Game.toggleSound(true);
                    return;
                case 6:
                    Game.toggleVibration();
                    return;
                case 10:
                    openScreen(7);
                    return;
                case 11:
                    // languageFromOptions records whether this started away from screen 0 or after
                    // an entry was chosen; action 160 uses it to go back instead of opening screen
                    // 1. The cursor starts on the current entry, since rows begin at 1.
                    languageFromOptions = currentScreen != 0 || languageIndex != -1;
                    ensureLanguageMenu();
                    changeScreen(0, languageIndex + 1);
                    return;
                case 13:
                    // Clears the game mode before Game state 80.
                    Game.gameMode = -1;
                    Game.setState(80);
                    return;
                case 20:
                    openScreen(15);
                    return;
                case 21:
                    openScreen(11);
                    return;
                case 22:
                    // Opens screen 6 with cursorIndex 2, instead of the 0 that openScreen gives a
                    // type-3 screen.
                    changeScreen(6, 2);
                    return;
                case 23:
                    openScreen(3);
                    return;
                case 24:
                    openScreen(4);
                    return;
                case 25:
                    openScreen(30);
                    return;
                case 40:
                    cycleControlMode(true);
                    return;
                case 41:
                    openScreen(16);
                    return;
                case 42:
                    openScreen(35);
                    return;
                case 50:
                    // Starting arcade (screen 18) clears the beaten slots and the wins first.
                    Game.beatenSlots = 0;
                    Game.arcadeWins = 0;
                    openScreen(18);
                    return;
                case 51:
                    openScreen(19);
                    return;
                case 52:
                    openScreen(20);
                    return;
                case 54:
                    // Screen 34, the palette editor, opens only when flag 1 is set; otherwise the
                    // row does nothing.
                    if (Game.isFlagSet(1)) {
                        openScreen(34);
                        return;
                    }
                    return;
                case 60:
                    cycleTheme(true);
                    return;
                case 61:
                    cycleCpuLevel(true);
                    return;
                case 62:
                    cycleRoundsToWin(true);
                    return;
                case 70:
                    openScreen(30);
                    return;
                case 90:
                    openScreen(24);
                    return;
                case 91:
                    openScreen(25);
                    return;
                case 92:
                    openScreen(26);
                    return;
                case 93:
                    openScreen(27);
                    return;
                case 94:
                    openScreen(28);
                    return;
                case 95:
                    openScreen(29);
                    return;
                case 110:
                    openScreen(22);
                    return;
                case 111:
                    openScreen(23);
                    return;
                case 112:
                    openScreen(17);
                    return;
                case 113:
                    openScreen(5);
                    return;
                case 120:
                    // Starting a match frees the text buffer, sets Game state 60 and requests a
                    // pause.
                    releaseBuffers();
                    Game.setState(60);
                    Game.pauseRequested = true;
                    return;
                case 121:
                    openScreen(33);
                    return;
                case 122:
                    openScreen(32);
                    return;
                case 123:
                    openScreen(31);
                    return;
                case 124:
                    openScreen(39);
                    return;
                case 129:
                    Game.setState(100);
                    return;
                case 140:
                    openScreen(37);
                    return;
                case 141:
                    // Action 141 turns training mode off, then sets Game state 80.
                    Game.trainingMode = false;
                    Game.setState(80);
                    return;
                case 150:
                    cycleDummyAction(0);
                    return;
                case 151:
                    cycleDummyGuard(0);
                    return;
                case 152:
                    cycleDummyRecovery(0);
                    return;
                case 160:
                    // The row number picks the language: row i is availableLanguages entry i - 1.
                    // initScores reloads the default names in that language. On the first start,
                    // screen 1 opens next; otherwise the menu goes back.
                    setLanguage(cursorIndex - 1);
                    initScores();
                    if (!languageFromOptions) {
                        openSoundPrompt();
                    } else {
                        dispatchAction(2);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Used by screen 6's confirm: stops every sound player, then asks GameSupport to request the
     * info URL.
     */
    private static void stopPlayersAndRequestInfo() {
        GameSupport.stopAllPlayers();
        GameSupport.requestInfoUrl();
    }

    /**
     * languageIndex must be set before the pack lookup, which reads it, and must lie within
     * availableLanguages. Game state is cleared and all seven packs of the entry are loaded before
     * input is reset.
     */
    private static void setLanguage(int index) {
        Game.clearFighterNames();
        languageIndex = index;
        GameSupport.unloadAllPacks();
        GameSupport.setPackId(GameSupport.languagePackIds[GameSupport.availableLanguages[languageIndex]]);
        GameSupport.loadPack(0);
        GameSupport.loadPack(1);
        GameSupport.loadPack(2);
        GameSupport.loadPack(3);
        GameSupport.loadPack(6);
        GameSupport.loadPack(5);
        GameSupport.loadPack(4);
        Game.resetInput();
    }

    /**
     * Builds screen 0 once: title 148, one row per languagePackIds entry with code 26 and action
     * 160, a select key (code 19) that also runs 160, and a last entry. Example: three entries
     * give arrays of length 6 with codes {148, 26, 26, 26, 19, x}. The last entry is refreshed on
     * every call: with no history it is code 26 with action 0, so there is nothing to go back to;
     * otherwise it is code 20 with action 2.
     */
    private static void ensureLanguageMenu() {
        if (menuItemCodes[0].length == 0) {
            int length = GameSupport.languagePackIds.length;
            menuItemCodes[0] = new int[1 + length + 2];
            menuItemCodes[0][0] = 148;
            menuItemActions[0] = new int[1 + length + 2];
            menuItemActions[0][0] = 0;
            menuItemCodes[0][1 + length] = 19;
            menuItemActions[0][1 + length] = 160;

            for (int i = 0; i < length; i++) {
                menuItemCodes[0][1 + i] = 26;
                menuItemActions[0][1 + i] = 160;
            }
        }

        menuItemActions[0][menuItemActions[0].length - 1] = screenHistory[0] == -1 ? 0 : 2;
        menuItemCodes[0][menuItemActions[0].length - 1] = screenHistory[0] == -1 ? 26 : 20;
    }

    /**
     * Runs the entry step of the target screen's family. It runs before currentScreen changes, and
     * isForward reaches only prepareMenu, which uses it to decide on the slide.
     */
    private static void enterState(int screen, boolean isForward) {
        switch (screenType(screen)) {
            case 0:
                prepareMenu(screen, isForward);
                break;
            case 1:
                initPopup();
                break;
            case 3:
                setupPanel(screen);
                break;
            case 4:
                initBoard();
                break;
            case 5:
                initEditor();
                break;
            case 6:
                initScores();
                break;
            case 8:
                beginPauseMenu(screen);
                break;
            default:
                break;
        }
    }

    /**
     * Reruns only the layout step of a screen's family, without the entry work that enterState
     * adds, such as initBoard's resets or initScores' reload.
     */
    static void relayoutScreen(int fromScreen) {
        switch (screenType(fromScreen)) {
            case 0:
                layoutMenu(fromScreen);
                break;
            case 1:
                layoutPopup();
                break;
            case 3:
                layoutPanelText(fromScreen);
                break;
            case 4:
                layoutBoard();
                break;
            case 5:
                layoutEditor();
                break;
            case 6:
                layoutScoreTable();
                break;
            case 8:
                layoutPanel(fromScreen);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a screen as a forward move, with the cursor placed by switchToScreen.
     */
    static void openScreen(int targetScreen) {
        switchToScreen(targetScreen, true);
    }

    /**
     * Forward move with an explicit cursor, for cases where the starting row differs from
     * switchToScreen's choice.
     */
    private static void changeScreen(int targetScreen, int targetCursor) {
        switchTo(targetScreen, targetCursor, true);
    }

    /**
     * Menus and pause menus start on row 1, because entry 0 is the title; the other families start
     * at 0.
     */
    private static void switchToScreen(int targetScreen, boolean isForward) {
        boolean startOnFirstRow;

        if (screenType(targetScreen) == 0 || screenType(targetScreen) == 8) {
            startOnFirstRow = true;
        } else {
            startOnFirstRow = false;
        }

        switchTo(targetScreen, startOnFirstRow ? 1 : 0, isForward);
    }

    /**
     * Order matters here. enterState runs while currentScreen still holds the screen being left,
     * and prepareMenu relies on that to decide whether rows slide in. The old screen and cursor
     * are pushed before they are overwritten, and only on forward moves. A back move passes the
     * popped values straight in. currentItems switches to the new screen only after enterState, so
     * it is finishScreenSwitch, not enterState, that measures the new screen's text.
     */
    private static void switchTo(int screen, int cursor, boolean isForward) {
        enterState(screen, isForward);
        if (isForward) {
            pushHistory(currentScreen, screenHistory);
        }

        // previousScreen takes the screen being left before currentScreen changes.
        previousScreen = currentScreen;
        currentScreen = screen;
        if (isForward) {
            pushHistory(cursorIndex, cursorHistory);
        }

        cursorIndex = cursor;
        currentItems = menuItemCodes[currentScreen];
        finishScreenSwitch();
        // Every switch sets Game state 50.
        Game.setState(50);
        // Some screens set Game.gameMode on entry: 2 sets -1, 11 sets 5, 18 sets 1, 19 sets 2 and
        // resets storyRung, 20 sets 3. Other screens except 34 reset both bottom markers.
        switch (screen) {
            case 2:
                Game.gameMode = -1;
                break;
            case 11:
                Game.gameMode = 5;
                break;
            case 18:
                Game.gameMode = 1;
                break;
            case 19:
                Game.gameMode = 2;
                Game.storyRung = 0;
                break;
            case 20:
                Game.gameMode = 3;
                break;
            case 34:
                setMarkers(0, 2);
                break;
            default:
                setMarkers(0, 0);
        }

        // Music starts on screen 1 only when sound 32768 is not already playing and mode is 1 or
        // 2.
        if (screen == 1 && !GameSupport.isSoundPlaying(32768) && (mode == 2 || mode == 1)) {
            Game.startMusic(false);
        }
    }

    /**
     * Runs after currentItems points at the new screen. Menus and popups use textAlign LEFT, and a
     * popup re-wraps its entry-1 text to listWidth. Board screens stop all players and queue sound
     * 32769; every other screen requests that sound to stop.
     */
    private static void finishScreenSwitch() {
        switch (screenType(currentScreen)) {
            case 0:
                textAlign = Graphics.LEFT;
                measureSelected();
                break;
            case 1:
                textAlign = Graphics.LEFT;
                setSingleItem(currentItems[1], listWidth);
                break;
            default:
                break;
        }

        if (screenType(currentScreen) == 4) {
            GameSupport.stopAllPlayers();
            GameSupport.queueSound(32769, -1);
        } else {
            GameSupport.requestStopSound(32769);
        }
    }

    /**
     * Maps a screen number to the handler family used by updateScreen, paint, enterState,
     * relayoutScreen and finishScreenSwitch. Each of them switches on the same values, so a new
     * type needs a branch in all five. Unlisted screens are type 0 and go to updateMenuInput and
     * drawMenu.
     */
    static int screenType(int screen) {
        switch (screen) {
            case 5:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return 1;
            case 6:
            case 7:
            case 35:
                return 3;
            case 9:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 39:
                return 8;
            case 18:
            case 19:
            case 20:
            case 21:
                return 4;
            case 30:
                return 6;
            case 34:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Shifts every value one slot deeper, dropping the oldest, and puts value on top. Example: {5,
     * 3, 2} with 7 gives {7, 5, 3}.
     */
    private static void pushHistory(int value, int[] history) {
        for (int i = history.length - 1; i >= 1; i--) {
            history[i] = history[i - 1];
        }
        history[0] = value;
    }

    /**
     * Returns the top and shifts the rest up; the last slot keeps its value. Example: {7, 5, 3}
     * returns 7 and leaves {5, 3, 3}. A negative top, as in an empty {-1, -1, -1}, returns 2.
     */
    private static int popHistory(int[] history) {
        int top = history[0];
        for (int i = 0; i < history.length - 1; i++) {
            history[i] = history[i + 1];
        }
        return top < 0 ? 2 : top;
    }

    /**
     * Indices into markerTextIds for the left and right bottom markers; 0 and 1 draw nothing.
     */
    static void setMarkers(int left, int right) {
        leftMarkerIndex = left;
        rightMarkerIndex = right;
    }

    /**
     * Each marker is a gradient bar one line high across a third of the width, with its text
     * centred and bottom-aligned. Example at width 240: the bars are 80 px wide, with labels at x
     * 40 and 200.
     */
    static void drawBottomMarkers(Graphics graphics) {
        GameSupport.usePage(0);
        GameSupport.setFontFrame(0);
        if (leftMarkerIndex > 1) {
            fillVerticalGradient(graphics, 0, Game.screenHeight - lineHeight, Game.screenWidth / 3, lineHeight, 793387, 6395858);
            GameSupport.drawStringById(graphics, markerTextIds[leftMarkerIndex], Game.screenWidth / 3 >> 1, Game.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (rightMarkerIndex > 1) {
            fillVerticalGradient(graphics, Game.screenWidth - Game.screenWidth / 3, Game.screenHeight - lineHeight, Game.screenWidth / 3, lineHeight, 793387, 6395858);
            GameSupport.drawStringById(graphics, markerTextIds[rightMarkerIndex], Game.screenWidth - (Game.screenWidth / 3 >> 1), Game.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Clears the whole screen to black, then draws overlay frame 0 at x, y.
     */
    static void drawOverlay(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        overlaySprite.drawFrame(graphics, 0, x, y, 0);
    }

    /**
     * Loads the sprite set of chunk fighterChunkIds[fighterIndex] and resets paletteIndex to 0.
     * Colors are read from the palette only the first time a fighterIndex is used, so later
     * reloads keep the edits held in customColors.
     */
    private static void loadPreviewFighter() {
        previewData = null;
        paletteIndex = 0;
        previewData = Game.loadSpriteSet("fs", 16, GameSupport.fighterGroupOffsets, fighterChunkIds[fighterIndex], true, true, false);
        // The sprite starts on palette 0 to match paletteIndex.
        previewData.setPalette(0);
        if (customColors == null) {
            customColors = new int[8][];
        }

        if (customColors[fighterIndex] == null) {
            loadCustomColors(7);
        }

        computeColumnsPerRow();

        // previewSprite is created before layoutEditor, which positions it.
        previewSprite = new Sprite(0, previewData);
        previewSprite.setAnimation((short) 0);
        layoutEditor();
    }

    /**
     * State 9 makes the first updateEditor call load the preview; Game.prepareShop runs first.
     */
    private static void initEditor() {
        editorState = 9;
        Game.prepareShop();
    }

    /**
     * Releases the editor's assets and saves before leaving through the screen's last action. For
     * screen 34 that entry is action 2, which goes back.
     */
    private static void leaveEditor() {
        Game.unloadEditor();
        Game.saveData();
        previewData = null;
        previewSprite = null;
        System.gc();
        dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
    }

    /**
     * Portrait means the height is at least the width. In portrait the preview sits below both
     * bars and two lines; in landscape it sits two lines from the top; both add 106 px. Example:
     * bars of 20 and 12 with lineHeight 16 give 20 + 12 + 32 + 106 = 170.
     */
    private static void layoutEditor() {
        isPortrait = Game.screenHeight >= Game.screenWidth;
        previewY = (isPortrait ? iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) : lineHeight << 1) + 106;
        previewSprite.setPosition(Game.screenWidth >> 1, previewY);
        computeColumnsPerRow();
    }

    /**
     * Palette entry 0 is skipped, so swatches come from entries 1 to paletteSize - 1. Example:
     * paletteSize 17 gives 16 swatches. Does nothing when this fighterIndex already has colors.
     */
    private static void loadCustomColors(int palette) {
        if (customColors[fighterIndex] != null) {
            return;
        }

        customColorCounts[fighterIndex] = previewData.imageSet.paletteSize - 1;
        customColors[fighterIndex] = new int[customColorCounts[fighterIndex]];

        for (int i = 0; i < customColorCounts[fighterIndex]; i++) {
            customColors[fighterIndex][i] = previewData.imageSet.getPaletteColor(palette, i + 1);
        }
    }

    /**
     * Writes the colors back to palette entries 1 to paletteSize - 1 of the palette and applies
     * them; colors needs at least that many entries. Also makes that palette the sprite's active
     * one.
     */
    public static void applyCustomColors(SpriteData spriteData, int slot, int palette, int[] colors) {
        customColorCounts[slot] = spriteData.imageSet.paletteSize - 1;
        for (int i = 0; i < customColorCounts[slot]; i++) {
            spriteData.imageSet.setPaletteColor(palette, i + 1, colors[i]);
        }
        spriteData.imageSet.reloadFrame(palette);
        spriteData.setPalette(palette);
    }

    /**
     * Each swatch takes 15 px (a 13 px box plus gaps), with 15 px kept at each side. Example:
     * width 240 gives 210 / 15 = 14 columns.
     */
    private static void computeColumnsPerRow() {
        columnsPerRow = (Game.screenWidth - 30) / 15;
    }

    /**
     * Splits the selected swatch's packed RGB into three channels and selects the first channel.
     */
    private static void readCurrentColor() {
        colorR = (customColors[fighterIndex][swatchIndex] >> 16) & 0xFF;
        colorG = (customColors[fighterIndex][swatchIndex] >> 8) & 0xFF;
        colorB = customColors[fighterIndex][swatchIndex] & 0xFF;
        rgbIndex = 0;
    }

    /**
     * editorState values: 9 first load, 6 reload after fighterIndex changes, 0 choose
     * fighterIndex, 1 choose a palette, 7 apply the palette, 2 pick a swatch (palette 7 only), 3
     * edit RGB, 8 write the edited colors, 4 wait to confirm buyPalette when the wallet covers the
     * cost, 5 show the shortfall message, 10 leave.
     */
    private static void updateEditor() {
        switch (editorState) {
            case 0:
                // The two list-moving key pairs go to palette selection. The side keys step
                // fighterIndex through 0 to 7 with wrap and schedule a reload in state 6.
                if (!Game.isPressed(131076L, 131136L) && !Game.isPressed(262400L, 262160L)) {
                    if (Game.isPressed(32784L, 32772L)) {
                        fighterIndex--;
                        paletteIndex = 0;
                        if (fighterIndex < 0) {
                            fighterIndex = 7;
                        }
                        editorState = 6;
                        paletteIndex = 0;
                    } else if (Game.isPressed(65600L, 65792L)) {
                        fighterIndex++;
                        paletteIndex = 0;
                        if (fighterIndex >= 8) {
                            fighterIndex = 0;
                        }
                        editorState = 6;
                        paletteIndex = 0;
                    } else {
                        // With no key pressed, only the right marker is shown.
                        setMarkers(0, 2);
                    }
                } else {
                    // Either of the two list-moving pairs enters palette selection. The left
                    // marker appears when the current palette's state is 1.
                    editorState = 1;
                    if (Game.paletteState(fighterIndex, paletteIndex) == 1) {
                        setMarkers(5, 2);
                    }
                }
                break;
            case 1:
                // The 131076/131136 pair returns to choosing the fighter.
                if (Game.isPressed(131076L, 131136L)) {
                    setMarkers(0, 2);
                    editorState = 0;
                } else if (Game.isPressed(262400L, 262160L)) {
                    // Only palette 7, when its palette state is 2, opens the swatch grid.
                    // Otherwise moving down returns to state 0.
                    if (paletteIndex == 7 && Game.paletteState(fighterIndex, paletteIndex) == 2) {
                        editorState = 2;
                        swatchIndex = 0;
                        setMarkers(5, 2);
                    } else {
                        editorState = 0;
                        setMarkers(0, 2);
                    }
                } else if (Game.isPressed(32784L, 32772L)) {
                    // Skips palettes whose palette state is 0. At least one palette of this
                    // fighterIndex must be non-zero, or the loop never ends.
                    do {
                        paletteIndex--;
                        if (paletteIndex < 0) {
                            paletteIndex = 7;
                        }
                    } while (Game.paletteState(fighterIndex, paletteIndex) == 0);
                    // State 7 applies the new palette on the next update.
                    editorState = 7;
                } else if (Game.isPressed(65600L, 65792L)) {
                    do {
                        paletteIndex++;
                        if (paletteIndex >= 8) {
                            paletteIndex = 0;
                        }
                    } while (Game.paletteState(fighterIndex, paletteIndex) == 0);
                    editorState = 7;
                } else if (Game.isPressed(4096L, 4096L)) {
                    // Only palettes in state 1 can be bought. Whether state 4 or state 5 follows
                    // depends on the wallet compared with Game.getCost.
                    if (Game.paletteState(fighterIndex, paletteIndex) == 1) {
                        if (Game.getWallet() >= Game.getCost(paletteIndex)) {
                            editorState = 4;
                            messageTextId = 710;
                        } else {
                            editorState = 5;
                            messageTextId = 128;
                            setMarkers(0, 2);
                        }
                    }
                } else if (Game.paletteState(fighterIndex, paletteIndex) == 1) {
                    setMarkers(5, 2);
                }
                break;
            case 2:
                if (Game.isPressed(131076L, 131136L)) {
                    // Moving up from the first swatch row returns to palette selection; otherwise
                    // the cursor moves up one row.
                    if (swatchIndex < columnsPerRow) {
                        editorState = 1;
                        setMarkers(0, 2);
                    } else {
                        swatchIndex -= columnsPerRow;
                    }
                } else if (Game.isPressed(262400L, 262160L)) {
                    // Down moves a row only if a swatch exists there. Example with 16 swatches in
                    // rows of 14: from 1 the cursor goes to 15, and from 3 it stays.
                    if (swatchIndex + columnsPerRow < customColorCounts[fighterIndex]) {
                        swatchIndex += columnsPerRow;
                    }
                } else if (Game.isPressed(32784L, 32772L)) {
                    // Left wraps within the row, from the first swatch of a row to its last, or to
                    // the last swatch when the row is short. Example with 14 columns and 16
                    // swatches: 0 goes to 13, and 14 goes to 15.
                    swatchIndex--;
                    if (swatchIndex < 0) {
                        swatchIndex = columnsPerRow - 1 <= customColorCounts[fighterIndex] - 1 ? columnsPerRow - 1 : customColorCounts[fighterIndex] - 1;
                    } else if ((swatchIndex + 1) % columnsPerRow == 0) {
                        swatchIndex = swatchIndex + columnsPerRow <= customColorCounts[fighterIndex] - 1 ? swatchIndex + columnsPerRow : customColorCounts[fighterIndex] - 1;
                    }
                } else if (Game.isPressed(65600L, 65792L)) {
                    // Right wraps the same way: 13 goes to 0, and 15 goes to 14 because 16 is past
                    // the end.
                    swatchIndex++;
                    if (swatchIndex % columnsPerRow == 0) {
                        swatchIndex = swatchIndex - columnsPerRow >= 0 ? swatchIndex - columnsPerRow : 0;
                    } else if (swatchIndex >= customColorCounts[fighterIndex]) {
                        swatchIndex = customColorCounts[fighterIndex] / columnsPerRow * columnsPerRow;
                    }
                } else if (Game.isPressed(20512L, 20512L) || Game.isPressed(4096L, 4096L)) {
                    // Confirming a swatch starts RGB editing with its current color.
                    editorState = 3;
                    readCurrentColor();
                }
                break;
            case 3:
                if (Game.isPressed(131076L, 131136L)) {
                    // The list pair picks the channel, wrapping over 0-2.
                    rgbIndex--;
                    if (rgbIndex < 0) {
                        rgbIndex = 2;
                    }
                } else if (Game.isPressed(262400L, 262160L)) {
                    rgbIndex++;
                    if (rgbIndex >= 3) {
                        rgbIndex = 0;
                    }
                } else if (Game.isReleased(65600L, 65792L)) {
                    // Each channel steps by 10 and wraps. Reaching 255 or more gives 0, and going
                    // below 0 gives 254: 250 + 10 becomes 0, and 5 - 10 becomes 254. The edit goes
                    // into customColors at once; the palette is only rewritten in state 8.
                    switch (rgbIndex) {
                        case 0:
                            colorR += 10;
                            if (colorR >= 255) {
                                colorR = 0;
                            }
                            break;
                        case 1:
                            colorG += 10;
                            if (colorG >= 255) {
                                colorG = 0;
                            }
                            break;
                        case 2:
                            colorB += 10;
                            if (colorB >= 255) {
                                colorB = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    customColors[fighterIndex][swatchIndex] = (colorR << 16) + (colorG << 8) + colorB;
                } else if (Game.isReleased(32784L, 32772L)) {
                    switch (rgbIndex) {
                        case 0:
                            colorR -= 10;
                            if (colorR < 0) {
                                colorR = 254;
                            }
                            break;
                        case 1:
                            colorG -= 10;
                            if (colorG < 0) {
                                colorG = 254;
                            }
                            break;
                        case 2:
                            colorB -= 10;
                            if (colorB < 0) {
                                colorB = 254;
                            }
                            break;
                        default:
                            break;
                    }
                    customColors[fighterIndex][swatchIndex] = (colorR << 16) + (colorG << 8) + colorB;
                } else if (Game.isPressed(20512L, 20512L) || Game.isPressed(4096L, 4096L)) {
                    // Confirm moves to state 8, which rewrites palette 7 and returns to the grid.
                    editorState = 8;
                }
                break;
            case 4:
                if (Game.isPressed(4096L, 4096L)) {
                    // Confirming calls buyPalette. The exit key in this state returns to state 1
                    // without calling it.
                    Game.buyPalette(fighterIndex, paletteIndex);
                    editorState = 1;
                    setMarkers(0, 2);
                }
                if (Game.isPressed(532480L, 532480L)) {
                    editorState = 1;
                    return;
                }
                break;
            case 5:
                if (Game.isPressed(532480L, 532480L)) {
                    setMarkers(5, 2);
                    editorState = 1;
                    return;
                }
                break;
            case 6:
                // Reloading after a fighter change also resets paletteIndex to 0.
                loadPreviewFighter();
                editorState = 0;
                setMarkers(0, 2);
                break;
            // Palette 7 shows the custom colors written through applyCustomColors; other palettes
            // are just selected.
            case 7:
                // Palette 7 recomputes the column count before its swatches are shown.
                if (paletteIndex == 7) {
                    computeColumnsPerRow();
                }
                if (paletteIndex != 7) {
                    previewData.setPalette(paletteIndex);
                } else {
                    applyCustomColors(previewData, fighterIndex, 7, customColors[fighterIndex]);
                }

                // Returns to palette selection; the left marker shows only for a palette in state
                // 1.
                editorState = 1;
                if (Game.paletteState(fighterIndex, paletteIndex) == 1) {
                    setMarkers(5, 2);
                } else {
                    setMarkers(0, 2);
                }
                break;
            case 8:
                // Writes customColors into palette 7 and returns to the swatch grid.
                editorState = 2;
                applyCustomColors(previewData, fighterIndex, 7, customColors[fighterIndex]);
                break;
            case 9:
                // First load. On the shop's first visit the flag is cleared and input is reset.
                loadPreviewFighter();
                if (Game.shopUnvisited) {
                    Game.shopUnvisited = false;
                    Game.resetInput();
                }

                editorState = 0;
                break;
            case 10:
                leaveEditor();
                return;
            default:
                break;
        }

        // The preview sprite animates for every palette except one in state 1.
        if (Game.paletteState(fighterIndex, paletteIndex) != 1) {
            previewSprite.update();
        }

        // The 532480 key exits from any state; leaving happens on the next update, in state 10.
        if (Game.isPressed(532480L, 532480L)) {
            editorState = 10;
        }
    }

    /**
     * States 9 and 10 draw only the background. previewSprite exists only after state 9's update
     * and is set to null in leaveEditor.
     */
    private static void drawEditor(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawEditorBackground(graphics);
        if (editorState == 9 || editorState == 10) {
            return;
        }

        GameSupport.setFontFrame(1);
        // The wallet amount with a G suffix, right-aligned two thirds of the way down the top bar.
        int y = iconSprite.partHeight(3) * 2 / 3;
        GameSupport.drawString(graphics, new StringBuffer().append(Game.getWallet()).append("G").toString(), Game.screenWidth - 2, y, Graphics.VCENTER | Graphics.RIGHT);
        // The fighter name line, with the palette line one line below it. Both sit below the bars
        // in portrait.
        int nameY = isPortrait ? iconSprite.partHeight(3) + iconSprite.partHeight(1) + lineHeight : lineHeight;
        int paletteY = nameY + lineHeight;

        GameSupport.usePage(0);
        // The preview sprite draws under the texts that follow.
        previewSprite.paint(graphics);

        // The name line is highlighted in states 0 and 6, and the palette line in states 1 and 7.
        GameSupport.setFontFrame(editorState == 0 || editorState == 6 ? 1 : 0);
        GameSupport.drawString(graphics, new StringBuffer().append("< ").append(GameSupport.getText(FixedMath.fighterNameIds[fighterIndex])).append(" >").toString(), Game.screenWidth >> 1, nameY, Graphics.BOTTOM | Graphics.HCENTER);
        GameSupport.setFontFrame(editorState == 1 || editorState == 7 ? 1 : 0);
        GameSupport.drawString(graphics, new StringBuffer().append("< ").append(GameSupport.getText(paletteNameIds[paletteIndex])).append(" >").toString(), Game.screenWidth >> 1, paletteY, Graphics.BOTTOM | Graphics.HCENTER);
        GameSupport.setFontFrame(0);
        // For a palette in state 1 the cost line blinks, shown on 3 of every 5 ticks.
        if (Game.paletteState(fighterIndex, paletteIndex) == 1 && Game.tickCounter % 5 < 3) {
            GameSupport.setFontFrame(1);
            if (isPortrait) {
                GameSupport.drawWrappedGlyphs(graphics,
                        GameSupport.toGlyphs(new StringBuffer().append(GameSupport.getText(667)).append(" ").append(Game.getCost(paletteIndex)).append("G").toString()),
                        Game.screenWidth >> 2, iconSprite.partHeight(3) + iconSprite.partHeight(1) + (overlaySprite.partHeight(0) - lineHeight >> 1), Game.screenWidth >> 1, lineHeight << 1, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                GameSupport.drawWrappedGlyphs(graphics,
                        GameSupport.toGlyphs(new StringBuffer().append(GameSupport.getText(667)).append(" ").append(Game.getCost(paletteIndex)).append("G").toString()),
                        Game.screenWidth >> 2, overlaySprite.partHeight(0) - lineHeight >> 1, Game.screenWidth >> 1, lineHeight << 1, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            GameSupport.setFontFrame(0);
        }

        // The swatch grid shows only for palette 7, and the sliders only while a color is being
        // edited.
        if (paletteIndex == 7 && editorState != 4 && editorState != 5) {
            drawSwatches(graphics);
            if (editorState == 3) {
                drawColorSliders(graphics);
            }
        }

        // Message box for states 4 and 5. It is 90% of the width, one line taller than the wrapped
        // text, and ends two line heights above the bottom. Example at width 240: 216 px wide from
        // x 12. The line spacing is set to 2 first.
        if (editorState == 4 || editorState == 5) {
            GameSupport.setFontFrame(0);
            GameSupport.setLineSpacing(2);
            int messageHeight = (GameSupport.countLinesById(messageTextId, Game.screenWidth * 9 / 10) + 1) * (lineHeight + GameSupport.getLineSpacing());
            dimArea(graphics, Game.screenWidth - Game.screenWidth * 9 / 10 >> 1, Game.screenHeight - lineHeight - lineHeight - messageHeight, Game.screenWidth * 9 / 10, messageHeight);
            graphics.setColor(16628992);
            drawBorder(graphics, Game.screenWidth - Game.screenWidth * 9 / 10 >> 1, Game.screenHeight - lineHeight - lineHeight - messageHeight, Game.screenWidth * 9 / 10, messageHeight, 3, 16628992, 16628992);
            GameSupport.drawWrappedById(graphics, messageTextId, (Game.screenWidth - Game.screenWidth * 9 / 10 >> 1) + 3, Game.screenHeight - lineHeight - lineHeight - messageHeight + GameSupport.getLineSpacing(), Game.screenWidth * 9 / 10 - 6, messageHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws the current fighter's customColors as 13 px boxes on a 15 px grid, with the grid
     * ending two pixels above the footer line. Example with width 240 and 14 columns: startX is
     * (240 - 210 + 2) / 2 = 16, and 16 swatches make two rows.
     */
    private static void drawSwatches(Graphics graphics) {
        int startX = (Game.screenWidth - columnsPerRow * 15 + 2) / 2;
        int startY = Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2;
        int x = startX;
        int y = startY;

        for (int i = 0; i < customColorCounts[fighterIndex]; i++) {
            graphics.setColor(customColors[fighterIndex][i]);
            graphics.fillRect(x, y, 13, 13);
            graphics.setColor(16777215);
            graphics.drawRect(x, y, 13, 13);
            // From editor state 2 on, the selected swatch blinks. On ticks where tickCounter % 5
            // is above 2 it is filled black; otherwise it gets two outlines.
            if (editorState != 4 && editorState != 5 && editorState >= 2 && i == swatchIndex) {
                if (Game.tickCounter % 5 > 2) {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, 14, 14);
                } else {
                    graphics.setColor(16628992);
                    graphics.drawRect(x, y, 13, 13);
                    graphics.drawRect(x + 1, y + 1, 11, 11);
                }
            }
            x += 15;
            // Starts a new row when x reaches the right margin. Example: 16 + 14 * 15 = 226 is
            // past 240 - 16, so the first row holds 14 swatches.
            if (x >= Game.screenWidth - startX) {
                x = startX;
                y += 15;
            }
        }

        // Pads a short last row with empty black boxes. Example: 16 swatches in rows of 14 add 12
        // boxes.
        if (customColorCounts[fighterIndex] % columnsPerRow != 0) {
            for (int i = customColorCounts[fighterIndex]; i < customColorCounts[fighterIndex] + columnsPerRow - customColorCounts[fighterIndex] % columnsPerRow; i++) {
                graphics.setColor(0);
                graphics.fillRect(x, y, 13, 13);
                graphics.setColor(16777215);
                graphics.drawRect(x, y, 13, 13);
                x += 15;
            }
        }
    }

    /**
     * Each bar maps 0-255 onto a quarter of the screen width. Example: width 240 gives 60 px, so
     * 128 lands 30 px in. Bars are 32 px apart, the arrows follow rgbIndex * 32, and the square
     * on the right previews the selected swatch. In landscape, everything is raised by half the
     * height of the two top bars.
     */
    private static void drawColorSliders(Graphics graphics) {
        int startX = (Game.screenWidth - columnsPerRow * 15 + 2) / 2;
        int leftX = startX + GameSupport.measureText(">") + 3;

        int rX = leftX + colorR * (Game.screenWidth >> 2) / 255;
        int gX = leftX + colorG * (Game.screenWidth >> 2) / 255;
        int bX = leftX + colorB * (Game.screenWidth >> 2) / 255;

        int correction = 0;
        if (!isPortrait) {
            correction = iconSprite.partHeight(3) + iconSprite.partHeight(1) >> 1;
        }

        graphics.setColor(16711680);
        // The bar stack is centred between y = both bars plus two lines and the top of the swatch
        // grid, then raised by correction in landscape. The stack spans 80 px (three 16 px bars,
        // 32 px apart), so 80 is subtracted before halving. This same base appears again in every
        // y below.
        graphics.fillRect(leftX, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - correction, Game.screenWidth >> 2, 16);
        graphics.setColor(16777215);
        // A 2 px white tick marks the current value, 1 px taller than the bar at each end.
        graphics.fillRect(rX - 1, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - 1 - correction, 2, 18);

        graphics.setColor(65280);
        graphics.fillRect(leftX, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - correction, Game.screenWidth >> 2, 16);
        graphics.setColor(16777215);
        graphics.fillRect(gX - 1, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 - 1 - correction, 2, 18);

        graphics.setColor(255);
        graphics.fillRect(leftX, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - correction, Game.screenWidth >> 2, 16);
        graphics.setColor(16777215);
        graphics.fillRect(bX - 1, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 32 - 1 - correction, 2, 18);

        GameSupport.setFontFrame(1);
        // The < and > arrows sit beside the bar of the channel in rgbIndex, 8 px down at the bar's
        // middle.
        GameSupport.drawString(graphics, "<", leftX - 3, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - correction + 8 + rgbIndex * 32, Graphics.VCENTER | Graphics.RIGHT);
        GameSupport.drawString(graphics, ">", leftX + 3 + (Game.screenWidth >> 2), (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) - correction + 8 + rgbIndex * 32, Graphics.VCENTER | Graphics.LEFT);

        graphics.setColor(0);
        // The 32 px preview square is centred on the middle bar: base + 32 + 8 is that bar's
        // middle, and 16 less is the square's top.
        graphics.drawRect(Game.screenWidth - leftX - 32, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - correction, 32, 32);
        graphics.setColor(customColors[fighterIndex][swatchIndex]);
        graphics.fillRect(Game.screenWidth - leftX - 32, (iconSprite.partHeight(3) + iconSprite.partHeight(1) + (lineHeight << 1) + (Game.screenHeight - lineHeight - (customColorCounts[fighterIndex] / columnsPerRow + (customColorCounts[fighterIndex] % columnsPerRow == 0 ? 0 : 1)) * 15 - 2) - 64 - 16 >> 1) + 32 + 8 - 16 - correction, 32, 32);
    }

    /**
     * In portrait the overlay starts below both bars, which are drawn at the top. In landscape the
     * overlay starts at 0 and no bars are drawn.
     */
    private static void drawEditorBackground(Graphics graphics) {
        int y;
        if (isPortrait) {
            y = iconSprite.partHeight(3) + iconSprite.partHeight(1);
        } else {
            y = 0;
        }
        drawOverlay(graphics, 0, y);
        if (isPortrait) {
            iconSprite.drawFrame(graphics, 3, 0, 0, 0);
            iconSprite.drawFrame(graphics, 1, 0, iconSprite.partHeight(3), 0);
        }
    }

    /**
     * Sets up a menu before currentScreen changes. The rows slide in unless the target is screen
     * 1, the screen being left is the first-start language menu, or the move is backward. Screen 0
     * gets its rows built and screen 2 gets its optional row shown or hidden; then the layout and
     * the four value labels are refreshed.
     */
    private static void prepareMenu(int screen, boolean animate) {
        boolean ready;
        if (screen != 1 && (currentScreen != 0 || languageIndex != -1) && animate) {
            slideRowIndex = scrollOffset;
            slideOffset = Game.screenWidth;
            ready = false;
        } else {
            ready = true;
        }
        needsRebuild = ready;
        switch (screen) {
            case 0:
                ensureLanguageMenu();
                break;
            case 2:
                // Item 5 of this menu is hidden unless the feature is available
                if (GameSupport.hasInfoUrl()) {
                    menuItemCodes[2][5] &= ~0x1000;
                } else {
                    menuItemCodes[2][5] |= 0x1000;
                }
                // Entering the main menu clears the game mode.
                Game.gameMode = -1;
                break;
            default:
                break;
        }
        layoutMenu(screen);
        refreshThemeLabel();
        refreshCpuLevelLabel();
        refreshRoundsLabel();
        refreshControlModeLabel();
    }

    /**
     * Handles menu input only after the slide has finished. Each cursor move calls
     * measureSelected.
     */
    private static void updateMenuInput() {
        if (needsRebuild) {
            if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                // The same wrap as in updatePauseMenu: moving back from row 1 goes to length - 3,
                // skipping hidden rows.
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = currentItems.length - 3;
                    }
                } while ((currentItems[cursorIndex] & 0x1000) != 0);
                measureSelected();
                return;
            }
            if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                do {
                    cursorIndex++;
                    if (cursorIndex > currentItems.length - 3) {
                        cursorIndex = 1;
                    }
                } while ((currentItems[cursorIndex] & 0x1000) != 0);
                measureSelected();
                return;
            }
            // Side keys change values only on screens 1, 3, 9, 16 and 36. This pair steps options
            // backward and the next pair steps them forward. Actions 5 and 6 map to
            // Game.toggleSound and Game.toggleVibration.
            if (Game.isPressed(32784L, 32772L)) {
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 9:
                    case 16:
                    case 36:
                        if (menuItemActions[currentScreen][cursorIndex] == 60) {
                            cycleTheme(false);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 61) {
                            cycleCpuLevel(false);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 62) {
                            cycleRoundsToWin(false);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 5) {
                            Game.toggleSound(false);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 6) {
                            Game.toggleVibration();
                        }
                        return;
                    default:
                        return;
                }
            } else if (Game.isPressed(65600L, 65792L)) {
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 9:
                    case 16:
                    case 36:
                        if (menuItemActions[currentScreen][cursorIndex] == 60) {
                            cycleTheme(true);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 61) {
                            cycleCpuLevel(true);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 62) {
                            cycleRoundsToWin(true);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 5) {
                            Game.toggleSound(true);
                        }
                        if (menuItemActions[currentScreen][cursorIndex] == 6) {
                            Game.toggleVibration();
                        }
                        return;
                    default:
                        return;
                }
            } else {
                int[] actionCodes;
                int index;
                // 4096 runs the length-2 entry, 532480 runs the last entry, and 20512 runs the row
                // under the cursor. Example on screen 3 (length 10): 4096 runs action 1, which
                // reruns the cursor row, and 532480 runs action 2, which goes back.
                if (Game.isPressed(4096L, 4096L)) {
                    actionCodes = menuItemActions[currentScreen];
                    index = currentItems.length - 2;
                } else if (Game.isPressed(532480L, 532480L)) {
                    actionCodes = menuItemActions[currentScreen];
                    index = currentItems.length - 1;
                } else {
                    if (!Game.isPressed(20512L, 20512L)) {
                        return;
                    }
                    actionCodes = menuItemActions[currentScreen];
                    index = cursorIndex;
                }
                dispatchAction(actionCodes[index]);
            }
        }
    }

    /**
     * Decides the menu's first row position and compact mode, then computes the page. The full
     * layout needs the bars, banner gap, footer, two 10 px gaps and two paddings, plus room for
     * two rows; with less height the banner is dropped. Example: bars 20 and 12, banner 40, footer
     * 16 and padding 8 give 124. A 160 px screen needs 156, so it stays full and rows start at 32
     * + 40 + 20 = 92.
     */
    private static void layoutMenu(int screen) {
        int rowHeight = lineHeight;
        gapSize = 10;
        padding = arrowSprite.partHeight(1);
        int needed = topBarHeight + bottomBarHeight + middleGap + footerHeight + (gapSize << 1) + (padding << 1);
        int top;
        if (screen == 1) {
            // Screen 1 places its first row one row above the middle of the screen.
            top = (Game.screenHeight >> 1) - rowHeight;
        } else {
            int first;
            int second;
            if (Game.screenHeight < needed + (rowHeight << 1)) {
                compactLayout = true;
                first = topBarHeight;
                second = bottomBarHeight;
            } else {
                compactLayout = false;
                first = topBarHeight + bottomBarHeight;
                second = middleGap;
            }
            top = first + second + (gapSize << 1);
        }
        listTop = top;
        contentBottom = topBarHeight + bottomBarHeight;
        listBottom = Game.screenHeight - footerHeight;
        // The page is computed from this screen's own rows, before currentItems switches to it.
        computeScrollRange(screen);
    }

    /**
     * Centres the overlay between the bars (plus the banner when shown) and the footer.
     */
    private static void drawMenuBackground(Graphics graphics) {
        int gap = middleGap;
        if (compactLayout) {
            gap = 0;
        }
        drawOverlay(graphics, 0, Game.screenHeight + topBarHeight + bottomBarHeight + gap - lineHeight - overlaySprite.partHeight(0) >> 1);
        // The first-start language menu draws only bar 1, without the frame and banner.
        if (currentScreen == 0 && languageIndex == -1) {
            iconSprite.drawFrame(graphics, 1, 0, topBarHeight, 0);
        }
        // Screens other than 1 and the first-start language menu draw the frame sprite, both bars
        // and, when space allows, the banner.
        if (currentScreen != 1 && (currentScreen != 0 || languageIndex != -1)) {
            frameSprite.drawFrame(graphics, 0, Game.screenWidth, Game.screenHeight, 0);
            iconSprite.drawFrame(graphics, 3, 0, 0, 0);
            iconSprite.drawFrame(graphics, 1, 0, topBarHeight, 0);
            if (!compactLayout) {
                Game.bannerSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, contentBottom + gapSize, 0);
            }
        }
    }

    /**
     * Draws a menu in order: background, title, visible rows, then either one slide-in step or the
     * scroll arrows, and finally the markers. Screens with no rows stop after the title.
     */
    private static void drawMenu(Graphics graphics) {
        drawMenuBackground(graphics);
        GameSupport.usePage(0);
        int titleId;
        if ((titleId = currentItems[0]) != 26) {
            GameSupport.setFontFrame(1);
            int titleY = iconSprite.partHeight(3) * 2 / 3;
            // On screen 0 the title comes from languageTitles of the row under the cursor, so it
            // shows in that language.
            if (currentScreen == 0) {
                // Glyph arrays are indexed from 0, while rows start at 1.
                GameSupport.drawGlyphs(graphics, languageTitles[cursorIndex - 1], Game.screenWidth - 2, titleY, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                GameSupport.drawStringById(graphics, titleId, Game.screenWidth - 2, titleY, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        GameSupport.setFontFrame(0);
        // With three entries or fewer there are no rows.
        if (menuItemCodes[currentScreen].length <= 3) {
            return;
        }
        rowTextX = iconSprite.partWidth(6) << 1;
        int y = listTop;
        // Recomputes scrollOffset around the cursor before drawing.
        layoutList();
        byte drawn = 0;
        for (int i = scrollOffset; i < currentItems.length - 2 && drawn < rowsPerPage; i++) {
            // While the rows slide in (needsRebuild false), only rows up to slideRowIndex are
            // drawn. The highlight and the cursor sprite frame appear only after the slide ends.
            if ((needsRebuild || i <= slideRowIndex) && (currentItems[i] & 0x1000) == 0) {
                // The item being slid in starts off to the left
                if (!needsRebuild && i == slideRowIndex) {
                    rowTextX -= slideOffset;
                }
                drawn++;
                // For the sliding row, x has already been moved left by slideOffset.
                // rowTextX is recomputed on every call, so the shift never accumulates.
                int x = rowTextX;
                GameSupport.setFontFrame(0);
                if (needsRebuild && i == cursorIndex) {
                    drawHighlight(graphics, y);
                    GameSupport.setFontFrame(1);
                }
                switch (currentItems[i]) {
                    // Code 22 picks font frame 2 and then falls through into default.
                    case 22:
                        GameSupport.setFontFrame(2);
                    default:
                        GameSupport.drawStringById(graphics, currentItems[i], x, y, textAlign);
                        break;
                    // On screen 0 each row names the key at languagePackIds[i - 1], since rows
                    // start at 1.
                    case 26:
                        if (currentScreen == 0) {
                            GameSupport.drawGlyphs(graphics, GameSupport.languageNames[GameSupport.languagePackIds[i - 1]], x, y, textAlign);
                        }
                        break;
                    case 56:
                        GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(defaultTextId)).toString(), x, y, textAlign);
                        break;
                    case 57:
                        GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(GameSupport.isVibrateEnabled() ? 669 : 670)).toString(), x, y, textAlign);
                        break;
                    // Code 70 shows the control mode value, except on a screen titled 55.
                    case 70:
                        if (currentItems[0] != 55) {
                            GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(controlModeTextId)).toString(), x, y, textAlign);
                            break;
                        }
                        GameSupport.drawStringById(graphics, currentItems[i], x, y, textAlign);
                        break;
                    case 74:
                        GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(themeTextId)).toString(), x, y, textAlign);
                        break;
                    case 75:
                        GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(cpuLevelTextId)).toString(), x, y, textAlign);
                        break;
                    case 76:
                        GameSupport.drawString(graphics, new StringBuffer().append(GameSupport.getText(currentItems[i])).append(": ").append(GameSupport.getText(roundsTextId)).toString(), x, y, textAlign);
                        break;
                }
                // Rows with code 699 get icon 4 while flag 1 is not set, otherwise icon 5 while
                // the shop is unvisited. Neither icon is drawn on a screen titled 657.
                if (currentItems[i] == 699 && !Game.isFlagSet(1)) {
                    if (currentItems[0] != 657) {
                        iconSprite.drawFrame(graphics, 4, Game.screenWidth - x, y + lineHeight * 7 / 8, 0);
                    }
                } else if (currentItems[i] == 699 && Game.shopUnvisited && currentItems[0] != 657) {
                    iconSprite.drawFrame(graphics, 5, Game.screenWidth - x, y + lineHeight * 7 / 8, 0);
                }
                y += lineHeight;
            }
        }
        // Slide-in step. slideOffset shrinks by a third of the screen width per frame, and the
        // next visible row starts once it would reach zero. Example with width 240: the row is
        // drawn at offsets 240, 160 and 80, then the next row starts at 240. The slide ends, and
        // input is accepted, once the soft-key entries are reached or a page is full.
        if (!needsRebuild) {
            if (slideOffset - Game.screenWidth / 3 <= 0) {
                do {
                    slideRowIndex++;
                    slideOffset = Game.screenWidth;
                } while ((currentItems[slideRowIndex] & 0x1000) != 0 && slideRowIndex < currentItems.length - 2);
                if (slideRowIndex >= currentItems.length - 2 || drawn >= rowsPerPage) {
                    needsRebuild = true;
                }
            } else {
                slideOffset -= Game.screenWidth / 3;
            }
        } else {
            // After the slide, an up arrow shows when earlier rows are scrolled past and a down
            // arrow when more remain. The up arrow sits below the banner unless the layout is
            // compact.
            if (scrollOffset > 1) {
                int arrowY;
                if (compactLayout) {
                    arrowY = contentBottom;
                } else {
                    arrowY = contentBottom + gapSize + middleGap;
                }
                arrowSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, arrowY + 2, 0);
            }
            // Hidden rows are counted so they do not make the list seem longer than the page.
            int hidden = 0;
            for (int i = 1; i < currentItems.length - 3; i++) {
                if ((currentItems[i] & 0x1000) != 0) {
                    hidden++;
                }
            }
            if (scrollOffset < currentItems.length - 2 - rowsPerPage - hidden) {
                arrowSprite.drawFrame(graphics, 1, Game.screenWidth >> 1, Game.screenHeight - footerHeight - 2, 0);
            }
        }
        int left;
        int right;
        // Screens 1 and 2 show only the left marker. On screen 15 the left marker is hidden while
        // the cursor row's action is 53 or 54 and its flag (0 or 1) is not set. Other screens show
        // both markers.
        if (currentScreen != 1 && currentScreen != 2) {
            if (currentScreen == 15) {
                if (menuItemActions[15][cursorIndex] == 53) {
                    if (!Game.isFlagSet(0)) {
                        left = 0;
                        right = 2;
                    } else {
                        left = 5;
                        right = 2;
                    }
                } else if (menuItemActions[15][cursorIndex] == 54) {
                    if (!Game.isFlagSet(1)) {
                        left = 0;
                        right = 2;
                    } else {
                        left = 5;
                        right = 2;
                    }
                } else {
                    left = 5;
                    right = 2;
                }
            } else {
                left = 5;
                right = 2;
            }
        } else {
            left = 5;
            right = 0;
        }
        setMarkers(left, right);
        GameSupport.setFontFrame(0);
    }

    /**
     * The same counting as computeVisibleRange, but the page spans listTop to listBottom less two
     * paddings. Example: listBottom 144, listTop 92, padding 8 and lineHeight 16 give (144 - 92 -
     * 16) / 16 = 2 rows.
     */
    private static void computeScrollRange(int screen) {
        visibleCount = 0;
        firstVisibleIndex = -1;
        for (int i = 1; i <= menuItemCodes[screen].length - 3; i++) {
            if ((menuItemCodes[screen][i] & 0x1000) == 0) {
                if (firstVisibleIndex == -1) {
                    firstVisibleIndex = i;
                }
                visibleCount++;
            }
        }
        rowsPerPage = (listBottom - listTop - (padding << 1)) / lineHeight;
        if (rowsPerPage == 0) {
            rowsPerPage = 1;
        }
        if (cursorIndex < firstVisibleIndex) {
            cursorIndex = firstVisibleIndex;
        }
        displayedRows = visibleCount > rowsPerPage ? rowsPerPage : visibleCount;
    }

    /**
     * Chooses scrollOffset so that the cursor row is on the page. When all visible rows fit, the
     * page starts at the first one. Otherwise recent keeps the last rowsPerPage visible rows up to
     * the cursor, newest first, and pick says how many of them sit above the cursor.
     */
    private static void layoutList() {
        scrollOffset = 1;
        if (visibleCount > rowsPerPage) {
            int half = rowsPerPage >> 1;
            int[] recent = new int[rowsPerPage];
            int before = 0;
            int after = 0;
            for (int i = firstVisibleIndex; i < currentItems.length - 2; i++) {
                if ((currentItems[i] & 0x1000) == 0) {
                    if (i <= cursorIndex) {
                        before++;
                        for (int k = recent.length - 1; k > 0; k--) {
                            recent[k] = recent[k - 1];
                        }
                        recent[0] = i;
                    } else {
                        after++;
                    }
                    if (firstVisibleIndex == -1) {
                        firstVisibleIndex = i;
                    }
                }
            }
            int pick;
            // Normally half a page sits above the cursor. Near the top only the rows that exist
            // sit above it, and near the bottom enough rows to keep the page full. Example with
            // rows 1-10 and rowsPerPage 4: cursor 6 gives pick 2 and rows 4-7, cursor 10 gives
            // pick 3 and rows 7-10, and cursor 1 gives pick 0.
            if (after >= rowsPerPage - half - 1) {
                if (before > half) {
                    pick = half;
                } else {
                    pick = before - 1;
                }
            } else {
                pick = rowsPerPage - after - 1;
            }
            // recent[pick] is the visible row pick rows above the cursor, and it becomes the first
            // row drawn.
            scrollOffset = recent[pick];
            return;
        }
        // All rows fit, so the page starts at the first visible one.
        scrollOffset = firstVisibleIndex;
    }

    /**
     * Draws a full-width black bar one line high, with the cursor icon one icon width in and
     * vertically centred.
     */
    private static void drawHighlight(Graphics graphics, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y, Game.screenWidth, lineHeight);
        int iconX = iconSprite.partWidth(6);
        iconSprite.drawFrame(graphics, 6, iconX, y + (lineHeight >> 1), 0);
    }

    /**
     * Width of the highlighted row's full text: the label plus ': ' and the value for codes 56 and
     * 57, or, on screen 0, the width of the language name. On screen 0 cursorIndex must be at
     * least 1.
     */
    private static void measureSelected() {
        selectedWidth = currentItems[cursorIndex] == 56
                ? GameSupport.measureTextById(defaultTextId) + GameSupport.measureWidth(GameSupport.toGlyphs(": "))
                : currentItems[cursorIndex] == 57
                ? GameSupport.measureTextById(GameSupport.isVibrateEnabled() ? 669 : 670) + GameSupport.measureWidth(GameSupport.toGlyphs(": "))
                : 0;
        // On screen 0 the language name replaces everything computed above.
        selectedWidth = currentScreen == 0
                ? GameSupport.measureWidth(GameSupport.languageNames[GameSupport.languagePackIds[cursorIndex - 1]])
                : selectedWidth + GameSupport.measureTextById(currentItems[cursorIndex]);
    }

    /**
     * Steps Game.themeIndex with wrap over 0-2 (true steps forward), then updates its label.
     */
    private static void cycleTheme(boolean direction) {
        if (direction) {
            Game.themeIndex++;
            if (Game.themeIndex > 2) {
                Game.themeIndex = 0;
            }
        } else {
            Game.themeIndex--;
            if (Game.themeIndex < 0) {
                Game.themeIndex = 2;
            }
        }
        refreshThemeLabel();
    }

    /**
     * Steps cpuLevel with wrap over 0-3, matching cpuLevelTextIds.
     */
    private static void cycleCpuLevel(boolean direction) {
        if (direction) {
            cpuLevel++;
            if (cpuLevel > 3) {
                cpuLevel = 0;
            }
        } else {
            cpuLevel--;
            if (cpuLevel < 0) {
                cpuLevel = 3;
            }
        }
        refreshCpuLevelLabel();
    }

    /**
     * Steps roundsToWinIndex with wrap over 0-4, matching text ids 96-100.
     */
    private static void cycleRoundsToWin(boolean direction) {
        if (direction) {
            roundsToWinIndex++;
            if (roundsToWinIndex > 4) {
                roundsToWinIndex = 0;
            }
        } else {
            roundsToWinIndex--;
            if (roundsToWinIndex < 0) {
                roundsToWinIndex = 4;
            }
        }
        refreshRoundsLabel();
    }

    /**
     * Toggles controlModeIndex between 0 and 1; with two values, both directions give the same
     * result.
     */
    private static void cycleControlMode(boolean direction) {
        if (direction) {
            controlModeIndex++;
            if (controlModeIndex > 1) {
                controlModeIndex = 0;
            }
        } else {
            controlModeIndex--;
            if (controlModeIndex < 0) {
                controlModeIndex = 1;
            }
        }
        refreshControlModeLabel();
    }

    /**
     * Each setter stores its value and refreshes the label; none of them checks the range.
     */
    public static void setTheme(int value) {
        Game.themeIndex = value;
        refreshThemeLabel();
    }

    /**
     * No range check: value must be 0-3, because refreshCpuLevelLabel indexes cpuLevelTextIds with
     * it.
     */
    public static void setCpuLevel(int value) {
        cpuLevel = value;
        refreshCpuLevelLabel();
    }

    public static void setRoundsToWin(int value) {
        roundsToWinIndex = value;
        refreshRoundsLabel();
    }

    public static void setControlMode(int value) {
        controlModeIndex = value;
        Fighter.controlMode = controlModeIndex;
        refreshControlModeLabel();
    }

    /**
     * Text ids 77-79 for themes 0-2.
     */
    private static void refreshThemeLabel() {
        themeTextId = 77 + Game.themeIndex;
    }

    private static void refreshCpuLevelLabel() {
        cpuLevelTextId = cpuLevelTextIds[cpuLevel];
    }

    /**
     * Text ids 96-100 for roundsToWinIndex 0-4.
     */
    private static void refreshRoundsLabel() {
        roundsTextId = 96 + roundsToWinIndex;
    }

    /**
     * Also copies the mode into Fighter.controlMode, so every label refresh keeps the fighter in
     * step. The text ids are 707 and 708.
     */
    private static void refreshControlModeLabel() {
        Fighter.controlMode = controlModeIndex;
        controlModeTextId = 707 + controlModeIndex;
    }

    /**
     * Sets up the fighter board. It measures the sprites, places the left box, title strip and
     * every grid cell off the left edge, the right box off the right edge, and the centre sprite
     * one screen above. Each cell's distance and step depend on its row and column, so cells
     * arrive at different times. Example at width 240: cell 0 starts at -720 with step -90 and
     * arrives after 8 updates, cell 2 at -240 with step -40 after 6, and cell 6 at -1200 with step
     * -120 after 10.
     */
    private static void initBoard() {
        isCompact = false;
        topBarHeight = iconSprite.partHeight(3);
        bottomBarHeight = iconSprite.partHeight(1);
        gapBelowHeader = iconSprite.partHeight(2);
        cellHeight = cellSprite.partHeight(0);
        cellWidth = cellSprite.partWidth(0);
        cellGapX = cellWidth >> 2;
        cellGapY = cellHeight >> 2;
        iconSize = cellSprite.partHeight(8);
        leftLabelX = -Game.screenWidth;
        rightLabelX = -Game.screenWidth;
        opponentCursorCell = 0;
        playerCursorCell = 0;
        chosenPlayerSlot = 0;
        paletteCursor = 0;
        animStep = 0;
        animSteps = 10;
        leftScrollX = -Game.screenWidth;
        leftScrollY = 0;
        leftStepX = leftScrollX / animSteps;
        leftStepY = 0;
        rightScrollX = Game.screenWidth;
        rightScrollY = 0;
        rightStepX = rightScrollX / animSteps;
        rightStepY = 0;
        panelScrollX = -Game.screenWidth;
        panelStepX = panelScrollX / animSteps;
        panelOffsetX = 0;
        panelTopY = topBarHeight + bottomBarHeight;
        scrollY = -Game.screenHeight;
        scrollStepY = scrollY / animSteps;
        cellXs = new int[9];
        cellYs = new int[9];
        cellOffsetX = new int[9];
        cellStepX = new int[9];
        arrangeState = 0;
        for (int i = 0; i < 9; i++) {
            cellOffsetX[i] = -(i / 3 + 3 - i % 3) * Game.screenWidth;
            cellStepX[i] = cellOffsetX[i] / (animSteps - (2 - i / 3 + i % 3));
        }
        chosenOpponentSlot = 0;
        layoutBoard();
    }

    /**
     * Computes the box, centre sprite, label and grid positions for the current screen height. The
     * full layout puts the boxes under the header and the grid below them; the compact layout
     * centres the grid in the space left under the header. In hold state 6 the labels follow the
     * moving boxes, mirrored across the width.
     */
    private static void layoutBoard() {
        isCompact = topBarHeight + bottomBarHeight + gapBelowHeader + cellSprite.partHeight(0) + 3 * (lineHeight >> 1) + extraGap + 10 + 4 * cellHeight >= Game.screenHeight;
        extraGap = !isCompact ? 2 : 4;
        boxInset = 32;
        boxHeight = cellSprite.partHeight(0);
        boxWidth = cellSprite.partWidth(0);
        headerBottom = topBarHeight + bottomBarHeight + gapBelowHeader;
        leftColumnY = boxBottomY;
        rightColumnY = boxBottomY;
        leftColumnX = boxInset;
        rightColumnX = Game.screenWidth - boxInset - boxWidth;
        centerX = Game.screenWidth >> 1;
        boxBottomY = headerBottom + extraGap;
        // Centres three cells and two gaps. Example: width 240, cell 40 and gap 10 give (240 - 120
        // - 20) / 2 = 50.
        gridLeftX = Game.screenWidth - 3 * cellWidth - (cellGapX << 1) >> 1;
        if (!isCompact) {
            centerY = boxBottomY + boxHeight - (iconSize >> 1);
            gridTopY = headerBottom + boxHeight + 3 * (lineHeight >> 1) + extraGap;
            if (arrangeState != 6) {
                leftLabelY = gridTopY - (lineHeight >> 1);
                rightLabelY = gridTopY - (lineHeight >> 1);
            } else {
                leftLabelY = leftColumnY + leftScrollY + (boxHeight >> 1) + (lineHeight >> 1);
                rightLabelY = rightColumnY + rightScrollY + (boxHeight >> 1) + (lineHeight >> 1);
                leftLabelX = Game.screenWidth - (leftColumnX + leftScrollX + (boxWidth >> 1));
                rightLabelX = Game.screenWidth - (rightColumnX + rightScrollX + (boxWidth >> 1));
            }
            for (int i = 0; i < 9; i++) {
                cellYs[i] = gridTopY + i / 3 * (cellHeight + cellGapY);
                cellXs[i] = gridLeftX + i % 3 * (cellWidth + cellGapX);
            }
            return;
        }
        centerY = headerBottom + (iconSize >> 1);
        gridTopY = (Game.screenHeight - headerBottom - iconSize - lineHeight - 3 * cellHeight - (cellGapY << 1) >> 1) + headerBottom + iconSize;
        if (arrangeState != 6) {
            leftLabelY = headerBottom;
            rightLabelY = headerBottom;
        } else {
            leftLabelY = leftColumnY + leftScrollY + (boxHeight >> 1) + (lineHeight >> 1) - (boxHeight >> 2);
            rightLabelY = rightColumnY + rightScrollY + (boxHeight >> 1) + (lineHeight >> 1) + (boxHeight >> 2);
            leftLabelX = Game.screenWidth - (leftColumnX + leftScrollX + (boxWidth >> 1));
            rightLabelX = Game.screenWidth - (rightColumnX + rightScrollX + (boxWidth >> 1));
        }
        for (int i = 0; i < 9; i++) {
            cellXs[i] = gridLeftX + i % 3 * (cellWidth + cellGapX);
            cellYs[i] = gridTopY + i / 3 * (cellHeight + cellGapY);
        }
    }

    /**
     * The right label overflows when, centred on rightLabelX, it would pass the right edge, or the
     * left edge in states 4, 6 and 7.
     */
    private static void updateRightOverflow(int index) {
        int width = GameSupport.measureTextById(cellNameIds[index]);
        if (rightLabelX + width / 2 <= Game.screenWidth && (rightLabelX - width / 2 >= 0 || arrangeState <= 3 || arrangeState == 5)) {
            rightLabelOverflows = false;
            return;
        }
        rightLabelOverflows = true;
    }

    /**
     * The left label never overflows in state 0. Otherwise it overflows when it would pass the
     * left edge, or the right edge outside state 5.
     */
    private static void updateLeftOverflow(int index) {
        if (arrangeState == 0) {
            leftLabelOverflows = false;
            return;
        }
        int width = GameSupport.measureTextById(cellNameIds[index]);
        if (leftLabelX - width / 2 >= 0 && (leftLabelX + width / 2 <= Game.screenWidth || arrangeState == 5)) {
            leftLabelOverflows = false;
            return;
        }
        leftLabelOverflows = true;
    }

    /**
     * Draws the whole board every frame: header, title strip, two preview boxes, the centre
     * sprite, labels, the grid and the cursor. The final switch decides whether the next frame
     * repaints without input.
     */
    private static void drawBoard(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawBoardHeader(graphics);
        if (!isCompact) {
            iconSprite.drawFrame(graphics, 2, panelOffsetX + panelScrollX, panelTopY, 0);
            GameSupport.drawStringById(graphics, currentItems[0], panelOffsetX + panelScrollX + 1, panelTopY + (gapBelowHeader >> 1), Graphics.VCENTER | Graphics.LEFT);
        } else {
            iconSprite.drawFrame(graphics, 2, panelOffsetX + panelScrollX, 0, 0);
            GameSupport.drawStringById(graphics, currentItems[0], panelOffsetX + panelScrollX + 1, gapBelowHeader >> 1, Graphics.VCENTER | Graphics.LEFT);
        }
        fillVerticalGradient(graphics, leftColumnX + leftScrollX, leftColumnY + leftScrollY, boxWidth, boxHeight, 11842740, 5262408);
        fillVerticalGradient(graphics, rightColumnX + rightScrollX, rightColumnY + rightScrollY, boxWidth, boxHeight, 11842740, 5262408);
        drawShadow(graphics, leftColumnX + leftScrollX - 1, leftColumnY + leftScrollY - 1, boxWidth + 2, cellSprite.partHeight(0) + 2, 3);
        drawShadow(graphics, rightColumnX + rightScrollX - 1, rightColumnY + rightScrollY - 1, boxWidth + 2, cellSprite.partHeight(0) + 2, 3);
        cellSprite.drawFrame(graphics, chosenOpponentSlot, rightColumnX + rightScrollX, rightColumnY + rightScrollY, 0);
        if (arrangeState != 0) {
            cellSprite.drawFrame(graphics, chosenPlayerSlot, leftColumnX + leftScrollX, leftColumnY + leftScrollY, 0);
        }
        drawBorder(graphics, leftColumnX + leftScrollX - 1, leftColumnY + leftScrollY - 1, boxWidth + 2, cellSprite.partHeight(0) + 2, 1, 16303620, 16777215);
        drawBorder(graphics, rightColumnX + rightScrollX - 1, rightColumnY + rightScrollY - 1, boxWidth + 2, cellSprite.partHeight(0) + 2, 1, 16303620, 16777215);
        // In state 1 the left box is dimmed when the previewed slot is not available, except on
        // the random position.
        if (!Game.isSlotAvailable(chosenPlayerSlot) && playerCursorCell != 7 && arrangeState == 1) {
            dimArea(graphics, leftColumnX + leftScrollX, leftColumnY + leftScrollY, boxWidth, boxHeight);
        }
        cellSprite.drawFrame(graphics, 8, centerX, centerY + scrollY, 0);
        GameSupport.setFontFrame(1);
        // cellNameIds is indexed by grid position 0-8. Slot 7 sits at grid position 8, so a slot
        // value of 7 is shown as 8. States 1 and 4 already hold grid positions and use them
        // directly.
        int rightValue = arrangeState == 4 ? opponentCursorCell : chosenOpponentSlot == 7 ? chosenOpponentSlot + 1 : chosenOpponentSlot;
        int leftValue = arrangeState == 1 ? playerCursorCell : chosenPlayerSlot == 7 ? chosenPlayerSlot + 1 : chosenPlayerSlot;
        layoutBoard();
        updateLeftOverflow(leftValue);
        updateRightOverflow(rightValue);
        if (!Game.isSlotAvailable(chosenPlayerSlot) && arrangeState == 1 && playerCursorCell != 7) {
            // In that case text 651 is shown instead of the slot name.
            GameSupport.drawStringById(graphics, 651, leftLabelX, leftLabelY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (leftLabelOverflows) {
            // An overflowing left label is pinned: left-aligned at 0 (or at -screenWidth while
            // leftLabelX is negative), or right-aligned at the right edge in states 6 and 7.
            if (arrangeState != 6 && arrangeState != 7) {
                GameSupport.drawStringById(graphics, cellNameIds[leftValue], leftLabelX >= 0 ? 0 : -Game.screenWidth, leftLabelY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                GameSupport.drawStringById(graphics, cellNameIds[leftValue], Game.screenWidth, leftLabelY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            leftLabelOverflows = false;
        } else {
            GameSupport.drawStringById(graphics, cellNameIds[leftValue], leftLabelX, leftLabelY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The right label is hidden in state 7.
        if (arrangeState != 7) {
            if (rightLabelOverflows) {
                if (arrangeState == 6) {
                    GameSupport.drawStringById(graphics, cellNameIds[rightValue], 0, rightLabelY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    GameSupport.drawStringById(graphics, cellNameIds[rightValue], Game.screenWidth, rightLabelY, Graphics.BOTTOM | Graphics.RIGHT);
                }
                rightLabelOverflows = false;
            } else {
                GameSupport.drawStringById(graphics, cellNameIds[rightValue], rightLabelX, rightLabelY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        GameSupport.setFontFrame(0);
        // Positions 0-6 show slot sprites, 7 the random icon, and 8 slot 7. In state 1 unavailable
        // slots are dimmed, and on screen 18 unopened slots are crossed out.
        for (int i = 0; i < 9; i++) {
            fillVerticalGradient(graphics, cellXs[i] + cellOffsetX[i], cellYs[i], cellWidth, cellHeight, 11842740, 5262408);
            if (i < 7) {
                cellSprite.drawFrame(graphics, i, cellXs[i] + cellOffsetX[i], cellYs[i], 0);
                if (!Game.isSlotAvailable(i) && arrangeState == 1) {
                    dimArea(graphics, cellXs[i] + cellOffsetX[i], cellYs[i], cellWidth + 1, cellHeight);
                }
                if (currentScreen == 18 && !Game.isSlotOpen(i)) {
                    drawDiagonalMark(graphics, cellXs[i] + cellOffsetX[i], cellYs[i], cellWidth - 1, cellHeight - 2);
                }
            } else if (i == 7) {
                iconSprite.drawFrame(graphics, 7, cellXs[i] + cellOffsetX[i], cellYs[i], 0);
            } else if (i == 8) {
                cellSprite.drawFrame(graphics, i - 1, cellXs[i] + cellOffsetX[i], cellYs[i], 0);
                if (!Game.isSlotAvailable(7) && arrangeState == 1) {
                    dimArea(graphics, cellXs[i] + cellOffsetX[i], cellYs[i], cellWidth + 1, cellHeight);
                }
            }
            drawBorder(graphics, cellXs[i] + cellOffsetX[i] - 1, cellYs[i] - 1, cellWidth + 2, cellHeight + 2, 1, 16303620, 16777215);
            drawShadow(graphics, cellXs[i] + cellOffsetX[i] - 1, cellYs[i] - 1, cellWidth + 2, cellHeight + 2, 2);
        }
        // Cursor icon: on the player's position in state 1, blinking on even ticks in state 3, and
        // on the opponent's position in state 4.
        if (arrangeState == 1) {
            iconSprite.drawFrame(graphics, 0, cellXs[playerCursorCell], cellYs[playerCursorCell], 0);
        } else if (arrangeState == 3) {
            if (Game.tickCounter % 2 == 0) {
                iconSprite.drawFrame(graphics, 0, cellXs[playerCursorCell], cellYs[playerCursorCell], 0);
            }
        } else if (arrangeState == 4) {
            iconSprite.drawFrame(graphics, 0, cellXs[opponentCursorCell], cellYs[opponentCursorCell], 0);
        }
        if (arrangeState == 2) {
            drawPaletteList(graphics);
            // The palette list covers the grid in state 2, with both markers.
            setMarkers(5, 2);
        }
        if (arrangeState == 1) {
            setMarkers(!Game.isSlotAvailable(chosenPlayerSlot) && playerCursorCell != 7 ? 0 : 5, 2);
        }
        // In the later states, markers are shown only for the manual opponent choice of mode 3.
        if (arrangeState >= 3) {
            int left;
            int right;
            if (arrangeState == 4 && Game.gameMode == 3) {
                left = 5;
                right = 2;
            } else {
                left = 0;
                right = 0;
            }
            setMarkers(left, right);
        }
        // State 1 on the random position, and state 4 outside mode 3 or on the random position,
        // keep dirty set so the previews cycle. States 1 and 2 otherwise wait for input. Other
        // states return before the assignment; because paint only draws while dirty is set, dirty
        // stays set and their animations keep painting.
        boolean keepDrawing;
        switch (arrangeState) {
            case 1:
                if (playerCursorCell == 7) {
                    keepDrawing = true;
                    break;
                }
            case 2:
                keepDrawing = false;
                break;
            case 4:
                keepDrawing = opponentCursorCell == 7 || Game.gameMode != 3;
                break;
            default:
                return;
        }
        dirty = keepDrawing;
    }

    /**
     * arrangeState values: 0 slide in, 1 pick a grid position, 2 choose a palette, 3 bring in the
     * right box and centre sprite, 4 second choice, 5 move to the centre, 6 hold, 7 finish.
     */
    private static void updateBoard() {
        // Positions are recomputed before each step so that they reflect the current offsets.
        layoutBoard();
        switch (arrangeState) {
            case 0:
                // State 0 slide-in: the title strip and the left box move right by a tenth of the
                // width per update. Each cell moves until its next step would pass 0, and is then
                // set to 0.
                if (animStep < animSteps) {
                    panelScrollX -= panelStepX;
                    leftScrollX -= leftStepX;
                    for (int i = 0; i < 9; i++) {
                        if (cellOffsetX[i] - cellStepX[i] < 0) {
                            cellOffsetX[i] = cellOffsetX[i] - cellStepX[i];
                        } else {
                            cellOffsetX[i] = 0;
                        }
                    }
                    animStep++;
                    return;
                }
                // After animSteps updates the offsets snap to 0 and the player's choice begins.
                animStep = 0;
                panelScrollX = 0;
                leftScrollX = 0;
                arrangeState = 1;
                leftLabelX = (boxWidth >> 1) + boxInset;
                dirty = true;
                return;
            case 1:
                leftLabelX = (boxWidth >> 1) + boxInset;
                // The grid cursor moves within a 3 by 3 grid, with no wrap.
                if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                    if (playerCursorCell > 2) {
                        playerCursorCell -= 3;
                    }
                } else if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                    if (playerCursorCell < 6) {
                        playerCursorCell += 3;
                    }
                } else if (Game.isPressed(32784L, 32772L) || Game.isRepeated(32784L, 32772L)) {
                    if (playerCursorCell % 3 != 0) {
                        playerCursorCell--;
                    }
                } else if (Game.isPressed(65600L, 65792L) || Game.isRepeated(65600L, 65792L)) {
                    if (playerCursorCell % 3 != 2) {
                        playerCursorCell++;
                    }
                } else if (Game.isPressed(20512L, 20512L) || Game.isPressed(4096L, 4096L)) {
                    // Positions 0-6 choose that slot and position 8 chooses slot 7, each only when
                    // available. Position 7 draws a random available slot; at least one slot must
                    // be available for that draw to end.
                    if (playerCursorCell < 7) {
                        if (!Game.isSlotAvailable(playerCursorCell)) {
                            return;
                        }
                        arrangeState = 2;
                        paletteCursor = 0;
                        chosenPlayerSlot = playerCursorCell;
                    } else if (playerCursorCell == 8) {
                        if (!Game.isSlotAvailable(7)) {
                            return;
                        }
                        arrangeState = 2;
                        paletteCursor = 0;
                        chosenPlayerSlot = playerCursorCell - 1;
                    } else {
                        // Random pick among the available slots
                        do {
                            // Masking with Integer.MAX_VALUE clears the sign bit, so % 8 gives 0
                            // to 7.
                            chosenPlayerSlot = (Game.random.nextInt() & Integer.MAX_VALUE) % 8;
                        } while (!Game.isSlotAvailable(chosenPlayerSlot));
                        arrangeState = 2;
                        paletteCursor = 0;
                    }
                    // ownedPalettes receives the owned palettes for the chosen slot.
                    // ownedPaletteCount must be at least 1 for the wrap in state 2 to stay in
                    // range.
                    ownedPaletteCount = Game.collectOwnedPalettes(chosenPlayerSlot, ownedPalettes);
                    return;
                }
                // While browsing, the left box previews the slot; on the random position it cycles
                // with Game.tickCounter.
                if (playerCursorCell == 8) {
                    chosenPlayerSlot = playerCursorCell - 1;
                    break;
                }
                if (playerCursorCell == 7) {
                    chosenPlayerSlot = Game.tickCounter % 8;
                    break;
                }
                chosenPlayerSlot = playerCursorCell;
                break;
            case 2:
                // The palette cursor wraps within 0 to ownedPaletteCount - 1.
                if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                    paletteCursor--;
                    if (paletteCursor < 0) {
                        paletteCursor = ownedPaletteCount - 1;
                    }
                } else if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                    paletteCursor++;
                    if (paletteCursor > ownedPaletteCount - 1) {
                        paletteCursor = 0;
                    }
                } else if (Game.isPressed(20512L, 20512L)) {
                    // 20512 confirms the palette into Game.chosenPalette and starts the right
                    // box's entry. 4096 and the exit key are handled after the switch.
                    Game.chosenPalette = ownedPalettes[paletteCursor];
                    arrangeState = 3;
                }
                break;
            case 3:
                // State 3: the right box slides in from the right and the centre sprite drops,
                // each by a tenth of the screen per update. Then the right box snaps to 0 and the
                // opponent choice begins.
                if (animStep < animSteps) {
                    rightScrollX -= rightStepX;
                    scrollY -= scrollStepY;
                    animStep++;
                    return;
                }
                animStep = 0;
                rightLabelX = Game.screenWidth - (boxWidth >> 1) - boxInset;
                rightScrollX = 0;
                arrangeState = 4;
                return;
            case 4:
                rightLabelX = Game.screenWidth - (boxWidth >> 1) - boxInset;
                // Outside mode 3 the opponent is shuffled at random for animSteps updates with
                // everything at rest, and then the move to the centre is set up.
                if (Game.gameMode != 3) {
                    resetBoardOffsets();
                    if (animStep >= animSteps) {
                        animStep = 0;
                        leftScrollY = 0;
                        rightScrollY = 0;
                        scrollY = 0;
                        // Steps toward mid-screen: the left box's bottom ends at the middle (half
                        // a box higher when not compact) and the right box's top at the middle
                        // (half a box lower when not compact), then each is pushed one more box
                        // height away. scrollFraction spreads the remainder: a distance of 97
                        // gives step 9 and fraction 7 / 5 = 1, added on the five even steps.
                        int target;
                        if (isCompact) {
                            leftStepY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight) / animSteps;
                            target = (Game.screenHeight >> 1) - rightColumnY;
                        } else {
                            leftStepY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight - (boxHeight >> 1)) / animSteps;
                            target = (Game.screenHeight >> 1) - rightColumnY + (boxHeight >> 1);
                        }
                        rightStepY = target / animSteps;
                        leftStepY -= boxHeight / animSteps;
                        rightStepY += boxHeight / animSteps;
                        scrollStepY = ((Game.screenHeight >> 1) - centerY) / animSteps;
                        scrollFraction = ((Game.screenHeight >> 1) - centerY) % animSteps / (animSteps >> 1);
                        arrangeState = 5;
                        return;
                    }
                    do {
                        // Same sign masking as above. The draw repeats until the position is not
                        // 7 and names a slot other than chosenPlayerSlot, on screen 18 a cleared
                        // and enabled one. Position 8 maps to slot 7.
                        opponentCursorCell = (Game.random.nextInt() & Integer.MAX_VALUE) % 9;
                        int cell;
                        if (opponentCursorCell == 8) {
                            cell = opponentCursorCell - 1;
                        } else {
                            if (opponentCursorCell == 7) {
                                continue;
                            }
                            cell = opponentCursorCell;
                        }
                        chosenOpponentSlot = cell;
                    } while (opponentCursorCell == 7 || chosenOpponentSlot == chosenPlayerSlot
                            || currentScreen == 18 && (!Game.isSlotOpen(chosenOpponentSlot) || !Game.isSlotEnabled(chosenOpponentSlot)));
                    // animStep counts shuffle frames up to animSteps.
                    animStep++;
                    // On screen 19 the last shuffle frame is replaced by the fixed answer from
                    // FixedMath.permutations for this slot and Game.storyRung. Slot 7 is shown at
                    // grid position 8.
                    if (currentScreen == 19 && animStep == animSteps) {
                        opponentCursorCell = FixedMath.storyLadders[Game.slotFighterTypes[chosenPlayerSlot]][Game.storyRung];
                        chosenOpponentSlot = FixedMath.storyLadders[Game.slotFighterTypes[chosenPlayerSlot]][Game.storyRung];
                        if (opponentCursorCell == 7) {
                            opponentCursorCell = 8;
                            return;
                        }
                    }
                } else {
                    // In mode 3 the player moves the opponent cursor on the grid, as in state 1.
                    if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                        if (opponentCursorCell > 2) {
                            opponentCursorCell -= 3;
                        }
                    } else if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                        if (opponentCursorCell < 6) {
                            opponentCursorCell += 3;
                        }
                    } else if (Game.isPressed(32784L, 32772L) || Game.isRepeated(32784L, 32772L)) {
                        if (opponentCursorCell % 3 != 0) {
                            opponentCursorCell--;
                        }
                    } else if (Game.isPressed(65600L, 65792L) || Game.isRepeated(65600L, 65792L)) {
                        if (opponentCursorCell % 3 != 2) {
                            opponentCursorCell++;
                        }
                    } else if (Game.isPressed(20512L, 20512L) || Game.isPressed(4096L, 4096L)) {
                        // Confirming sets up the same move to the centre as the automatic path.
                        animStep = 0;
                        leftScrollY = 0;
                        rightScrollY = 0;
                        scrollY = 0;
                        int target;
                        if (isCompact) {
                            leftStepY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight) / animSteps;
                            target = (Game.screenHeight >> 1) - rightColumnY;
                        } else {
                            leftStepY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight - (boxHeight >> 1)) / animSteps;
                            target = (Game.screenHeight >> 1) - rightColumnY + (boxHeight >> 1);
                        }
                        rightStepY = target / animSteps;
                        leftStepY -= boxHeight / animSteps;
                        rightStepY += boxHeight / animSteps;
                        scrollStepY = ((Game.screenHeight >> 1) - centerY) / animSteps;
                        scrollFraction = ((Game.screenHeight >> 1) - centerY) % animSteps / (animSteps >> 1);
                        arrangeState = 5;
                    } else if (Game.isPressed(532480L, 532480L)) {
                        dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
                    }
                    // The right box previews the position under the cursor; position 7 cycles with
                    // Game.tickCounter.
                    chosenOpponentSlot = opponentCursorCell == 8 ? opponentCursorCell - 1 : opponentCursorCell == 7 ? Game.tickCounter % 8 : opponentCursorCell;
                }
                return;
            case 5:
                // State 5: the labels are parked off screen while both boxes and the centre sprite
                // move to the middle and the grid cells slide back out to the left.
                leftLabelX = -Game.screenWidth;
                rightLabelX = -Game.screenWidth;
                if (animStep < animSteps) {
                    leftScrollY += leftStepY;
                    rightScrollY += rightStepY;
                    scrollY += scrollStepY;
                    if (animStep % 2 == 0) {
                        scrollY += scrollFraction;
                    }
                    for (int i = 0; i < 9; i++) {
                        cellOffsetX[i] += cellStepX[i];
                    }
                    animStep++;
                    return;
                }
                animStep = 0;
                arrangeState = 6;
                return;
            case 6: {
                // State 6 holds for animSteps updates. It pins the box offsets to step times
                // animSteps, the point state 5 reached, and puts the centre sprite exactly at
                // mid-screen.
                leftStepY = 0;
                rightStepY = 0;
                scrollStepY = 0;
                int target;
                if (isCompact) {
                    leftScrollY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight) / animSteps * animSteps;
                    target = (Game.screenHeight >> 1) - rightColumnY;
                } else {
                    leftScrollY = ((Game.screenHeight >> 1) - leftColumnY - boxHeight - (boxHeight >> 1)) / animSteps * animSteps;
                    target = (Game.screenHeight >> 1) - rightColumnY + (boxHeight >> 1);
                }
                rightScrollY = target / animSteps * animSteps;
                leftScrollY -= boxHeight / animSteps * animSteps;
                rightScrollY += boxHeight / animSteps * animSteps;
                scrollY = (Game.screenHeight >> 1) - centerY;
                if (animStep < animSteps) {
                    animStep++;
                    return;
                }
                // After the hold, stopAllPlayers and setState(70) repeat on every update, as in
                // state 7.
                GameSupport.stopAllPlayers();
                Game.setState(70);
                return;
            }
            case 7:
                // State 7 stops sound and enters Game state 70 on every update it runs.
                GameSupport.stopAllPlayers();
                Game.setState(70);
                return;
            default:
                break;
        }
        // Only states 1 and 2 reach this point. Select dispatches the soft-key action at length-2.
        // The exit key steps back from the palette list to the grid; otherwise it stops sound and
        // runs the last entry's action.
        if (Game.isPressed(4096L, 4096L)) {
            dispatchAction(menuItemActions[currentScreen][currentItems.length - 2]);
        } else if (Game.isPressed(532480L, 532480L)) {
            if (arrangeState == 2) {
                arrangeState = 1;
            } else {
                GameSupport.stopAllPlayers();
                dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
            }
        }
        // Only states 1 and 2 reach the blink update.
        Game.updateBoardBlink();
    }

    /**
     * Draws the overlay below the bars, both bars, and text 652 right-aligned two thirds of the
     * way down the top bar.
     */
    private static void drawBoardHeader(Graphics graphics) {
        int top = iconSprite.partHeight(3);
        drawOverlay(graphics, 0, top + iconSprite.partHeight(1));
        iconSprite.drawFrame(graphics, 3, 0, 0, 0);
        iconSprite.drawFrame(graphics, 1, 0, top, 0);
        GameSupport.setFontFrame(1);
        GameSupport.drawString(graphics, GameSupport.getText(652), Game.screenWidth - 2, top / 3 * 2, Graphics.VCENTER | Graphics.RIGHT);
        GameSupport.setFontFrame(0);
    }

    /**
     * Puts the boxes, strip, centre sprite and cells at rest. It is called on each shuffle update
     * of state 4.
     */
    private static void resetBoardOffsets() {
        leftScrollX = 0;
        leftScrollY = 0;
        leftStepX = 0;
        rightScrollX = 0;
        rightScrollY = 0;
        panelScrollX = 0;
        scrollY = 0;
        for (int i = 0; i < 9; i++) {
            cellOffsetX[i] = 0;
        }
    }

    /**
     * Draws a centred box listing the owned palettes by name (text 659 plus the palette number),
     * sized for the wider of texts 666 and 660, with a highlight bar on paletteCursor. Example:
     * three palettes, lineHeight 16 and height 320 put the box top at (320 - 51) / 2 = 134.
     */
    private static void drawPaletteList(Graphics graphics) {
        int width = GameSupport.measureTextById(GameSupport.measureTextById(666) > GameSupport.measureTextById(660) ? 666 : 660) + 1;
        graphics.setColor(0);
        graphics.fillRect(Game.screenWidth - (width + 4) >> 1, Game.screenHeight - ownedPaletteCount * (lineHeight + 1) >> 1, width + 4, ownedPaletteCount * lineHeight + 3);
        graphics.setColor(4473924);
        graphics.fillRect(Game.screenWidth - width >> 1, (Game.screenHeight - ownedPaletteCount * (lineHeight + 1) >> 1) + paletteCursor * lineHeight + 1, width, lineHeight);
        for (int i = 0; i < ownedPaletteCount; i++) {
            GameSupport.setFontFrame(0);
            if (i == paletteCursor) {
                GameSupport.setFontFrame(1);
            }
            GameSupport.drawString(graphics, GameSupport.getText(659 + ownedPalettes[i]), Game.screenWidth - width >> 1, (Game.screenHeight - ownedPaletteCount * (lineHeight + 1) >> 1) + i * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame of the given thickness whose color runs from topColor on the top row toward
     * bottomColor at the bottom. The first and last thickness rows span the full width; rows
     * between them draw only the two side strips. Thickness 0 draws nothing.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int thickness, int bottomColor, int topColor) {
        if (thickness == 0) {
            return;
        }
        for (int row = y; row < y + height; row++) {
            // step runs from height on the top row down to 1 on the bottom row.
            graphics.setColor(blendChannel((bottomColor & 0xff0000) >>> 16, (topColor & 0xff0000) >>> 16, y + height - row, height) << 16
                    | blendChannel((bottomColor & 0xff00) >>> 8, (topColor & 0xff00) >>> 8, y + height - row, height) << 8
                    | blendChannel(bottomColor & 0xff, topColor & 0xff, y + height - row, height));
            if (row >= y + thickness && row <= y + height - thickness - 1) {
                graphics.fillRect(x, row, thickness, 1);
                graphics.fillRect(x + width - thickness, row, thickness, 1);
            } else {
                graphics.fillRect(x, row, width, 1);
            }
        }
    }

    /**
     * Fills one-pixel rows, blending from topColor on the top row to bottomColor on the bottom
     * row; span is height - 1.
     */
    public static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int bottomColor, int topColor) {
        int last;
        int span = (last = y + height - 1) - y;
        for (; y <= last; y++) {
            graphics.setColor(blendChannel((bottomColor & 0xff0000) >>> 16, (topColor & 0xff0000) >>> 16, last - y, span) << 16
                    | blendChannel((bottomColor & 0xff00) >>> 8, (topColor & 0xff00) >>> 8, last - y, span) << 8
                    | blendChannel(bottomColor & 0xff, topColor & 0xff, last - y, span));
            graphics.fillRect(x, y, width, 1);
        }
    }

    /**
     * Draws a black drop shadow depth pixels deep along the bottom and right edges, each row and
     * column one pixel further out.
     */
    public static void drawShadow(Graphics graphics, int x, int y, int width, int height, int depth) {
        graphics.setColor(0);
        for (int i = 0; i < depth; i++) {
            graphics.fillRect(x + 1 + i, y + height + i, width, 1);
        }
        for (int i = 0; i < depth; i++) {
            graphics.fillRect(x + width + i, y + 1 + i, 1, height);
        }
    }

    /**
     * Linear blend from from at step 0 to to at steps, returning the end values for steps out of
     * range. Example: 0 to 200 at step 1 of 4 gives 50.
     */
    public static int blendChannel(int from, int to, int step, int steps) {
        if (step > steps) {
            return to;
        }
        if (step < 0) {
            return from;
        }
        return (from * (steps - step) + to * step) / steps;
    }

    /**
     * Darkens only the given rectangle: the clip limits the full-screen translucent fill, then the
     * clip is reset to the whole screen.
     */
    public static void dimArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        Game.fillTranslucent(graphics, 0, 0, Game.screenWidth, Game.screenHeight, Integer.MIN_VALUE);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Three adjacent lines from bottom left to top right make a mark about 3 px thick.
     */
    private static void drawDiagonalMark(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(16711680);
        graphics.drawLine(x, y + h, x + w, y);
        graphics.drawLine(x, y + h - 1, x + w - 1, y);
        graphics.drawLine(x + 1, y + h, x + w, y + 1);
    }

    /**
     * Wraps one text id through the shared one-element array.
     */
    private static void setSingleItem(int textId, int width) {
        singleItemBuffer[0] = textId;
        fillItemBuffer(singleItemBuffer, width);
    }

    /**
     * Like populateItemBuffer, but for several ids on font page 0, with lines measured as
     * lineHeight plus the line spacing. Example: two texts of 3 and 2 lines give itemCount 5.
     */
    private static void fillItemBuffer(int[] textIds, int width) {
        GameSupport.usePage(0);
        itemCount = 0;
        for (int i = 0; i < textIds.length; i++) {
            int lines;
            if ((lines = GameSupport.countLinesById(textIds[i], width)) == 0) {
                lines = 1;
            }
            if (itemBuffer == null) {
                itemBuffer = new int[512][2];
            }
            for (int k = 0; k < lines; k++) {
                itemBuffer[itemCount + k][0] = textIds[i];
                itemBuffer[itemCount + k][1] = k;
            }
            itemCount += lines;
        }
        rowsCount = listHeight / (lineHeight + GameSupport.getLineSpacing());
        totalListHeight = itemCount * (lineHeight + GameSupport.getLineSpacing());
    }

    /**
     * Popups use font page 0; the layout step also wraps the text.
     */
    private static void initPopup() {
        GameSupport.usePage(0);
        layoutPopup();
    }

    /**
     * Sizes the popup text area from the space the bars, banner, footer and fixed margins leave.
     * When fewer than three lines fit, the banner's height is taken back, compact mode is set and
     * the text is wrapped again, and popupTop drops the banner. The text starts scrolled to the
     * top.
     */
    private static void layoutPopup() {
        listWidth = Game.screenWidth - 32;
        listHeight = Game.screenHeight - topBarHeight - bottomBarHeight - middleGap - gapSize - footerHeight - 10 - 40 - 6;
        rowsCount = listHeight / (GameSupport.glyphHeight + GameSupport.getLineSpacing());
        setSingleItem(currentItems[1], listWidth);
        if (rowsCount < 3) {
            listHeight += middleGap;
            rowsCount = listHeight / (GameSupport.glyphHeight + GameSupport.getLineSpacing());
            popupTop = topBarHeight + bottomBarHeight + 5 + gapSize + 3;
            compactLayout = true;
            setSingleItem(currentItems[1], listWidth);
        } else {
            popupTop = topBarHeight + bottomBarHeight + middleGap + 5 + gapSize + 3;
            compactLayout = false;
        }
        listScroll = 0;
    }

    /**
     * Scrolls by half of itemSpacing only when the text is longer than rowsCount lines, with the
     * same limits as screen 33. 532480 leaves through the last entry.
     */
    private static void updatePopup() {
        if (Game.isReleased(131076L, 131136L) || Game.isPressed(131076L, 131136L)) {
            if (rowsCount < itemCount) {
                listScroll += itemSpacing >> 1;
                if (listScroll >= 0) {
                    listScroll = 0;
                }
            }
        } else if (Game.isReleased(262400L, 262160L) || Game.isPressed(262400L, 262160L)) {
            if (rowsCount < itemCount) {
                listScroll -= itemSpacing >> 1;
                if (listScroll <= listHeight - totalListHeight - (itemSpacing + GameSupport.getLineSpacing() >> 1)) {
                    listScroll = listHeight - totalListHeight - (itemSpacing + GameSupport.getLineSpacing() >> 1);
                }
            }
        } else if (Game.isPressed(532480L, 532480L)) {
            dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
        }
    }

    /**
     * Draws the overlay under the bars, the frame sprite, both bars, and the banner unless the
     * layout is compact.
     */
    private static void drawPopupBackground(Graphics graphics) {
        drawOverlay(graphics, 0, topBarHeight + bottomBarHeight);
        frameSprite.drawFrame(graphics, 0, Game.screenWidth, Game.screenHeight, 0);
        iconSprite.drawFrame(graphics, 3, 0, 0, 0);
        iconSprite.drawFrame(graphics, 1, 0, topBarHeight, 0);
        if (!compactLayout) {
            Game.bannerSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, topBarHeight + bottomBarHeight + gapSize, 0);
        }
    }

    /**
     * The dimmed box and its border are 40 px taller than the text area, leaving margins above and
     * below. Text is clipped to listWidth by listHeight at x, y.
     */
    private static void drawPopupText(Graphics graphics, int x, int y, int width) {
        dimArea(graphics, 15, popupTop, listWidth + 2, listHeight + 40);
        int titleY = iconSprite.partHeight(3) * 2 / 3;
        GameSupport.setFontFrame(1);
        GameSupport.drawStringById(graphics, currentItems[0], Game.screenWidth - 2, titleY, Graphics.VCENTER | Graphics.RIGHT);
        GameSupport.setFontFrame(0);
        int lineY = y;
        graphics.setClip(x, y, listWidth, listHeight);
        for (int i = 0; i < itemCount; i++) {
            if (itemBuffer[i][1] >= 0 && itemBuffer[i][0] != -100) {
                GameSupport.drawWrappedById(graphics, itemBuffer[i][0], x, lineY + listScroll, width, lineHeight + GameSupport.getLineSpacing(), itemBuffer[i][1], textAlign);
            }
            lineY += GameSupport.glyphHeight + GameSupport.getLineSpacing();
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(16759552);
        // Three nested rectangles, each 1 px further out, form a 3 px border.
        for (int i = 0; i < 3; i++) {
            graphics.drawRect(15 - i, popupTop - i, listWidth + 2 + 2 * i, listHeight + 40 + 2 * i);
        }
        if (rowsCount < itemCount) {
            if (listScroll < 0) {
                arrowSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, popupTop + 3, 0);
            }
            if (listScroll > listHeight - totalListHeight - (itemSpacing + GameSupport.getLineSpacing() >> 1)) {
                arrowSprite.drawFrame(graphics, 1, Game.screenWidth >> 1, popupTop + listHeight + 40 - 3, 0);
            }
        }
        // Only the right marker is shown. dirty is cleared, so a popup repaints only after input.
        setMarkers(0, 2);
        dirty = false;
    }

    private static void drawPopup(Graphics graphics) {
        drawPopupBackground(graphics);
        // Text starts 20 px below the box top and 2 px inside its left edge at x 15.
        drawPopupText(graphics, 17, popupTop + 20, listWidth);
    }

    private static void setupPanel(int screen) {
        layoutPanelText(screen);
    }

    /**
     * 4096 runs the length-2 entry and 532480 the last one. Example on screen 7: action 3 sets
     * Game state 100, and action 4 goes back.
     */
    private static void updatePanel() {
        if (Game.isPressed(4096L, 4096L)) {
            dispatchAction(menuItemActions[currentScreen][currentItems.length - 2]);
        } else if (Game.isPressed(532480L, 532480L)) {
            dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
        }
    }

    /**
     * The box keeps a margin of width / 8 - 6 on each side. Example at width 240: 24 px margins
     * give a 192 px box and 184 px of wrap width. Its height is the number of wrapped lines times
     * the glyph height plus spacing, plus 6.
     */
    private static void layoutPanelText(int screen) {
        selectionPanelWidth = Game.screenWidth - ((Game.screenWidth >> 3) - 6 << 1);
        setSingleItem(menuItemCodes[screen][1], selectionPanelWidth - 6 - 2);
        selectionPanelHeight = itemCount * (GameSupport.glyphHeight + GameSupport.getLineSpacing()) + 6;
    }

    /**
     * The box is centred vertically, then moved down by half the banner gap.
     */
    private static void drawSelectionPanel(Graphics graphics) {
        drawPanelBackground(graphics);
        int titleY = iconSprite.partHeight(3) * 2 / 3;
        GameSupport.setFontFrame(1);
        GameSupport.drawStringById(graphics, currentItems[0], Game.screenWidth - 2, titleY, Graphics.VCENTER | Graphics.RIGHT);
        GameSupport.setFontFrame(0);
        int top = (Game.screenHeight - itemCount * (GameSupport.glyphHeight + GameSupport.getLineSpacing()) >> 1) + (middleGap >> 1);
        dimArea(graphics, (Game.screenWidth >> 3) - 6, top, selectionPanelWidth, selectionPanelHeight);
        drawBorder(graphics, (Game.screenWidth >> 3) - 6, top, selectionPanelWidth, selectionPanelHeight, 3, 16478220, 16303620);
        GameSupport.drawWrappedById(graphics, singleItemBuffer[0], (Game.screenWidth >> 3) - 6 + 3, top, Game.screenWidth - ((Game.screenWidth >> 3) - 6 << 1) - 6, selectionPanelHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
        // Both markers are shown: left index 5 and right index 4.
        setMarkers(5, 4);
        dirty = false;
    }

    /**
     * Draws the banner regardless of compact mode.
     */
    private static void drawPanelBackground(Graphics graphics) {
        drawOverlay(graphics, 0, topBarHeight + bottomBarHeight);
        frameSprite.drawFrame(graphics, 0, Game.screenWidth, Game.screenHeight, 0);
        iconSprite.drawFrame(graphics, 3, 0, 0, 0);
        iconSprite.drawFrame(graphics, 1, 0, topBarHeight, 0);
        Game.bannerSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, contentBottom + gapSize, 0);
    }

    /**
     * Resets the margins and scrolling, keeps the table when keepTableIndex is set, and lays out
     * the table.
     */
    private static void initScoreTable() {
        pagePadding = 5;
        scoreTableMargin = 20;
        scrollFirst = 0;
        if (!keepTableIndex) {
            scoreTableIndex = 0;
        }
        layoutScoreTable();
    }

    /**
     * Empties the four name letters and loads the eleven default names. Game.loadScores must then
     * fill scoreValues, which layoutScoreTable reads. scoreTableIndex returns to the first table
     * unless keepTableIndex is set.
     */
    public static void initScores() {
        pagePadding = 5;
        scoreTableMargin = 20;
        scrollFirst = 0;
        if (!keepTableIndex) {
            scoreTableIndex = 0;
            keepTableIndex = false;
        }
        scoreValues = new int[3][];
        scoreNames = new String[3][];
        nameLetters = new byte[4];
        defaultNames[0] = GameSupport.getText(115);
        defaultNames[1] = GameSupport.getText(116);
        defaultNames[2] = GameSupport.getText(117);
        defaultNames[3] = GameSupport.getText(118);
        defaultNames[4] = GameSupport.getText(119);
        defaultNames[5] = GameSupport.getText(120);
        defaultNames[6] = GameSupport.getText(121);
        defaultNames[7] = GameSupport.getText(122);
        defaultNames[8] = GameSupport.getText(123);
        defaultNames[9] = GameSupport.getText(124);
        defaultNames[10] = GameSupport.getText(125);
        // All four letters start blank.
        for (int i = 0; i < nameLetters.length; i++) {
            nameLetters[i] = -1;
        }
        Game.loadScores();
        initScoreTable();
        layoutScoreTable();
    }

    /**
     * Step 0 starts entry at the first letter, pays a tenth of the mode's score into the wallet,
     * and then saves. Modes other than 1 and 2 return before paying or saving. Example:
     * arcadeScore 4250 adds 425.
     */
    public static void setNameEntryStep(int screen) {
        nameEntryStep = screen;
        switch (nameEntryStep) {
            case 0:
                letterCursor = 0;
                setMarkers(0, 2);
                switch (Game.gameMode) {
                    case 1:
                        Game.addToWallet(Game.arcadeScore / 10);
                        break;
                    case 2:
                        Game.addToWallet(Game.storyScore / 10);
                        break;
                    default:
                        return;
                }
                Game.saveData();
                break;
            case 1:
                // The name is taken: no digit blinks, and only the key that goes on is marked.
                letterCursor = -1;
                setMarkers(0, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Fits the table between the top bar and the footer. When all rows fit, the frame shrinks to
     * them; otherwise it holds as many whole rows as fit. Example: height 320, top bar 20, footer
     * 16 and margin 20 leave 264; ten rows of 16 plus 10 padding need 170, so all rows show in a
     * 170 px frame.
     */
    private static void layoutScoreTable() {
        scoreTableWidth = Game.screenWidth - 20;
        scoreTableHeight = Game.screenHeight - topBarHeight - footerHeight - scoreTableMargin;
        switch (scoreTableIndex) {
            case 0:
                totalLines = scoreValues[0].length;
                break;
            case 1:
                totalLines = scoreValues[1].length;
                break;
            case 2:
                totalLines = scoreValues[2].length;
                break;
            default:
                break;
        }
        if (scoreTableHeight > totalLines * lineHeight + (pagePadding << 1)) {
            scrollFirst = 0;
            visibleLines = totalLines;
            scoreTableHeight = totalLines * lineHeight + (pagePadding << 1);
        } else {
            visibleLines = (scoreTableHeight - (pagePadding << 1)) / lineHeight;
        }
        scoreTableHeight = visibleLines * lineHeight + (pagePadding << 1);
        scoreTableLeft = Game.screenWidth - scoreTableWidth >> 1;
        scoreTableTop = topBarHeight + (Game.screenHeight - topBarHeight - footerHeight - scoreTableHeight >> 1);
        innerLeftX = scoreTableLeft + cellInset;
        innerRightX = scoreTableLeft + scoreTableWidth - cellInset;
    }

    /**
     * Side keys switch between the three tables with wrap and return to the top. The list pair
     * scrolls by one row within 0 to totalLines - visibleLines. The layout is redone on each
     * update because the tables differ in length.
     */
    private static void updateScoreScroll() {
        if (Game.isPressed(65600L, 65792L)) {
            scoreTableIndex++;
            scrollFirst = 0;
            if (scoreTableIndex > 2) {
                scoreTableIndex = 0;
            }
        } else if (Game.isPressed(32784L, 32772L)) {
            scoreTableIndex--;
            scrollFirst = 0;
            if (scoreTableIndex < 0) {
                scoreTableIndex = 2;
            }
        } else if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
            if (scrollFirst < totalLines - visibleLines) {
                scrollFirst++;
            }
        } else if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
            if (scrollFirst > 0) {
                scrollFirst--;
            }
        } else if (Game.isPressed(532480L, 532480L)) {
            dispatchAction(menuItemActions[currentScreen][currentItems.length - 1]);
        }
        layoutScoreTable();
    }

    private static void drawScoreBackground(Graphics graphics) {
        drawOverlay(graphics, 0, topBarHeight + bottomBarHeight);
        iconSprite.drawFrame(graphics, 3, 0, 0, 0);
        iconSprite.drawFrame(graphics, 1, 0, topBarHeight, 0);
        frameSprite.drawFrame(graphics, 0, Game.screenWidth, Game.screenHeight, 0);
        GameSupport.setFontFrame(1);
        GameSupport.drawStringById(graphics, scoreTitleIds[scoreTableIndex], Game.screenWidth - 2, topBarHeight / 3 * 2, Graphics.VCENTER | Graphics.RIGHT);
        GameSupport.setFontFrame(0);
    }

    private static void drawScoreTable(Graphics graphics) {
        drawScoreBackground(graphics);
        graphics.setColor(3355443);
        graphics.fillRect(scoreTableLeft, scoreTableTop, scoreTableWidth, scoreTableHeight);
        drawBorder(graphics, scoreTableLeft, scoreTableTop, scoreTableWidth, scoreTableHeight, 3, 2236962, 16777215);
        // Side arrows at both edges of the screen, at mid-height.
        arrowSprite.drawFrame(graphics, 2, 1, Game.screenHeight >> 1, 0);
        arrowSprite.drawFrame(graphics, 3, Game.screenWidth - 1, Game.screenHeight >> 1, 0);
        switch (scoreTableIndex) {
            case 0:
                drawScoreRows(graphics, visibleLines, scrollFirst, 0);
                break;
            case 1:
                drawScoreRows(graphics, visibleLines, scrollFirst, 1);
                break;
            case 2:
                drawScoreRows(graphics, visibleLines, scrollFirst, 2);
                break;
            default:
                break;
        }
        setMarkers(0, 2);
        dirty = false;
    }

    /**
     * Draws count rows starting from first. When the table is longer than the page, arrows show
     * when rows lie below or above it. Each row shows its rank, name and value, with a two-pixel
     * separator under every row but the last.
     */
    private static void drawScoreRows(Graphics graphics, int count, int first, int table) {
        GameSupport.setFontFrame(0);
        if (count > scoreValues[table].length) {
            count = scoreValues[table].length;
        } else {
            if (first != scoreValues[table].length - count) {
                arrowSprite.drawFrame(graphics, 1, Game.screenWidth >> 1, scoreTableTop + scoreTableHeight + arrowSprite.partHeight(1) + 1, 0);
            }
            if (first != 0) {
                arrowSprite.drawFrame(graphics, 0, Game.screenWidth >> 1, scoreTableTop - arrowSprite.partHeight(1) - 1, 0);
            }
        }
        for (int i = 0; i < count && scoreValues[table] != null; i++) {
            String name;
            // The per-character table stores the character index as its name
            if (scoreTableIndex == 2) {
                name = GameSupport.getText(FixedMath.fighterNameIds[Integer.parseInt(scoreNames[table][i + first])]);
            } else {
                name = scoreNames[table][i + first];
            }
            GameSupport.drawString(graphics, new StringBuffer().append(i + 1 + first).append(". ").append(name).toString(), innerLeftX, scoreTableTop + pagePadding + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            GameSupport.drawString(graphics, String.valueOf(scoreValues[table][i + first]), innerRightX, scoreTableTop + pagePadding + i * lineHeight, Graphics.TOP | Graphics.RIGHT);
            if (i != count - 1) {
                graphics.setColor(5592405);
                graphics.fillRect(innerLeftX, scoreTableTop + pagePadding + i * lineHeight + lineHeight, innerRightX - innerLeftX + 1, 1);
                graphics.setColor(0);
                graphics.fillRect(innerLeftX, scoreTableTop + pagePadding + i * lineHeight + lineHeight + 1, innerRightX - innerLeftX + 1, 1);
            }
        }
    }

    /**
     * Runs the letter input, then lets 532480 abandon entry: training mode off, mode -1, Game
     * state 80.
     */
    public static void updateNameEntry() {
        updateNameInput();
        if (Game.isPressed(532480L, 532480L)) {
            Game.trainingMode = false;
            Game.gameMode = -1;
            Game.setState(80);
        }
    }

    /**
     * nameLetters holds alphabet indices, with -1 for a blank. Landing on '-', the last character,
     * clears this letter and every later one. Up goes from blank to 'A', and from '9' to '-',
     * which clears. Down goes from 'A' to blank and from blank to '9'. The cursor moves right only
     * from a filled digit and stops at the last one; moving left stops at the first.
     */
    private static void updateNameInput() {
        // blinkTime grows on every update, and drawNameEntry blinks the cursor letter from it.
        blinkTime += Game.frameDelta;
        switch (nameEntryStep) {
            case 0:
                if (Game.isPressed(32784L, 32772L)) {
                    // Moving left stops at the first letter; moving right needs the current letter
                    // to be filled.
                    letterCursor--;
                    if (letterCursor < 0) {
                        letterCursor = 0;
                    }
                } else if (Game.isPressed(65600L, 65792L)) {
                    if (nameLetters[letterCursor] == -1) {
                        return;
                    }
                    letterCursor++;
                    if (letterCursor > nameLetters.length - 1) {
                        letterCursor = nameLetters.length - 1;
                    }
                } else if (Game.isPressed(131076L, 131136L) || Game.isRepeated(131076L, 131136L)) {
                    // Up adds one with wrap over the 37 characters: -1 becomes 0 ('A'), and 35
                    // ('9') becomes 36 ('-'), which blanks this letter and every later one.
                    nameLetters[letterCursor] = (byte) ((nameLetters[letterCursor] + 1) % alphabet.length);
                    if (alphabet[nameLetters[letterCursor]] == '-') {
                        for (int i = letterCursor; i < nameLetters.length; i++) {
                            nameLetters[i] = -1;
                        }
                    }
                    // The left marker shows only when the first letter is a real character; index
                    // 1 draws nothing.
                    if (nameLetters[0] >= 0 && nameLetters[0] < alphabet.length - 1) {
                        setMarkers(5, 2);
                    } else {
                        setMarkers(1, 2);
                    }
                } else if (Game.isPressed(262400L, 262160L) || Game.isRepeated(262400L, 262160L)) {
                    // Down turns a blank into -2 and then 35 ('9'). 'A' becomes -1, which is then
                    // set to 36 ('-'), so it also blanks every later letter.
                    nameLetters[letterCursor]--;
                    if (nameLetters[letterCursor] < -1) {
                        nameLetters[letterCursor] = (byte) (alphabet.length - 2);
                    }
                    if (nameLetters[letterCursor] < 0) {
                        nameLetters[letterCursor] = (byte) (alphabet.length - 1);
                        if (alphabet[nameLetters[letterCursor]] == '-') {
                            for (int i = letterCursor; i < nameLetters.length; i++) {
                                nameLetters[i] = -1;
                            }
                        }
                    }
                    if (nameLetters[0] >= 0 && nameLetters[0] < alphabet.length - 1) {
                        setMarkers(5, 2);
                    } else {
                        setMarkers(1, 2);
                    }
                } else if (Game.isPressed(16416L, 16416L) || Game.isPressed(4096L, 4096L)) {
                    // Confirming needs a real first character. The name stops after the last
                    // filled letter, and blanks before that become '.'. Example: A, blank, C,
                    // blank gives "A.C".
                    boolean empty = true;
                    for (int i = 0; i < nameLetters.length; i++) {
                        if (nameLetters[i] >= 0 && nameLetters[i] < alphabet.length - 1) {
                            empty = false;
                            break;
                        }
                    }
                    // The first letter must be a real character, whatever the others hold.
                    if (nameLetters[0] < 0 || nameLetters[0] == alphabet.length - 1) {
                        empty = true;
                    }
                    if (!empty) {
                        enteredName = "";
                        for (int i = 0; i < nameLetters.length; i++) {
                            boolean restEmpty = true;
                            for (int k = i; k < nameLetters.length; k++) {
                                if (nameLetters[k] >= 0) {
                                    restEmpty = false;
                                }
                            }
                            if (restEmpty) {
                                break;
                            }
                            enteredName = new StringBuffer().append(enteredName)
                                    .append(nameLetters[i] >= 0 ? String.valueOf(alphabet[nameLetters[i]]) : ".")
                                    .toString();
                        }
                        // The name goes into the ranked table of the mode; step 1 follows whatever
                        // the mode is.
                        switch (Game.gameMode) {
                            case 1:
                                insertScore(Game.arcadeScore, Game.gameMode, enteredName);
                                break;
                            case 2:
                                insertScore(Game.storyScore, Game.gameMode, enteredName);
                                break;
                            default:
                                break;
                        }
                        setNameEntryStep(1);
                    }
                }
                tickTotal += Game.frameDelta;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the name-entry page for steps 0 and 1 on a black screen: a box with text 649, the mode
     * name, text 650, the score and the bonus (a tenth of the score), and the four letters
     * underneath.
     */
    public static void drawNameEntry(Graphics graphics) {
        // The box is half the screen height less one glyph, but at least five glyphs high; it is
        // 80% of the width.
        int entryBoxHeight = (Game.screenHeight >> 1) - GameSupport.glyphHeight >= GameSupport.glyphHeight * 5 ? (Game.screenHeight >> 1) - GameSupport.glyphHeight : GameSupport.glyphHeight * 5;
        int entryBoxWidth = Game.screenWidth * 4 / 5;
        int third = entryBoxHeight / 3;
        switch (nameEntryStep) {
            case 0:
            case 1: {
                String modeName = "";
                int score = 0;
                int bonus = 0;
                switch (Game.gameMode) {
                    case 1:
                        modeName = GameSupport.getText(47);
                        score = Game.arcadeScore;
                        bonus = Game.arcadeScore / 10;
                        break;
                    case 2:
                        modeName = GameSupport.getText(48);
                        score = Game.storyScore;
                        bonus = Game.storyScore / 10;
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                GameSupport.usePage(1);
                GameSupport.setFontFrame(0);
                int boxTop = 16;
                boolean showMode = true;
                int textY = 16;
                // On short screens the box moves up to y 1. If it is still too tall, the mode line
                // is dropped and the box becomes four glyphs high.
                if (entryBoxHeight + 16 + lineHeight + 2 * GameSupport.glyphHeight + 32 > Game.screenHeight) {
                    boxTop = 1;
                    if (entryBoxHeight + 1 + lineHeight + 2 * GameSupport.glyphHeight + 32 > Game.screenHeight) {
                        showMode = false;
                        entryBoxHeight = 4 * GameSupport.glyphHeight;
                    }
                } else {
                    textY += 4;
                }
                graphics.setColor(3750201);
                graphics.fillRect((Game.screenWidth - entryBoxWidth) / 2, boxTop, entryBoxWidth, entryBoxHeight);
                GameSupport.drawString(graphics, GameSupport.getText(649), Game.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                if (showMode) {
                    textY += GameSupport.glyphHeight;
                    GameSupport.drawString(graphics, modeName, Game.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                }
                int rowTop = textY + GameSupport.glyphHeight + GameSupport.glyphHeight;
                GameSupport.drawString(graphics, GameSupport.getText(650), 52, rowTop + (entryBoxHeight - rowTop + boxTop >> 1), Graphics.VCENTER | Graphics.LEFT);
                GameSupport.drawString(graphics, new StringBuffer().append(score).append(" ").append(GameSupport.getText(91)).toString(), 20 + entryBoxWidth,
                        rowTop + (entryBoxHeight - rowTop + boxTop >> 1) - third / 4, Graphics.VCENTER | Graphics.RIGHT);
                countSprite.drawFrame(graphics, 0, 20 + entryBoxWidth - countSprite.partWidth(0), rowTop + (entryBoxHeight - rowTop + boxTop >> 1) + third / 4 - (countSprite.partHeight(0) >> 1), 0);
                GameSupport.drawString(graphics, new StringBuffer().append(bonus).append(" ").toString(), 20 + entryBoxWidth - countSprite.partWidth(0),
                        rowTop + (entryBoxHeight - rowTop + boxTop >> 1) + third / 4, Graphics.VCENTER | Graphics.RIGHT);
                GameSupport.drawString(graphics, GameSupport.getText(50), Game.screenWidth >> 1, boxTop + entryBoxHeight + 32, Graphics.BOTTOM | Graphics.HCENTER);
                // Letters are spaced by (width - 128) / 4 plus an underscore width, and the row is
                // centred. Example at width 240: the step is 28.
                int rowWidth = GameSupport.measureText("_") * nameLetters.length + (Game.screenWidth - 128) / nameLetters.length * (nameLetters.length - 1);
                int startX = (Game.screenWidth >> 1) - rowWidth / 2;
                int step = (Game.screenWidth - 128) / nameLetters.length;
                for (int i = 0; i < nameLetters.length; i++) {
                    // The digit under the cursor blinks
                    if (i != letterCursor || i == letterCursor && blinkTime / 200 % 2 == 0) {
                        String digit;
                        if (nameLetters[i] != -1) {
                            digit = String.valueOf(alphabet[nameLetters[i]]);
                        } else {
                            digit = "_";
                        }
                        GameSupport.drawString(graphics, digit, startX + (step + GameSupport.measureText("_")) * i, boxTop + entryBoxHeight + 48 + 4, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tables 0 and 1 get ten default rows from the first ten defaultScores and upper-cased
     * defaultNames, so initScores must have filled defaultNames first. Table 2 gets eight zero
     * rows named "0" to "7", which insertScore parses back as player ids.
     */
    public static void resetScores() {
        scoreValues[0] = new int[10];
        scoreNames[0] = new String[10];
        scoreValues[1] = new int[10];
        scoreNames[1] = new String[10];
        scoreValues[2] = new int[8];
        scoreNames[2] = new String[8];
        for (int i = 0; i < scoreValues[0].length; i++) {
            scoreValues[0][i] = defaultScores[i];
            scoreNames[0][i] = defaultNames[i].toUpperCase();
        }
        for (int i = 0; i < scoreValues[1].length; i++) {
            scoreValues[1][i] = defaultScores[i];
            scoreNames[1][i] = defaultNames[i].toUpperCase();
        }
        for (int i = 0; i < scoreValues[2].length; i++) {
            scoreValues[2][i] = 0;
            scoreNames[2][i] = String.valueOf(i);
        }
        bestArcadeScore = 0;
        bestStoryScore = 0;
    }

    /**
     * Inserts score into table 0 (mode 1) or table 1 (mode 2) before the first entry that is not
     * higher, shifting the rest down and dropping the last; a score below all ten is not inserted.
     * Then the current player's row in table 2 gets the score added and bubbles up to keep that
     * table sorted, and the scores are saved.
     */
    private static void insertScore(int score, int modeId, String name) {
        int playerId = Game.getPlayerId();
        int pos = 0;
        switch (modeId) {
            case 1:
                // Example: in the default table, 2600 stops at position 2, so it goes above the
                // existing 2600.
                for (; pos < scoreValues[0].length && scoreValues[0][pos] > score; pos++) {
                }
                if (pos < scoreValues[0].length) {
                    for (int i = scoreValues[0].length - 1; i > pos; i--) {
                        scoreValues[0][i] = scoreValues[0][i - 1];
                        scoreNames[0][i] = scoreNames[0][i - 1];
                    }
                    scoreValues[0][pos] = score;
                    scoreNames[0][pos] = name;
                }
                if (score > bestArcadeScore) {
                    bestArcadeScore = score;
                }
                break;
            case 2:
                for (; pos < scoreValues[1].length && scoreValues[1][pos] > score; pos++) {
                }
                if (pos < scoreValues[1].length) {
                    for (int i = scoreValues[1].length - 1; i > pos; i--) {
                        scoreValues[1][i] = scoreValues[1][i - 1];
                        scoreNames[1][i] = scoreNames[1][i - 1];
                    }
                    scoreValues[1][pos] = score;
                    scoreNames[1][pos] = name;
                }
                if (score > bestStoryScore) {
                    bestStoryScore = score;
                }
                break;
            default:
                break;
        }
        int row;
        // The names in table 2 must parse as integers, as resetScores sets them. A player with no
        // row gets no total.
        for (row = 0; row < scoreNames[2].length && Integer.parseInt(scoreNames[2][row]) != playerId; row++) {
        }
        if (row != scoreNames[2].length) {
            switch (modeId) {
                case 1:
                case 2:
                    scoreValues[2][row] += score;
                    break;
                default:
                    break;
            }
            // Bubble the updated entry up to keep the table sorted
            for (; row > 0 && scoreValues[2][row - 1] < scoreValues[2][row]; row--) {
                int value = scoreValues[2][row - 1];
                String label = scoreNames[2][row - 1];
                scoreValues[2][row - 1] = scoreValues[2][row];
                scoreNames[2][row - 1] = scoreNames[2][row];
                scoreValues[2][row] = value;
                scoreNames[2][row] = label;
            }
        }
        Game.saveScores();
    }
}
