/*
 * Runs the whole application on one thread: a frame loop drives a main-state machine through
 * splash images, resource loading, the cover, the main menu and a level. It routes key and touch
 * input either to the open PopupMenu or to the GameLevel, then repaints and waits until paint has
 * drawn the frame. Input callbacks and paint run on the UI thread and are synchronized on the
 * canvas, so they only store pending input that the loop reads and clears once per frame. Menus
 * are told apart by id: closing one passes its id, tag and selection to a dispatcher that opens
 * the next menu or changes state. Saved level, score and two high-score tables live in static
 * fields and are persisted through record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The fields are static and shared by every instance; the instance fields hold the prebuilt main
 * menu, the cover flag and cheat progress.
 */
public final class GameCanvas extends Canvas implements CheatSequence, Runnable {
    private static MIDlet midlet;
    /**
     * state[0] is the main state; state[1] is its sub-state (splash image index, loading target,
     * or a level sub-state from enterState); state[2] is loading progress in percent; state[3] and
     * state[4] are set to 1 when loading starts.
     */
    private static final int[] state = new int[5];
    /**
     * Holds state[1..4] while the loading screen borrows those slots; they are copied back when
     * loading ends.
     */
    private static final int[] savedState = new int[4];
    /**
     * gameTime at which the main state (index 0) or the sub-state set by enterState (index 1)
     * began; the timed transitions measure from these.
     */
    private static final int[] stateTimes = new int[state.length];
    /**
     * Key pressed and key released since the last frame, already mapped by mapKey; both are
     * cleared at the end of each frame so each event is handled once.
     */
    private static int pendingKey;
    private static int releasedKey;
    /**
     * Touch positions of the last press, release and drag in the current frame; -1 means no such
     * event, and every frame resets them.
     */
    private static int pointerX;
    private static int pointerY;
    private static int releasedX;
    private static int releasedY;
    private static int draggedX;
    private static int draggedY;
    /**
     * elapsedTime of a tap that selected a menu row, or -1 when no tap is waiting to be confirmed.
     */
    private static int touchTime = -1;
    /**
     * Input routing: 1 sends input to the open menu, 2 to the level, and -1 (set by resetInput)
     * ignores input until a state or an opened menu sets it again.
     */
    private static int mode;
    private static PopupMenu menu;
    /**
     * mode and inMenu as they were before the current menu was activated; the close handler
     * restores both.
     */
    private static int savedMode;
    private static boolean savedPaused;
    /**
     * Clock: elapsedTime counts all wall time since run started, gameTime only the time not paused
     * by a menu, and pausedTime the rest.
     */
    private static long startTime;
    private static int gameTime;
    private static int pausedTime;
    private static int elapsedTime;
    /**
     * True while the game clock is paused, either by a menu or by hideNotify.
     */
    private static boolean inMenu;
    /**
     * Set false by pauseGame and true by resumeGame, so only the first showNotify after a hide
     * does the resume work.
     */
    private static boolean wasHidden;
    private static boolean running;
    /**
     * Handshake with paint: cleared after each update, set by paint once it has drawn that frame.
     */
    private static boolean frameDone;
    /**
     * gameTime of the last drawn frame, passed to the level update.
     */
    private static int lastPaintTime;
    /**
     * Value of the MoreGames-URL application property; when it is null the main menu leaves out
     * item 65.
     */
    private static String moreGamesUrl = null;
    /**
     * Full-screen image for the splash, cover and main menu; it is released when the main menu
     * state is left.
     */
    private static Image image;
    /**
     * Current level; it is null outside state 12 because leaving that state releases it.
     */
    private static GameLevel scene;
    /**
     * Both rectangles cover the whole 240 by 320 screen and are set in loading step 60; fullRect
     * is handed to PopupMenu.load.
     */
    private static Rect viewRect;
    private static Rect fullRect;
    /**
     * Splash images, shown one after another for 1500 ms each.
     */
    private static String[] imageNames;
    /**
     * A value above zero adds item 2 to the main menu and makes a new campaign ask for
     * confirmation in menu 6 first.
     */
    private static byte savedLevel = 0;
    private static int score = 0;
    /**
     * Ten entries each, kept in descending order by insertScore and stored by saveSettings.
     */
    private static int[] campaignScores = new int[10];
    private static int[] endlessScores = new int[10];
    /**
     * Fonts shared with other classes: fontBig and the two small fonts are created in loading step
     * 20, the two menu fonts in the first splash frame.
     */
    public static DigitFont fontBig;
    public static DigitFont fontSmallInactive;
    public static DigitFont fontSmall;
    public static DigitFont fontMenu;
    public static DigitFont fontMenuActive;
    /**
     * Sound files are loaded in this order, so index 0, the one played for menus, is the first
     * entry.
     */
    private static String[] menuNames = new String[]{"menu", "win", "lose"};
    /**
     * Keeps a repeated loading pass from loading the sounds again.
     */
    private boolean menuLoaded = false;
    /**
     * The cover with the sound question appears only on the first arrival at target state 18.
     */
    private boolean coverShown = false;
    /**
     * Cheat progress for menu id 7: cheatIndex counts matched keys of CheatSequence.CODE and
     * cheatTime is the gameTime of the last match.
     */
    private boolean cheatUnlocked = false;
    private int cheatIndex = 0;
    private int cheatTime = 0;
    /**
     * Main menu built during loading and reused each time the game returns to it.
     */
    private PopupMenu gameMenu = null;

    static {
        imageNames = new String[]{"logo_shamrock.png", "cover.jpg"};
    }

    static void playSound(byte index) {
        Settings.playSound(index);
    }

    /**
     * Only stores the MIDlet in a static field; resources are loaded later by run.
     */
    GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static byte getSavedLevel() {
        return savedLevel;
    }

    public static void setSavedLevel(byte value) {
        savedLevel = value;
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int value) {
        score = value;
    }

    public final boolean isCheatUnlocked() {
        return this.cheatUnlocked;
    }

    public static boolean hasMenu() {
        return menu != null;
    }

    /**
     * Creates a level only when none exists, so the game mode is set only on creation;
     * changeState(12) then makes it the running state. Leaving state 12 releases the level, so
     * each start from the menus builds a new one.
     */
    private void startScene(byte gameMode) {
        if (scene == null) {
            scene = new GameLevel(this);
            scene.setGameMode(gameMode);
        }

        this.changeState(12);
    }

    /**
     * Sends the game back through the loading screen: changeState(4) first releases what the
     * current state holds, then state[1..4] are saved and the slots reused as target 18 with
     * progress 0. The state 4 handler later restores them and enters the target.
     */
    private void restoreState(int targetState, boolean reset, boolean showProgress) {
        this.changeState(4);
        System.arraycopy(state, 1, savedState, 0, savedState.length);
        state[1] = 18;
        state[2] = 0;
        state[3] = 1;
        state[4] = 1;
    }

    // Loads resources step by step; returns the new progress in percent.
    private final int loadProgress(int stage, int progress) {
        // Each call does the work for one progress value, so loading spreads over frames: 10
        // sounds, 20 fonts, 40 intro sprite, 60 screen rectangles and menu graphics, 70 settings
        // and the main menu, 80 the cover. Only stage 18 has work.
        switch (stage) {
            case 18:
                switch (progress) {
                    // The main menu depends on savedLevel, so both stores are read first; its size
                    // is six items plus one for a saved level and one for the URL. Example:
                    // savedLevel 3 and no URL give seven ids 2,1,6,5,4,7,8.
                    case 70: {
                        int index = 0;
                        loadSettings((byte) 0);
                        loadSettings((byte) 1);
                        int count = 6;
                        if (savedLevel > 0) {
                            ++count;
                        }

                        if ((moreGamesUrl = midlet.getAppProperty("MoreGames-URL")) != null) {
                            ++count;
                        }

                        String[] labels = new String[count];
                        int[] ids = new int[labels.length];
                        if (savedLevel > 0) {
                            ids[0] = 2;
                            ++index;
                            labels[0] = Text.get(ids[0]);
                        }

                        ids[index] = 1;
                        labels[index] = Text.get(ids[index++]);
                        ids[index] = 6;
                        labels[index] = Text.get(ids[index++]);
                        ids[index] = 5;
                        labels[index] = Text.get(ids[index++]);
                        ids[index] = 4;
                        labels[index] = Text.get(ids[index++]);
                        ids[index] = 7;
                        labels[index] = Text.get(ids[index++]);
                        if (moreGamesUrl != null) {
                            ids[index] = 65;
                            labels[index] = Text.get(ids[index++]);
                        }

                        // The last item does not advance index; it fills the final slot, count
                        // minus one.
                        ids[index] = 8;
                        labels[index] = Text.get(ids[index]);
                        // Menu id 2 is the one the close dispatcher treats as the main menu.
                        this.gameMenu = new PopupMenu(2);
                        this.gameMenu.setLabel(Text.get(0));
                        this.gameMenu.setMenuItems(ids, labels);
                        break;
                    }
                    case 80:
                        image = Painter.loadImage("cover.jpg");
                        break;
                    default:
                        break;
                }

                switch (progress) {
                    case 10:
                        if (!this.menuLoaded) {
                            // The sound count is set before loading, so the three files take slots
                            // 0 to 2; sound stays off until the cover question answers it.
                            Settings.setSoundCount(menuNames.length);

                            for (int i = 0; i < menuNames.length; ++i) {
                                Settings.loadSound("/" + menuNames[i], 0, i == 0 ? -1 : 1);
                            }

                            Settings.setEnabled(false);
                            this.menuLoaded = true;
                        }
                        break;
                    case 20: {
                        FontData fontData;
                        // Each font sprite is cached before a DigitFont wraps it; the two small
                        // fonts share one layout file with different images.
                        Painter.cache(fontData = Painter.loadSprite("font_ru_big.obj", "font_ru_big.png"));
                        fontBig = new DigitFont();
                        fontBig.init(fontData, (char) 1073, (byte) 0, (byte) 0, false, true);
                        Painter.cache(fontData = Painter.loadSprite("font2_ru.obj", "font2_ru_neakt.png"));
                        fontSmallInactive = new DigitFont();
                        fontSmallInactive.init(fontData, (char) 1073, (byte) 0, (byte) 0, false, false);
                        Painter.cache(fontData = Painter.loadSprite("font2_ru.obj", "font2_rus.png"));
                        fontSmall = new DigitFont();
                        fontSmall.init(fontData, (char) 1073, (byte) 0, (byte) 0, false, false);
                        break;
                    }
                    case 40:
                        Painter.loadSprite("game_intr.obj", "game_intr.png");
                        break;
                    case 60:
                        // The screen size is fixed at 240 by 320, the same numbers paint uses to
                        // clip and centre.
                        viewRect = new Rect(0, 0, 240, 320);
                        fullRect = new Rect(0, 0, 240, 320);
                        PopupMenu.load(fullRect);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Progress goes 0, 5, ..., 95 and then jumps to 100, so a full load takes 20 calls, one
        // per frame; the steps above are multiples of 5, so each runs once per pass.
        if (progress < 96) {
            progress += 5;
        } else {
            progress = 100;
        }

        return progress;
    }

    /**
     * Finds the first entry not greater than value, shifts the entries below it down one place,
     * dropping the last, and writes value there. Example: {50,30,10,0,...} with 30 gives
     * {50,30,30,10,...}; a value below all ten is not stored. table 1 selects campaignScores and 0
     * endlessScores.
     */
    public static void insertScore(int value, byte table) {
        int[] scores = null;
        if (table == 1) {
            scores = campaignScores;
        } else if (table == 0) {
            scores = endlessScores;
        }

        for (int i = 0; i < scores.length; ++i) {
            if (value >= scores[i]) {
                for (int j = scores.length - 1; j > i; --j) {
                    scores[j] = scores[j - 1];
                }

                scores[i] = value;
                break;
            }
        }

    }

    /**
     * Sets and timestamps the level sub-state and routes input to the level; resetInput must come
     * before the mode is set because it sets mode to -1.
     */
    private static void enterState(int subState) {
        state[1] = subState;
        stateTimes[1] = gameTime;
        resetInput();
        mode = 2;
    }

    /**
     * Order matters: any open menu is dropped, input cleared, the old state's resources released,
     * and only then the new state entered. Entering state 6 loads the cover after this release,
     * since leaving state 8 sets the image to null.
     */
    private final void changeState(int newState) {
        if (menu != null) {
            menu = null;
            inMenu = false;
        }

        resetInput();
        // Cleanup for the state being left: 8 frees the background image, 10 and 14 reset
        // animations, 12 releases the level.
        switch (state[0]) {
            case 8:
                image = null;
                break;
            case 10:
            case 14:
                Animation.reset();
                break;
            case 12:
                if (scene != null) {
                    scene.releaseResources();
                    scene = null;
                }
                break;
            default:
                break;
        }

        state[0] = newState;
        // stateTimes[0] is the base for the timed steps in the state handlers of the loop.
        stateTimes[0] = gameTime;
        switch (newState) {
            case 2:
                image = null;
                image = Painter.loadImage(imageNames[0]);
                break;
            case 6:
                image = Painter.loadImage("cover.jpg");
                // The cover asks the sound question as menu id 0; style 1 preselects an option,
                // and the answer switches sound when the menu closes.
                showMenu(1, 0, Text.get(28), Text.get(25));
                break;
            case 8:
                // Reuses the prebuilt menu; resetScroll brings its list back to the start.
                menu = this.gameMenu;
                menu.resetScroll();
                Settings.playSound((byte) 0);
                activateMenu();
                break;
            case 12:
                // Starts the level in sub-state 53 with input routed to it; menu sound stops while
                // playing.
                enterState(53);
                Settings.stopSound();
                break;
            // 18 only routes: the first time it shows the cover, later it goes straight to the
            // main menu. The nested call overwrites state[0], so 18 never stays current.
            case 18:
                if (!this.coverShown) {
                    this.changeState(6);
                    this.coverShown = true;
                } else {
                    this.changeState(8);
                }
                break;
            default:
                break;
        }

    }

    /**
     * In-game menu id 12 with items 2, 3, 6, 4 and 27; the level dispatcher acts on 3, 4, 6 and
     * 27, and item 2 just closes the menu, which resumes the level.
     */
    private static void showMainMenu() {
        int[] ids;
        String[] labels = new String[(ids = new int[5]).length];
        ids[0] = 2;
        labels[0] = Text.get(2);
        ids[1] = 3;
        labels[1] = Text.get(3);
        ids[2] = 6;
        labels[2] = Text.get(6);
        ids[3] = 4;
        labels[3] = Text.get(4);
        ids[4] = 27;
        labels[4] = Text.get(27);
        showOptions(12, Text.get(20), ids, labels);
    }

    /**
     * Style 1 preselects an option, used for yes or no questions whose answer is read with
     * getSelectedOption; a null title or text leaves that part unset.
     */
    private static void showMenu(int style, int id, String title, String text) {
        menu = new PopupMenu(id);
        switch (style) {
            case 1:
                menu.setOptionSelected(true);
                break;
            default:
                break;
        }

        if (title != null) {
            menu.setLabel(title);
        }

        if (text != null) {
            menu.setText(text);
        }

        activateMenu();
    }

    /**
     * Dialog id 16; its close is turned into a soft-key press for the level, tag 1 as -6 and tag 0
     * as -7. The message is shown as the right soft text and the left soft text is cleared.
     */
    public static void showDialog(int type, String title, String[] names, String[] values, String header, String message, String leftLabel, String rightLabel) {
        menu = new PopupMenu(16);
        menu.setLabel(title);
        menu.setLines(names, values);
        menu.setLeftSoftText(null);
        menu.setRightSoftText(message);
        menu.setButtonTexts(leftLabel, rightLabel);
        activateMenu();
    }

    /**
     * The close dispatcher reads getSelectedItemId, so the ids given here must be ones it handles.
     */
    private static void showOptions(int id, String title, int[] ids, String[] labels) {
        menu = new PopupMenu(id);
        menu.setLabel(title);
        menu.setMenuItems(ids, labels);
        activateMenu();
    }

    /**
     * Every menu opens through here: mode and pause state are remembered for the close handler,
     * mode becomes -1 so no input reaches anything until the menu reports it is open, and the game
     * clock pauses.
     */
    private static final void activateMenu() {
        menu.show(elapsedTime);
        savedMode = mode;
        resetInput();
        savedPaused = inMenu;
        inMenu = true;
    }

    public static Rect getViewRect() {
        return viewRect;
    }

    /**
     * Main loop on its own thread. Each pass, under the canvas lock, advances the clocks, routes
     * keys and then touches by mode, updates the menu and handles its close, runs the current
     * state and clears the input; it then repaints outside the lock and waits for paint.
     */
    public final void run() {
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        resetInput();
        frameDone = false;
        running = true;
        startTime = System.currentTimeMillis();
        gameTime = 0;
        pausedTime = 0;
        elapsedTime = 0;

        while (running) {
            synchronized (this) {
                // delta is the wall time since the last pass; any pass while a menu is open, or
                // one longer than 2000 ms, goes to pausedTime so the level does not jump ahead
                // after a long stall.
                int delta = (int) (System.currentTimeMillis() - startTime - elapsedTime);
                elapsedTime += delta;
                if (!inMenu && delta <= 2000) {
                    gameTime += delta;
                } else {
                    pausedTime += delta;
                }

                switch (mode) {
                    case 1: {
                        PopupMenu current = menu;
                        int key = pendingKey;
                        // Cheat entry on menu id 7: each key must equal the next CODE entry, a
                        // wrong key restarts at 0, and more than 2000 ms of gameTime since the
                        // last match also restarts. Frames with no key are skipped, so waiting
                        // alone does not reset it; with a four-key CODE, four matching keys unlock
                        // it.
                        if (current.getId() == 7 && !this.cheatUnlocked && key != 2147483642) {
                            if (gameTime - this.cheatTime > 2000) {
                                this.cheatIndex = 0;
                            }

                            if (key == CheatSequence.CODE[this.cheatIndex]) {
                                ++this.cheatIndex;
                                this.cheatTime = gameTime;
                                if (this.cheatIndex == CheatSequence.CODE.length) {
                                    this.cheatUnlocked = true;
                                }
                            } else {
                                this.cheatIndex = 0;
                            }
                        }

                        // Keys as mapped by mapKey: -7 closes with tag 0, -6 or 5 closes with tag
                        // 1, 2 and 8 move the selection up and down, and 4 and 6 flip the sound
                        // line in menu id 10.
                        switch (key) {
                            case -7:
                                current.setTag(0);
                                current.hide(elapsedTime);
                                resetInput();
                                break;
                            case -6:
                            case 53:
                                current.setTag(1);
                                current.hide(elapsedTime);
                                resetInput();
                                break;
                            case 50:
                                current.toggleOption();
                                current.scrollBy(false);
                                break;
                            case 52:
                            case 54:
                                if (current.getId() == 10 && current.getSelectedItemId() == 28) {
                                    Settings.setEnabled(!Settings.isEnabled());
                                    if (Settings.isEnabled()) {
                                        // Menu sound is not started during a level.
                                        if (state[0] != 12) {
                                            Settings.playSound((byte) 0);
                                        }
                                    } else {
                                        Settings.stopSound();
                                    }

                                    // The line is rebuilt from text 28 and text 44 or 45 by the
                                    // new setting, so the label follows the toggle.
                                    current.setSelectedLine((new StringBuffer()).append(Text.get(28)).append(" <").append(Text.get(Settings.isEnabled() ? 44 : 45)).append(">").toString());
                                }
                                break;
                            case 56:
                                current.toggleOption();
                                current.scrollBy(true);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2:
                        // In scene state 6, key -7 opens the in-game menu; the level can also ask
                        // for it through its quit flag, which is cleared here so the menu opens
                        // once.
                        if (pendingKey == -7 && scene.getState() == 6) {
                            showMainMenu();
                            scene.setQuitRequested(false);
                            break;
                        }

                        if (scene.isQuitRequested()) {
                            showMainMenu();
                            scene.setQuitRequested(false);
                            break;
                        }

                        // Keys are forwarded every frame, the no-key value included.
                        scene.setKeys(pendingKey, releasedKey);
                        break;
                    default:
                        break;
                }

                switch (mode) {
                    case 1: {
                        PopupMenu current = menu;
                        int touchX = pointerX;
                        int touchY = pointerY;
                        // Soft buttons and arrows share one strip: the left button confirms with
                        // tag 1, the right one backs out with tag 0, the arrows scroll. Edges
                        // count as inside.
                        if (touchX != -1 && touchY != -1) {
                            if (touchY >= current.getSoftButtonAreaY() && touchY <= current.getSoftButtonAreaY() + current.getSoftButtonAreaHeight()) {
                                if (touchX >= current.getSoftButtonAreaX() && touchX <= current.getSoftButtonAreaX() + current.getSoftButtonAreaWidth()) {
                                    current.setTag(1);
                                    current.hide(elapsedTime);
                                    resetInput();
                                } else if (touchX >= current.getSoftButtonRightAreaX() && touchX <= current.getSoftButtonRightAreaX() + current.getSoftButtonRightAreaWidth()) {
                                    current.setTag(0);
                                    current.hide(elapsedTime);
                                    resetInput();
                                } else if (touchX >= current.getArrowAreaX() && touchX <= current.getArrowAreaX() + current.getArrowAreaWidth()) {
                                    current.scrollBy(false);
                                } else if (touchX >= current.getArrowRightAreaX() && touchX <= current.getArrowRightAreaX() + current.getArrowAreaWidth()) {
                                    current.scrollBy(true);
                                }
                            }

                            // A tap in the list: menu id 10 toggles sound at once; other menus
                            // select the row under the finger, e.g. start 100, item height 30, y
                            // 165 gives row (165-100)/30 = 2, and start the confirm timer.
                            if (touchX >= current.getTrackAreaX() && touchX <= current.getTrackAreaX() + current.getTrackAreaWidth() && touchY >= current.getMenuStartY() && touchY <= current.getMenuEndY()) {
                                if (current.getId() == 10) {
                                    Settings.setEnabled(!Settings.isEnabled());
                                    if (Settings.isEnabled()) {
                                        if (state[0] != 12) {
                                            Settings.playSound((byte) 0);
                                        }
                                    } else {
                                        Settings.stopSound();
                                    }

                                    current.setSelectedLine((new StringBuffer()).append(Text.get(28)).append(" <").append(Text.get(Settings.isEnabled() ? 44 : 45)).append(">").toString());
                                } else {
                                    current.selectItem((touchY - current.getMenuStartY()) / current.getItemHeight());
                                    touchTime = elapsedTime;
                                }
                            }
                        }

                        // a tapped item is confirmed shortly after the tap
                        if (touchTime != -1 && elapsedTime - touchTime > 200) {
                            // The delay is measured in elapsedTime because gameTime stands still
                            // while a menu is open.
                            current.setTag(1);
                            current.hide(elapsedTime);
                            resetInput();
                            touchTime = -1;
                        }
                        break;
                    }
                    case 2:
                        // Pointer events go to the level every frame, with -1 for events that did
                        // not happen.
                        scene.setPointer(pointerX, pointerY, releasedX, releasedY, draggedX, draggedY);
                        break;
                    default:
                        break;
                }

                // Menus animate open and closed: input is enabled only once opening finishes, and
                // the close is handled once closing finishes.
                if (menu != null) {
                    menu.update(elapsedTime);
                    if (menu.isOpened() && mode == -1) {
                        resetInput();
                        mode = 1;
                    } else if (menu.isClosed()) {
                        // The closed menu is detached and mode and pause state restored before
                        // dispatch, so a handler below can open another menu or change state.
                        PopupMenu closed = menu;
                        menu = null;
                        resetInput();
                        mode = savedMode;
                        inMenu = savedPaused;
                        // Menu id 0 is the cover sound question: option 0 turns sound on, any
                        // other option turns it off.
                        if (closed.getTag() == 1 && closed.getId() == 0) {
                            Settings.setEnabled(closed.getSelectedOption() == 0);
                            if (!Settings.isEnabled()) {
                                Settings.stopSound();
                            }
                        } else {
                            // Other closes are dispatched by main state, 8 for the main menu and
                            // 12 for a level, and then by menu id; tag 1 means confirmed and tag 0
                            // backed out.
                            switch (state[0]) {
                                case 8:
                                    switch (closed.getId()) {
                                        case 2:
                                            if (closed.getTag() == 1) {
                                                switch (closed.getSelectedItemId()) {
                                                    // Item 1 asks for the mode in menu 4 (items 12 and
                                                    // 13); item 5 asks for the score table in menu 18.
                                                    case 1: {
                                                        int[] ids = new int[]{12, 13};
                                                        String[] labels = new String[]{Text.get(12), Text.get(13)};
                                                        showOptions(4, Text.get(11), ids, labels);
                                                        break;
                                                    }
                                                    case 2:
                                                        this.startScene((byte) 1);
                                                        break;
                                                    case 4:
                                                        showMenu(2, 7, Text.get(4), Text.get(54));
                                                        break;
                                                    case 5: {
                                                        int[] ids = new int[]{12, 13};
                                                        String[] labels = new String[]{Text.get(12), Text.get(13)};
                                                        showOptions(18, Text.get(5), ids, labels);
                                                        break;
                                                    }
                                                    case 6: {
                                                        int[] ids = new int[]{28};
                                                        String[] labels = new String[]{(new StringBuffer()).append(Text.get(28)).append(" <").append(Text.get(Settings.isEnabled() ? 44 : 45)).append(">").toString()};
                                                        showOptions(10, Text.get(6), ids, labels);
                                                        break;
                                                    }
                                                    case 7:
                                                        showMenu(2, 8, Text.get(7), (new StringBuffer()).append(Text.get(52)).append(midlet.getAppProperty("MIDlet-Version")).toString());
                                                        break;
                                                    case 8:
                                                        Settings.stopSound();
                                                        showMenu(1, 9, Text.get(8), Text.get(26));
                                                        break;
                                                    case 65:
                                                        // platformRequest hands the URL to the device; an
                                                        // exception is ignored and the main menu reopens
                                                        // either way.
                                                        try {
                                                            midlet.platformRequest(moreGamesUrl);
                                                        } catch (Exception e) {
                                                            e.getMessage();
                                                        }

                                                        menu = this.gameMenu;
                                                        menu.resetScroll();
                                                        activateMenu();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else if (closed.getTag() == 0) {
                                                // Backing out of the main menu asks whether to exit,
                                                // in menu 9.
                                                Settings.stopSound();
                                                showMenu(1, 9, Text.get(8), Text.get(26));
                                            }
                                            break;
                                        case 4:
                                            if (closed.getTag() == 1) {
                                                switch (closed.getSelectedItemId()) {
                                                    case 12:
                                                        // With a saved level, starting over first asks in
                                                        // menu 6, whose yes clears the saved level and
                                                        // score.
                                                        if (savedLevel > 0) {
                                                            showMenu(1, 6, Text.get(1), Text.get(10));
                                                            break;
                                                        }

                                                        this.startScene((byte) 1);
                                                        break;
                                                    case 13:
                                                        this.startScene((byte) 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }

                                            // Backing out of the mode choice returns to the main
                                            // menu.
                                            menu = this.gameMenu;
                                            menu.resetScroll();
                                            activateMenu();
                                            break;
                                        case 6:
                                            if (closed.getTag() == 1 && closed.getSelectedOption() == 0) {
                                                // Saved progress is cleared and written to the store
                                                // before the new campaign starts.
                                                savedLevel = 0;
                                                score = 0;
                                                saveSettings((byte) 1);
                                                this.startScene((byte) 1);
                                                break;
                                            }

                                            menu = this.gameMenu;
                                            menu.resetScroll();
                                            activateMenu();
                                            break;
                                        case 7:
                                        case 8:
                                        case 10:
                                        case 20:
                                            menu = this.gameMenu;
                                            menu.resetScroll();
                                            activateMenu();
                                            break;
                                        case 9:
                                            if (closed.getTag() == 1 && closed.getSelectedOption() == 0) {
                                                // Yes in menu 9 ends the loop; run then saves and
                                                // exits.
                                                running = false;
                                                break;
                                            }

                                            menu = this.gameMenu;
                                            menu.resetScroll();
                                            // Sound stopped when the exit question opened, so it
                                            // restarts on return.
                                            if (Settings.isEnabled() && state[0] != 12) {
                                                Settings.playSound((byte) 0);
                                            }
                                            activateMenu();
                                            break;
                                        case 18:
                                            // Tag 1 shows the chosen table, campaignScores for 12
                                            // and endlessScores for 13, as ten numbered lines in
                                            // menu 20, which returns to the main menu when closed;
                                            // tag 0 goes back at once.
                                            if (closed.getTag() == 1) {
                                                int selected = closed.getSelectedItemId();
                                                int[] scores = null;
                                                if (selected == 12) {
                                                    scores = campaignScores;
                                                } else if (selected == 13) {
                                                    scores = endlessScores;
                                                }

                                                String[] places = new String[10];
                                                String[] values = new String[10];
                                                for (int i = 0; i < 10; ++i) {
                                                    places[i] = (new StringBuffer()).append(String.valueOf(i + 1)).append(".").toString();
                                                    values[i] = String.valueOf(scores[i]);
                                                }

                                                String title = Text.get(5);
                                                menu = new PopupMenu(20);
                                                menu.setLabel(title);
                                                menu.setLines(places, values);
                                            } else {
                                                menu = this.gameMenu;
                                                menu.resetScroll();
                                            }
                                            activateMenu();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 12:
                                    // During a level menus 7 and 10 return to the in-game menu;
                                    // item 3 restarts the level once its menu has closed.
                                    switch (closed.getId()) {
                                        case 7:
                                        case 10:
                                            showMainMenu();
                                            break;
                                        case 12:
                                            if (closed.getTag() == 1) {
                                                switch (closed.getSelectedItemId()) {
                                                    case 3:
                                                        scene.reset();
                                                        break;
                                                    case 4:
                                                        showMenu(2, 7, Text.get(4), Text.get(54));
                                                        break;
                                                    case 6: {
                                                        int[] ids = new int[]{28};
                                                        String[] labels = new String[]{(new StringBuffer()).append(Text.get(28)).append(" <").append(Text.get(Settings.isEnabled() ? 44 : 45)).append(">").toString()};
                                                        showOptions(10, Text.get(6), ids, labels);
                                                        break;
                                                    }
                                                    case 27:
                                                        showMenu(1, 14, Text.get(8), Text.get(26));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        case 14:
                                            // Yes in menu 14 saves progress and leaves the level
                                            // through the loading screen, which releases it; no
                                            // returns to the in-game menu.
                                            if (closed.getTag() == 1 && closed.getSelectedOption() == 0) {
                                                saveSettings((byte) 1);
                                                this.restoreState(18, false, true);
                                                break;
                                            }

                                            showMainMenu();
                                            break;
                                        case 16:
                                            if (closed.getTag() == 1) {
                                                // The dialog answer reaches the level as a soft-key
                                                // press with no release.
                                                scene.setKeys(-6, 2147483642);
                                                break;
                                            }

                                            if (closed.getTag() == 0) {
                                                scene.setKeys(-7, 2147483642);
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
                    }
                }

                // Per-state work: 0 starts the splash, 2 steps through splash images, 4 loads, 6
                // waits for the cover question, 12 runs the level, 16 waits out a short delay.
                switch (state[0]) {
                    case 0:
                        this.changeState(2);
                        break;
                    case 2:
                        // The first splash frame loads the menu fonts and the texts, which the
                        // loading screen needs; state[1] then counts splash images.
                        if (state[1] == 0) {
                            Painter.unload("game_intr.obj");
                            FontData fontData;
                            Painter.cache(fontData = Painter.loadSprite("font_ru.obj", "font_rus.png"));
                            fontMenu = new DigitFont();
                            fontMenu.init(fontData, (char) 1073, (byte) 0, (byte) 0, false, false);
                            Painter.cache(fontData = Painter.loadSprite("font_ru.obj", "font_rus_akt.png"));
                            fontMenuActive = new DigitFont();
                            fontMenuActive.init(fontData, (char) 1073, (byte) 0, (byte) 0, false, false);
                            Text.load(midlet);
                            state[1]++;
                        } else if (gameTime - stateTimes[0] > 1500) {
                            if (state[1] < imageNames.length) {
                                image = null;
                                image = Painter.loadImage(imageNames[state[1]++]);
                                stateTimes[0] = gameTime;
                            } else {
                                this.restoreState(18, false, true);
                            }
                        }
                        break;
                    case 4:
                        // At 100 percent the screen stays 300 ms, then state[1..4] are restored
                        // and the target entered; nextState must be read before the copy
                        // overwrites state[1].
                        if (state[2] >= 100) {
                            if (gameTime - stateTimes[0] > 300) {
                                int nextState = state[1];
                                System.arraycopy(savedState, 0, state, 1, savedState.length);
                                this.changeState(nextState);
                            }
                        } else {
                            state[2] = this.loadProgress(state[1], state[2]);
                        }
                        break;
                    case 6:
                        if (menu == null) {
                            this.changeState(8);
                        }
                        break;
                    case 12:
                        // The level updates only while no menu pauses it; a true result means the
                        // level has ended, and the game returns through loading to the main menu.
                        if (!inMenu && scene.update(gameTime, lastPaintTime)) {
                            enterState(57);
                            scene.setState((byte) 0);
                            this.restoreState(18, false, true);
                        }
                        break;
                    case 16:
                        // Key 5 skips the wait by backdating the timer.
                        if (pendingKey == 53) {
                            stateTimes[0] = gameTime - 300;
                        }

                        if (gameTime - stateTimes[0] >= 300) {
                            int nextState = state[1];
                            System.arraycopy(savedState, 0, state, 1, savedState.length);
                            this.changeState(nextState);
                        }
                        break;
                    default:
                        break;
                }

                // Input is consumed once per frame; events that arrive during the wait below are
                // kept for the next pass.
                releasedKey = 2147483642;
                pendingKey = 2147483642;
                draggedY = -1;
                draggedX = -1;
                releasedY = -1;
                releasedX = -1;
                pointerY = -1;
                pointerX = -1;
                frameDone = false;
            }

            // repaint runs outside the lock so the synchronized paint can run; the loop then waits
            // until paint has set frameDone, checking every 50 ms.
            this.repaint();
            synchronized (this) {
                try {
                    while (!frameDone) {
                        this.wait(50L);
                    }
                    // a frame lasts at least 40 ms, as painting takes on the phone
                    this.wait(40L);
                } catch (Exception e) {
                    // An interrupt ends the loop.
                    running = false;
                }
            }
        }

        // Shutdown: the options store is saved, shared resources released, then the MIDlet reports
        // itself destroyed.
        saveSettings((byte) 0);
        Animation.release();
        PopupMenu.unload();
        midlet.notifyDestroyed();
    }

    // 2147483642 marks "no key"
    private static final void resetInput() {
        // mode -1 blocks input until a state or an opened menu sets it again.
        mode = -1;
        releasedKey = 2147483642;
        pendingKey = 2147483642;
    }

    /**
     * Key callbacks only store the mapped code for the next pass; a second press within the same
     * frame replaces the first.
     */
    protected final synchronized void keyPressed(int keyCode) {
        pendingKey = this.mapKey(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        releasedKey = this.mapKey(keyCode);
    }

    /**
     * Pointer callbacks likewise keep only the last position of each kind per frame.
     */
    protected final synchronized void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected final synchronized void pointerReleased(int x, int y) {
        releasedX = x;
        releasedY = y;
    }

    protected final synchronized void pointerDragged(int x, int y) {
        draggedX = x;
        draggedY = y;
    }

    /**
     * Draws at most once per update, since frameDone skips repeated paint calls, but notifyAll
     * always runs so the waiting loop wakes.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!frameDone) {
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 240, 320);
            switch (state[0]) {
                case 2:
                    clearScreen(graphics, false);
                    // >> binds after the subtraction, so a 200-wide image gives x = (240-200)>>1 =
                    // 20; anchor 20 is TOP | LEFT.
                    graphics.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
                    break;
                case 4: {
                    // loading screen
                    clearScreen(graphics, true);
                    Painter.flush();
                    String text = Text.get(22);
                    // Text 22 is centred with the menu font, which the first splash frame loads
                    // before any loading starts.
                    int x = (240 - fontMenu.stringWidth(text)) / 2;
                    int y = (320 - fontMenu.getHeight()) / 2;
                    fontMenu.drawString(graphics, x, y, text);
                    break;
                }
                case 6:
                    graphics.drawImage(image, 0, 0, 0);
                    break;
                case 8:
                    graphics.drawImage(image, 0, 0, 0);
                    break;
                case 12:
                    scene.paint(graphics);
                    break;
                default:
                    break;
            }

            // Menus draw over every state.
            if (menu != null) {
                menu.paint(graphics, elapsedTime);
            }

            frameDone = true;
            // Recorded as the time of the last drawn frame for scene.update.
            lastPaintTime = gameTime;
        }

        this.notifyAll();
    }

    // Maps device keys and game actions to digit key codes.
    private final int mapKey(int keyCode) {
        // Digit keys 48 to 57, # and *, and codes -6 and -7 pass through; -11 becomes -7. Other
        // keys become game actions: UP to 2, LEFT to 4, RIGHT to 6, DOWN to 8, FIRE to 5. Any
        // other action code is returned as is, and if getGameAction throws, the raw code is
        // returned.
        if (keyCode < 48 || keyCode > 57) {
            if (keyCode == 35) {
                return 35;
            }

            if (keyCode == 42) {
                return 42;
            }

            if (keyCode == -6) {
                return -6;
            }

            if (keyCode == -7) {
                return -7;
            }

            if (keyCode == -11) {
                return -7;
            }

            try {
                switch (keyCode = this.getGameAction(keyCode)) {
                    case 1:
                        keyCode = 50;
                        break;
                    case 2:
                        keyCode = 52;
                        break;
                    case 5:
                        keyCode = 54;
                        break;
                    case 6:
                        keyCode = 56;
                        break;
                    case 7:
                    default:
                        return keyCode;
                    case 8:
                        keyCode = 53;
                }
            } catch (Throwable e) {
                return keyCode;
            }

            return keyCode;
        } else {
            return keyCode;
        }
    }

    /**
     * Runs on hide: pauses the clock as a menu would and stops sound; wasHidden false arms
     * resumeGame.
     */
    static final void pauseGame() {
        inMenu = true;
        wasHidden = false;
        Settings.stopSound();
    }

    static final void resumeGame() {
        // Does its work once per hide. With no menu open the clock restarts; in a level with no
        // menu the in-game menu opens so play does not resume at once; outside a level the menu
        // sound restarts.
        if (inMenu && !wasHidden) {
            if (menu == null) {
                inMenu = false;
            }

            wasHidden = true;
            if (state[0] == 12 && menu == null) {
                showMainMenu();
            }

            if (Settings.isEnabled() && state[0] != 12) {
                Settings.playSound((byte) 0);
            }

        }
    }

    /**
     * The system calls these when the canvas is shown or hidden; being synchronized, they never
     * run in the middle of a frame update.
     */
    protected final synchronized void showNotify() {
        resumeGame();
    }

    protected final synchronized void hideNotify() {
        pauseGame();
    }

    /**
     * Ends the loop after the current pass; the shutdown steps after the loop still run.
     */
    static final void stopGame() {
        running = false;
    }

    static final boolean isRunning() {
        return running;
    }

    /**
     * Reads the first record of store options (0) or game (1). The store is opened only if it is
     * listed, so it is never created here. Only type 1 parses data, in the order saveSettings
     * writes: level byte, score, ten campaign ints, ten endless ints. On failure the fields keep
     * their values; a short record keeps those read before the end.
     */
    private static final void loadSettings(byte type) {
        String storeName = null;
        if (type == 0) {
            storeName = "options";
        }

        if (type == 1) {
            storeName = "game";
        }

        RecordStore store = null;
        String[] names = null;
        RecordEnumeration enumeration = null;
        byte[] data = null;

        try {
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (storeName.equals(names[i])) {
                        store = RecordStore.openRecordStore(storeName, false);
                    }
                }
            }

            // saveSettings leaves at most one record, so the first enumerated record is the saved
            // one.
            if (store != null && store.getNumRecords() > 0) {
                enumeration = store.enumerateRecords(null, null, false);
                data = enumeration.nextRecord();
            }
        } catch (RecordStoreException e) {
            (new StringBuffer("Unable to open record store: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        }

        try {
            if (data != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                if (type == 1) {
                    savedLevel = input.readByte();
                    score = input.readInt();

                    int i;
                    for (i = 0; i < campaignScores.length; ++i) {
                        campaignScores[i] = input.readInt();
                    }

                    for (i = 0; i < endlessScores.length; ++i) {
                        endlessScores[i] = input.readInt();
                    }
                }
            }
        } catch (IOException e) {
            (new StringBuffer("Unable to read data: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    (new StringBuffer("Unable to close record store: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
                }
            }

        }

    }

    /**
     * Deletes any existing store and writes one fresh record, so a store holds at most one. Type 1
     * writes 1 + 4 + 10*4 + 10*4 = 85 bytes; type 0 writes no fields, so its record is empty.
     * Exceptions are caught at each step; if the store cannot be opened, addRecord fails and the
     * generic catch absorbs it.
     */
    static final void saveSettings(byte type) {
        String storeName = null;
        if (type == 0) {
            storeName = "options";
        }

        if (type == 1) {
            storeName = "game";
        }

        try {
            String[] names;
            if ((names = RecordStore.listRecordStores()) != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (storeName.equals(names[i])) {
                        RecordStore.deleteRecordStore(storeName);
                    }
                }
            }
        } catch (RecordStoreException e) {
            (new StringBuffer("Unable to delete record store: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            (new StringBuffer("Unable to create record store: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        }

        byte[] data = new String("test str").getBytes();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            if (type == 1) {
                output.writeByte(savedLevel);
                output.writeInt(score);

                int i;
                for (i = 0; i < campaignScores.length; ++i) {
                    output.writeInt(campaignScores[i]);
                }

                for (i = 0; i < endlessScores.length; ++i) {
                    output.writeInt(endlessScores[i]);
                }
            }

            data = bytes.toByteArray();
        } catch (IOException e) {
            (new StringBuffer("Unable to write data: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        }

        try {
            if (data != null) {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            (new StringBuffer("Unable to add record: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        } catch (Exception e) {
            (new StringBuffer("Unable to add record: unknow exception - ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    (new StringBuffer("Unable to close record store: ")).append(e.toString()).append(" - ").append(e.getMessage()).toString();
                }
            }

        }

    }

    /**
     * Fills the 240 by 320 screen black when black is true, otherwise white (16777215 is
     * 0xFFFFFF).
     */
    private static final void clearScreen(Graphics graphics, boolean black) {
        if (black) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }

        graphics.fillRect(0, 0, 240, 320);
    }
}
