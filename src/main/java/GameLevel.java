/*
 * Runs one level of a ball-shooting puzzle for a canvas that, each frame, passes input in through
 * setKeys and setPointer, calls update with the game clock, then calls paint. A byte state (0
 * start, 2 loading, 4 level intro panel, 6 play, 8 result dialog, 10 done) and a byte subState
 * form a step machine: setState and setSubState run the entry work of a step, and update advances
 * timers and animations until a step hands over to the next. The board is a grid of ball kinds, 0
 * for empty and row 0 at the top. A shot lands just below the lowest ball of the aimed column, and
 * floodMark, working on the scratch copy boardCopy, finds same-colour groups and the balls cut off
 * from row 0 so they can be removed, scored and animated. Resources load in stages while
 * introProgress climbs and are freed by releaseResources; update returns true once state 10 is
 * reached.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constants used unqualified here, such as CHEATKEYS, NEIGHBORS, SHAKE_OFFSETS, GROUP_POINTS and
 * the connector names, come from the LevelConstants interface, since the class declares none of
 * them and has no other supertype.
 */
public final class GameLevel implements LevelConstants
{
    /**
     * Owning canvas; update asks it whether the level-select key sequence is unlocked, while the
     * other canvas calls in this class go through static GameCanvas members.
     */
    private GameCanvas canvas;
    /**
     * Top-level step: 0 start, 2 loading, 4 level intro panel, 6 play, 8 result dialog, 10
     * finished, at which point update returns true. Change it through setState so that the entry
     * actions run.
     */
    private byte state;
    /**
     * Step inside the current state; setSubState stamps subStateStartTime so timed steps measure
     * their animations from the moment of entry. The numbers are per state, e.g. 16 is the idle
     * aiming step of play.
     */
    private byte subState;
    /**
     * Game clock in milliseconds from the latest update call; setSubState and paint read it, so
     * step changes made inside update are stamped with the current frame's time.
     */
    private int time;
    /**
     * Time the current subState was entered; animation-end checks compare it with lastTime or
     * time.
     */
    private int subStateStartTime;
    /**
     * Paint time handed to update; animation-end checks use it so they agree with what paint last
     * drew.
     */
    private int lastTime;
    /** Game display area */
    private Rect screen;

    /**
     * Key code of the latest press; outside loading, update handles it and then writes 2147483642
     * back, so one press acts once. A tap on the left bottom button writes -6 here.
     */
    private int keyPressed = 0;
    /**
     * Key code of the latest release, reset together with keyPressed; a release ends held
     * scrolling and held aim movement.
     */
    private int keyReleased = 0;
    /**
     * Pointer press, release and drag coordinates; -1 marks no event, and update writes -1 back
     * after handling so a tap acts once.
     */
    private int pointerDownX = 0;
    private int pointerDownY = 0;
    private int pointerUpX = 0;
    private int pointerUpY = 0;
    private int pointerDragX = 0;

    /**
     * Set once loading has reached 100 percent and at least 500 ms have passed; while false the
     * staged loading runs. setSubState(2) clears it, so each new level loads again.
     */
    private boolean introDone;
    /**
     * Loading progress from 0 to 100 in steps of 5 per update; loadResources does work at 10, 20,
     * 40, 60 and 80, and paint shows a plain text screen until the value passes 20.
     */
    private int introProgress;

    /**
     * Its glyph 1 height sets cellSize and its glyph 6 sizes the aim panel and the column count,
     * so it must be loaded before any board is built.
     */
    private FontData gfxSprites = null; //narezka.png
    /**
     * Glyph sizes from this sheet place the top and bottom bars, the buttons, the intro panel and
     * the queue slots.
     */
    private FontData hudSprites = null; //game_intr.png
    private FontData zifSprites = null; //zif.png
    /**
     * Full-screen image drawn first by paint so the rest is drawn over it.
     */
    private Image background = null;
    /**
     * Digit font for the score and clock, built from cifri.png in loadResources.
     */
    private DigitFont digitFont = null;

    /**
     * 1 plays the level list read from levels.txt; 0 builds a random board, has no win condition
     * in isWon and raises difficulty over time in update.
     */
    private byte gameMode = 0;
    /**
     * 0 is a generated board with a three-ball refilling queue and rows pushed in from the top; 1
     * is a fixed layout from LevelLoader with a queue that shrinks as balls are fired. Mode 0
     * forces 0.
     */
    private byte variant = 0;
    /**
     * Index into levels, -1 until loading reads the saved level. It can equal levels.length after
     * the last level, which setupLevel and setSubState(10) treat as the end of the list.
     */
    private byte levelIndex = -1;
    /**
     * 0 while undecided, 1 lost, 2 won; set by the once-per-second check, by setSubState(16) and
     * after placing a ball.
     */
    private byte outcome = 0;
    /**
     * One entry per levels.txt line after the header, 10 ints: [0] levelNames index or -1 for a
     * generated board, [1] colours, [2] seconds between row pushes, [3] group size limit, [4]
     * seconds before aimMode leaves 0, [5] special-ball percent, [6] target score, [7] time limit
     * in seconds, [8] hint percent, [9] pre-filled height percent.
     */
    private int[][] levels = null;
    /**
     * Names of fixed layouts passed to LevelLoader; levels[i][0] indexes this array.
     */
    private String[] levelNames = null;
    /**
     * Line being split by nextToken; textChars is its 20-char token buffer and textPos the scan
     * position for the next call.
     */
    private String textSource = null;
    private char[] textChars = null;
    private int textPos = 0;
    /**
     * Pixel height between the top bar and the bottom bar, from which rows and reserveRows are
     * derived.
     */
    private int boardHeight = 0;
    /**
     * Board width in cells: generated boards fit it to the screen width, fixed layouts take it
     * from the layout width.
     */
    private int columns = 0;
    /**
     * Rows pre-filled by buildLevel: boardHeight times the reserve percent, divided by the cell
     * step.
     */
    private int reserveRows = 0;
    private int rows = 0;
    /**
     * Ball kind per [row][column], 0 for empty; row 0 is the top and shots come up from below into
     * the cell under the lowest ball of a column.
     */
    private int[][] board = null;
    /**
     * Scratch board for floodMark, which zeroes the cells it reaches; comparing it with board
     * afterwards tells which cells were reached.
     */
    private int[][] boardCopy = null;
    /**
     * Work copy that buildRows shifts down so the next top row is chosen against the board as it
     * will look after the push.
     */
    private int[][] boardTemp = null;
    /**
     * Layout as loaded by loadLevel, kept so that a second entry for an already filled cell is
     * skipped.
     */
    private int[][] initialBoard = null;
    /**
     * Row that the next push puts at row 0; updateConnectors also treats it as the row above row
     * 0.
     */
    private int[] topRow = null;
    /**
     * Per [row][gap between column and column + 1] a pair of interface.anm3 animation names: [0]
     * drawn normally, [1] drawn as a flash around a landing; null when no joint is drawn.
     */
    private String[][][] connectors = null;
    /**
     * Count of non-empty cells, kept in step by placeBall, clearCell and the bulk updates; the
     * hint pick, the drop count and isWon depend on it matching the board.
     */
    private int ballCount = 0;
    /**
     * Occupied cells gathered for the random hint pick, sized by ballCount.
     */
    private int[][] freeCells = null;
    /**
     * One past the lowest occupied row, recomputed by computeMaxRow; isLost and the sweeps bound
     * themselves with it.
     */
    private int maxRow = 0;
    /**
     * Milliseconds between automatic row pushes in variant 0; it shrinks by 200 whenever more than
     * 60000 ms have passed since lastAimTime.
     */
    private int deadline = 0;
    /**
     * Time of the latest row push, or of play start; the slide-in of a new row and the next push
     * are both timed from it.
     */
    private int lastShotTime = 0;
    /**
     * Start of the current 60-second period after which deadline shrinks.
     */
    private int lastAimTime = 0;
    /**
     * Ball sprite size; cells are laid out cellSize + 2 pixels apart, so 24 gives a 26-pixel step.
     */
    private int cellSize = 0;
    /**
     * Pixel centre of cell (0, 0); cell (r, c) is drawn at boardLeft + c * step and boardTop + r *
     * step + scrollOffset.
     */
    private int boardLeft = 0;
    private int boardTop = 0;
    /**
     * Negative while a pushed row slides into place and 0 at rest; added to every board y so the
     * whole grid moves together.
     */
    private int scrollOffset = 0;
    /**
     * Shooter position: aimX moves within the span of column centres and aimY stays fixed just
     * above the bottom bar.
     */
    private int aimX = 0;
    private int aimY = 0;
    /**
     * Animation tables indexed by ball kind with slot 0 null: bonusAnims when a ball becomes
     * current, shootAnims on firing, ballAnims at rest, popAnims on landing, explodeAnims on
     * removal, flyAnims in the queue. flashAnims and comboAnims cover kinds 1 to 6, effectAnims
     * aimMode 1 to 3, scoreAnims indexes 0 to 9.
     */
    private Animation[] bonusAnims = null;
    private Animation[] shootAnims = null;
    private Animation[] ballAnims = null;
    private Animation[] popAnims = null;
    private Animation[] flashAnims = null;
    private Animation[] explodeAnims = null;
    private Animation[] scoreAnims = null;
    private Animation[] flyAnims = null;
    private Animation[] effectAnims = null;
    private Animation[] comboAnims = null;

    /**
     * Upcoming balls: in variant 0 it holds 3 and pickNextBall fills the last slot; in variant 1
     * it comes from the layout and queueSize shrinks as balls are fired.
     */
    private int[] queue = null;
    private int queueSize = 0;
    /**
     * Selected slot, the one fired next; the player can cycle or tap it.
     */
    private int queueIndex = 0;
    /**
     * Copy of queue[queueIndex], or 0 once the queue is empty, which blocks firing.
     */
    private int currentBall = 0;
    /**
     * Kind of the ball in flight, read from the queue on firing; a kind 7 ball is replaced by a
     * colour when it lands.
     */
    private int shotKind = 0;
    /**
     * Column nearest aimX, rounded to the closer column centre; it becomes shotCol when firing.
     */
    private int aimCol = 0;
    /**
     * Column the aim glides to after a key or pointer release.
     */
    private int targetCol = 0;
    /**
     * True while a left or right aim key is held.
     */
    private boolean aimDragging = false;
    /**
     * Glide direction: 1 toward smaller x, 2 toward larger x, 0 at rest.
     */
    private int aimDir = 0;
    /**
     * Time of the previous play frame, so aim speed follows elapsed time rather than frame rate.
     */
    private int dragStartTime;
    /**
     * How many balls of each colour pickNextBall has dealt, indexes 1 to levelColors; used to even
     * out the colours.
     */
    private int[] colorCounts;
    /**
     * Position of the ball in flight; it starts at the FIRE_BALL anchor of the shoot animation and
     * moves up.
     */
    private int shooterX = 0;
    private int shooterY = 0;
    /**
     * Pixel y at which the flight stops, copied from landedY on firing.
     */
    private int floorY = 0;
    /**
     * Firing time; during flight and landing the next ball's bonus animation starts 200 ms after
     * it.
     */
    private int introStartTime = 0;
    /**
     * Previous frame time used to advance the flight.
     */
    private int lastPopTime = 0;
    /**
     * Cell the fired ball lands in, fixed on firing from aimCol and landedRow so later aim moves
     * do not change it.
     */
    private int shotCol = 0;
    private int shotRow = 0;
    /**
     * Landing row for the current aim and its pixel y, refreshed by updateLanding after any board
     * or aim change.
     */
    private int landedRow = 0;
    private int landedY = 0;
    /**
     * Spacing of the dotted aim line, the TILE_HEIGHT value of interface animation 12.
     */
    private int rowHeight = 0;
    /**
     * Occupied neighbours of the landing cell collected in setSubState(28), at most 7 entries.
     */
    private int[][] adjacentCells = null;
    private int adjacentCount = 0;
    /**
     * Group being removed, entries {start time, row, column, kind} with start times 100 ms apart.
     * matchCount is also floodMark's counter, so it holds the result of the latest flood.
     */
    private int[][] matches = null;
    private int matchCount = 0;
    /**
     * Balls cut off from row 0 after a removal, with the same entry layout as matches.
     */
    private int[][] dropping = null;
    private int dropCount = 0;
    /**
     * Cells cleared by a rising kind 8 ball, one slot per row; [0] is the start time and becomes
     * -1 once its explosion has ended.
     */
    private int[][] popping = null;
    private int popCount = 0;
    /**
     * Row reached by the kind 8 firing effect, moving from the bottom row to 0 over the shoot
     * animation.
     */
    private int bounceRow = 0;
    /**
     * Per row two sideways flash trails, [0] leftward and [1] rightward, each {start time,
     * column}; a start of -1 means idle.
     */
    private int[][][] links = null;
    /**
     * Latest removal list and its length; addEffect places the score popup at its centre and
     * spawnBlobs makes particles from it.
     */
    private int[][] removing = null;
    private int removeCount = 0;
    /**
     * matchCount of the removal that came before the drop check, so the drop step knows how many
     * particle groups already exist.
     */
    private int prevRemoveCount = 0;
    /**
     * Level score; scoreChars holds it as 7 digit chars for the HUD.
     */
    private int score = 0;
    private char[] scoreChars = null;
    /**
     * Up to 4 score popups {scoreAnims index, start time, x, y}; the first effectCount slots are
     * live.
     */
    private int[][] effects = null;
    private int effectCount = 0;
    /**
     * Score summed over levels, saved with the level progress.
     */
    private int totalScore = 0;
    /**
     * Clock in milliseconds: timerDir +1 counts up from 0, -1 counts down from timeTotal to 0.
     */
    private int timeLeft = 0;
    private int timerDir = 0;
    private int timeTotal = 0;
    /**
     * Clock text "mm:ss", 5 chars with ':' fixed at index 2.
     */
    private char[] timeChars = null;
    /**
     * Time of the last once-per-second clock tick.
     */
    private int lastTickTime = 0;
    /**
     * Diagonal lit by the flash sweep across the board, -1 when no sweep runs.
     */
    private int scrollRow = 0;
    /**
     * Start time of the diagonal currently lit; the sweep steps on when its flash animation has
     * run.
     */
    private int scrollAnimTime = 0;
    /**
     * Per colour, the glyph indexes of its particle sprites, read at positions 0 to 4 by
     * spawnBlobs.
     */
    private int[][] particleSprites = null;
    /**
     * Particles per removed ball: [ball][particle] {start time, row, column, glyph, dx, dy, x
     * offset, y offset}.
     */
    private int[][][] blobs = null;
    /**
     * Previous particle update time.
     */
    private int blobsTime = 0;
    /**
     * Current index into SHAKE_OFFSETS, taken modulo its length, or -1 when not shaking; shakeEnd
     * is the last index.
     */
    private int shakeIndex = 0;
    private int shakeEnd = 0;
    /**
     * Cell where a kind 7 ball last landed; paint overlays popAnims[7] there. -1 when unset.
     */
    private int lastHitRow = 0;
    private int lastHitCol = 0;
    /**
     * HUD layout in pixels computed by setupLevel: widths of the two digit boxes, their left
     * edges, text y and queue placement.
     */
    private int timeWidth = 0;
    private int scoreWidth = 0;
    private int scoreX = 0;
    private int rightX = 0;
    private int scoreTextWidth = 0;
    private int timeTextWidth = 0;
    private int queueWidth = 0;
    private int textY = 0;
    private int queueX = 0;
    private int boardWidth = 0;
    private int queueStartX = 0;
    private int queueY = 0;
    /**
     * How far the top bar is raised out of view; it starts at the bar height and drops to 0 during
     * the drop-in step.
     */
    private int bottomOffset = 0;
    /**
     * How far the bottom bar is lowered out of view; 0 shows it whole.
     */
    private int bottomBarOffset = 0;
    /**
     * Diameter of the ring drawn at the landing spot while a kind 9 ball is ready; it grows and
     * restarts after 3 cell steps.
     */
    private int comboRadius = 0;
    /**
     * Five explosion sprites of a kind 9 landing, {start time or -1, x offset, y offset} around
     * the landing cell.
     */
    private int[][] sparks = null;
    /**
     * Flashes on occupied cells at BOMB_FLASH_CELLS offsets from a kind 9 landing, {start time or
     * -1, row, column, kind}.
     */
    private int[][] bonusSparks = null;
    /**
     * True from a kind 10 landing until the row sweep that ends it passes maxRow; meanwhile no
     * rows are pushed and pickNextBall deals no kind 10.
     */
    private boolean chainActive = false;
    /**
     * Landing time of the kind 10 ball; the closing row sweep starts 10 s later.
     */
    private int chainStartTime = 0;
    /**
     * Front of the wave spreading from a kind 10 landing, {start time, row, column, direction};
     * null slots are skipped.
     */
    private int[][] chainCells = null;
    /**
     * Colour stamped per cell by the wave; a ball whose board value still equals its mark gets the
     * chain overlay.
     */
    private int[][] chainMarks = null;
    /**
     * Row of the sweep that clears chainMarks, -1 when idle.
     */
    private int chainRow = 0;
    /**
     * Start time of the current sweep row; the sweep moves on when animation 114 has run.
     */
    private int chainTime = 0;
    /**
     * Sprites dropped behind a rising kind 10 ball, {glyph, x, y, start x, start y, speed}.
     */
    private int[][] fallers = null;
    /**
     * Live fallers at the front of fallers.
     */
    private int fallerCount = 0;
    /**
     * Previous faller update time.
     */
    private int fallerTime = 0;
    /**
     * Time the last faller was spawned; new ones follow more than 70 ms apart.
     */
    private int lastRowTime = 0;
    /**
     * Previous frame time for the panel, bar and stripe animations.
     */
    private int lastFrameTime = 0;
    /**
     * Current height of the centred intro panel; setPanelHeight derives the panel's other
     * positions from it.
     */
    private int panelHeight = 0;
    /**
     * Height of the top and bottom tile rows together; above it the middle band is filled and the
     * divider moves to the band top.
     */
    private int panelThreshold = 0;
    private int panelTop = 0;
    private int panelTileWidth = 0;

    private int panelBottom = 0;
    private int panelTileStep = 0;
    private int panelTileHeight = 0;

    private int panelRowY = 0;
    private int panelBandTop = 0;
    private int panelBandHeight = 0;
    /**
     * Full panel height, two thirds of the screen height.
     */
    private int maxPanelHeight = 0;
    /**
     * Y of the one-pixel line across the panel.
     */
    private int dividerY = 0;
    /**
     * Centred title drawn on the panel.
     */
    private String message = null;
    private int messageX = 0;
    private int messageY = 0;

    /**
     * Slide of glyph 2 at the panel's right edge: drawn at screen width minus its width plus
     * bonusBarValue, so the full width puts it off screen and 0 shows it whole.
     */
    private int maxBonusBarValue = 0;
    private int bonusBarValue = 0;
    private int bonusBarX = 0;
    private int bonusBarY = 0;
    /**
     * Wrapped info text; infoLineCount lines fit and infoScroll is the first line shown.
     */
    private String[] infoLines = null;
    private int infoX = 0;
    private int infoWidth = 0;

    private int infoMaxWidth = 0;
    private int infoLeft = 0;
    private int infoLineCount = 0;
    private int infoScroll = 0;
    /**
     * -1 scrolls the info text up, 1 down, 0 stops; lastScrollTime limits it to one line per 100
     * ms.
     */
    private int scrollDir = 0;
    private int lastScrollTime = 0;
    /**
     * Size of the arrow glyph 7, used for both arrow positions and their touch boxes.
     */
    private int glyphWidth = 0;
    private int glyphHeight = 0;

    /**
     * Position of the up arrow; the down arrow sits one glyph width to its right.
     */
    private int infoTextX = 0;
    private int infoTextY = 0;
    /**
     * Offset of the stripes above and below the intro panel, cycling 0 to 9 to match their
     * 10-pixel spacing.
     */
    private int wobble = 0;

    /**
     * HUD icons for the bottom corners, 0 for none; setHud places them.
     */
    private int leftIconId = 0;
    private int rightIconId = 0;
    private int leftIconX = 0;
    private int leftIconY = 0;
    private int rightIconX = 0;
    private int rightIconY = 0;

    /**
     * Scroll of the strip drawn at bottomY: two copies wobbleMax apart move right and wrap every
     * 2000 ms.
     */
    private int wobbleMax = 0;
    private int wobbleOffset = 0;

    /**
     * Y of that strip, one cell above the shooter; in variant 0 a ball row reaching it loses the
     * game.
     */
    private int bottomY = 0;
    private int wobbleStart = 0;
    /**
     * Board display mode for levels with levels[i][4] set: 0 normal, 1 a switching animation over
     * the balls, 2 effectAnims[2] drawn in place of every ball, 3 a reveal animation after a shot.
     */
    private int aimMode = 0;
    /**
     * Start of the mode 3 animation; shotStart and aimStart mark when modes 0 and 1 began.
     */
    private int bonusTime = 0;
    private int shotStart = 0;
    private int aimStart = 0;
    /**
     * Progress through CHEATKEYS and the time of its last accepted key; pinBuf collects the two
     * level digits.
     */
    private int pinHits = 0;
    private int pinTime = 0;
    private char[] pinBuf = null;

    /**
     * Cell marked as a hint, -1 when none; removing it in a group earns a bonus.
     */
    private int hintRow = 0;
    private int hintCol = 0;
    /**
     * Time of the last hint pick attempt; attempts come 5 s apart.
     */
    private int hintTime = 0;
    /**
     * Set when a removal included the hint cell; the scoring step pays the bonus and clears it.
     */
    private boolean pendingHint = false;
    /**
     * Drop-in list {show time, row, column, kind}, rows appearing 100 ms apart.
     */
    private int[][] history = null;
    /**
     * Start times of the losing animation, one per historyStep across the width, 100 ms apart.
     */
    private int[] undoTimes = null;
    private int historyStep = 0;
    /**
     * Count of removals of 7 or more balls, shown in the result dialog.
     */
    private int comboCount = 0;

    /**
     * Hint bonuses earned, shown in the result dialog.
     */
    private int bonusCount = 0;
    /**
     * Colours in play; in mode 0 it grows to at most 6 over time.
     */
    private int levelColors = 0;
    /**
     * Time of the last colour increase in mode 0.
     */
    private int lastAdjustTime = 0;
    /**
     * Group size limit for generated boards; in mode 0 it shrinks to 3 over time.
     */
    private int largestGroup = 0;
    /**
     * Time of the last limit decrease in mode 0.
     */
    private int lastRecoverTime = 0;
    /**
     * Set by the right bottom button during play; the owner reads and clears it through the
     * accessors.
     */
    private boolean quitRequested = false;
    /**
     * On the first level, whether the goal text has already replaced the help text.
     */
    private boolean helpShown = false;

    /**
     * Touch areas: the draggable aim panel around the shooter, the board area that fires, the
     * queue row, the two bottom buttons and the two info scroll boxes.
     */
    private int aimPanelX = 0;
    private int aimPanelY = 0;
    private int aimPanelWidth = 0;
    private int aimPanelHeight = 0;
    /**
     * Press x that started a panel drag; the side of the release relative to it picks the glide
     * direction.
     */
    private int aimPanelGrab = 0;
    private boolean aimPanelDragging = false;
    private int aimTopY = 0;
    private int aimHeight = 0;
    private int queueAreaX = 0;
    private int queueAreaWidth = 0;
    private int queueAreaHeight = 0;
    private int buttonX = 0;
    private int buttonWidth = 0;
    private int button2X = 0;
    private int button2Width = 0;
    private int buttonY = 0;
    private int buttonHeight = 0;
    private int infoBoxX = 0;
    private int infoBoxWidth = 0;
    private int infoBoxX2 = 0;
    private int infoBoxWidth2 = 0;
    private int infoTextMaxY = 0;
    private int infoBoxHeight = 0;

    /**
     * Only records the canvas; everything else is set up lazily because the first update sees
     * state 0 and starts loading.
     */
    public GameLevel(GameCanvas canvas)
    {
        this.state = 0;
        this.canvas = canvas;
    }

    /**
     * Mode 0 forces a generated board; for mode 1 the variant is chosen when the level list loads.
     */
    public final void setGameMode(byte mode)
    {
        this.gameMode = mode;
        if (this.gameMode == 0)
        {
            this.variant = 0;
        }
    }

    /**
     * Entry layout for the current state, called from loading substep 0, intro substep 6 and play
     * substep 12; states 4 and 6 need screen and the sprite sheets, which loading provides first.
     */
    private void setupLevel()
    {
        switch (this.state)
        {
            case 2:
                // Icon ids of 0 keep setHud from reading screen, which is not fetched yet on the
                // first run.
                this.setHud(0, 0);
                // Buffer for the two level digits typed during the level-select key sequence.
                this.pinBuf = new char[2];
                return;

            case 4:
            {
                // Middle width of the bottom bar between its two corner glyphs.
                this.boardWidth = this.screen.width - this.hudSprites.glyphs[28].width - this.hudSprites.glyphs[30].width;
                this.bottomBarOffset = this.hudSprites.glyphs[28].height;
                // Past the last level the title switches to text 39 instead of the level number.
                if (this.levelIndex < this.levels.length)
                {
                    this.setMessage(new StringBuffer().append(Text.get(48)).append(" ").append(this.levelIndex + 1).toString());
                }
                else
                {
                    this.setMessage(Text.get(39));
                }
                String text;
                // The first level shows help text 55 first and the end of the list text 60; other
                // levels show the goal from describeGoal.
                if (this.levelIndex == 0)
                {
                    text = Text.get(55);
                }
                else if (this.levelIndex == this.levels.length)
                {
                    text = Text.get(60);
                }
                else
                {
                    text = this.describeGoal();
                }
                this.setInfoText(text);
                this.helpShown = false;
                // Button touch boxes match the corner glyphs of the bottom bar.
                this.buttonWidth = this.hudSprites.glyphs[28].width;
                this.buttonX = 0;
                this.button2Width = this.hudSprites.glyphs[30].width;
                this.button2X = this.screen.width - this.button2Width;
                this.buttonHeight = this.hudSprites.glyphs[28].height;
                this.buttonY = this.screen.height - this.buttonHeight;
                return;
            }

            case 6:
                // A new level starts undecided.
                this.outcome = 0;
                // Centres the grid: width 240, 9 columns and cellSize 24 give (240 - 234) / 2 + 12
                // + 2 = 17 as the x of column 0's centre.
                this.boardLeft = (this.screen.width - this.board[0].length * (this.cellSize + 2)) / 2 + this.cellSize / 2 + 2;
                // Row 0's centre sits half a cell below the top bar.
                this.boardTop = this.cellSize / 2 + this.hudSprites.glyphs[25].height;
                this.scrollOffset = 0;
                this.lastShotTime = this.time;
                // Mode 0 difficulty timers start with the level.
                if (this.gameMode == 0)
                {
                    this.lastAimTime = this.time;
                    this.lastAdjustTime = this.time;
                    this.lastRecoverTime = this.time;
                }
                this.aimDragging = false;
                // Aim starts over the middle column.
                this.aimX = this.boardLeft + this.board[0].length / 2 * (this.cellSize + 2);
                this.aimY = this.screen.height - this.hudSprites.glyphs[28].height - this.gfxSprites.glyphs[6].height / 2;
                this.aimCol = this.board[0].length / 2;
                // Colour counts restart before the queue is dealt so balancing starts even.
                this.resetColorCounts();
                // Dealing: pickNextBall writes the last slot and removeQueueItem(0) shifts left,
                // so picks a, b, c go [0,0,a], [0,a,a], [0,a,b], [a,b,b], [a,b,c].
                if (this.variant == 0)
                {
                    this.queueSize = 3;
                    this.queue = new int[this.queueSize];
                    this.queueIndex = 0;
                    for (int i = 0; i < this.queueSize; i++)
                    {
                        if (this.gameMode == 1)
                        {
                            this.pickNextBall(this.levelColors, this.levels[this.levelIndex][5]);
                        }
                        else if (this.gameMode == 0)
                        {
                            this.pickNextBall(this.levelColors, 10);
                        }
                        if (i < this.queueSize - 1)
                        {
                            this.removeQueueItem(0);
                        }
                    }
                }
                // In variant 1 loadLevel has already filled queue.
                this.currentBall = this.queue[this.queueIndex];
                // A current kind 9 ball starts its ring at zero.
                if (this.currentBall == 9)
                {
                    this.comboRadius = 0;
                }
                this.rowHeight = Animation.getValue("interface.anm3", "12", "TILE_HEIGHT", false);
                this.updateLanding();
                // Paint starts the next ball's bonus animation at introStartTime + 200, which this
                // puts at the level start.
                this.introStartTime = this.time - 200;
                this.score = 0;
                this.scoreChars = new char[7];
                Text.formatInt(this.score, this.scoreChars, true);
                // Four popup slots reused through the level.
                this.effects = new int[4][];
                for (int i = 0; i < this.effects.length; i++)
                {
                    this.effects[i] = new int[4];
                }
                this.effectCount = 0;
                // Levels with a time limit count down from levels[i][7] seconds; others, and mode
                // 0, count up from 0.
                if (this.gameMode == 1)
                {
                    this.timeTotal = this.levels[this.levelIndex][7] * 1000;
                    this.timeLeft = this.timeTotal;
                    this.timerDir = this.timeTotal != 0 ? -1 : 1;
                }
                else
                {
                    this.timeTotal = 0;
                    this.timeLeft = 0;
                    this.timerDir = 1;
                }
                this.timeChars = new char[5];
                this.timeChars[2] = ':';
                this.formatTimeText();
                // maxRow must be current for the sweep bound and isLost.
                this.computeMaxRow();
                // Clears particles and shake left over from the previous level.
                this.blobs = null;
                this.shakeEnd = -1;
                this.shakeIndex = -1;
                // One pop slot per row, enough for a kind 8 shot, which clears at most one cell
                // per row of its column.
                this.popping = new int[this.rows][];
                for (int i = 0; i < this.popping.length; i++)
                {
                    this.popping[i] = new int[]
                    {
                        -1, 0, 0, 0
                    };
                }
                this.popCount = 0;
                this.lastHitRow = -1;
                this.lastHitCol = -1;
                // Slot 0 of sparks is the centre burst; the other four get offsets at a kind 9
                // landing.
                this.sparks = new int[5][];
                for (int i = 0; i < this.sparks.length; i++)
                {
                    this.sparks[i] = new int[]
                    {
                        -1, 0, 0
                    };
                }
                this.bonusSparks = new int[BOMB_FLASH_CELLS.length][];
                for (int i = 0; i < this.bonusSparks.length; i++)
                {
                    this.bonusSparks[i] = new int[]
                    {
                        -1, 0, 0, 0
                    };
                }
                // Digit box widths fit 5 and 7 zero digits; drawBoard puts the score in the
                // 7-digit box and the clock in the 5-digit box.
                this.scoreWidth = this.digitFont.charWidth('0') * 5;
                this.timeWidth = this.digitFont.charWidth('0') * 7;
                // rightX is the left edge of the right digit box; scoreX steps back over a
                // separator and the left box.
                this.rightX = this.screen.width - this.hudSprites.glyphs[24].width - this.scoreWidth;
                this.scoreX = this.rightX - this.hudSprites.glyphs[3].width - this.hudSprites.glyphs[25].width
                        - this.hudSprites.glyphs[24].width - this.timeWidth;
                // Centres the digits vertically in the top bar.
                this.textY = (this.hudSprites.glyphs[27].height - this.digitFont.getHeight()) / 2;
                this.scoreTextWidth = this.digitFont.textWidth(this.scoreChars);
                this.timeTextWidth = this.digitFont.textWidth(this.timeChars);
                // With one digit box (variant 1) the queue sits left of the right box, otherwise
                // left of the left box.
                if (this.variant == 1)
                {
                    this.queueX = this.rightX - this.hudSprites.glyphs[3].width - this.hudSprites.glyphs[17].width;
                }
                else if (this.variant == 0)
                {
                    this.queueX = this.scoreX - this.hudSprites.glyphs[3].width - this.hudSprites.glyphs[17].width;
                }
                // Queue width: slots of glyph 45 width with 5-pixel gaps, e.g. width 20 and 3
                // slots give 70.
                this.queueWidth = this.hudSprites.glyphs[45].width * this.queueSize + 5 * (this.queueSize - 1);
                // queueStartX is where the first slot is drawn; later slots follow every glyph 45
                // width plus 5.
                if (this.variant == 1)
                {
                    this.queueStartX = (this.rightX - this.hudSprites.glyphs[3].height - this.queueWidth) / 2
                            + this.hudSprites.glyphs[45].width;
                }
                else if (this.variant == 0)
                {
                    this.queueStartX = (this.scoreX - this.hudSprites.glyphs[3].height - this.queueWidth) / 2
                            + this.hudSprites.glyphs[45].width;
                }
                // Queue y is centred in the top bar and raised by the BY value of game_intr
                // animation 11.
                this.queueY = (this.hudSprites.glyphs[27].height - this.hudSprites.glyphs[45].height) / 2
                        - Animation.getValue("game_intr.anm3", "11", "BY", false);
                // Top bar starts raised by its full height; the drop-in step lowers it.
                this.bottomOffset = this.hudSprites.glyphs[26].height;
                this.boardWidth = this.screen.width - this.hudSprites.glyphs[28].width - this.hudSprites.glyphs[30].width;
                this.bottomBarOffset = this.hudSprites.glyphs[28].height;
                // Two idle trails per row.
                this.links = new int[this.rows][][];
                for (int i = 0; i < this.links.length; i++)
                {
                    this.links[i] = new int[][]
                    {
                        {-1, -1}, {-1, -1}
                    };
                }
                this.chainActive = false;
                this.chainRow = -1;
                // One faller slot per FALLER_SPRITES entry, which also caps how many can be live.
                this.fallers = new int[FALLER_SPRITES.length][];
                for (int i = 0; i < this.fallers.length; i++)
                {
                    this.fallers[i] = new int[]
                    {
                        0, 0, 0, 0, 0, 0
                    };
                }
                this.fallerCount = 0;
                // wobbleMax is the strip's repeat distance read from game_intr animation 15.
                this.wobbleMax = Animation.getValue("game_intr.anm3", "15", "TILE_HEIGHT", true);
                this.wobbleOffset = 0;
                // The lose line is one cell above the shooter.
                this.bottomY = this.aimY - this.cellSize;
                this.wobbleStart = 0;
                this.bonusTime = 0;
                this.shotStart = 0;
                this.aimStart = 0;
                this.aimMode = 0;
                this.hintCol = -1;
                this.hintRow = -1;
                this.pendingHint = false;
                // historyStep spaces the losing animations; undoTimes gets one slot per step
                // across the width plus one.
                this.historyStep = this.gfxSprites.glyphs[202].width;
                this.undoTimes = new int[this.screen.width / this.historyStep + 1];
                this.comboCount = 0;
                this.bonusCount = 0;
                // Aim panel covers the shooter column from bottomY down to the bottom bar.
                this.aimPanelWidth = this.gfxSprites.glyphs[6].width;
                this.aimPanelHeight = this.screen.height - this.hudSprites.glyphs[28].height - this.bottomY;
                this.aimPanelX = this.aimX - this.aimPanelWidth / 2;
                this.aimPanelY = this.bottomY;
                this.aimPanelDragging = false;
                // The fire area is the board between the top bar and the aim panel.
                this.aimTopY = this.bottomOffset;
                this.aimHeight = this.aimPanelY - this.aimTopY;
                // Queue touch area starts half a slot left of queueStartX and spans the slots.
                this.queueAreaX = this.queueStartX - this.hudSprites.glyphs[45].width / 2;
                this.queueAreaWidth = this.queueWidth;
                this.queueAreaHeight = this.hudSprites.glyphs[26].height;
                this.buttonWidth = this.hudSprites.glyphs[28].width;
                this.buttonX = 0;
                this.button2Width = this.hudSprites.glyphs[30].width;
                this.button2X = this.screen.width - this.button2Width;
                this.buttonHeight = this.hudSprites.glyphs[28].height;
                this.buttonY = this.screen.height - this.buttonHeight;
                // Play shows icon 22 at the bottom right and no left icon.
                this.setHud(0, 22);
                break;

            default:
                break;
        }
    }

    /**
     * Stored for the next update; after handling, update writes 2147483642 to both so a key acts
     * once.
     */
    public final void setKeys(int pressed, int released)
    {
        this.keyPressed = pressed;
        this.keyReleased = released;
    }

    /**
     * Values of -1 mean no such event; the next update reads them and writes -1 back.
     */
    public final void setPointer(int downX, int downY, int upX, int upY, int dragX, int dragY)
    {
        this.pointerDownX = downX;
        this.pointerDownY = downY;
        this.pointerUpX = upX;
        this.pointerUpY = upY;
        this.pointerDragX = dragX;
    }

    /**
     * Advances the level one frame: pointer input first, then the level-select sequence and keys
     * (skipped while loading), then the timed steps of the current state. gameTime drives
     * movement, lastPaintTime the animation-end checks. Returns true once state is 10.
     */
    public final boolean update(int gameTime, int lastPaintTime)
    {
        // The first call leaves state 0 so loading begins.
        if (this.state == 0)
        {
            this.setState((byte) 2);
        }
        this.time = gameTime;
        this.lastTime = lastPaintTime;
        // Runs if any press, release or drag is present and clears all of them at the end.
        if (this.pointerDownX != -1 || this.pointerUpX != -1 || this.pointerDragX != -1)
        {
            if (this.state == 6)
            {
                // A press on the aim panel starts dragging it; the press x is kept to pick a
                // direction on release.
                if (this.pointerDownX >= this.aimPanelX && this.pointerDownX <= this.aimPanelX + this.aimPanelWidth
                        && this.pointerDownY >= this.aimPanelY && this.pointerDownY <= this.aimPanelY + this.aimPanelHeight)
                {
                    this.aimPanelDragging = true;
                    this.aimPanelGrab = this.pointerDownX;
                }
                // Dragging follows the pointer, clamped between column 0's centre and the last
                // column's centre.
                if (this.aimPanelDragging && this.pointerDragX != -1)
                {
                    this.aimX = this.pointerDragX;
                    if (this.aimX < this.boardLeft)
                    {
                        this.aimX = this.boardLeft;
                    }
                    else if (this.aimX > this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2))
                    {
                        this.aimX = this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2);
                    }
                    this.aimPanelX = this.aimX - this.aimPanelWidth / 2;
                    this.updateLanding();
                }
                // On release the aim glides to a whole column: leftward to the column at or left
                // of aimX, rightward to the one at or right of it. With step 26 an offset of 53
                // gives 2 or 3; an offset of 52 gives 2 either way.
                if (this.pointerUpX != -1 && this.pointerUpY != -1)
                {
                    if (this.aimPanelDragging)
                    {
                        if (this.pointerUpX < this.aimPanelGrab)
                        {
                            this.aimDir = 1;
                            this.targetCol = (this.aimX - this.boardLeft) / (this.cellSize + 2);
                        }
                        else if (this.pointerUpX >= this.aimPanelGrab)
                        {
                            this.aimDir = 2;
                            this.targetCol = (this.aimX - this.boardLeft) / (this.cellSize + 2) + 1;
                            if ((this.aimX - this.boardLeft) % (this.cellSize + 2) == 0)
                            {
                                this.targetCol--;
                            }
                        }
                    }
                    this.aimPanelDragging = false;
                }
                // While idle, a press in the board area fires if a ball is loaded and the level is
                // not already won.
                if (this.subState == 16)
                {
                    if (this.pointerDownY >= this.aimTopY && this.pointerDownY <= this.aimTopY + this.aimHeight
                            && this.currentBall != 0 && this.outcome != 2)
                    {
                        this.setSubState((byte) 20);
                    }
                    int pos;
                    // A press on the queue picks a slot by x: slot width 20 plus the 5 gap and an
                    // offset of 30 give slot 1. Pressing the selected slot does nothing.
                    if (this.pointerDownX >= this.queueAreaX && this.pointerDownX <= this.queueAreaX + this.queueAreaWidth
                            && this.pointerDownY >= 0 && this.pointerDownY <= this.queueAreaHeight
                            && (pos = (this.pointerDownX - this.queueAreaX) / (this.hudSprites.glyphs[45].width + 5)) != this.queueIndex
                            && pos < this.queueSize)
                    {
                        this.queueIndex = pos;
                        this.currentBall = this.queue[this.queueIndex];
                        this.setSubState((byte) 18);
                    }
                }
            }
            // On the intro text step, pressing an arrow box scrolls until the pointer is released.
            if (this.state == 4 && this.subState == 8)
            {
                if (this.pointerDownY >= this.infoTextMaxY && this.pointerDownY <= this.infoTextMaxY + this.infoBoxHeight)
                {
                    if (this.pointerDownX >= this.infoBoxX && this.pointerDownX <= this.infoBoxX + this.infoBoxWidth)
                    {
                        this.scrollDir = -1;
                    }
                    else if (this.pointerDownX >= this.infoBoxX2 && this.pointerDownX <= this.infoBoxX2 + this.infoBoxWidth2)
                    {
                        this.scrollDir = 1;
                    }
                }
                if (this.pointerUpX != -1 && this.pointerUpY != -1)
                {
                    this.scrollDir = 0;
                }
            }
            // Bottom bar buttons: the left one acts as key -6, the right one asks to quit during
            // play.
            if (this.pointerDownY >= this.buttonY && this.pointerDownY <= this.buttonY + this.buttonHeight)
            {
                if (this.pointerDownX >= 0 && this.pointerDownX <= this.buttonWidth)
                {
                    this.keyPressed = -6;
                }
                else if (this.pointerDownX >= this.button2X && this.pointerDownX <= this.button2X + this.button2Width
                        && this.state == 6)
                {
                    this.quitRequested = true;
                }
            }
            // Writing -1 back makes each pointer event act once.
            this.pointerDragX = -1;
            this.pointerUpX = -1;
            this.pointerUpY = -1;
            this.pointerDownY = -1;
            this.pointerDownX = -1;
        }
        // While loading, keys are neither handled nor reset here.
        if (this.state != 2)
        {
            // hidden level-select code: key sequence followed by the level digits
            if (this.canvas.isCheatUnlocked() && this.state == 6 && this.keyPressed != 2147483642 && this.gameMode == 1)
            {
                // More than 2000 ms since the last accepted key restarts the sequence.
                if (this.time - this.pinTime > 2000)
                {
                    this.pinHits = 0;
                }
                // A key equal to the next CHEATKEYS entry advances; completing the sequence parses
                // pinBuf as a level number and, if it is below levels.length, reloads at that
                // level.
                if (this.keyPressed == CHEATKEYS[this.pinHits])
                {
                    this.pinHits++;
                    this.pinTime = this.time;
                    int idx;
                    if (this.pinHits == CHEATKEYS.length
                            && (idx = Integer.parseInt(String.valueOf(this.pinBuf))) < this.levels.length)
                    {
                        this.levelIndex = (byte) idx;
                        this.setState((byte) 2);
                    }
                }
                else if (this.keyPressed >= '0' && this.keyPressed <= '9')
                {
                    // A digit that is not the expected key is stored at position pinHits - 1 while
                    // that fits the two-char buffer and counts as progress; otherwise the sequence
                    // restarts, as it does for any other key.
                    if (this.pinHits > 0 && this.pinHits - 1 < this.pinBuf.length)
                    {
                        this.pinBuf[this.pinHits - 1] = (char) ('0' + (this.keyPressed - '0'));
                        this.pinHits++;
                        this.pinTime = this.time;
                    }
                    else
                    {
                        this.pinHits = 0;
                    }
                }
                else
                {
                    this.pinHits = 0;
                }
            }
            // Key actions for the current state.
            switch (this.state)
            {
                case 4:
                    // 50 and 56 scroll until released; 53 or -6 continue. On the first level the
                    // first press swaps the help text for the goal text instead.
                    if (this.subState == 8)
                    {
                        if (this.keyPressed == 50)
                        {
                            this.scrollDir = -1;
                        }
                        else if (this.keyPressed == 56)
                        {
                            this.scrollDir = 1;
                        }
                        else if (this.keyPressed == 53 || this.keyPressed == -6)
                        {
                            if (this.levelIndex == 0 && !this.helpShown)
                            {
                                this.helpShown = true;
                                this.setInfoText(this.describeGoal());
                            }
                            else
                            {
                                this.setSubState((byte) 9);
                            }
                        }
                        if (this.keyReleased == 50 || this.keyReleased == 56)
                        {
                            this.scrollDir = 0;
                        }
                    }
                    break;

                case 6:
                    // 52 and 54 move the aim while held; their release sets a column to glide to,
                    // rounded like a pointer release.
                    if (this.keyPressed == 52)
                    {
                        this.aimDragging = true;
                        this.aimDir = 1;
                    }
                    else if (this.keyPressed == 54)
                    {
                        this.aimDragging = true;
                        this.aimDir = 2;
                    }
                    if (this.keyReleased == 52)
                    {
                        this.targetCol = (this.aimX - this.boardLeft) / (this.cellSize + 2);
                        this.aimDragging = false;
                    }
                    else if (this.keyReleased == 54)
                    {
                        this.targetCol = (this.aimX - this.boardLeft) / (this.cellSize + 2) + 1;
                        if ((this.aimX - this.boardLeft) % (this.cellSize + 2) == 0)
                        {
                            this.targetCol--;
                        }
                        this.aimDragging = false;
                    }
                    // In the idle step 53 fires, 51 and 49 move the queue selection with
                    // wrap-around, and substep 18 plays the new ball's bonus animation.
                    if (this.subState == 16)
                    {
                        if (this.keyPressed == 53 && this.currentBall != 0 && this.outcome != 2)
                        {
                            this.setSubState((byte) 20);
                        }
                        else if (this.keyPressed == 51)
                        {
                            if (this.queueIndex < this.queueSize - 1)
                            {
                                this.queueIndex++;
                            }
                            else
                            {
                                this.queueIndex = 0;
                            }
                            this.currentBall = this.queue[this.queueIndex];
                            this.setSubState((byte) 18);
                        }
                        else if (this.keyPressed == 49)
                        {
                            if (this.queueIndex > 0)
                            {
                                this.queueIndex--;
                            }
                            else
                            {
                                this.queueIndex = this.queueSize - 1;
                            }
                            this.currentBall = this.queue[this.queueIndex];
                            this.setSubState((byte) 18);
                        }
                    }
                    break;

                case 8:
                    // Result dialog: only 53, -6 and -7 act. A mode 1 win advances and saves the
                    // level with the total score; mode 0 enters its score into the table.
                    if (this.keyPressed != 53 && this.keyPressed != -6 && this.keyPressed != -7)
                    {
                        break;
                    }
                    if (this.gameMode == 1 && this.outcome == 2)
                    {
                        if (this.levelIndex < this.levels.length)
                        {
                            this.levelIndex++;
                        }
                        GameCanvas.setSavedLevel(this.levelIndex);
                        GameCanvas.setScore(this.totalScore);
                        GameCanvas.saveSettings((byte) 1);
                    }
                    else if (this.gameMode == 0)
                    {
                        GameCanvas.insertScore(this.score, this.gameMode);
                        GameCanvas.saveSettings((byte) 1);
                    }
                    // 53 or -6 reload for the saved or same level; -7 finishes, so update returns
                    // true.
                    if (this.keyPressed == 53 || this.keyPressed == -6)
                    {
                        this.setState((byte) 2);
                    }
                    else if (this.keyPressed == -7)
                    {
                        this.setState((byte) 10);
                    }
                    break;

                default:
                    break;
            }
            // Marks both keys consumed so a value is not acted on twice.
            this.keyReleased = 2147483642;
            this.keyPressed = 2147483642;
        }
        stateSwitch:
        switch (this.state)
        {
            // Loading; substep 0 lays out once and hands over to 2, which loads in stages.
            case 2:
                switch (this.subState)
                {
                    case 0:
                        this.setupLevel();
                        this.setSubState((byte) 2);
                        break;

                    case 2:
                        // loadResources gets the value before this frame's increment, so it sees
                        // 0, 5, 10 ... 95 and then 100 on waiting frames; only its listed stages
                        // do work.
                        if (!this.introDone)
                        {
                            if (this.screen == null)
                            {
                                // screen is fetched on the first load and kept for later levels.
                                this.screen = GameCanvas.getViewRect();
                            }
                            // The saved level and score are read on the first load; later loads
                            // keep the current levelIndex.
                            if (this.levelIndex == -1)
                            {
                                this.levelIndex = GameCanvas.getSavedLevel();
                                this.totalScore = GameCanvas.getScore();
                            }
                            if (this.state == 2 && this.subState == 2)
                            {
                                this.loadResources(this.introProgress);
                            }
                        }
                        if (this.introProgress < 100)
                        {
                            this.introProgress += 5;
                        }
                        else
                        {
                            this.introProgress = 100;
                        }
                        // Requires at least 500 ms in this substep so the loading screen stays
                        // visible.
                        if (this.introProgress == 100 && this.time - this.subStateStartTime > 500)
                        {
                            this.introDone = true;
                            this.lastFrameTime = gameTime;
                            this.setSubState((byte) 4);
                        }
                        break;

                    // Reached in mode 0, since setSubState(4) sends mode 1 to the intro state. The
                    // panel closes by 25 px per 100 ms, at least 1 px a frame, then play starts; a
                    // 40 ms frame closes 10 px.
                    case 4:
                        if (this.panelHeight > 0)
                        {
                            int d = (gameTime - this.lastFrameTime) * 25 / 100;
                            this.setPanelHeight(this.panelHeight - (d > 0 ? d : 1));
                            if (this.panelHeight <= 0)
                            {
                                this.setPanelHeight(0);
                                this.setState((byte) 6);
                            }
                        }
                        this.lastFrameTime = gameTime;
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (this.subState)
                {
                    // Lays out the panel contents, then opens it.
                    case 6:
                        this.setupLevel();
                        this.setSubState((byte) 7);
                        break stateSwitch;

                    // Opening: the panel grows 25 px per 100 ms while the bottom bar rises into
                    // view at 10 px per 100 ms; at full height the bonus bar slides in at 25 px
                    // per 100 ms and the text step begins when it passes 0.
                    case 7:
                        if (this.panelHeight < this.maxPanelHeight)
                        {
                            int d = (gameTime - this.lastFrameTime) * 25 / 100;
                            this.setPanelHeight(this.panelHeight + (d > 0 ? d : 1));
                            int e = (gameTime - this.lastFrameTime) * 10 / 100;
                            this.bottomBarOffset -= e > 0 ? e : 1;
                            if (this.bottomBarOffset < 0)
                            {
                                this.bottomBarOffset = 0;
                            }
                        }
                        else if (this.panelHeight > this.maxPanelHeight)
                        {
                            this.setPanelHeight(this.maxPanelHeight);
                            this.bottomBarOffset = 0;
                        }
                        else if (this.panelHeight == this.maxPanelHeight)
                        {
                            int e = (gameTime - this.lastFrameTime) * 25 / 100;
                            this.bonusBarValue -= e > 0 ? e : 0;
                            if (this.bonusBarValue < 0)
                            {
                                this.bonusBarValue = 0;
                                this.bottomBarOffset = 0;
                                this.setSubState((byte) 8);
                            }
                        }
                        this.bonusBarX = this.screen.width - this.hudSprites.glyphs[2].width + this.bonusBarValue;
                        break;

                    // Scrolls at most one line per 100 ms and stops at either end of the wrapped
                    // text.
                    case 8:
                        if (this.scrollDir == -1 && this.infoScroll > 0)
                        {
                            if (gameTime - this.lastScrollTime > 100)
                            {
                                this.infoScroll--;
                                this.lastScrollTime = gameTime;
                            }
                        }
                        else if (this.scrollDir == 1 && this.infoLines.length > this.infoLineCount
                                && this.infoScroll < this.infoLines.length - this.infoLineCount
                                && gameTime - this.lastScrollTime > 100)
                        {
                            this.infoScroll++;
                            this.lastScrollTime = gameTime;
                        }
                        break;

                    // Closing: the bonus bar slides back out, then the panel shrinks; at height 0
                    // substep 10 starts play or ends the list.
                    case 9:
                    {
                        int d = (gameTime - this.lastFrameTime) * 25 / 100;
                        this.bonusBarValue += d > 0 ? d : 0;
                        if (this.bonusBarValue >= this.maxBonusBarValue)
                        {
                            this.bonusBarValue = this.maxBonusBarValue;
                            if (this.panelHeight > 0)
                            {
                                int e = (gameTime - this.lastFrameTime) * 25 / 100;
                                this.setPanelHeight(this.panelHeight - (e > 0 ? e : 1));
                                if (this.panelHeight <= 0)
                                {
                                    this.setPanelHeight(0);
                                    this.setSubState((byte) 10);
                                }
                            }
                        }
                        this.bonusBarX = this.screen.width - this.hudSprites.glyphs[2].width + this.bonusBarValue;
                        break;
                    }

                    default:
                        break stateSwitch;
                }
                // Reached for substeps 7, 8 and 9; substep 6 and others leave through break
                // stateSwitch without moving the stripes.
                this.updateWobble(gameTime);
                this.lastFrameTime = gameTime;
                break;

            case 6:
            {
                // once-per-second clock tick and win/lose check
                if (this.subState != 12 && this.subState != 14 && gameTime - this.lastTickTime > 1000)
                {
                    // A countdown stops at 0; ticks are skipped during setup (12) and drop-in
                    // (14).
                    if (this.timerDir > 0)
                    {
                        this.timeLeft += 1000;
                    }
                    else if (this.timerDir < 0)
                    {
                        this.timeLeft -= 1000;
                        if (this.timeLeft < 0)
                        {
                            this.timeLeft = 0;
                        }
                    }
                    this.formatTimeText();
                    // A win only sets outcome and the idle step ends the level once particles are
                    // gone; a loss goes straight to the end step.
                    if (this.outcome == 0)
                    {
                        if (this.isWon())
                        {
                            this.outcome = 2;
                        }
                        if (this.isLost())
                        {
                            this.outcome = 1;
                            this.setSubState((byte) 34);
                        }
                    }
                    this.lastTickTime = gameTime;
                }
                // The first play frame has no previous time, so its delta is zero.
                if (this.dragStartTime == 0)
                {
                    this.dragStartTime = this.time;
                }
                // Held key: the aim moves 16 px per 100 ms of frame time, at least 1 px, clamped
                // to the column span; a 50 ms frame moves 8 px.
                if (this.aimDragging)
                {
                    int d = 16 * (gameTime - this.dragStartTime) / 100;
                    if (this.aimDir == 1)
                    {
                        this.aimX -= d > 0 ? d : 1;
                    }
                    else if (this.aimDir == 2)
                    {
                        this.aimX += d > 0 ? d : 1;
                    }
                    if (this.aimX < this.boardLeft)
                    {
                        this.aimX = this.boardLeft;
                    }
                    else if (this.aimX > this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2))
                    {
                        this.aimX = this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2);
                    }
                    this.updateAimColumn();
                    this.updateLanding();
                }
                else if (this.aimDir != 0)
                {
                    // After a release the aim glides at the same speed to targetCol, then snaps
                    // onto it exactly and re-centres the aim panel.
                    final int targetX = this.boardLeft + this.targetCol * (this.cellSize + 2);
                    final int d = 16 * (gameTime - this.dragStartTime) / 100;
                    if (this.aimDir == 1)
                    {
                        if (this.aimX > targetX)
                        {
                            this.aimX -= d > 0 ? d : 1;
                            if (this.aimX < this.boardLeft)
                            {
                                this.aimX = this.boardLeft;
                            }
                        }
                        else
                        {
                            this.aimX = targetX;
                            this.aimPanelX = this.aimX - this.aimPanelWidth / 2;
                            this.aimDir = 0;
                        }
                    }
                    else if (this.aimDir == 2)
                    {
                        if (this.aimX < targetX)
                        {
                            this.aimX += d > 0 ? d : 1;
                            if (this.aimX > this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2))
                            {
                                this.aimX = this.boardLeft + (this.board[0].length - 1) * (this.cellSize + 2);
                            }
                        }
                        else
                        {
                            this.aimX = targetX;
                            this.aimPanelX = this.aimX - this.aimPanelWidth / 2;
                            this.aimDir = 0;
                        }
                    }
                    this.updateAimColumn();
                    this.updateLanding();
                }
                this.dragStartTime = this.time;
                // New-row slide: the offset rises from -step to 0 over 500 ms; step 26 after 250
                // ms gives -(26 - 13) = -13. At 0 the diagonal sweep starts.
                if (this.scrollOffset != 0)
                {
                    int step = this.cellSize + 2;
                    this.scrollOffset = -(step - step * ((gameTime - this.lastShotTime) * 100 / 500) / 100);
                    if (this.scrollOffset >= 0)
                    {
                        this.scrollOffset = 0;
                        this.scrollRow = 0;
                        this.scrollAnimTime = this.lastTime;
                    }
                }
                // The sweep lights one diagonal per flashAnims[2] duration and stops after passing
                // maxRow plus the column count.
                if (this.scrollRow != -1 && this.lastTime - this.scrollAnimTime > this.flashAnims[2].getDuration())
                {
                    if (this.scrollRow < this.maxRow + this.board[0].length)
                    {
                        this.scrollRow++;
                    }
                    else
                    {
                        this.scrollRow = -1;
                    }
                    this.scrollAnimTime = this.lastTime;
                }
                // Particles live until 1000 ms after the last ball's particles start; those
                // already started move by their velocity times elapsed * 4 / 100, at least 1.
                if (this.blobs != null)
                {
                    if (gameTime - this.blobs[this.blobs.length - 1][0][0] <= 1000)
                    {
                        int step;
                        if ((step = ((gameTime - this.blobsTime) << 2) / 100) == 0)
                        {
                            step = 1;
                        }
                        for (int i = 0; i < this.blobs.length; i++)
                        {
                            if (gameTime >= this.blobs[i][0][0])
                            {
                                for (int j = 0; j < this.blobs[i].length; j++)
                                {
                                    this.blobs[i][j][6] += this.blobs[i][j][4] * step;
                                    this.blobs[i][j][7] += this.blobs[i][j][5] * step;
                                }
                            }
                        }
                        this.blobsTime = gameTime;
                    }
                    else
                    {
                        this.blobs = null;
                    }
                }
                // Fallers drop by speed * elapsed / 100 each frame and sway by a wave of their
                // drop distance; the list empties once the last-spawned one is lower than the
                // bottom bar tile's top.
                if (this.fallerCount > 0)
                {
                    boolean visible = false;
                    for (int k = 0; k < this.fallerCount; k++)
                    {
                        final int swing = RandomUtil.wave((this.fallers[k][2] - this.fallers[k][4]) * this.fallers[k][5]) / 100;
                        final int fall = (gameTime - this.fallerTime) * this.fallers[k][5] / 100;
                        this.fallers[k][1] = this.fallers[k][3] + swing;
                        this.fallers[k][2] += fall > 0 ? fall : 1;
                        if (this.fallers[this.fallerCount - 1][2] <= this.screen.height - this.hudSprites.glyphs[29].height)
                        {
                            visible = true;
                        }
                    }
                    this.fallerTime = gameTime;
                    if (!visible)
                    {
                        this.fallerCount = 0;
                    }
                }
                // Shake steps one offset per frame until shakeEnd.
                if (this.shakeIndex != -1)
                {
                    if (this.shakeIndex < this.shakeEnd)
                    {
                        this.shakeIndex++;
                    }
                    else
                    {
                        this.shakeIndex = -1;
                    }
                }
                // Popups expire by their scoreAnims duration, measured against the paint time.
                if (this.effectCount > 0)
                {
                    for (int k = 0; k < this.effectCount; k++)
                    {
                        if (lastPaintTime - this.effects[k][1] > this.scoreAnims[this.effects[k][0]].getDuration())
                        {
                            // move the finished effect slot to the end of the array
                            if (k < this.effects.length - 1)
                            {
                                int[] finished = this.effects[k];
                                for (int l = k; l < this.effects.length - 1; l++)
                                {
                                    this.effects[l] = this.effects[l + 1];
                                }
                                this.effects[this.effects.length - 1] = finished;
                            }
                            this.effectCount--;
                        }
                    }
                }
                // A sideways trail whose flash has ended steps one column further out if that cell
                // holds a ball and restarts its flash; otherwise it goes idle.
                for (int r = 0; r < this.links.length; r++)
                {
                    for (int s = 0; s < this.links[r].length; s++)
                    {
                        final int start = this.links[r][s][0];
                        final int col = this.links[r][s][1];
                        if (start != -1 && lastPaintTime - start > this.flashAnims[1].getDuration())
                        {
                            if (s == 0 && col > 0 && this.board[r][col - 1] != 0)
                            {
                                if (this.board[r][col - 1] != 0)
                                {
                                    this.links[r][s][0] = lastPaintTime;
                                    this.links[r][s][1]--;
                                }
                                else
                                {
                                    this.links[r][s][1] = -1;
                                    this.links[r][s][0] = -1;
                                }
                            }
                            else if (s == 1 && col < this.columns - 1 && this.board[r][col + 1] != 0)
                            {
                                if (this.board[r][col + 1] != 0)
                                {
                                    this.links[r][s][0] = lastPaintTime;
                                    this.links[r][s][1]++;
                                }
                                else
                                {
                                    this.links[r][s][1] = -1;
                                    this.links[r][s][0] = -1;
                                }
                            }
                            else
                            {
                                this.links[r][s][1] = -1;
                                this.links[r][s][0] = -1;
                            }
                        }
                    }
                }
                // The wave advances when the first live entry's animation 113 has run: each entry
                // spawns entries one cell further in the directions NEIGHBORINDEX lists for its
                // direction and stamps its cell's colour into chainMarks. It stops when no new
                // entry falls on the board.
                if (this.chainCells != null)
                {
                    int[] first = null;
                    for (int i = 0; i < this.chainCells.length && first == null; i++)
                    {
                        first = this.chainCells[i];
                    }
                    if (lastPaintTime - first[0] > Animation.get("interface.anm3", "113").getDuration())
                    {
                        final int[][] previous = this.chainCells;
                        this.chainCells = new int[this.chainCells.length + NEIGHBORS.length][];
                        boolean finished = true;
                        int count = 0;
                        for (int i = 0; i < previous.length; i++)
                        {
                            if (previous[i] != null)
                            {
                                final int row = previous[i][1];
                                final int column = previous[i][2];
                                final int dir = previous[i][3];
                                for (int n = 0; n < NEIGHBORINDEX[dir].length; n++)
                                {
                                    final int next = NEIGHBORINDEX[dir][n];
                                    final int nextRow = row + NEIGHBORS[next][0];
                                    final int nextCol = column + NEIGHBORS[next][1];
                                    if (nextRow >= 0 && nextRow < this.rows && nextCol >= 0 && nextCol < this.columns)
                                    {
                                        finished = false;
                                        this.chainCells[count++] = new int[]
                                        {
                                            this.time, nextRow, nextCol, next
                                        };
                                    }
                                }
                                if (this.board[row][column] != 0)
                                {
                                    this.chainMarks[row][column] = this.board[row][column];
                                }
                            }
                        }
                        if (finished)
                        {
                            this.chainCells = null;
                        }
                    }
                }
                // Row sweep clearing chainMarks one row per animation 114; past maxRow it turns
                // the chain off.
                if (this.chainRow != -1)
                {
                    if (this.chainRow == 0)
                    {
                        for (int m = 0; m < this.columns; m++)
                        {
                            this.chainMarks[0][m] = 0;
                        }
                    }
                    if (lastPaintTime - this.chainTime > Animation.get("interface.anm3", "114").getDuration())
                    {
                        this.chainRow++;
                        for (int m = 0; m < this.columns; m++)
                        {
                            this.chainMarks[this.chainRow][m] = 0;
                        }
                        this.chainTime = lastPaintTime;
                        if (this.chainRow > this.maxRow)
                        {
                            this.chainRow = -1;
                            this.chainActive = false;
                        }
                    }
                }
                // Strip scroll: wobbleMax 40 after 1000 ms gives 1000 * 100 / 2000 = 50, then 50 *
                // 40 / 100 = 20; past wobbleMax it restarts from 0.
                this.wobbleOffset = (gameTime - this.wobbleStart) * 100 / 2000 * this.wobbleMax / 100;
                if (this.wobbleOffset > this.wobbleMax)
                {
                    this.wobbleOffset = 0;
                    this.wobbleStart = gameTime;
                }
                // aimMode order for levels with levels[i][4] set: 3 for effectAnims[3] after
                // bonusTime, then 0 for levels[i][4] seconds, then 1 for effectAnims[1], then 2
                // until the next reveal.
                if (this.gameMode == 1 && this.variant == 0 && this.levels[this.levelIndex][4] != 0)
                {
                    if (gameTime - this.bonusTime < this.effectAnims[3].getDuration())
                    {
                        this.shotStart = gameTime;
                        this.aimMode = 3;
                    }
                    else if (gameTime - this.shotStart < this.levels[this.levelIndex][4] * 1000)
                    {
                        this.aimStart = gameTime;
                        this.aimMode = 0;
                    }
                    else if (gameTime - this.aimStart < this.effectAnims[1].getDuration())
                    {
                        this.aimMode = 1;
                    }
                    else
                    {
                        this.aimMode = 2;
                    }
                }
                // Every 5 s without a hint, a chance of the preferred percent picks a random
                // occupied cell as the hint; mode 0 uses 10.
                if (this.hintRow == -1 && this.hintCol == -1 && gameTime - this.hintTime > 5000)
                {
                    int preferred = 0;
                    if (this.gameMode == 1 && this.levels != null)
                    {
                        preferred = this.levels[this.levelIndex][8];
                    }
                    else if (this.gameMode == 0)
                    {
                        preferred = 10;
                    }
                    if (RandomUtil.nextInt(100) < preferred && this.ballCount > 0)
                    {
                        this.freeCells = new int[this.ballCount][];
                        int index = 0;
                        for (int r = 0; r < this.rows; r++)
                        {
                            for (int c = 0; c < this.columns; c++)
                            {
                                if (this.board[r][c] != 0)
                                {
                                    this.freeCells[index++] = new int[]
                                    {
                                        r, c
                                    };
                                }
                            }
                        }
                        final int pick = RandomUtil.nextInt(this.ballCount);
                        this.hintRow = this.freeCells[pick][0];
                        this.hintCol = this.freeCells[pick][1];
                    }
                    this.hintTime = gameTime;
                }
                // Mode 0 difficulty: a colour is added every 120 s up to 6, restarting colour
                // balance, and the group limit drops every 300 s down to 3.
                if (this.gameMode == 0)
                {
                    if (this.levelColors < 6 && gameTime - this.lastAdjustTime > 120000)
                    {
                        this.levelColors++;
                        this.resetColorCounts();
                        this.lastAdjustTime = gameTime;
                    }
                    if (this.largestGroup > 3 && gameTime - this.lastRecoverTime > 300000)
                    {
                        this.largestGroup--;
                        this.lastRecoverTime = gameTime;
                    }
                }
                switch (this.subState)
                {
                    case 14:
                    {
                        // Drop-in: both bars move into place at 10 px per 100 ms, at least 1 px a
                        // frame, while the balls appear.
                        int d = (gameTime - this.lastFrameTime) * 10 / 100;
                        this.bottomOffset -= d > 0 ? d : 1;
                        if (this.bottomOffset < 0)
                        {
                            this.bottomOffset = 0;
                        }
                        this.bottomBarOffset -= d > 0 ? d : 1;
                        if (this.bottomBarOffset < 0)
                        {
                            this.bottomBarOffset = 0;
                        }
                        this.lastFrameTime = gameTime;
                        // Play begins once the last ball's comboAnims[1] time has passed, or at
                        // once for an empty board.
                        if (this.history.length != 0 && gameTime - this.history[this.history.length - 1][0] <= this.comboAnims[1].getDuration())
                        {
                            break;
                        }
                        // If the board is not in mode 0, starting the reveal here brings it back
                        // to mode 0 after effectAnims[3].
                        if (this.gameMode == 1 && this.variant == 0 && this.levels[this.levelIndex][4] != 0 && this.aimMode != 0)
                        {
                            this.bonusTime = gameTime;
                        }
                        // Starts a sweep and a fresh clock second, and shows the current ball's
                        // bonus animation.
                        this.scrollRow = 0;
                        this.lastTickTime = this.time;
                        this.bottomBarOffset = 0;
                        this.bottomOffset = 0;
                        this.setSubState((byte) 18);
                        break;
                    }

                    case 16:
                        // Ten seconds after a chain ball landed, the row sweep that ends the chain
                        // starts.
                        if (this.chainActive && gameTime - this.chainStartTime > 10000 && this.chainRow == -1)
                        {
                            this.computeMaxRow();
                            this.chainRow = 0;
                            this.chainTime = gameTime;
                        }
                        else if (this.variant == 0 && !this.chainActive && gameTime - this.lastShotTime > this.deadline)
                        {
                            // push a new row in from the top
                            shiftRowsDown(this.board);
                            // The row rotated to the top is overwritten from topRow; placeBall
                            // counts each ball added.
                            for (int i = 0; i < this.topRow.length; i++)
                            {
                                if (this.topRow[i] != 0)
                                {
                                    this.placeBall(0, i, this.topRow[i]);
                                }
                                else
                                {
                                    this.board[0][i] = 0;
                                }
                            }
                            // The hint marker moves down with its ball.
                            if (this.hintRow != -1)
                            {
                                this.hintRow++;
                            }
                            // A fresh topRow is chosen for the next push; mode 0 passes no group
                            // limit.
                            if (this.gameMode == 1)
                            {
                                this.buildRows(this.levelColors, this.largestGroup);
                            }
                            else if (this.gameMode == 0)
                            {
                                this.buildRows(this.levelColors, Integer.MAX_VALUE);
                            }
                            // Joints, landing point and a slide from one step above follow the
                            // shifted board; the push can reach the lose line.
                            this.updateConnectors();
                            this.updateLanding();
                            this.scrollOffset = -(this.cellSize + 2);
                            this.lastShotTime = gameTime;
                            if (this.isLost())
                            {
                                this.outcome = 1;
                                this.setSubState((byte) 34);
                            }
                        }
                        // The kind 9 ring grows 10 px per 100 ms of paint time and restarts past 3
                        // cell steps.
                        if (this.currentBall == 9)
                        {
                            this.comboRadius += (gameTime - this.lastTime) * 10 / 100;
                            if (this.comboRadius > (this.cellSize + 2) * 3)
                            {
                                this.comboRadius = 0;
                            }
                        }
                        // Play speeds up: after more than 60 s since lastAimTime the push interval
                        // drops by 200 ms.
                        if (gameTime - this.lastAimTime > 60000)
                        {
                            this.deadline -= 200;
                            this.lastAimTime = gameTime;
                        }
                        // A win ends the level once the particles are gone.
                        if (this.outcome == 2 && this.blobs == null)
                        {
                            this.setSubState((byte) 34);
                        }
                        break;

                    case 18:
                        // A new current ball waits for its bonus animation before returning to
                        // idle.
                        if (this.currentBall != 0)
                        {
                            if (lastPaintTime - this.subStateStartTime > this.bonusAnims[this.currentBall].getDuration())
                            {
                                this.setSubState((byte) 16);
                            }
                            break;
                        }
                        this.setSubState((byte) 16);
                        break;

                    case 20:
                        // Fires once aimX lies exactly on a column centre, which the glide after a
                        // release guarantees.
                        if ((this.aimX - this.boardLeft) % (this.cellSize + 2) == 0)
                        {
                            this.setSubState((byte) 22);
                        }
                        break;

                    case 22:
                        // Kind 8: the effect row moves from the bottom row to 0 over the shoot
                        // animation; 10 rows at 50 percent give 9 - 4 = 5.
                        if (this.currentBall == 8)
                        {
                            final int percent = (gameTime - this.subStateStartTime) * 100 / this.shootAnims[this.shotKind].getDuration();
                            this.bounceRow = this.rows - 1 - (this.rows - 1) * percent / 100;
                            if (this.bounceRow < 0)
                            {
                                this.bounceRow = 0;
                            }
                        }
                        // After firing, kind 8 moves to the column clear and other kinds to the
                        // flight; kind 10 restarts its fallers.
                        if (lastPaintTime - this.subStateStartTime > this.shootAnims[this.shotKind].getDuration())
                        {
                            if (this.shotKind == 8)
                            {
                                this.setSubState((byte) 26);
                            }
                            else
                            {
                                if (this.shotKind == 10)
                                {
                                    this.fallerCount = 0;
                                    this.lastRowTime = gameTime;
                                }
                                this.setSubState((byte) 24);
                            }
                        }
                        break;

                    case 24:
                    {
                        // Flight: the ball rises 50 px per 100 ms, at least 1 px, until floorY,
                        // then lands.
                        final int y = 50 * (gameTime - this.lastPopTime) / 100;
                        this.shooterY -= y > 0 ? y : 1;
                        this.lastPopTime = gameTime;
                        // A rising kind 10 ball drops a faller at its position more than 70 ms
                        // after the previous one, up to the slot count.
                        if (this.shotKind == 10 && this.fallerCount < this.fallers.length && gameTime - this.lastRowTime > 70)
                        {
                            if (this.fallerCount == 0)
                            {
                                this.fallerTime = gameTime;
                            }
                            final int pick = RandomUtil.nextInt(FALLER_SPRITES.length);
                            final int x = this.shooterX - this.gfxSprites.glyphs[FALLER_SPRITES[pick]].width / 2;
                            this.fallers[this.fallerCount][0] = FALLER_SPRITES[pick];
                            this.fallers[this.fallerCount][1] = x;
                            this.fallers[this.fallerCount][2] = this.shooterY;
                            this.fallers[this.fallerCount][3] = x;
                            this.fallers[this.fallerCount][4] = this.shooterY;
                            this.fallers[this.fallerCount][5] = FALLER_SPEEDS[pick];
                            this.fallerCount++;
                            this.lastRowTime = gameTime;
                        }
                        if (this.shooterY <= this.floorY)
                        {
                            this.shooterY = this.floorY;
                            this.setSubState((byte) 28);
                        }
                        break;
                    }

                    case 26:
                    {
                        // Kind 8 rises the same way to the top edge of row 0, clearing balls of
                        // its column from the row it is in down to the bottom.
                        final int y = 50 * (gameTime - this.lastPopTime) / 100;
                        this.shooterY -= y > 0 ? y : 1;
                        this.lastPopTime = gameTime;
                        if (this.shooterY <= this.boardTop - this.cellSize / 2)
                        {
                            // At the top it clears row 0 and refreshes joints and landing; if
                            // anything popped it waits for the last explosion before scoring and
                            // the drop check.
                            this.markNeighbors(0, gameTime);
                            this.removing = this.popping;
                            this.removeCount = this.popCount;
                            this.updateConnectors();
                            this.updateLanding();
                            if (this.popCount > 0)
                            {
                                if (this.blobs == null)
                                {
                                    this.spawnBlobs(false);
                                }
                                // Five or more pops shake the board unless a shake is already
                                // running.
                                if (this.shakeIndex == -1 && this.popCount >= 5)
                                {
                                    this.startShake();
                                }
                                if (lastPaintTime - this.popping[this.popCount - 1][0] > this.explodeAnims[this.popping[this.popCount - 1][3]].getDuration())
                                {
                                    // Score uses popCount - 1 as the GROUP_POINTS index; a removed
                                    // hint cell adds index 7 and a second popup.
                                    this.markHint(this.popping, this.popCount);
                                    if (this.variant == 0)
                                    {
                                        this.addScore(this.popCount - 1, GROUP_POINTS);
                                        this.addEffect(gameTime, SCORE_ANIMATIONS, false);
                                        if (this.pendingHint)
                                        {
                                            this.addScore(7, GROUP_POINTS);
                                            this.addEffect(gameTime, SCORE_ANIMATIONS, true);
                                            this.pendingHint = false;
                                            this.hintCol = -1;
                                            this.hintRow = -1;
                                            this.bonusCount++;
                                        }
                                    }
                                    if (this.popCount >= 7)
                                    {
                                        this.comboCount++;
                                    }
                                    this.popCount = 0;
                                    this.setSubState((byte) 32);
                                }
                                break;
                            }
                            this.setSubState((byte) 16);
                            break;
                        }
                        // Ended explosions are set to -1 so paint skips them.
                        for (int i = 0; i < this.popCount; i++)
                        {
                            if (lastPaintTime - this.popping[i][0] > this.explodeAnims[this.popping[i][3]].getDuration())
                            {
                                this.popping[i][0] = -1;
                            }
                        }
                        // Row under the rising ball: shooterY 200, step 26 and boardTop 40 give
                        // (200 - 13 - 40) / 26 = 5.
                        final int firstRow = (this.shooterY - (this.cellSize + 2) / 2 - this.boardTop) / (this.cellSize + 2);
                        for (int r = firstRow; r < this.rows; r++)
                        {
                            this.markNeighbors(r, gameTime);
                        }
                        break;
                    }

                    case 28:
                        // Landing waits for the landing animation and, with a ball loaded, for
                        // that ball's bonus animation begun 200 ms after the landing step.
                        if (lastPaintTime - this.subStateStartTime > this.popAnims[this.shotKind].getDuration()
                                && (this.currentBall == 0 || this.currentBall != 0
                                && lastPaintTime - (this.subStateStartTime + 200) > this.bonusAnims[this.currentBall].getDuration()))
                        {
                            this.lastHitCol = -1;
                            this.lastHitRow = -1;
                            // Kinds 9 and 10 leave substep 28 on entry, so this handles coloured
                            // balls: the flood zeroes same-colour cells in boardCopy, and cells
                            // now differing from board form the group.
                            copyBoard(this.board, this.boardCopy);
                            this.matchCount = 0;
                            this.floodMark(this.shotRow, this.shotCol, this.shotKind, true);
                            // Three or more connected balls of the landed colour make a match;
                            // entries get start times 100 ms apart in row-major order.
                            if (this.matchCount >= 3)
                            {
                                this.matches = new int[this.matchCount][];
                                int index = 0;
                                for (int r = 0; r < this.board.length; r++)
                                {
                                    for (int c = 0; c < this.board[r].length; c++)
                                    {
                                        if (this.board[r][c] != this.boardCopy[r][c])
                                        {
                                            this.matches[index] = new int[]
                                            {
                                                this.time + index * 100, r, c, this.board[r][c]
                                            };
                                            index++;
                                        }
                                    }
                                }
                                this.removing = this.matches;
                                this.removeCount = this.matchCount;
                                this.setSubState((byte) 30);
                            }
                            else
                            {
                                this.setSubState((byte) 16);
                            }
                        }
                        break;

                    case 30:
                        // Kind 9 sparks are set to -1 once their explosion has ended.
                        if (this.shotKind == 9)
                        {
                            for (int i = 0; i < this.sparks.length; i++)
                            {
                                if (this.sparks[i][0] != -1 && lastPaintTime - this.sparks[i][0] > this.explodeAnims[9].getDuration())
                                {
                                    this.sparks[i][0] = -1;
                                }
                            }
                        }
                        // Particles start when the first match's explosion ends; kind 10 has none.
                        if (this.blobs == null && this.shotKind != 10 && lastPaintTime - this.matches[0][0] > this.explodeAnims[1].getDuration())
                        {
                            this.spawnBlobs(false);
                        }
                        // After the last explosion: shake at 5 or more, combo at 7 or more, then
                        // the drop check; kind 10 returns to idle.
                        if (lastPaintTime - this.matches[this.matchCount - 1][0] > this.explodeAnims[1].getDuration())
                        {
                            if (this.shotKind != 10)
                            {
                                if (this.matchCount >= 5)
                                {
                                    this.startShake();
                                }
                                if (this.matchCount >= 7)
                                {
                                    this.comboCount++;
                                }
                                this.setSubState((byte) 32);
                            }
                            else
                            {
                                this.setSubState((byte) 16);
                            }
                        }
                        break;

                    case 32:
                        // Drop particles are appended once, after the first drop's explosion; the
                        // length check keeps a second append from happening.
                        if (this.blobs.length < this.prevRemoveCount + this.dropCount
                                && lastPaintTime - this.dropping[0][0] > this.explodeAnims[1].getDuration())
                        {
                            this.spawnBlobs(true);
                        }
                        // After the last drop explosion: shake at 5 or more, combo at 7 or more,
                        // then idle.
                        if (lastPaintTime - this.dropping[this.dropCount - 1][0] > this.explodeAnims[1].getDuration())
                        {
                            if (this.dropCount >= 5)
                            {
                                this.startShake();
                            }
                            if (this.dropCount >= 7)
                            {
                                this.comboCount++;
                            }
                            this.setSubState((byte) 16);
                        }
                        break;

                    case 34:
                        // A win shows the result at once; a loss waits for the last losing
                        // animation to end.
                        if (this.outcome == 2)
                        {
                            this.setState((byte) 8);
                            break;
                        }
                        if (this.outcome == 1 && gameTime - this.undoTimes[this.undoTimes.length - 1] > Animation.get("interface.anm3", "122").getDuration())
                        {
                            this.setState((byte) 8);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
        // Tells the owner the level session has ended.
        return this.state == 10;
    }

    /**
     * Stripe offset advances 5 px per 100 ms, at least 1, and wraps at 10, the stripe spacing.
     */
    private void updateWobble(int time)
    {
        final int wobble = (time - this.lastFrameTime) * 5 / 100;
        this.wobble += wobble > 0 ? wobble : 1;
        this.wobble %= 10;
    }

    /**
     * Rounds aimX to the nearest column: step 26 and offset 66 give 2 with remainder 14, above 13,
     * so column 3.
     */
    private void updateAimColumn()
    {
        this.aimCol = (this.aimX - this.boardLeft) / (this.cellSize + 2);
        if ((this.aimX - this.boardLeft) % (this.cellSize + 2) > (this.cellSize + 2) / 2)
        {
            this.aimCol++;
        }
    }

    /**
     * Draws the current state; play and result share the board drawing, the result dialog itself
     * coming from GameCanvas.showDialog.
     */
    public final void paint(Graphics graphics)
    {
        switch (this.state)
        {
            case 2:
            {
                // The HUD sheet loads at stage 20, so until progress passes 20 a black screen with
                // text 22 is drawn instead.
                if (this.introProgress > 20)
                {
                    this.drawBackground(graphics);
                }
                if (this.introProgress > 20)
                {
                    this.drawPanel(graphics, false);
                    if (this.message != null)
                    {
                        GameCanvas.fontMenuActive.drawString(graphics, this.messageX, this.messageY, this.message);
                    }
                }
                else
                {
                    Painter.resetClip();
                    graphics.setColor(0);
                    // Covers a fixed 240 by 320 area since screen may not be fetched yet.
                    graphics.fillRect(0, 0, 240, 320);
                    final String text = Text.get(22);
                    final int x = (240 - GameCanvas.fontMenu.stringWidth(text)) / 2;
                    final int y = (320 - GameCanvas.fontMenu.getHeight()) / 2;
                    GameCanvas.fontMenu.drawString(graphics, x, y, text);
                }
                return;
            }

            case 4:
            {
                // Intro: background, panel with bonus bar, title, info text with arrows, stripes
                // above and below, and the bottom bar without the top bar.
                this.drawBackground(graphics);
                this.drawPanel(graphics, true);
                if (this.message != null)
                {
                    GameCanvas.fontMenuActive.drawString(graphics, this.messageX, this.messageY, this.message);
                }
                if (this.infoLines != null)
                {
                    GameCanvas.fontMenu.drawLines(graphics, this.infoLines, this.infoX, this.infoLeft, this.infoWidth,
                            this.infoMaxWidth, this.infoScroll, false, null);
                    // Up arrow once scrolled, down arrow while lines remain below the shown ones.
                    if (this.infoScroll > 0)
                    {
                        Painter.drawSprite(graphics, this.hudSprites, 7, false, this.infoTextX, this.infoTextY);
                    }
                    if (this.infoLines.length > this.infoLineCount && this.infoScroll < this.infoLines.length - this.infoLineCount)
                    {
                        Painter.drawSprite(graphics, this.hudSprites, 6, false, this.infoTextX + this.glyphWidth, this.infoTextY);
                    }
                }
                Painter.resetClip();
                // Stripes 10 px apart, shifted by wobble so they appear to move.
                for (int y = this.panelTop - this.hudSprites.glyphs[58].height - this.wobble; y >= 0; y -= 10)
                {
                    Painter.drawSprite(graphics, this.hudSprites, 58, false, 0, y);
                }
                for (int y = this.panelBottom + this.hudSprites.glyphs[58].height + this.wobble; y < this.screen.height; y += 10)
                {
                    Painter.drawSprite(graphics, this.hudSprites, 58, false, 0, y);
                }
                this.drawBoard(graphics, false);
                return;
            }

            case 6:
            case 8:
            {
                this.drawBackground(graphics);
                // Firing animation at the shooter, drawn under the board.
                if (this.subState == 22)
                {
                    Animation.draw(graphics, this.shootAnims[this.currentBall], false, this.shooterX, this.aimY,
                            this.time, this.subStateStartTime, false, false);
                }
                final int step = this.cellSize + 2;
                // The board is clipped below the top bar.
                Painter.setClip(0, this.hudSprites.glyphs[25].height, this.screen.width,
                        this.screen.height - this.hudSprites.glyphs[25].height);
                // Drop-in: entries are in time order, so the first one not yet due ends the loop;
                // due balls play comboAnims and afterwards show ballAnims.
                if (this.subState == 14)
                {
                    for (int i = 0; i < this.history.length; i++)
                    {
                        final int x = this.boardLeft + this.history[i][2] * step;
                        final int y = this.boardTop + this.scrollOffset + this.history[i][1] * step;
                        if (this.time < this.history[i][0])
                        {
                            break;
                        }
                        if (this.time - this.history[i][0] <= this.comboAnims[this.history[i][3]].getDuration())
                        {
                            Animation.draw(graphics, this.comboAnims[this.history[i][3]], false, x, y, this.time,
                                    this.history[i][0], false, false);
                        }
                        else
                        {
                            Animation.draw(graphics, this.ballAnims[this.history[i][3]], false, x, y,
                                    this.history[i][0], -1L, false, false);
                        }
                    }
                }
                else
                {
                    // Normal board drawing, offset by the current shake.
                    int shakeX = 0;
                    int shakeY = 0;
                    if (this.shakeIndex != -1)
                    {
                        shakeX = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][0];
                        shakeY = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][1];
                    }
                    int cellY = this.boardTop + this.scrollOffset;
                    for (int r = 0; r < this.board.length; r++)
                    {
                        int cellX = this.boardLeft;
                        for (int c = 0; c < this.board[r].length; c++)
                        {
                            if (this.board[r][c] != 0)
                            {
                                // Modes 0, 1 and 3 draw the ball in its colour, 1 and 3 adding
                                // their overlay; mode 2 draws effectAnims[2] in its place.
                                if (this.aimMode != 2)
                                {
                                    Animation.draw(graphics, this.ballAnims[this.board[r][c]], false, cellX + shakeX,
                                            cellY + shakeY, this.time, -1L, true, false);
                                    // Balls reached by the chain wave get overlay 117.
                                    if (this.chainActive && this.chainMarks[r][c] == this.board[r][c])
                                    {
                                        Animation.drawNamed(graphics, "117", "interface.anm3", false, cellX + shakeX,
                                                cellY + shakeY, this.time, -1L, true, false);
                                    }
                                    if (this.aimMode == 1)
                                    {
                                        Animation.draw(graphics, this.effectAnims[1], false, cellX + shakeX,
                                                cellY + shakeY, this.time, this.aimStart, false, false);
                                    }
                                    else if (this.aimMode == 3)
                                    {
                                        Animation.draw(graphics, this.effectAnims[3], false, cellX + shakeX,
                                                cellY + shakeY, this.time, this.bonusTime, false, false);
                                    }
                                }
                                else
                                {
                                    Animation.draw(graphics, this.effectAnims[2], false, cellX + shakeX, cellY + shakeY,
                                            this.time, -1L, true, false);
                                }
                            }
                            cellX += step;
                        }
                        cellY += step;
                    }
                    // Joints are drawn half a step up and left of a cell, between rows r - 1 and r
                    // and columns c and c + 1.
                    int connY = this.boardTop + this.scrollOffset - step / 2;
                    for (int r = 0; r < this.connectors.length; r++)
                    {
                        int connX = this.boardLeft + step / 2;
                        for (int c = 0; c < this.connectors[r].length; c++)
                        {
                            if (this.connectors[r][c] != null)
                            {
                                Animation.drawNamed(graphics, this.connectors[r][c][0], "interface.anm3", false,
                                        connX + shakeX, connY + shakeY, this.time, -1L, true, false);
                            }
                            connX += step;
                        }
                        connY += step;
                    }
                    // Landing in mode 0: the landing pop, plus popAnims[7] where a kind 7 ball
                    // landed.
                    if (this.subState == 28 && this.aimMode == 0)
                    {
                        if (this.lastTime - this.subStateStartTime <= this.popAnims[this.shotKind].getDuration())
                        {
                            final int x = this.boardLeft + this.shotCol * step;
                            final int y = this.boardTop + this.scrollOffset + this.shotRow * step;
                            Animation.draw(graphics, this.popAnims[this.shotKind], false, x, y, this.time,
                                    this.subStateStartTime, false, false);
                            if (this.lastHitRow != -1 && this.lastHitCol != -1)
                            {
                                Animation.draw(graphics, this.popAnims[7], false, x, y, this.time,
                                        this.subStateStartTime, false, false);
                            }
                        }
                        // Neighbour flashes and flashes on the four joints around the landing
                        // cell, for the length of flashAnims[1].
                        if (this.lastTime - this.subStateStartTime <= this.flashAnims[1].getDuration())
                        {
                            for (int i = 0; i < this.adjacentCount; i++)
                            {
                                final int row = this.adjacentCells[i][0];
                                final int col = this.adjacentCells[i][1];
                                final int x = this.boardLeft + col * step;
                                final int y = this.boardTop + this.scrollOffset + row * step;
                                final int kind = this.board[row][col];
                                Animation.draw(graphics, this.flashAnims[kind], false, x, y, this.time,
                                        this.subStateStartTime, false, false);
                                if (this.chainMarks[row][col] == this.board[row][col])
                                {
                                    Animation.drawNamed(graphics, "117", "interface.anm3", false, x, y, this.time, -1L,
                                            true, false);
                                }
                            }
                            final int baseX = this.boardLeft + this.shotCol * step;
                            final int baseY = this.boardTop + this.scrollOffset + (this.shotRow - 1) * step;
                            if (this.shotRow > 0 && this.shotCol > 0 && this.connectors[this.shotRow - 1][this.shotCol - 1] != null)
                            {
                                Animation.drawNamed(graphics, this.connectors[this.shotRow - 1][this.shotCol - 1][1],
                                        "interface.anm3", false, baseX - step / 2, baseY - step / 2, this.time, -1L,
                                        true, false);
                            }
                            if (this.shotRow > 0 && this.shotCol < this.connectors[this.shotRow].length
                                    && this.connectors[this.shotRow - 1][this.shotCol] != null)
                            {
                                Animation.drawNamed(graphics, this.connectors[this.shotRow - 1][this.shotCol][1],
                                        "interface.anm3", false, baseX + step / 2, baseY - step / 2, this.time, -1L,
                                        true, false);
                            }
                            if (this.shotRow < this.connectors.length && this.shotCol > 0
                                    && this.connectors[this.shotRow][this.shotCol - 1] != null)
                            {
                                Animation.drawNamed(graphics, this.connectors[this.shotRow][this.shotCol - 1][1],
                                        "interface.anm3", false, baseX - step / 2, baseY + step / 2, this.time, -1L,
                                        true, false);
                            }
                            if (this.shotRow < this.connectors.length && this.shotCol < this.connectors[this.shotRow].length
                                    && this.connectors[this.shotRow][this.shotCol] != null)
                            {
                                Animation.drawNamed(graphics, this.connectors[this.shotRow][this.shotCol][1],
                                        "interface.anm3", false, baseX + step / 2, baseY + step / 2, this.time, -1L,
                                        true, false);
                            }
                        }
                    }
                    else if (this.subState == 22 && this.currentBall == 8)
                    {
                        // Kind 8 firing: balls of the shot column from the effect row down play
                        // their pop animation.
                        for (int r = this.bounceRow; r < this.rows; r++)
                        {
                            if (this.board[r][this.shotCol] != 0)
                            {
                                final int x = this.boardLeft + this.shotCol * step;
                                final int y = this.boardTop + r * step + this.scrollOffset;
                                final int kind = this.board[r][this.shotCol];
                                Animation.draw(graphics, this.popAnims[kind], false, x, y, this.time, -1L, false, false);
                            }
                        }
                    }
                    int shakeX2 = 0;
                    int shakeY2 = 0;
                    if (this.shakeIndex != -1)
                    {
                        shakeX2 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][0];
                        shakeY2 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][1];
                    }
                    // Kind 9 sparks, then the match explosions; balls not yet due are still drawn
                    // as balls.
                    if (this.subState == 30)
                    {
                        if (this.shotKind == 9)
                        {
                            final int x = this.boardLeft + this.shotCol * step;
                            final int y = this.boardTop + this.scrollOffset + this.shotRow * step;
                            for (int i = 0; i < this.sparks.length; i++)
                            {
                                if (this.sparks[i][0] != -1 && this.time >= this.sparks[i][0])
                                {
                                    Animation.draw(graphics, this.explodeAnims[this.shotKind], false, x + this.sparks[i][1],
                                            y + this.sparks[i][2], this.time, this.sparks[i][0], false, false);
                                }
                            }
                        }
                        for (int i = 0; i < this.matches.length; i++)
                        {
                            final int x = this.boardLeft + this.matches[i][2] * step;
                            final int y = this.boardTop + this.scrollOffset + this.matches[i][1] * step;
                            if (this.time >= this.matches[i][0])
                            {
                                if (this.time - this.matches[i][0] <= this.explodeAnims[this.matches[i][3]].getDuration())
                                {
                                    Animation.draw(graphics, this.explodeAnims[this.matches[i][3]], false, x + shakeX2,
                                            y + shakeY2, this.time, this.matches[i][0], false, false);
                                }
                            }
                            else
                            {
                                Animation.draw(graphics, this.ballAnims[this.matches[i][3]], false, x + shakeX2,
                                        y + shakeY2, this.time, -1L, false, false);
                            }
                        }
                    }
                    // Drops, drawn the same way as matches.
                    if (this.subState == 32)
                    {
                        for (int i = 0; i < this.dropping.length; i++)
                        {
                            final int x = this.boardLeft + this.dropping[i][2] * step;
                            final int y = this.boardTop + this.scrollOffset + this.dropping[i][1] * step;
                            if (this.time >= this.dropping[i][0])
                            {
                                if (this.time - this.dropping[i][0] <= this.explodeAnims[this.dropping[i][3]].getDuration())
                                {
                                    Animation.draw(graphics, this.explodeAnims[this.dropping[i][3]], false, x + shakeX2,
                                            y + shakeY2, this.time, this.dropping[i][0], false, false);
                                }
                            }
                            else
                            {
                                Animation.draw(graphics, this.ballAnims[this.dropping[i][3]], false, x + shakeX2,
                                        y + shakeY2, this.time, -1L, false, false);
                            }
                        }
                    }
                    // Column clear: the colour explosion plus two layers of the shot kind's
                    // explosion.
                    if (this.subState == 26)
                    {
                        for (int i = 0; i < this.popCount; i++)
                        {
                            if (this.popping[i][0] != -1)
                            {
                                final int x = this.boardLeft + this.popping[i][2] * step;
                                final int y = this.boardTop + this.scrollOffset + this.popping[i][1] * step;
                                Animation.draw(graphics, this.explodeAnims[this.popping[i][3]], false, x, y, this.time,
                                        this.popping[i][0], false, false);
                                Animation.draw(graphics, this.explodeAnims[this.shotKind], true, x, y, this.time,
                                        this.popping[i][0], false, false);
                                Animation.draw(graphics, this.explodeAnims[this.shotKind], false, x, y, this.time,
                                        this.popping[i][0], false, false);
                            }
                        }
                    }
                    // The sweep, bomb flashes and trails are shown in mode 0 only.
                    if (this.aimMode == 0)
                    {
                        int shakeX3 = 0;
                        int shakeY3 = 0;
                        if (this.shakeIndex != -1)
                        {
                            shakeX3 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][0];
                            shakeY3 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][1];
                        }
                        if (this.scrollRow != -1)
                        {
                            // diagonal flash sweep across the board
                            for (int r = this.scrollRow; r >= 0 && this.scrollRow - r < this.board[0].length; r--)
                            {
                                // Lights cells with r + c == scrollRow from the lower rows up;
                                // scrollRow 3 covers (3,0), (2,1), (1,2) and (0,3).
                                if (r < this.rows)
                                {
                                    final int c = this.scrollRow - r;
                                    final int kind;
                                    if ((kind = this.board[r][c]) != 0)
                                    {
                                        final int x = this.boardLeft + c * step;
                                        final int y = this.boardTop + r * step + this.scrollOffset;
                                        Animation.draw(graphics, this.flashAnims[kind], false, x + shakeX3, y + shakeY3,
                                                this.time, this.scrollAnimTime, false, false);
                                    }
                                }
                            }
                        }
                        if (this.subState == 30 && this.shotKind == 9)
                        {
                            for (int i = 0; i < this.bonusSparks.length; i++)
                            {
                                if (this.bonusSparks[i][0] != -1 && this.time >= this.bonusSparks[i][0])
                                {
                                    final int x = this.boardLeft + this.bonusSparks[i][2] * step;
                                    final int y = this.boardTop + this.scrollOffset + this.bonusSparks[i][1] * step;
                                    Animation.draw(graphics, this.flashAnims[this.bonusSparks[i][3]], false, x + shakeX3,
                                            y + shakeY3, this.time, this.bonusSparks[i][0], false, false);
                                }
                            }
                        }
                        // A live trail flashes the ball at its current column.
                        for (int r = 0; r < this.links.length; r++)
                        {
                            for (int s = 0; s < this.links[r].length; s++)
                            {
                                final int start;
                                if ((start = this.links[r][s][0]) != -1)
                                {
                                    final int col = this.links[r][s][1];
                                    final int kind;
                                    if ((kind = this.board[r][col]) != 0)
                                    {
                                        final int x = this.boardLeft + col * step;
                                        final int y = this.boardTop + r * step;
                                        Animation.draw(graphics, this.flashAnims[kind], false, x + shakeX3,
                                                y + shakeY3 + this.scrollOffset, this.time, start, false, false);
                                    }
                                }
                            }
                        }
                    }
                    // Wave cells that hold a ball show animation 113 from their start time.
                    if (this.chainActive && this.chainCells != null)
                    {
                        for (int i = 0; i < this.chainCells.length; i++)
                        {
                            if (this.chainCells[i] != null)
                            {
                                final int row = this.chainCells[i][1];
                                final int col = this.chainCells[i][2];
                                if (this.board[row][col] != 0)
                                {
                                    Animation.drawNamed(graphics, "113", "interface.anm3", false, this.boardLeft + col * step,
                                            this.boardTop + row * step + this.scrollOffset, this.time,
                                            this.chainCells[i][0], false, false);
                                }
                            }
                        }
                    }
                    // The sweep row flashes its balls with animation 114.
                    if (this.chainRow != -1)
                    {
                        final int y = this.boardTop + this.chainRow * step;
                        for (int c = 0; c < this.columns; c++)
                        {
                            if (this.board[this.chainRow][c] != 0)
                            {
                                Animation.drawNamed(graphics, "114", "interface.anm3", false, this.boardLeft + c * step, y,
                                        this.time, this.chainTime, false, false);
                            }
                        }
                    }
                    // Hint marker on its cell, shaken with the board.
                    if (this.hintRow != -1 && this.hintCol != -1)
                    {
                        int shakeX4 = 0;
                        int shakeY4 = 0;
                        if (this.shakeIndex != -1)
                        {
                            shakeX4 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][0];
                            shakeY4 = SHAKE_OFFSETS[this.shakeIndex % SHAKE_OFFSETS.length][1];
                        }
                        Animation.drawNamed(graphics, "18", "interface.anm3", false,
                                this.boardLeft + this.hintCol * step + shakeX4,
                                this.boardTop + this.hintRow * step + this.scrollOffset + shakeY4, this.time, -1L, true,
                                false);
                    }
                }
                Painter.resetClip();
                // Shooter base at the aim point.
                Animation.drawNamed(graphics, "10", "interface.anm3", false, this.aimX, this.aimY, this.time, this.time,
                        true, false);
                if (this.currentBall != 0)
                {
                    if (this.subState != 22 && this.subState != 24 && this.subState != 28)
                    {
                        // aiming line up to the landing spot
                        Painter.setClip(0, 0, this.screen.width, this.aimY);
                        // Tiles every rowHeight from the landing point down to the shooter,
                        // clipped above aimY, then marker 11 at the landing point.
                        for (int y = this.landedY + this.scrollOffset; y < this.aimY; y += this.rowHeight)
                        {
                            Animation.drawNamed(graphics, "12", "interface.anm3", false, this.aimX, y, this.time, -1L,
                                    true, false);
                        }
                        Animation.drawNamed(graphics, "11", "interface.anm3", false, this.aimX,
                                this.landedY + this.scrollOffset, this.time, -1L, true, false);
                        Painter.resetClip();
                        // Kind 9 ring around the landing point, two circles one pixel apart.
                        if (this.subState == 16 && this.currentBall == 9)
                        {
                            graphics.setColor(16777028);
                            final int x = this.aimX - this.comboRadius / 2;
                            final int y = this.landedY + this.scrollOffset - this.comboRadius / 2;
                            graphics.drawArc(x, y, this.comboRadius, this.comboRadius, 0, 360);
                            graphics.drawArc(x + 1, y + 1, this.comboRadius - 2, this.comboRadius - 2, 0, 360);
                        }
                    }
                    // Loaded ball by step: at rest in 16, 20, 30 and 32, its bonus animation in
                    // 18.
                    switch (this.subState)
                    {
                        case 16:
                        case 20:
                        case 30:
                        case 32:
                            Animation.draw(graphics, this.ballAnims[this.currentBall], false, this.aimX, this.aimY,
                                    this.time, -1L, true, false);
                            break;

                        case 18:
                            Animation.draw(graphics, this.bonusAnims[this.currentBall], false, this.aimX, this.aimY,
                                    this.time, this.subStateStartTime, false, false);
                            break;

                        case 24:
                        case 26:
                        case 28:
                            // During flight and landing the next ball shows from 200 ms after
                            // firing, first its bonus animation and then at rest.
                            if (this.time - this.introStartTime > 200)
                            {
                                if (this.lastTime - (this.introStartTime + 200) <= this.bonusAnims[this.currentBall].getDuration())
                                {
                                    Animation.draw(graphics, this.bonusAnims[this.currentBall], false, this.aimX,
                                            this.aimY, this.time, this.introStartTime + 200, false, false);
                                    break;
                                }
                                Animation.draw(graphics, this.ballAnims[this.currentBall], false, this.aimX, this.aimY,
                                        this.time, -1L, true, false);
                            }
                            break;

                        default:
                            break;
                    }
                }
                // Two copies wobbleMax apart so the scrolling strip has no gap.
                Animation.drawNamed(graphics, "15", "game_intr.anm3", false, this.wobbleOffset - this.wobbleMax,
                        this.bottomY, this.time, -1L, true, false);
                Animation.drawNamed(graphics, "15", "game_intr.anm3", false, this.wobbleOffset, this.bottomY, this.time,
                        -1L, true, false);
                // Losing: animation 122 along the strip, one per historyStep, drawn from its start
                // time while it lasts.
                if (this.subState == 34 && this.outcome == 1)
                {
                    int i = 0;
                    int x = this.historyStep / 2;
                    while (i < this.undoTimes.length && this.time >= this.undoTimes[i])
                    {
                        if (this.time - this.undoTimes[i] <= Animation.get("interface.anm3", "122").getDuration())
                        {
                            Animation.drawNamed(graphics, "122", "interface.anm3", false, x, this.bottomY, this.time,
                                    this.undoTimes[i], false, false);
                        }
                        i++;
                        x += this.historyStep;
                    }
                }
                // Ball in flight, clipped below the top bar: kind 9 uses sprite 123, kind 8 draws
                // nothing here because its effect is on the board.
                switch (this.subState)
                {
                    case 24:
                    case 26:
                        Painter.setClip(0, this.hudSprites.glyphs[25].height, this.screen.width, this.screen.height);
                        if (this.shotKind == 9)
                        {
                            Animation.drawNamed(graphics, "123", "interface.anm3", false, this.shooterX, this.shooterY,
                                    this.time, -1L, true, false);
                        }
                        else if (this.shotKind != 8)
                        {
                            Animation.draw(graphics, this.ballAnims[this.shotKind], false, this.shooterX, this.shooterY,
                                    this.time, -1L, true, false);
                        }
                        Painter.resetClip();
                        break;

                    default:
                        break;
                }
                // Particles drawn from their ball's cell for 1000 ms after they start.
                if (this.blobs != null)
                {
                    for (int i = 0; i < this.blobs.length; i++)
                    {
                        if (this.time >= this.blobs[i][0][0] && this.time - this.blobs[i][0][0] <= 1000)
                        {
                            final int x = this.boardLeft + this.blobs[i][0][2] * step;
                            final int y = this.boardTop + this.blobs[i][0][1] * step;
                            for (int j = 0; j < this.blobs[i].length; j++)
                            {
                                Painter.drawSprite(graphics, this.gfxSprites, this.blobs[i][j][3], false,
                                        x + this.blobs[i][j][6], y + this.blobs[i][j][7]);
                            }
                        }
                    }
                }
                if (this.fallerCount > 0)
                {
                    for (int i = 0; i < this.fallerCount; i++)
                    {
                        Painter.drawSprite(graphics, this.gfxSprites, this.fallers[i][0], false, this.fallers[i][1],
                                this.fallers[i][2]);
                    }
                }
                // HUD bars go over the board, then score popups over everything.
                this.drawBoard(graphics, true);
                for (int i = 0; i < this.effectCount; i++)
                {
                    if (this.time >= this.effects[i][1])
                    {
                        Animation.draw(graphics, this.scoreAnims[this.effects[i][0]], false, this.effects[i][2],
                                this.effects[i][3], this.time, this.effects[i][1], false, false);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private void drawBackground(final Graphics g)
    {
        g.drawImage(this.background, 0, 0, 0);
    }

    /**
     * Draws the top bar when withTopBar is set, then the bottom bar with its corner icons.
     */
    private void drawBoard(final Graphics g, final boolean withTopBar)
    {
        if (withTopBar)
        {
            // The top bar is drawn raised by bottomOffset.
            final int y = -this.bottomOffset;
            Painter.drawSprite(g, this.hudSprites, 26, false, 0, y);
            // Fill tiles up to the queue box, then the queue box glyph 17.
            for (int x = this.hudSprites.glyphs[26].width; x < this.queueX; x += this.hudSprites.glyphs[16].width)
            {
                Painter.drawSprite(g, this.hudSprites, 16, false, x, y);
            }
            Painter.drawSprite(g, this.hudSprites, 17, false, this.queueX, y);
            int left = this.queueX + this.hudSprites.glyphs[17].width;
            for (int x = left; x < this.screen.width; x += this.hudSprites.glyphs[27].width)
            {
                Painter.drawSprite(g, this.hudSprites, 27, false, x, y);
            }
            // Variant 0 draws two digit boxes (score, then clock); variant 1 draws only the clock
            // box.
            if (this.variant == 0)
            {
                Painter.drawSprite(g, this.hudSprites, 3, false, left, y);
                final int boxX = left + this.hudSprites.glyphs[3].width;
                Painter.setClip(boxX, y, this.timeWidth, this.hudSprites.glyphs[18].height);
                for (int i = 0; i < this.timeWidth; i += this.hudSprites.glyphs[18].width)
                {
                    Painter.drawSprite(g, this.hudSprites, 18, false, boxX + i, y);
                }
                Painter.resetClip();
                final int edgeX = boxX + this.timeWidth;
                Painter.drawSprite(g, this.hudSprites, 24, false, edgeX, y);
                final int separatorX = edgeX + this.hudSprites.glyphs[24].width;
                Painter.drawSprite(g, this.hudSprites, 25, false, separatorX, y);
                left = separatorX + this.hudSprites.glyphs[25].width;
            }
            Painter.drawSprite(g, this.hudSprites, 3, false, left, y);
            final int boxX = left + this.hudSprites.glyphs[3].width;
            Painter.setClip(boxX, y, this.scoreWidth, this.hudSprites.glyphs[18].height);
            for (int i = 0; i < this.scoreWidth; i += this.hudSprites.glyphs[18].width)
            {
                Painter.drawSprite(g, this.hudSprites, 18, false, boxX + i, y);
            }
            Painter.resetClip();
            Painter.drawSprite(g, this.hudSprites, 24, false, boxX + this.scoreWidth, y);
            // Digits are centred in their boxes; the 7-digit-wide box holds the score.
            if (this.variant == 0)
            {
                this.digitFont.drawText(g, this.scoreX + (this.timeWidth - this.scoreTextWidth) / 2,
                        this.textY - this.bottomOffset, this.scoreChars);
                this.digitFont.drawText(g, this.rightX + (this.scoreWidth - this.timeTextWidth) / 2,
                        this.textY - this.bottomOffset, this.timeChars);
            }
            else if (this.variant == 1)
            {
                this.digitFont.drawText(g, this.rightX + (this.scoreWidth - this.timeTextWidth) / 2,
                        this.textY - this.bottomOffset, this.timeChars);
            }
            // Queue: a highlight on the selected slot, a frame per slot and the flying animation
            // of each non-empty slot.
            if (this.queueSize > 0)
            {
                final int rectX = this.queueStartX + (this.hudSprites.glyphs[45].width + 5) * this.queueIndex;
                final int rectY = this.queueY - this.bottomOffset;
                Animation.drawNamed(g, "10", "game_intr.anm3", false, rectX, rectY, this.time, -1L, true, false);
                int x = this.queueStartX;
                for (int i = 0; i < this.queueSize; i++)
                {
                    Animation.drawNamed(g, "11", "game_intr.anm3", false, x, rectY, this.time, -1L, true, false);
                    if (this.queue[i] != 0)
                    {
                        Animation.draw(g, this.flyAnims[this.queue[i]], false, x, rectY, this.time, -1L, true, false);
                    }
                    x += this.hudSprites.glyphs[45].width + 5;
                }
            }
        }
        // Bottom bar: left glyph 28, glyph 29 tiled across boardWidth, right glyph 30, lowered by
        // bottomBarOffset.
        final int y = this.screen.height - this.hudSprites.glyphs[28].height + this.bottomBarOffset;
        Painter.drawSprite(g, this.hudSprites, 28, false, 0, y);
        final int x = this.hudSprites.glyphs[28].width;
        final int y2 = this.screen.height - this.hudSprites.glyphs[29].height + this.bottomBarOffset;
        for (int i = 0; i < this.boardWidth; i += this.hudSprites.glyphs[29].width)
        {
            Painter.drawSprite(g, this.hudSprites, 29, false, x + i, y2);
        }
        final int x2 = x + this.boardWidth;
        final int y3 = this.screen.height - this.hudSprites.glyphs[30].height + this.bottomBarOffset;
        Painter.drawSprite(g, this.hudSprites, 30, false, x2, y3);
        // Corner icons are hidden while the canvas shows a menu.
        if (!GameCanvas.hasMenu())
        {
            if (this.leftIconId != 0)
            {
                Painter.drawSprite(g, this.hudSprites, this.leftIconId, false, this.leftIconX, this.leftIconY);
            }
            if (this.rightIconId != 0)
            {
                Painter.drawSprite(g, this.hudSprites, this.rightIconId, false, this.rightIconX, this.rightIconY);
            }
        }
    }

    private void drawPanel(final Graphics g, final boolean withBonusBar)
    {
        // Drawing is clipped to the panel's current height, so opening and closing reveal it from
        // the centre outward.
        Painter.setClip(0, this.panelTop, this.screen.width, this.panelHeight);
        Painter.drawSprite(g, this.hudSprites, 1, false, 0, this.panelTop);
        for (int x = this.hudSprites.glyphs[1].width; x < this.screen.width; x += this.panelTileWidth)
        {
            Painter.drawSprite(g, this.hudSprites, 11, false, x, this.panelTop);
        }
        // The band is filled once the panel is taller than its top and bottom tile rows.
        if (this.panelHeight > this.panelThreshold)
        {
            g.setColor(406378);
            g.fillRect(0, this.panelBandTop, this.screen.width, this.panelBandHeight);
        }
        // When the panel is so short that its bottom row sits at or above the band top, that row
        // is clipped to the band.
        if (this.panelRowY <= this.panelBandTop)
        {
            Painter.setClip(0, this.panelBandTop, this.screen.width, this.hudSprites.glyphs[57].height);
        }
        Painter.drawSprite(g, this.hudSprites, 57, false, 0, this.panelRowY);
        Painter.setClip(0, this.panelTop, this.screen.width, this.panelHeight);
        final int y = this.panelBottom - this.panelTileHeight;
        for (int x = this.hudSprites.glyphs[57].width; x < this.screen.width; x += this.panelTileStep)
        {
            Painter.drawSprite(g, this.hudSprites, 14, false, x, y);
        }
        // Bonus bar only on the intro panel.
        if (withBonusBar)
        {
            Painter.drawSprite(g, this.hudSprites, 2, false, this.bonusBarX, this.bonusBarY);
        }
        Painter.drawSprite(g, this.hudSprites, 31, false, this.screen.width - this.hudSprites.glyphs[31].width,
                this.panelBottom - this.hudSprites.glyphs[31].height);
        // Divider one pixel above the band top, or above the middle of a short panel.
        g.setColor(16777215);
        g.drawLine(0, this.dividerY, this.screen.width, this.dividerY);
        Painter.resetClip();
    }

    /**
     * Loads one stage per progress value so loading is spread over frames; order matters, since
     * stage 60 builds boards from the stage 20 sprites and stage 80 reads animations loaded at 40.
     */
    private void loadResources(final int introProgress)
    {
        switch (introProgress)
        {
            case 10:
                this.background = Painter.loadImage("back.jpg");
                return;

            case 20:
                try
                {
                    // Sheets are cached after loading; releaseResources frees them.
                    this.gfxSprites = Painter.loadSprite("gfx.obj", "narezka.png");
                    Painter.cache(this.gfxSprites);
                    this.zifSprites = Painter.loadSprite("gfx.obj", "zif.png");
                    Painter.cache(this.zifSprites);
                    this.hudSprites = Painter.loadSprite("game_intr.obj", "game_intr.png");
                    Painter.cache(this.hudSprites);
                    this.digitFont = new DigitFont();
                    final FontData basefont;
                    Painter.cache(basefont = Painter.loadSprite("game_intr.obj", "cifri.png"));
                    this.digitFont.init(basefont, '0', (byte) 0, (byte) 1, false, false);
                    // Panel and info layout from glyph sizes; maxPanelHeight is two thirds of the
                    // screen, 320 giving 213.
                    this.panelThreshold = this.hudSprites.glyphs[1].height + this.hudSprites.glyphs[14].height;
                    this.panelTileWidth = this.hudSprites.glyphs[11].width;
                    this.panelTileStep = this.hudSprites.glyphs[14].width;
                    this.panelTileHeight = this.hudSprites.glyphs[14].height;
                    this.maxPanelHeight = (this.screen.height << 1) / 3;
                    this.maxBonusBarValue = this.hudSprites.glyphs[2].width;
                    // Bonus bar starts off screen to the right.
                    this.bonusBarValue = this.maxBonusBarValue;
                    this.bonusBarX = this.screen.width - this.hudSprites.glyphs[2].width + this.bonusBarValue;
                    this.infoX = GameCanvas.fontMenu.charWidth(' ');
                    this.infoWidth = this.screen.width - this.hudSprites.glyphs[67].width - this.infoX;
                    this.glyphWidth = this.hudSprites.glyphs[7].width;
                    this.glyphHeight = this.hudSprites.glyphs[7].height;
                    // Centres the two arrows under the text; each touch box is three glyphs wide,
                    // the up box ending at the up arrow's right edge and the down box starting at
                    // the down arrow.
                    this.infoTextX = this.infoX + (this.infoWidth - (this.glyphWidth << 1)) / 2;
                    this.wobble = 10;
                    this.infoBoxHeight = this.glyphHeight << 1;
                    this.infoBoxWidth = this.glyphWidth * 3;
                    this.infoBoxX = this.infoTextX - (this.glyphWidth << 1);
                    this.infoBoxX2 = this.infoTextX + this.glyphWidth;
                    this.infoBoxWidth2 = this.glyphWidth * 3;
                    // The panel starts at threshold height with text 22 as its title.
                    this.setPanelHeight(this.panelThreshold);
                    this.setMessage(Text.get(22));
                    return;
                }
                catch (Exception e)
                {
                    e.getMessage();
                    return;
                }

            // Animations needed by stage 80 and by play.
            case 40:
                Animation.load("interface.anm3");
                Animation.load("game_intr.anm3");
                Animation.load("zif.anm3");
                return;

            case 60:
                // Mode 1 reads the whole level list on each load.
                if (this.gameMode == 1)
                {
                    String text = null;
                    try
                    {
                        text = new String(Text.readResource(GameCanvas.getMidlet(), "levels.txt"), "UTF-8");
                    }
                    catch (UnsupportedEncodingException exception)
                    {
                        new StringBuffer().append("Unsupported encoding in settings file: ").append(exception.getMessage())
                                .toString();
                    }
                    final String[] lines = new String[100];
                    int lineCount = 0;
                    int start = 0;
                    // A line ends at '\r' and the next character is skipped, which reads CRLF line
                    // ends; text after the last '\r' is not kept, and at most 100 lines fit.
                    for (int i = 0; i < text.length(); i++)
                    {
                        if (text.charAt(i) == '\r')
                        {
                            lines[lineCount++] = text.substring(start, i);
                            i += 2;
                            start = i;
                        }
                    }
                    // the first line of the file is a header
                    this.levels = new int[lineCount - 1][];
                    // Level names are collected in file order, so levels[i][0] indexes them.
                    this.levelNames = new String[lineCount - 1];
                    int nameCount = 0;
                    for (int i = 0; i < lineCount - 1; i++)
                    {
                        this.levels[i] = new int[10];
                        // The first token of a line is read and skipped; the second is a layout
                        // name or "-", then nine integers fill [1] to [9].
                        this.nextToken(lines[i + 1]);
                        final String name;
                        if (!(name = this.nextToken(null)).equals("-"))
                        {
                            this.levelNames[nameCount] = name;
                            this.levels[i][0] = nameCount;
                            nameCount++;
                        }
                        else
                        {
                            this.levels[i][0] = -1;
                        }
                        for (int j = 1; j < this.levels[i].length; j++)
                        {
                            this.levels[i][j] = Integer.parseInt(this.nextToken(null));
                        }
                    }
                    // Past the end of the list no board is built.
                    if (this.levelIndex < this.levels.length)
                    {
                        this.levelColors = this.levels[this.levelIndex][1];
                        this.largestGroup = this.levels[this.levelIndex][3];
                        if (this.levels[this.levelIndex][0] == -1)
                        {
                            // Generated board: up to 10 tries to get at least one ball, then the
                            // first row to push and the push interval.
                            this.variant = 0;
                            for (int i = 0; i < 10; i++)
                            {
                                this.buildLevel(this.levelColors, this.largestGroup);
                                if (this.ballCount > 0)
                                {
                                    break;
                                }
                            }
                            this.buildRows(this.levelColors, this.largestGroup);
                            this.deadline = this.levels[this.levelIndex][2] * 1000;
                        }
                        else
                        {
                            // Fixed layout loaded by the name from the level line.
                            this.variant = 1;
                            this.loadLevel(this.levelNames[this.levels[this.levelIndex][0]]);
                        }
                    }
                }
                else if (this.gameMode == 0)
                {
                    // Mode 0 starts with 3 colours, limit 8 and 15 s between pushes.
                    this.levelColors = 3;
                    this.largestGroup = 8;
                    this.buildLevel(this.levelColors, this.largestGroup);
                    this.buildRows(this.levelColors, this.largestGroup);
                    this.deadline = 15000;
                }
                // The joint table, joints and neighbour buffer follow the new board size.
                this.allocConnectors();
                this.updateConnectors();
                this.allocAdjacent();
                return;

            case 70:
                return;

            case 80:
                // Tables indexed by ball kind, slot 0 left null.
                this.bonusAnims = new Animation[11];
                this.bonusAnims[0] = null;
                this.bonusAnims[1] = Animation.get("interface.anm3", "35");
                this.bonusAnims[2] = Animation.get("interface.anm3", "45");
                this.bonusAnims[3] = Animation.get("interface.anm3", "55");
                this.bonusAnims[4] = Animation.get("interface.anm3", "65");
                this.bonusAnims[5] = Animation.get("interface.anm3", "75");
                this.bonusAnims[6] = Animation.get("interface.anm3", "85");
                this.bonusAnims[7] = Animation.get("interface.anm3", "105");
                this.bonusAnims[8] = Animation.get("interface.anm3", "135");
                this.bonusAnims[9] = Animation.get("interface.anm3", "125");
                this.bonusAnims[10] = Animation.get("interface.anm3", "115");
                this.shootAnims = new Animation[11];
                this.shootAnims[0] = null;
                this.shootAnims[1] = Animation.get("interface.anm3", "31");
                this.shootAnims[2] = Animation.get("interface.anm3", "41");
                this.shootAnims[3] = Animation.get("interface.anm3", "51");
                this.shootAnims[4] = Animation.get("interface.anm3", "61");
                this.shootAnims[5] = Animation.get("interface.anm3", "71");
                this.shootAnims[6] = Animation.get("interface.anm3", "81");
                this.shootAnims[7] = Animation.get("interface.anm3", "101");
                this.shootAnims[8] = Animation.get("interface.anm3", "131");
                this.shootAnims[9] = Animation.get("interface.anm3", "121");
                this.shootAnims[10] = Animation.get("interface.anm3", "111");
                this.ballAnims = new Animation[11];
                this.ballAnims[0] = null;
                this.ballAnims[1] = Animation.get("interface.anm3", "30");
                this.ballAnims[2] = Animation.get("interface.anm3", "40");
                this.ballAnims[3] = Animation.get("interface.anm3", "50");
                this.ballAnims[4] = Animation.get("interface.anm3", "60");
                this.ballAnims[5] = Animation.get("interface.anm3", "70");
                this.ballAnims[6] = Animation.get("interface.anm3", "80");
                this.ballAnims[7] = Animation.get("interface.anm3", "100");
                this.ballAnims[8] = Animation.get("interface.anm3", "130");
                this.ballAnims[9] = Animation.get("interface.anm3", "120");
                this.ballAnims[10] = Animation.get("interface.anm3", "110");
                this.popAnims = new Animation[11];
                this.popAnims[0] = null;
                this.popAnims[1] = Animation.get("interface.anm3", "32");
                this.popAnims[2] = Animation.get("interface.anm3", "42");
                this.popAnims[3] = Animation.get("interface.anm3", "52");
                this.popAnims[4] = Animation.get("interface.anm3", "62");
                this.popAnims[5] = Animation.get("interface.anm3", "72");
                this.popAnims[6] = Animation.get("interface.anm3", "82");
                this.popAnims[7] = Animation.get("interface.anm3", "102");
                this.flashAnims = new Animation[7];
                this.flashAnims[0] = null;
                this.flashAnims[1] = Animation.get("interface.anm3", "33");
                this.flashAnims[2] = Animation.get("interface.anm3", "43");
                this.flashAnims[3] = Animation.get("interface.anm3", "53");
                this.flashAnims[4] = Animation.get("interface.anm3", "63");
                this.flashAnims[5] = Animation.get("interface.anm3", "73");
                this.flashAnims[6] = Animation.get("interface.anm3", "83");
                this.explodeAnims = new Animation[11];
                this.explodeAnims[0] = null;
                this.explodeAnims[1] = Animation.get("interface.anm3", "34");
                this.explodeAnims[2] = Animation.get("interface.anm3", "44");
                this.explodeAnims[3] = Animation.get("interface.anm3", "54");
                this.explodeAnims[4] = Animation.get("interface.anm3", "64");
                this.explodeAnims[5] = Animation.get("interface.anm3", "74");
                this.explodeAnims[6] = Animation.get("interface.anm3", "84");
                // explodeAnims has no entry for kind 7, which becomes a colour when it lands.
                this.explodeAnims[8] = Animation.get("interface.anm3", "134");
                this.explodeAnims[9] = Animation.get("interface.anm3", "122");
                this.explodeAnims[10] = Animation.get("interface.anm3", "112");
                this.comboAnims = new Animation[7];
                this.comboAnims[0] = null;
                this.comboAnims[1] = Animation.get("interface.anm3", "37");
                this.comboAnims[2] = Animation.get("interface.anm3", "47");
                this.comboAnims[3] = Animation.get("interface.anm3", "57");
                this.comboAnims[4] = Animation.get("interface.anm3", "67");
                this.comboAnims[5] = Animation.get("interface.anm3", "77");
                this.comboAnims[6] = Animation.get("interface.anm3", "87");
                this.effectAnims = new Animation[4];
                this.effectAnims[0] = null;
                this.effectAnims[1] = Animation.get("interface.anm3", "15");
                this.effectAnims[2] = Animation.get("interface.anm3", "16");
                this.effectAnims[3] = Animation.get("interface.anm3", "17");
                // Particle glyph lists per colour 1 to 6.
                this.particleSprites = new int[7][];
                this.particleSprites[0] = null;
                this.particleSprites[1] = PARTICLES_COLOR_1;
                this.particleSprites[2] = PARTICLES_COLOR_2;
                this.particleSprites[3] = PARTICLES_COLOR_3;
                this.particleSprites[4] = PARTICLES_COLOR_4;
                this.particleSprites[5] = PARTICLES_COLOR_5;
                this.particleSprites[6] = PARTICLES_COLOR_6;
                // scoreAnims is indexed by SCORE_ANIMATIONS values through effects[][0].
                this.scoreAnims = new Animation[10];
                this.scoreAnims[0] = Animation.get("zif.anm3", "5");
                this.scoreAnims[1] = Animation.get("zif.anm3", "10");
                this.scoreAnims[2] = Animation.get("zif.anm3", "25");
                this.scoreAnims[3] = Animation.get("zif.anm3", "50");
                this.scoreAnims[4] = Animation.get("zif.anm3", "100");
                this.scoreAnims[5] = Animation.get("zif.anm3", "250");
                this.scoreAnims[6] = Animation.get("zif.anm3", "500");
                this.scoreAnims[7] = Animation.get("zif.anm3", "1000");
                this.scoreAnims[8] = Animation.get("zif.anm3", "2500");
                this.scoreAnims[9] = Animation.get("zif.anm3", "5000");
                this.flyAnims = new Animation[11];
                this.flyAnims[0] = null;
                this.flyAnims[1] = Animation.get("interface.anm3", "36");
                this.flyAnims[2] = Animation.get("interface.anm3", "46");
                this.flyAnims[3] = Animation.get("interface.anm3", "56");
                this.flyAnims[4] = Animation.get("interface.anm3", "66");
                this.flyAnims[5] = Animation.get("interface.anm3", "76");
                this.flyAnims[6] = Animation.get("interface.anm3", "86");
                this.flyAnims[7] = Animation.get("interface.anm3", "106");
                this.flyAnims[8] = Animation.get("interface.anm3", "136");
                this.flyAnims[9] = Animation.get("interface.anm3", "126");
                this.flyAnims[10] = Animation.get("interface.anm3", "116");
                break;

            default:
                break;
        }
    }

    /**
     * Recomputes panel positions for a height, centring it: screen 320 and height 100 give top 110
     * and bottom 210.
     */
    private void setPanelHeight(final int panelHeight)
    {
        this.panelHeight = panelHeight;
        this.panelTop = (this.screen.height - this.panelHeight) / 2;
        this.panelBottom = this.panelTop + this.panelHeight;
        this.panelRowY = this.panelBottom - this.hudSprites.glyphs[57].height;
        // The title is centred in the glyph 68 strip at the bottom of the top tile row.
        this.messageY = this.panelTop + (this.hudSprites.glyphs[11].height - this.hudSprites.glyphs[68].height)
                + (this.hudSprites.glyphs[68].height - GameCanvas.fontSmallInactive.getHeight()) / 2;
        this.panelBandTop = this.panelTop + this.hudSprites.glyphs[11].height;
        this.panelBandHeight = this.panelHeight - this.hudSprites.glyphs[11].height - this.hudSprites.glyphs[14].height;
        this.bonusBarY = this.panelBottom - this.hudSprites.glyphs[2].height;
        // The divider sits at the band top once the band exists, otherwise mid-panel, and is then
        // moved up one pixel.
        if (this.panelHeight > this.panelThreshold)
        {
            this.dividerY = this.panelBandTop;
        }
        else
        {
            this.dividerY = this.panelTop + this.panelHeight / 2;
        }
        --this.dividerY;
        // Text area runs from below the top tiles to above the arrows; infoLineCount is what the
        // menu font fits into that height.
        this.infoLeft = this.panelBandTop + this.infoX;
        this.infoMaxWidth = this.panelBottom - this.infoLeft - this.glyphHeight - 8;
        this.infoLineCount = GameCanvas.fontMenu.linesFitting(this.infoMaxWidth);
        this.infoTextY = this.panelBottom - this.glyphHeight - 8;
        this.infoTextMaxY = this.infoTextY;
    }

    /**
     * Centred horizontally using the small font's width.
     */
    private void setMessage(final String message)
    {
        this.message = message;
        this.messageX = (this.screen.width - GameCanvas.fontSmallInactive.stringWidth(message)) / 2;
    }

    /**
     * Wraps to infoWidth and scrolls back to the first line.
     */
    private void setInfoText(final String str)
    {
        this.infoLines = GameCanvas.fontMenu.wrapText(str, this.infoWidth);
        this.infoScroll = 0;
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * Entry actions: 0 jumps to 2, states 2, 4 and 6 enter their first substep, and 8 builds the
     * result dialog.
     */
    protected final void setState(final byte state)
    {
        this.state = state;
        switch (this.state)
        {
            case 0:
                this.setState((byte) 2);
                return;

            case 2:
                this.setSubState((byte) 0);
                return;

            case 4:
                this.setSubState((byte) 6);
                return;

            case 6:
                this.setSubState((byte) 12);
                return;

            case 8:
            {
                // The total grows on a mode 1 win and on any mode 0 end.
                if (this.gameMode == 1 && this.outcome == 2 || this.gameMode == 0)
                {
                    this.totalScore += this.score;
                }
                String timerText = null;
                // A countdown shows time spent rather than left: 90000 total and 25000 left give
                // 65 s, shown as 1:05.
                if (this.timerDir > 0)
                {
                    timerText = String.valueOf(this.timeChars);
                }
                else if (this.timerDir < 0)
                {
                    final int spentSeconds = (this.timeTotal - this.timeLeft) / 1000;
                    final String minutes = String.valueOf(spentSeconds / 60);
                    final String seconds = String.valueOf(spentSeconds % 60);
                    timerText = new StringBuffer().append(minutes).append(":").append(seconds.length() > 1 ? "" : "0")
                            .append(seconds).toString();
                }
                final String title = this.outcome == 2 ? Text.get(23) : Text.get(24);
                final String[] parameters = new String[]
                {
                    Text.get(30), Text.get(31), Text.get(32), Text.get(33)
                };
                final String[] values = new String[]
                {
                    timerText, String.valueOf(this.bonusCount), String.valueOf(this.comboCount), String.valueOf(this.score)
                };
                final String total = new StringBuffer().append(Text.get(34)).append(" ").append(this.totalScore).toString();
                String nextText = null;
                if (this.outcome == 2)
                {
                    nextText = Text.get(36);
                }
                else if (this.outcome == 1)
                {
                    nextText = Text.get(35);
                }
                // Dialog 16 with the title, four labelled values, the total line, the next-step
                // text and text 37.
                GameCanvas.showDialog(16, title, parameters, values, null, total, nextText, Text.get(37));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Stamps the start time and runs the entry action of the new step; several entries move on to
     * another step at once, so subState may differ on return.
     */
    private void setSubState(final byte substate)
    {
        this.subState = substate;
        this.subStateStartTime = this.time;
        switch (this.state)
        {
            case 2:
                switch (this.subState)
                {
                    case 2:
                        // Loading restarts from 0 and reloads resources.
                        this.introProgress = 0;
                        this.introDone = false;
                        break;

                    case 4:
                        // Mode 1 goes to the intro panel; mode 0 stays and closes the panel in
                        // substep 4.
                        if (this.gameMode == 1)
                        {
                            this.setState((byte) 4);
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 4:
                switch (this.subState)
                {
                    case 8:
                        // Left icon 23 while the text is shown.
                        this.setHud(23, 0);
                        break;

                    case 10:
                        this.wobble = 0;
                        // Past the last level: the total is stored and entered into the table,
                        // progress restarts at level 0 and is saved, and the session ends.
                        if (this.levelIndex < this.levels.length)
                        {
                            this.setState((byte) 6);
                            break;
                        }
                        // all levels finished: store the result and restart from the first level
                        GameCanvas.setScore(this.totalScore);
                        GameCanvas.insertScore(this.totalScore, this.gameMode);
                        this.levelIndex = 0;
                        this.totalScore = 0;
                        GameCanvas.setSavedLevel(this.levelIndex);
                        GameCanvas.setScore(this.totalScore);
                        GameCanvas.saveSettings((byte) 1);
                        this.setState((byte) 10);
                        break;

                    default:
                        break;
                }
                return;

            case 6:
                switch (this.subState)
                {
                    case 12:
                        // Setup, then the drop-in.
                        this.setupLevel();
                        this.setSubState((byte) 14);
                        return;

                    case 14:
                    {
                        this.lastFrameTime = this.time;
                        // One history entry per ball, row by row, each row 100 ms after the one
                        // above.
                        this.history = new int[this.ballCount][];
                        int index = 0;
                        int historyTime = this.time;
                        for (int i = 0; i < this.rows; i++)
                        {
                            for (int j = 0; j < this.columns; j++)
                            {
                                if (this.board[i][j] != 0)
                                {
                                    this.history[index++] = new int[]
                                    {
                                        historyTime, i, j, this.board[i][j]
                                    };
                                }
                            }
                            historyTime += 100;
                        }
                        return;
                    }

                    case 16:
                        // Win check on each return to idle.
                        if (this.isWon())
                        {
                            this.outcome = 2;
                        }
                        return;

                    case 22:
                    {
                        // Firing fixes the shot from the selected slot, the aim column and landing
                        // row; the flight starts at the FIRE_BALL anchor of the shoot animation.
                        this.shotKind = this.queue[this.queueIndex];
                        this.bounceRow = this.rows - 1;
                        this.shooterX = this.aimX;
                        final int anchor = Animation.getAnchor(this.shootAnims[this.shotKind], "FIRE_BALL", false);
                        this.shooterY = this.aimY + anchor;
                        this.introStartTime = this.subStateStartTime;
                        this.floorY = this.landedY;
                        this.shotCol = this.aimCol;
                        this.shotRow = this.landedRow;
                        return;
                    }

                    case 24:
                    case 26:
                        // Variant 1 removes the slot and shrinks: [a,b,c] firing index 2 leaves
                        // size 2 and index 1, so b is next. Variant 0 removes and refills the last
                        // slot: firing index 1 of [a,b,c] gives [a,c,c] and then [a,c,d].
                        if (this.variant == 1)
                        {
                            this.removeQueueItem(this.queueIndex);
                            if (this.queueIndex > 0)
                            {
                                this.queueIndex--;
                            }
                            this.queueSize--;
                        }
                        else if (this.variant == 0)
                        {
                            this.removeQueueItem(this.queueIndex);
                            if (this.gameMode == 1)
                            {
                                this.pickNextBall(this.levelColors, this.levels[this.levelIndex][5]);
                            }
                            else if (this.gameMode == 0)
                            {
                                this.pickNextBall(this.levelColors, 10);
                            }
                        }
                        // An empty queue leaves no current ball, which blocks firing and lets
                        // isLost end a fixed layout.
                        if (this.queueSize > 0)
                        {
                            this.currentBall = this.queue[this.queueIndex];
                        }
                        else
                        {
                            this.currentBall = 0;
                        }
                        if (this.currentBall == 9)
                        {
                            this.comboRadius = 0;
                        }
                        this.lastPopTime = this.time;
                        return;

                    case 28:
                    {
                        // collect the occupied neighbours of the landing cell
                        this.adjacentCount = 0;
                        // Occupied neighbours of the landing cell in seven directions; the cell
                        // below is not checked because the landing cell is just below the lowest
                        // ball of its column.
                        if (this.shotCol > 0 && this.shotRow > 0 && this.board[this.shotRow - 1][this.shotCol - 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow - 1;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol - 1;
                            ++this.adjacentCount;
                        }
                        if (this.shotRow > 0 && this.board[this.shotRow - 1][this.shotCol] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow - 1;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol;
                            ++this.adjacentCount;
                        }
                        if (this.shotCol < this.board[0].length - 1 && this.shotRow > 0 && this.board[this.shotRow - 1][this.shotCol + 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow - 1;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol + 1;
                            ++this.adjacentCount;
                        }
                        if (this.shotCol < this.board[0].length - 1 && this.board[this.shotRow][this.shotCol + 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol + 1;
                            ++this.adjacentCount;
                        }
                        if (this.shotCol < this.board[0].length - 1 && this.shotRow < this.board.length - 1 && this.board[this.shotRow + 1][this.shotCol + 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow + 1;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol + 1;
                            ++this.adjacentCount;
                        }
                        if (this.shotCol > 0 && this.shotRow < this.board.length - 1 && this.board[this.shotRow + 1][this.shotCol - 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow + 1;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol - 1;
                            ++this.adjacentCount;
                        }
                        if (this.shotCol > 0 && this.board[this.shotRow][this.shotCol - 1] != 0)
                        {
                            this.adjacentCells[this.adjacentCount][0] = this.shotRow;
                            this.adjacentCells[this.adjacentCount][1] = this.shotCol - 1;
                            ++this.adjacentCount;
                        }
                        // Kind 9 removes the occupied neighbours at once, flashes cells at
                        // BOMB_FLASH_CELLS, starts five sparks and shakes; with no neighbours it
                        // returns to idle.
                        if (this.shotKind == 9)
                        {
                            this.matches = new int[this.adjacentCount][];
                            this.matchCount = this.adjacentCount;
                            for (int i = 0; i < this.adjacentCount; ++i)
                            {
                                final int row = this.adjacentCells[i][0];
                                final int column = this.adjacentCells[i][1];
                                this.matches[i] = new int[]
                                {
                                    this.time, row, column, this.board[row][column]
                                };
                                this.clearCell(row, column);
                            }
                            if (this.matchCount > 0)
                            {
                                for (int i = 0; i < BOMB_FLASH_CELLS.length; ++i)
                                {
                                    final int row = this.shotRow + BOMB_FLASH_CELLS[i][0];
                                    final int column = this.shotCol + BOMB_FLASH_CELLS[i][1];
                                    if (row >= 0 && row < this.rows && column >= 0 && column < this.columns && this.board[row][column] != 0)
                                    {
                                        this.bonusSparks[i][0] = this.time + 100;
                                        this.bonusSparks[i][1] = row;
                                        this.bonusSparks[i][2] = column;
                                        this.bonusSparks[i][3] = this.board[row][column];
                                    }
                                    else
                                    {
                                        this.bonusSparks[i][0] = -1;
                                    }
                                }
                                // Spark 0 bursts at the landing cell; the others start 100 ms
                                // apart at random offsets in random directions.
                                this.sparks[0][0] = this.time;
                                this.sparks[0][1] = 0;
                                this.sparks[0][2] = 0;
                                for (int i = 1; i < this.sparks.length; ++i)
                                {
                                    this.sparks[i][0] = this.time + i * 100;
                                    int signX;
                                    if ((signX = RandomUtil.nextInt(2)) == 0)
                                    {
                                        signX = -1;
                                    }
                                    final int offsetX = RandomUtil.nextInt(this.cellSize + 2) + (this.cellSize + 2) / 2;
                                    this.sparks[i][1] = offsetX * signX;
                                    int signY;
                                    if ((signY = RandomUtil.nextInt(2)) == 0)
                                    {
                                        signY = -1;
                                    }
                                    final int offsetY = RandomUtil.nextInt(this.cellSize + 2) + (this.cellSize + 2) / 2;
                                    this.sparks[i][2] = offsetY * signY;
                                }
                                this.startShake();
                                this.removing = this.matches;
                                this.removeCount = this.matchCount;
                                if (this.matchCount >= 7)
                                {
                                    ++this.comboCount;
                                }
                                this.setSubState((byte) 30);
                            }
                            else
                            {
                                this.setSubState((byte) 16);
                            }
                        }
                        else if (this.shotKind == 10)
                        {
                            // Kind 10 is not placed: it counts as a one-cell match and starts the
                            // wave toward each NEIGHBORS direction that stays on the board.
                            this.matchCount = 1;
                            this.matches = new int[this.matchCount][];
                            this.matches[0] = new int[]
                            {
                                this.time, this.shotRow, this.shotCol, this.shotKind
                            };
                            this.chainActive = true;
                            this.chainStartTime = this.time;
                            this.chainRow = -1;
                            this.chainCells = new int[NEIGHBORS.length][];
                            for (int i = 0; i < NEIGHBORS.length; ++i)
                            {
                                final int row = this.shotRow + NEIGHBORS[i][0];
                                final int column = this.shotCol + NEIGHBORS[i][1];
                                if (row >= 0 && row < this.rows && column >= 0 && column < this.columns)
                                {
                                    this.chainCells[i] = new int[]
                                    {
                                        this.time, row, column, i
                                    };
                                }
                                else
                                {
                                    this.chainCells[i] = null;
                                }
                            }
                            this.setSubState((byte) 30);
                        }
                        else
                        {
                            if (this.shotKind == 7)
                            {
                                // the chameleon ball takes the colour of the ball above it
                                if (this.shotRow > 0)
                                {
                                    // Row 0 has no ball above, so a random colour is used instead.
                                    this.shotKind = this.board[this.shotRow - 1][this.shotCol];
                                }
                                else
                                {
                                    this.shotKind = RandomUtil.nextInt(this.levelColors) + 1;
                                }
                                this.lastHitRow = this.shotRow;
                                this.lastHitCol = this.shotCol;
                            }
                            // Other kinds are placed; placing can reach the lose line.
                            this.placeBall(this.shotRow, this.shotCol, this.shotKind);
                            if (this.isLost())
                            {
                                this.outcome = 1;
                                this.setSubState((byte) 34);
                            }
                            this.updateConnectors();
                            this.updateLanding();
                        }
                        // A shot while the board is not in mode 0 starts the reveal.
                        if (this.gameMode == 1 && this.variant == 0 && this.levels[this.levelIndex][4] > 0 && this.aimMode != 0)
                        {
                            this.bonusTime = this.time;
                            return;
                        }
                        break;
                    }

                    case 30:
                        // boardCopy holds the board with the group zeroed, so copying it back
                        // removes the group; kind 9 cleared its cells already. Kind 10 skips all
                        // of this.
                        if (this.shotKind != 10)
                        {
                            if (this.shotKind != 9)
                            {
                                copyBoard(this.boardCopy, this.board);
                                this.ballCount -= this.matchCount;
                            }
                            this.updateConnectors();
                            this.updateLanding();
                            // Score index is group size minus 1; a hint cell in the group adds the
                            // bonus and clears the hint.
                            this.markHint(this.matches, this.matchCount);
                            if (this.variant == 0)
                            {
                                this.addScore(this.matchCount - 1, GROUP_POINTS);
                                this.addEffect(this.time, SCORE_ANIMATIONS, false);
                                if (this.pendingHint)
                                {
                                    this.addScore(7, GROUP_POINTS);
                                    this.addEffect(this.time, SCORE_ANIMATIONS, true);
                                    this.pendingHint = false;
                                    this.hintCol = -1;
                                    this.hintRow = -1;
                                    this.bonusCount++;
                                    return;
                                }
                            }
                        }
                        break;

                    case 32:
                    {
                        // find the balls no longer connected to the top row
                        copyBoard(this.board, this.boardCopy);
                        // Keeps the group size for the particle check in substep 32 before
                        // matchCount is reused.
                        this.prevRemoveCount = this.matchCount;
                        this.matchCount = 0;
                        // A flood from each ball of row 0 with colour 0 in non-matching mode
                        // reaches every ball joined to the top; the rest drop. 20 balls with 17
                        // reached give 3 drops.
                        for (int i = 0; i < this.boardCopy[0].length; ++i)
                        {
                            if (this.boardCopy[0][i] != 0)
                            {
                                this.floodMark(0, i, 0, false);
                            }
                        }
                        this.dropCount = this.ballCount - this.matchCount;
                        if (this.dropCount > 0)
                        {
                            this.dropping = new int[this.dropCount][];
                            int index = 0;
                            for (int i = 0; i < this.rows; ++i)
                            {
                                for (int j = 0; j < this.columns; ++j)
                                {
                                    // Unreached balls are still equal in both boards.
                                    if (this.board[i][j] != 0 && this.board[i][j] == this.boardCopy[i][j])
                                    {
                                        this.dropping[index] = new int[]
                                        {
                                            this.time + index * 100, i, j, this.board[i][j]
                                        };
                                        index++;
                                    }
                                }
                            }
                            this.removing = this.dropping;
                            this.removeCount = this.dropCount;
                            for (int i = 0; i < this.dropping.length; i++)
                            {
                                this.clearCell(this.dropping[i][1], this.dropping[i][2]);
                            }
                            this.updateConnectors();
                            this.updateLanding();
                            this.markHint(this.dropping, this.dropCount);
                            if (this.variant == 0)
                            {
                                this.addScore(this.dropCount - 1, GROUP_POINTS);
                                this.addEffect(this.time, SCORE_ANIMATIONS, false);
                                if (this.pendingHint)
                                {
                                    this.addScore(7, GROUP_POINTS);
                                    this.addEffect(this.time, SCORE_ANIMATIONS, true);
                                    this.pendingHint = false;
                                    this.hintCol = -1;
                                    this.hintRow = -1;
                                    this.bonusCount++;
                                    return;
                                }
                            }
                            break;
                        }
                        // No drops: straight back to idle.
                        this.setSubState((byte) 16);
                        return;
                    }

                    case 34:
                        // Win and loss each play their own sound.
                        if (this.outcome == 2)
                        {
                            GameCanvas.playSound((byte) 1);
                            return;
                        }
                        if (this.outcome == 1)
                        {
                            GameCanvas.playSound((byte) 2);
                            int i = 0;
                            int historyTime = this.time;
                            // Losing animations start 100 ms apart, left to right.
                            while (i < this.undoTimes.length)
                            {
                                this.undoTimes[i] = historyTime;
                                i++;
                                historyTime += 100;
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts a new load for the current levelIndex.
     */
    public final void reset()
    {
        this.setState((byte) 2);
    }

    /**
     * Frees what loadResources acquired.
     */
    public final void releaseResources()
    {
        Painter.release(this.gfxSprites);
        Painter.release(this.zifSprites);
        Painter.release(this.hudSprites);
        Painter.release("game_intr.obj", "cifri.png");
        Animation.unload("interface.anm3");
        Animation.unload("game_intr.anm3");
        Animation.unload("zif.anm3");
    }

    /**
     * Clears the ball of shotCol at row, recording its pop 100 ms in the past, and starts idle
     * sideways trails toward occupied neighbours.
     */
    private void markNeighbors(int row, final int time)
    {
        if (row >= 0 && this.board[row][this.shotCol] != 0)
        {
            this.popping[this.popCount][0] = time - 100;
            this.popping[this.popCount][1] = row;
            this.popping[this.popCount][2] = this.shotCol;
            this.popping[this.popCount][3] = this.board[row][this.shotCol];
            this.popCount++;
            this.clearCell(row, this.shotCol);
            if (this.links[row][0][0] == -1 && this.shotCol > 0 && this.board[row][this.shotCol - 1] != 0)
            {
                this.links[row][0][0] = time;
                this.links[row][0][1] = this.shotCol - 1;
            }
            if (this.links[row][1][0] == -1 && this.shotCol < this.columns - 1 && this.board[row][this.shotCol + 1] != 0)
            {
                this.links[row][1][0] = time;
                this.links[row][1][1] = this.shotCol + 1;
            }
        }
    }

    /**
     * Writes the next ball into the last queue slot.
     */
    private void pickNextBall(final int colors, final int specialPercent)
    {
        // specialPercent sets the chance of a special kind instead of a colour.
        if (specialPercent >= RandomUtil.nextInt(100))
        {
            // special ball; only one chain ball (10) at a time
            int num;
            // Kind 10 is redrawn while a chain runs or one is already queued.
            while (true)
            {
                if ((num = 7 + RandomUtil.nextInt(4)) == 10 && this.chainActive)
                {
                    continue;
                }
                if (num != 10)
                {
                    break;
                }
                boolean queued = false;
                for (int i = 0; i < this.queueSize; ++i)
                {
                    if (this.queue[i] == 10)
                    {
                        queued = true;
                        break;
                    }
                }
                if (!queued)
                {
                    break;
                }
            }
            this.queue[this.queueSize - 1] = num;
            return;
        }
        // Balancing: once the gap between the most and least dealt colours reaches 3, the least
        // dealt colour is dealt; counts 5, 2, 4 for colours 1 to 3 deal colour 2.
        int least = Integer.MAX_VALUE;
        int most = 0;
        int lowestIndex = 0;
        for (int i = 1; i < this.colorCounts.length; ++i)
        {
            if (this.colorCounts[i] < least)
            {
                least = this.colorCounts[i];
                lowestIndex = i;
            }
            most = Math.max(this.colorCounts[i], most);
        }
        if (most - least < 3)
        {
            RandomUtil.nextInt(colors);
            this.queue[this.queueSize - 1] = RandomUtil.nextInt(colors) + 1;
        }
        else
        {
            this.queue[this.queueSize - 1] = lowestIndex;
        }
        // Only coloured deals are counted.
        this.colorCounts[this.queue[this.queueSize - 1]]++;
    }

    /**
     * Shifts slots after start left by one; the last slot keeps its old value until the caller
     * overwrites it or shrinks queueSize.
     */
    private void removeQueueItem(final int start)
    {
        for (int i = start; i < this.queueSize - 1; ++i)
        {
            this.queue[i] = this.queue[i + 1];
        }
    }

    /**
     * Starts at a random phase and runs for twice the table length in frames.
     */
    private void startShake()
    {
        this.shakeIndex = RandomUtil.nextInt(SHAKE_OFFSETS.length);
        this.shakeEnd = this.shakeIndex + (SHAKE_OFFSETS.length << 1);
    }

    /**
     * Index is capped to the table's last entry, so large groups score the top value.
     */
    private void addScore(int index, final int[] values)
    {
        if (index > GROUP_POINTS.length - 1)
        {
            index = GROUP_POINTS.length - 1;
        }
        this.score += values[index];
        Text.formatInt(this.score, this.scoreChars, true);
        this.scoreTextWidth = this.digitFont.textWidth(this.scoreChars);
    }

    /**
     * Popup index is removeCount - 1, or 7 for a bonus, capped to SCORE_ANIMATIONS.
     */
    private void addEffect(final int startTime, final int[] values, final boolean bonus)
    {
        int index;
        if ((index = bonus ? 7 : this.removeCount - 1) > SCORE_ANIMATIONS.length - 1)
        {
            index = SCORE_ANIMATIONS.length - 1;
        }
        this.effects[this.effectCount][0] = values[index];
        this.effects[this.effectCount][1] = startTime;
        if (!bonus)
        {
            // centre of the removed group
            int topRow = this.rows;
            int leftCol = this.columns;
            int bottomRow = 0;
            int rightCol = 0;
            for (int i = 0; i < this.removeCount; ++i)
            {
                topRow = Math.min(this.removing[i][1], topRow);
                leftCol = Math.min(this.removing[i][2], leftCol);
                bottomRow = Math.max(this.removing[i][1], bottomRow);
                rightCol = Math.max(this.removing[i][2], rightCol);
            }
            // Centre of the removed group's bounding box: rows 2 to 4 and columns 1 to 3 with step
            // 26 give boardLeft + 52 and boardTop + 78.
            final int bottomY = bottomRow * (this.cellSize + 2);
            final int topY = topRow * (this.cellSize + 2);
            final int rightX = rightCol * (this.cellSize + 2);
            final int leftX = leftCol * (this.cellSize + 2);
            this.effects[this.effectCount][2] = this.boardLeft + leftX + (rightX - leftX) / 2;
            this.effects[this.effectCount][3] = this.boardTop + topY + (bottomY - topY) / 2;
        }
        else
        {
            // Bonus popups go on the hint cell, which the callers clear afterwards.
            this.effects[this.effectCount][2] = this.boardLeft + this.hintCol * (this.cellSize + 2);
            this.effects[this.effectCount][3] = this.boardTop + this.hintRow * (this.cellSize + 2);
        }
        ++this.effectCount;
    }

    /**
     * Keeps ballCount in step with the board.
     */
    private void placeBall(final int row, final int column, final int type)
    {
        this.board[row][column] = type;
        ++this.ballCount;
    }

    /**
     * Keeps ballCount in step with the board.
     */
    private void clearCell(final int row, final int column)
    {
        this.board[row][column] = 0;
        --this.ballCount;
    }

    /**
     * 65000 ms gives minutes 1 and seconds 5; a single digit is written one slot later so the
     * preset '0' stays in front, giving 01:05.
     */
    private void formatTimeText()
    {
        this.timeChars[4] = '0';
        this.timeChars[3] = '0';
        this.timeChars[1] = '0';
        this.timeChars[0] = '0';
        final int seconds = this.timeLeft / 1000 % 60;
        final int minutes = this.timeLeft / 1000 / 60;
        Text.formatInt(minutes, this.timeChars, minutes < 10 ? 1 : 0, 2, false);
        Text.formatInt(seconds, this.timeChars, seconds < 10 ? 4 : 3, 2, false);
    }

    /**
     * Variant 1 loses when its countdown hits 0, or when idle with an empty queue and balls left;
     * variant 0 when the lowest row reaches bottomY.
     */
    private boolean isLost()
    {
        if (this.variant == 1 && (this.timerDir < 0 && this.timeLeft == 0 || this.subState == 16 && this.queueSize == 0 && this.ballCount != 0))
        {
            return true;
        }
        if (this.variant == 0)
        {
            this.computeMaxRow();
            // boardTop 40, maxRow 10 and step 26 give 40 + 260 - 2 = 298, compared with bottomY.
            if (this.boardTop + this.maxRow * (this.cellSize + 2) - 2 >= this.bottomY)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only mode 1 can win: count-up generated levels at the target score, countdown generated
     * levels by lasting to 0, fixed layouts by clearing the board.
     */
    private boolean isWon()
    {
        if (this.gameMode == 1)
        {
            if (this.variant == 0 && this.timerDir == 1 && this.score >= this.levels[this.levelIndex][6])
            {
                return true;
            }
            if (this.variant == 0 && this.timerDir == -1 && this.timeLeft == 0)
            {
                return true;
            }
            if (this.variant == 1 && this.ballCount == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets pendingHint when the list holds the hint cell.
     */
    private void markHint(final int[][] cells, final int count)
    {
        for (int j = 0; j < count; ++j)
        {
            if (cells[j][1] == this.hintRow && cells[j][2] == this.hintCol)
            {
                this.pendingHint = true;
            }
        }
    }

    /**
     * Scans the board for the lowest occupied row.
     */
    private void computeMaxRow()
    {
        this.maxRow = 0;
        for (int i = 0; i < this.columns; ++i)
        {
            for (int j = this.rows - 1; j >= 0; --j)
            {
                if (this.board[j][i] != 0)
                {
                    this.maxRow = Math.max(this.maxRow, j + 1);
                }
            }
        }
    }

    /**
     * Sized for the current levelColors, slot 0 unused.
     */
    private void resetColorCounts()
    {
        this.colorCounts = new int[this.levelColors + 1];
        for (int i = 0; i < this.colorCounts.length; ++i)
        {
            this.colorCounts[i] = 0;
        }
    }

    /**
     * Allocates board and its scratch copies for the current column count; boardHeight 260, step
     * 26 and 30 percent give 3 reserve rows out of 10.
     */
    private void initBoard()
    {
        this.boardHeight = this.screen.height - this.hudSprites.glyphs[18].height - this.hudSprites.glyphs[28].height;
        int reservePercent = 0;
        if (this.gameMode == 1)
        {
            reservePercent = this.levels[this.levelIndex][9];
        }
        else if (this.gameMode == 0)
        {
            reservePercent = 30;
        }
        this.reserveRows = this.boardHeight * reservePercent / 100 / (this.cellSize + 2);
        this.rows = this.boardHeight / (this.cellSize + 2);
        this.board = new int[this.rows][];
        this.boardCopy = new int[this.rows][];
        this.boardTemp = new int[this.rows][];
        this.chainMarks = new int[this.rows][];
        this.ballCount = 0;
        this.topRow = new int[this.columns];
        for (int row = 0; row < this.board.length; ++row)
        {
            this.board[row] = new int[this.columns];
            this.boardCopy[row] = new int[this.columns];
            this.boardTemp[row] = new int[this.columns];
            this.chainMarks[row] = new int[this.columns];
            for (int index = 0; index < this.board[row].length; ++index)
            {
                this.board[row][index] = 0;
                this.boardCopy[row][index] = 0;
                this.boardTemp[row][index] = 0;
                this.chainMarks[row][index] = 0;
            }
        }
    }

    /**
     * Fits columns to the screen width less half of glyph 6, then fills the reserve rows.
     */
    private void buildLevel(final int colors, final int largestGroup)
    {
        this.cellSize = this.gfxSprites.glyphs[1].height;
        this.columns = (this.screen.width - this.gfxSprites.glyphs[6].width / 2) / (this.cellSize + 2);
        this.initBoard();
        for (int i = 0; i < this.reserveRows; ++i)
        {
            for (int j = 0; j < this.columns; ++j)
            {
                // A cell can get a ball only in row 0 or beside a ball to its left or above it, so
                // generated balls stay joined to the top.
                if (i == 0 || j > 0 && this.board[i][j - 1] != 0 || i > 0 && j > 0 && this.board[i - 1][j - 1] != 0
                        || i > 0 && this.board[i - 1][j] != 0
                        || i > 0 && j < this.board[i].length - 1 && this.board[i - 1][j + 1] != 0)
                {
                    final int color = this.chooseColor(this.board, i, j, colors, largestGroup, true);
                    this.board[i][j] = color;
                    if (color != 0)
                    {
                        ++this.ballCount;
                    }
                }
            }
        }
    }

    /**
     * Chooses topRow against a shifted copy so colour checks see the rows it will touch.
     */
    private void buildRows(final int colors, final int largestGroup)
    {
        copyBoard(this.board, this.boardTemp);
        shiftRowsDown(this.boardTemp);
        for (int i = 0; i < this.columns; ++i)
        {
            this.boardTemp[0][i] = this.chooseColor(this.boardTemp, 0, i, colors, largestGroup, true);
            if (this.boardTemp[0][i] > colors)
            {
                this.boardTemp[0][i] = 0;
            }
        }
        // keep every ball of the current top row attached to the new row
        for (int i = 0; i < this.columns; ++i)
        {
            if (this.board[0][i] != 0)
            {
                final int color = this.chooseColor(this.boardTemp, 0, i, colors, largestGroup, false);
                // Support: a current top-row ball with no ball above at i - 1, i or i + 1 in the
                // new row gets one, at i + 1 for even i and i - 1 for odd i; edge columns check
                // their one inner neighbour.
                if (i > 0 && this.boardTemp[0][i - 1] == 0 && this.boardTemp[0][i] == 0
                        && i < this.board[0].length - 1 && this.boardTemp[0][i + 1] == 0)
                {
                    this.boardTemp[0][i % 2 == 0 ? i + 1 : i - 1] = color;
                }
                else if (i == 0 && this.boardTemp[0][i] == 0 && this.boardTemp[0][i + 1] == 0)
                {
                    this.boardTemp[0][i + 1] = color;
                }
                else if (i == this.board[0].length - 1 && this.boardTemp[0][i] == 0 && this.boardTemp[0][i - 1] == 0)
                {
                    this.boardTemp[0][i - 1] = color;
                }
            }
        }
        for (int i = 0; i < this.columns; ++i)
        {
            this.topRow[i] = this.boardTemp[0][i];
        }
    }

    /**
     * With allowEmpty, the draw can give empty. In mode 1 a colour is redrawn up to 5 times while
     * it would touch a same-colour group of largestGroup or more; a limit of 3 and a touching
     * group of 3 reds redraws red. It overwrites boardCopy and matchCount.
     */
    private int chooseColor(final int[][] board, final int row, final int column, final int colors, final int largestGroup, final boolean allowEmpty)
    {
        int attempts = 0;
        int num;
        do
        {
            if (allowEmpty)
            {
                if ((num = RandomUtil.nextInt(colors + 2)) > colors)
                {
                    num = 0;
                }
            }
            else
            {
                num = RandomUtil.nextInt(colors) + 1;
            }
            if (this.gameMode == 1 && num != 0)
            {
                copyBoard(board, this.boardCopy);
                this.matchCount = 0;
                this.floodMark(row, column, num, true);
            }
            attempts++;
        }
        while (this.gameMode == 1 && num != 0 && this.matchCount >= largestGroup && attempts < 5);
        // After 5 failures it falls back to empty, or a random colour when empty is not allowed.
        if (attempts == 5 && this.matchCount >= largestGroup)
        {
            if (allowEmpty)
            {
                num = 0;
            }
            else
            {
                num = RandomUtil.nextInt(colors) + 1;
            }
        }
        return num;
    }

    /**
     * Reads a fixed layout: ball positions are in 26-pixel units, codes are remapped to board
     * kinds, and a second entry for a filled cell is skipped.
     */
    private void loadLevel(final String name)
    {
        try
        {
            LevelLoader.load(name);
        }
        catch (IOException ex)
        {
        }
        this.cellSize = this.gfxSprites.glyphs[1].height;
        this.columns = LevelLoader.width / 26;
        this.initBoard();
        this.initialBoard = new int[this.rows][];
        for (int i = 0; i < this.initialBoard.length; ++i)
        {
            this.initialBoard[i] = new int[this.columns];
            for (int j = 0; j < this.columns; ++j)
            {
                this.initialBoard[i][j] = 0;
            }
        }
        final int[][] balls = LevelLoader.entries(0);
        int color = 0;
        for (int i = 0; i < balls.length; ++i)
        {
            final int row = balls[i][1] / 26;
            final int column = balls[i][0] / 26;
            switch (balls[i][2])
            {
                case 1:
                    color = 3;
                    break;

                case 2:
                    color = 4;
                    break;

                case 3:
                    color = 1;
                    break;

                case 4:
                    color = 6;
                    break;

                case 5:
                    color = 2;
                    break;

                case 96:
                    color = 5;
                    break;

                default:
                    break;
            }
            if (this.initialBoard[row][column] == 0)
            {
                this.initialBoard[row][column] = color;
                this.placeBall(row, column, color);
            }
            else
            {
                new StringBuffer().append("Error: ball duplication on row=").append(row).append(" and col=").append(column).toString();
            }
        }
        // Queue codes are remapped to ball kinds, unknown codes becoming 0.
        final int[][] queueEntries = LevelLoader.entries(1);
        this.queueSize = queueEntries.length;
        this.queue = new int[this.queueSize];
        this.queueIndex = 0;
        for (int i = 0; i < queueEntries.length; ++i)
        {
            switch (queueEntries[i][2])
            {
                case 7:
                    this.queue[i] = 3;
                    break;

                case 8:
                    this.queue[i] = 4;
                    break;

                case 9:
                    this.queue[i] = 1;
                    break;

                case 10:
                    this.queue[i] = 2;
                    break;

                case 11:
                    this.queue[i] = 6;
                    break;

                case 206:
                    this.queue[i] = 5;
                    break;

                case 207:
                    this.queue[i] = 7;
                    break;

                case 273:
                    this.queue[i] = 8;
                    break;

                case 274:
                    this.queue[i] = 9;
                    break;

                case 275:
                    this.queue[i] = 10;
                    break;

                default:
                    this.queue[i] = 0;
                    break;
            }
        }
        // LevelLoader data is released once copied.
        LevelLoader.unload();
    }

    /**
     * Splits on spaces; a non-null line starts a new source and null continues the previous one.
     * Returns null at the end; tokens are limited by the 20-char buffer.
     */
    private String nextToken(final String line)
    {
        if (this.textChars == null)
        {
            this.textChars = new char[20];
        }
        if (line != null)
        {
            this.textSource = line;
            this.textPos = 0;
        }
        int i = this.textPos;
        int index = 0;
        boolean token = false;
        while (i < this.textSource.length())
        {
            final char ch;
            if ((ch = this.textSource.charAt(i)) != ' ')
            {
                token = true;
                this.textChars[index++] = ch;
            }
            else if (token)
            {
                final String s = new String(this.textChars, 0, index);
                this.textPos = i + 1;
                return s;
            }
            ++i;
        }
        if (token)
        {
            final String s = new String(this.textChars, 0, index);
            this.textPos = this.textSource.length();
            return s;
        }
        return null;
    }

    /**
     * Rotates row arrays down; the old last row becomes row 0 with its contents unchanged for the
     * caller to overwrite.
     */
    private static void shiftRowsDown(final int[][] rows)
    {
        final int[] last = rows[rows.length - 1];
        for (int i = rows.length - 1; i > 0; --i)
        {
            rows[i] = rows[i - 1];
        }
        rows[0] = last;
    }

    /**
     * One slot per gap between adjacent columns.
     */
    private void allocConnectors()
    {
        this.connectors = new String[this.rows][][];
        for (int i = 0; i < this.connectors.length; ++i)
        {
            this.connectors[i] = new String[this.board[0].length - 1][];
        }
    }

    /**
     * Picks a joint from the four cells around a gap: all four, three (named by the missing one)
     * or two on a diagonal; other patterns get none. Row 0 uses topRow as its upper row.
     */
    private void updateConnectors()
    {
        for (int i = 0; i < this.connectors.length; ++i)
        {
            final int[] upper;
            if (i == 0)
            {
                upper = this.topRow;
            }
            else
            {
                upper = this.board[i - 1];
            }
            final int[] curr = this.board[i];
            for (int j = 0; j < this.connectors[i].length; ++j)
            {
                if (upper[j] != 0 && upper[j + 1] != 0 && curr[j] != 0 && curr[j + 1] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_ALL;
                }
                else if (upper[j] != 0 && curr[j + 1] != 0 && curr[j] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_NO_UPPER_RIGHT;
                }
                else if (upper[j] != 0 && curr[j + 1] != 0 && upper[j + 1] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_NO_LOWER_LEFT;
                }
                else if (curr[j] != 0 && upper[j + 1] != 0 && upper[j] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_NO_LOWER_RIGHT;
                }
                else if (curr[j] != 0 && upper[j + 1] != 0 && curr[j + 1] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_NO_UPPER_LEFT;
                }
                else if (upper[j] != 0 && curr[j + 1] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_FALLING;
                }
                else if (curr[j] != 0 && upper[j + 1] != 0)
                {
                    this.connectors[i][j] = CONNECTOR_RISING;
                }
                else
                {
                    this.connectors[i][j] = null;
                }
            }
        }
    }

    /**
     * Rounds aimX to a column: cellSize 24 and offset 66 give (66 + 12) / 26 = 3. The landing row
     * is just below the lowest ball, its y at that row's top edge plus half glyph 223; an empty
     * column gives row 0 at boardTop.
     */
    private void updateLanding()
    {
        int column;
        if ((column = (this.aimX - this.boardLeft + this.cellSize / 2) / (this.cellSize + 2)) < 0)
        {
            column = 0;
        }
        else if (column >= this.board[0].length)
        {
            column = this.board[0].length - 1;
        }
        for (int landingRow = this.board.length - 1; landingRow >= 0; --landingRow)
        {
            if (this.board[landingRow][column] != 0)
            {
                this.landedRow = landingRow + 1;
                this.landedY = this.boardTop + this.landedRow * (this.cellSize + 2) - (this.cellSize + 2) / 2
                        + this.gfxSprites.glyphs[223].height / 2;
                return;
            }
        }
        this.landedRow = 0;
        this.landedY = this.boardTop;
    }

    /**
     * Five particles per removed ball with directions rotating through BLOBOFFSETS from a random
     * start and one jitter per ball; append keeps existing particles and adds the new removal's.
     */
    private void spawnBlobs(final boolean append)
    {
        int num = 0;
        if (!append)
        {
            this.blobs = new int[this.removeCount][][];
        }
        else
        {
            num = this.blobs.length;
            final int[][][] previous = this.blobs;
            this.blobs = new int[this.blobs.length + this.removeCount][][];
            for (int i = 0; i < previous.length; ++i)
            {
                this.blobs[i] = previous[i];
            }
        }
        for (int i = num; i < this.blobs.length; ++i)
        {
            this.blobs[i] = new int[5][];
            int dir = RandomUtil.nextInt(5);
            final int jitterX = RandomUtil.nextInt(8) - 4;
            final int jitterY = RandomUtil.nextInt(8) - 4;
            for (int j = 0; j < this.blobs[i].length; ++j)
            {
                this.blobs[i][j] = new int[]
                {
                    this.time + (i - num) * 100, this.removing[i - num][1], this.removing[i - num][2],
                    this.particleSprites[this.removing[i - num][3]][j], BLOBOFFSETS[dir][0] + jitterX,
                    BLOBOFFSETS[dir][1] + jitterY, 0, 0
                };
                // A zero velocity becomes (1, 1) so each particle moves.
                if (this.blobs[i][j][4] == 0 && this.blobs[i][j][5] == 0)
                {
                    this.blobs[i][j][4] = 1;
                    this.blobs[i][j][5] = 1;
                }
                if (++dir == 5)
                {
                    dir = 0;
                }
            }
        }
        this.blobsTime = this.time;
    }

    /**
     * Seven slots, one per neighbour checked in setSubState(28).
     */
    private void allocAdjacent()
    {
        this.adjacentCells = new int[7][];
        for (int i = 0; i < this.adjacentCells.length; ++i)
        {
            this.adjacentCells[i] = new int[2];
        }
    }

    /**
     * Copies cell by cell; both boards must have the same shape.
     */
    private static void copyBoard(final int[][] from, final int[][] to)
    {
        for (int i = 0; i < from.length; ++i)
        {
            for (int j = 0; j < from[i].length; ++j)
            {
                to[i][j] = from[i][j];
            }
        }
    }

    /**
     * Recursive 8-direction flood. Zeroing is the visited mark: in matching mode the colour is
     * non-zero so a zeroed cell no longer matches, and in non-matching mode with colour 0 a zeroed
     * cell equals it. Recursion can go as deep as the cells reached.
     */
    private void floodMark(final int row, final int column, final int color, final boolean matchColor)
    {
        if ((matchColor && this.boardCopy[row][column] == color) || (!matchColor && this.boardCopy[row][column] != color))
        {
            this.boardCopy[row][column] = 0;
            ++this.matchCount;
        }
        if (column > 0 && row > 0 && ((matchColor && this.boardCopy[row - 1][column - 1] == color) || (!matchColor && this.boardCopy[row - 1][column - 1] != color)))
        {
            this.floodMark(row - 1, column - 1, color, matchColor);
        }
        if (row > 0 && ((matchColor && this.boardCopy[row - 1][column] == color) || (!matchColor && this.boardCopy[row - 1][column] != color)))
        {
            this.floodMark(row - 1, column, color, matchColor);
        }
        if (column < this.boardCopy[0].length - 1 && row > 0 && ((matchColor && this.boardCopy[row - 1][column + 1] == color) || (!matchColor && this.boardCopy[row - 1][column + 1] != color)))
        {
            this.floodMark(row - 1, column + 1, color, matchColor);
        }
        if (column < this.boardCopy[0].length - 1 && ((matchColor && this.boardCopy[row][column + 1] == color) || (!matchColor && this.boardCopy[row][column + 1] != color)))
        {
            this.floodMark(row, column + 1, color, matchColor);
        }
        if (column < this.boardCopy[0].length - 1 && row < this.boardCopy.length - 1
                && ((matchColor && this.boardCopy[row + 1][column + 1] == color) || (!matchColor && this.boardCopy[row + 1][column + 1] != color)))
        {
            this.floodMark(row + 1, column + 1, color, matchColor);
        }
        if (row < this.boardCopy.length - 1 && ((matchColor && this.boardCopy[row + 1][column] == color) || (!matchColor && this.boardCopy[row + 1][column] != color)))
        {
            this.floodMark(row + 1, column, color, matchColor);
        }
        if (column > 0 && row < this.boardCopy.length - 1 && ((matchColor && this.boardCopy[row + 1][column - 1] == color) || (!matchColor && this.boardCopy[row + 1][column - 1] != color)))
        {
            this.floodMark(row + 1, column - 1, color, matchColor);
        }
        if (column > 0 && ((matchColor && this.boardCopy[row][column - 1] == color) || (!matchColor && this.boardCopy[row][column - 1] != color)))
        {
            this.floodMark(row, column - 1, color, matchColor);
        }
    }

    /**
     * Picks the goal text: 59 for a fixed layout, 56 with the target score, or 58 or 57 with the
     * time limit depending on levels[i][4]; seconds are padded, 65 giving 1:05. Returns null when
     * none applies.
     */
    private String describeGoal()
    {
        String format = null;
        if (this.levels[this.levelIndex][0] != -1)
        {
            format = Text.get(59);
        }
        else if (this.levels[this.levelIndex][6] != 0)
        {
            final String template = Text.get(56);
            format = Text.format(template, String.valueOf(this.levels[this.levelIndex][6]), "$");
        }
        else if (this.levels[this.levelIndex][7] != 0)
        {
            String template;
            if (this.levels[this.levelIndex][4] != 0)
            {
                template = Text.get(58);
            }
            else
            {
                template = Text.get(57);
            }
            final String minutes = String.valueOf(this.levels[this.levelIndex][7] / 60);
            final String seconds = String.valueOf(this.levels[this.levelIndex][7] % 60);
            format = Text.format(template, new StringBuffer().append(minutes).append(":").append(seconds.length() == 1 ? "0" : "").append(seconds).toString(), "$");
        }
        return format;
    }

    /**
     * Places the icons one pixel in from the bottom corners.
     */
    private void setHud(final int leftIconId, final int rightIconId)
    {
        this.leftIconId = leftIconId;
        this.rightIconId = rightIconId;
        if (this.leftIconId != 0)
        {
            this.leftIconX = 1;
            this.leftIconY = this.screen.height - this.hudSprites.glyphs[leftIconId].height - 1;
        }
        if (this.rightIconId != 0)
        {
            this.rightIconX = this.screen.width - this.hudSprites.glyphs[rightIconId].width - 1;
            this.rightIconY = this.screen.height - this.hudSprites.glyphs[rightIconId].height - 1;
        }
    }

    /**
     * Read by the owner after update.
     */
    public final boolean isQuitRequested()
    {
        return this.quitRequested;
    }

    /**
     * Lets the owner clear the request after handling it.
     */
    public final void setQuitRequested(final boolean quitRequest)
    {
        this.quitRequested = quitRequest;
    }
}
