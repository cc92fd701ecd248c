/*
 * Runs the game's screens as a scene state machine keyed by the static sceneId, and routes each
 * input, update and paint call to that scene's ListMenu, GameScreen, title, high-score or extra
 * scene. Scene changes are deferred: switchScene parks sceneId at 17 with pendingScene, and the
 * next update calls enterScene to build what the new scene needs before it becomes current.
 * Startup loads resources in scene 0 over six ticks, then passes through the sound prompt (11) and
 * story (10) scenes, builds five menus in scene 1 and lands in menu scene 3. Progress and settings
 * are kept as fixed-order int streams under the "cartdata" and "cartopt" records. The static
 * loadingOverlay and suppressInput flags gate input and painting while showLoading forces progress
 * repaints in the middle of long builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWedding extends GameApp {

    /**
     * Scene that the next update enters while sceneId is 17; switchScene is the only method that
     * sets it.
     */
    public static int pendingScene;
    /**
     * Set by showLoading; while true, handleInput drops keys and paint draws only the progress
     * screen. Every update that gets past the transition and the 5 ms gate clears it at its end.
     */
    public static boolean loadingOverlay = false;
    /**
     * Set when the menu moves to the two-button rows screen (menu 4); update clears it on the
     * first later tick where the menu index did not change, so keys arriving during that switch
     * are dropped.
     */
    public static boolean suppressInput = false;
    public static int loadingPercent = 0;
    /**
     * Current scene, -1 until setState(2) starts loading. Values used here: 0 resource loading, 1
     * menu building, 2 gameplay, 3 menus, 4 and 5 activeMenu screens, 6 high scores, 8 extra
     * scene, 9 title, 10 story, 11 sound prompt, 12 gameplay dialogs, 13 options, 16 language
     * list, 17 pending transition; 15 is only a request that enterScene turns into 2.
     */
    public static int sceneId = -1;
    public static BitmapFont fontSmall;
    public static BitmapFont fontYellow;
    public static BitmapFont fontLarge;
    public boolean redrawNeeded = false;
    public HighScores highScores;
    public int chosenMode;
    /**
     * One row per level and three columns: columns 0 and 1 hold the stored value for each mode and
     * column 2 is rebuilt as their sum. A sum of 4 or more on level n raises maxProgress to at
     * least n+1, enabling the next entry in the level menu.
     */
    public int[][] scoreTable = new int[5][3];
    /**
     * Highest level index that the level menu leaves enabled; buildScreens and loadScores can only
     * raise it, and only resetProgress lowers it.
     */
    public int maxProgress = 0;
    /**
     * 0 until the message in menu 1 is confirmed, then 1; saved with the scores and required
     * before the option screen shows the control item.
     */
    public int welcomeDone = 0;
    /**
     * Per-level values; the entry for the selected level fills the player's row in the ranking
     * list.
     */
    public int[] bestScores = new int[7];
    public boolean musicEnabled = false;
    public boolean vibrateOn = false;
    /**
     * Selection index of the two-choice control item; resetProgress restores 1.
     */
    public int controlMode = 1;
    public Sprite2 bannerSprite;
    public int animTime;
    /**
     * Rebuild flags for buildOptionScreens and buildDialogScreens, which return at once while
     * their flag is false. A change made on one of the two screens marks the other dirty so it is
     * rebuilt with the new value.
     */
    public boolean optionsDirty = true;
    public boolean dialogDirty = true;
    /**
     * Milliseconds gathered across update calls; a game step runs only once at least 5 ms have
     * built up.
     */
    public int frameAccum = 0;
    public int scoreAccum = 0;
    public int tickCount = 0;
    /**
     * Resource id of the track last started, or -1; playSceneMusic restarts playback only when the
     * wanted id differs.
     */
    public int currentMusic = -1;
    /**
     * Index 0 to 4 into the gameplay track list in playSceneMusic; persisted with the options.
     */
    public int musicTrack = 0;
    public int challengeTextId;
    /**
     * Each row pairs two frame-set ids for one menu icon; icon builders append the first id of row
     * 17 as a third set to every icon.
     */
    private static final int[][] imageIdTable = new int[][] { {196692, 196694}, {196698, 196700},
            {196701, 196703}, {196704, 196706}, {196707, 196709}, {196713, 196715}, {196716, 196718},
            {196737, 196739}, {196740, 196741}, {196725, 196727}, {196728, 196730}, {196731, 196733},
            {196734, 196736}, {196742, 196744}, {196745, 196747}, {196748, 196750}, {196751, 196752},
            {196710, 196712}};

    /**
     * Index into dialogScreens shown in scene 12: 0 the main list, 1 the confirm popup opened by
     * command 13, 2 the popup shown after the cheat sequence, 3 the popup opened by item action
     * 107.
     */
    private int activeScreen = 0;

    /**
     * Scene that was current when switchScene was last called; enterScene(3) frees intro data when
     * it is 1, and the title scene uses it to pick its exit.
     */
    private int previousScene = sceneId;
    private ListMenu[] menuScreens;
    /**
     * Which entry of menuScreens scene 3 shows; -1 until the first entry into scene 3 sets it to
     * 0.
     */
    private int menuIndex = -1;
    private ListMenu activeMenu;
    private ListMenu[] dialogScreens;
    private ListMenu[] optionScreens;
    private int optionIndex = 0;
    private ListMenu languageMenu;
    private String[] selectLabels;
    /**
     * Level chosen from the level menu; while it is below 0, initLayout stops before building the
     * ranking rows that index scoreTable with it.
     */
    private int selectedIndex = -1;
    /**
     * 0 for the top list built by buildHelpMenu, otherwise the subpage number that an item's
     * action chose.
     */
    private int helpTopic = 0;
    /**
     * Step counter shared by scene 0 (steps 0 to 5, done at 6) and scene 1 (menus 0 to 4, done at
     * 5); enterScene resets it to 0 and paint turns it into the loading bar percentage.
     */
    private int loadStep = -1;
    private int screenHeight;
    private int screenWidth;
    private GameScreen gameScene;
    private boolean hasMultipleLanguages = false;
    /**
     * True when several languages exist but none is stored or configured; startup then goes
     * through the language list with its own softkey labels instead of the normal command set.
     */
    private boolean useFallback = false;
    /**
     * Stored language index, or -1 when none has been chosen.
     */
    private int savedLanguage = -1;
    /**
     * Level passed to both the music and the sound volume; applySoundMode turns music on only for
     * values above 0.
     */
    private int soundMode = 3;
    private TrialNag titleScene;
    private boolean hasSave = false;
    private boolean introSkipped = false;
    private boolean hasExtraScene = false;
    /**
     * Milliseconds spent in scene 10: below 4000 shows the splash image, the story holds it at
     * 4001 while it runs, and above 8000 the scene ends.
     */
    private int animTimer = 0;
    private String[] endingLines;

    // Intro story data
    private Image[] images;
    /**
     * Four animations; story phase storyIndex plays frames[storyIndex / 4] when storyIndex % 4 is
     * 2.
     */
    private Sprite2[] frames;
    private String[] storyLines;
    /**
     * Milliseconds since storyIndex last changed; sets each story phase's timeout and the height
     * of the fade bars.
     */
    private int frameTime;
    private ListMenu storyScreen;
    /**
     * Story phase: -1 before the first text, then 0 to 17 in cycles of four (text, fade,
     * animation, fade), and 18 once the story is over.
     */
    private int storyIndex;
    /**
     * Used by paintProgress outside scenes 0, 1 and 16, with its step picked in proportion to the
     * percentage.
     */
    private Sprite2 progressSprite;

    private String[] centeredLines;
    private String footerText;

    // Level select data
    private Sprite2 barSprite;
    /**
     * Animation holding segmentWidth steps per level; updateLevelRow loops it inside the selected
     * level's range.
     */
    private Sprite2 trackSprite;
    /**
     * Step chosen from the selected level's column-2 sum.
     */
    private Sprite2 markerSprite;
    private int segmentCount;
    private int segmentWidth;
    private int lastIndex;
    private int currentIndex;
    private int rangeStart;
    private int rangeEnd;
    private String headerPrefix;
    private String headerText;
    private String[] levelNames;

    private String prompt;
    private Sprite2 panelSprite;
    private Sprite2 buttonSprite;
    private Sprite2 romanSprite;
    /**
     * Percentages of panelWidth giving the x positions where computeLayout places panelSprite
     * copies, left ones at y 0 and right ones at rowY.
     */
    private static final int[] leftColumns   = new int[]{14, 86};
    private static final int[] rightColumns  = new int[]{14, 86, 35, 65};
    private int panelX;
    private int panelTop;
    private int panelWidth;
    private int textY;
    private int textWidth;
    private int[] leftColumnX;
    private int[] rightColumnX;
    private int rowY;
    private int leftButtonX;
    private int rightButtonX;
    private int buttonY;
    private int buttonWidth;
    private int leftTextX;
    private int rightTextX;
    private int labelY;
    private int labelOffsetX;
    private int labelX2;
    private int labelBaseY;
    /**
     * Horizontal pan factor from advanceScrollTimer, between -4500 and +4500; paintCenteredText
     * divides it by 9000 so an overlong string pans half its overflow to each side.
     */
    private int scrollShift;
    private int scrollClock;

    // Menu list
    private String statusText;
    /**
     * Eight sprites: entries 0 to 4 are row icons picked through rowOrder, 5 is drawn behind every
     * row, 6 is the small tally icon and 7 holds the scroll arrows.
     */
    private Sprite2[] menuIcons;
    private String[] rowLabels;
    /**
     * Five entries, one per displayed row, naming the icon for that row; the value 4 marks the
     * player's own row.
     */
    private int[] rowOrder;
    /**
     * Numbers indexed through rowOrder and printed only when the first entry is above 100;
     * otherwise tally icons are drawn.
     */
    private int[] rowValues;
    public int menuWidth;
    public int menuHeight;
    /**
     * Pixel offset of the row list; scrollFrac keeps the same offset with 8 fractional bits and
     * scrollVel the signed speed.
     */
    private int scrollPos;
    private int scrollMax;
    private int rowHeight;
    private int scrollVel;
    private int scrollFrac;
    /**
     * Offset that centres the player's row; scrollState 1 glides towards it.
     */
    private int scrollTarget;
    private int selectedMode;
    /**
     * 0 waits 700 ms, 1 glides to scrollTarget, 2 hands control to the held up/down keys.
     */
    private int scrollState;
    private int scrollTimer;
    private boolean scrollable;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Makes the ending text start music only once.
     */
    private boolean endingShown = false;

    // Cheat system
    public boolean cheatUnlocked = false;
    /**
     * Position reached in cheatCode; any other key press in scene 12 resets it.
     */
    public int cheatIndex = 0;
    /**
     * Digit sequence typed in scene 12, compared with GameEngine.getKeyDigit of each press.
     */
    public static final int[] cheatCode = new int[] { 2, 2, 8, 8, 3, 7, 9 };

    public final ListMenu createRenderer() {
        return new ListMenu();
    }
    /**
     * keyAction 3 marks a command, for which the digit action is 0 and keyCode holds the command
     * value; otherwise the key is mapped to a digit character. The key then goes to the handler of
     * the current scene; scene 17 has no branch, so keys arriving during a transition are dropped.
     */
    public final void handleInput(int keyCode, int keyAction) {
        if (DCWedding.loadingOverlay || DCWedding.suppressInput) return;
        int action = keyAction == 3 ? 0 : GameEngine.getKeyChar(keyCode);
        if (DCWedding.sceneId == 3) {
            // The level menu receives up and down swapped before the ListMenu sees them.
            if (this.menuIndex == 2) {
                switch(action) {
                    case Canvas.KEY_NUM8: {
                        keyCode = Canvas.KEY_NUM2;
                        break;
                    }
                    case Canvas.KEY_NUM2: {
                        keyCode = Canvas.KEY_NUM8;
                    }
                }
            } else if (this.menuIndex == 4) {
                this.handleKeyHeld(keyAction, action);
                switch(action) {
                    case Canvas.KEY_NUM2: 
                    case Canvas.KEY_NUM8: {
                        keyCode = Canvas.KEY_NUM0;
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        keyCode = Canvas.KEY_NUM2;
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        keyCode = Canvas.KEY_NUM8;
                    }
                }
            }
            // keyCode is rewritten only for the digits matched above; any other key reaches the
            // menu unchanged.
            this.menuScreens[this.menuIndex].handleKey(keyCode, keyAction);
            return;
        }
        if (DCWedding.sceneId == 4 || DCWedding.sceneId == 5) {
            if (this.activeMenu != null) {
                this.activeMenu.handleKey(keyCode, keyAction);
            }
            return;
        }
        if (DCWedding.sceneId == 2) {
            this.gameScene.handleKey(keyCode, keyAction);
            return;
        }
        if (DCWedding.sceneId == 13) {
            if (this.optionScreens == null) return;
            this.optionScreens[this.optionIndex].handleKey(keyCode, keyAction);
            return;
        }
        if (DCWedding.sceneId == 12) {
            // A press of the expected digit advances the sequence; any other press restarts it
            // without testing that key as the first digit, so with the code starting 2, 2, 8 the
            // keys 2, 2, 2 leave cheatIndex at 0. Release events change nothing.
            int key = GameEngine.getKeyDigit(keyCode);
            if (key == DCWedding.cheatCode[this.cheatIndex] && keyAction == 0) {
                ++this.cheatIndex;
                if (this.cheatIndex == DCWedding.cheatCode.length) {
                    this.cheatUnlocked = true;
                    this.cheatIndex = 0;
                    // The full sequence opens dialog 2; the same key is still forwarded to that
                    // new screen below.
                    this.activeScreen = 2;
                    this.dialogScreens[this.activeScreen].resetScroll();
                }
            } else if (keyAction == 0) {
                this.cheatIndex = 0;
            }
            this.dialogScreens[this.activeScreen].handleKey(keyCode, keyAction);
            return;
        }
        if (DCWedding.sceneId == 16) {
            this.languageMenu.handleKey(keyCode, keyAction);
            // During the first-run language prompt the softkey shows the highlighted entry's own
            // label, taken from the second column of the language table.
            if (this.useFallback) {
                GameEngine.setCommandLabel(0, this.selectLabels[this.languageMenu.selectedIndex]);
            }
            return;
        }
        if (DCWedding.sceneId == 9) {
            this.titleScene.pointerPressed(keyCode, keyAction);
            return;
        }
        if (DCWedding.sceneId == 11) {
            // Command 2 or key 5 asks for sound level 3, but applySoundMode keeps an existing
            // positive level; command 7 sets 0. Both continue to the story scene.
            if (keyAction == 3 && keyCode == 2 || keyAction == 0 && action == Canvas.KEY_NUM5) {
                this.applySoundMode(3, true, false);
                this.switchScene(10);
                return;
            }
            if (keyAction == 3 && keyCode == 7) {
                this.applySoundMode(0, true, false);
                this.switchScene(10);
                return;
            }
            return;
        }
        if (DCWedding.sceneId == 10) {
            if (keyAction == 3 && keyCode == 14 || keyAction == 0 && action == Canvas.KEY_NUM5) {
                // The first press skips the splash by jumping to 4000 so the next update starts
                // the story; a later press jumps to 7999, past the story window, so the next
                // update (dt is at least 5) crosses 8000 and leaves.
                if (this.animTimer < 4000) {
                    this.animTimer = 4000;
                    return;
                }
                this.animTimer = 7999;
                return;
            }
            return;
        }
        if (DCWedding.sceneId == 6) {
            this.highScores.handleKey(keyCode, keyAction);
            return;
        }
        if (this.hasExtraScene && DCWedding.sceneId == 8) {
            ExtraScene.handleKey(keyCode, keyAction);
        }
    }
    /**
     * Reacts to numbered states from GameApp: 2 starts loading at once by entering scene 0
     * directly, 0 and 1 move gameplay into the dialog scene and stop or restart music, and 5 moves
     * to the title scene.
     */
    public final void setState(int n) {
        if (n == 2) {
            this.switchScene(0);
            this.enterScene(0);
        }
        if (n == 0 || n == 1) {
            // switchScene sets sceneId to 17 immediately, so after leaving gameplay none of the
            // cancel branches below match.
            if (DCWedding.sceneId == 2) {
                this.switchScene(12);
            }
            if (n == 0) {
                // Forgetting the current track makes the next playSceneMusic call restart it even
                // if the id is unchanged.
                this.currentMusic = -1;
            } else if (n == 1) {
                this.playSceneMusic();
            }
            if (DCWedding.sceneId == 5 || DCWedding.sceneId == 4) {
                this.activeMenu.cancelAction();
            } else if (DCWedding.sceneId == 3) {
                this.menuScreens[this.menuIndex].cancelAction();
            } else if (DCWedding.sceneId == 6) {
                // Sends release events for both scroll keys so a key held at that moment does not
                // stay held.
                this.highScores.handleKey(Canvas.KEY_NUM8, 1);
                this.highScores.handleKey(Canvas.KEY_NUM2, 1);
            } else if (this.hasExtraScene && DCWedding.sceneId == 8) {
                ExtraScene.handleKey(Canvas.KEY_NUM8, 1);
                ExtraScene.handleKey(Canvas.KEY_NUM2, 1);
            }
        }
        if (n == 5) {
            this.switchScene(9);
        }
    }
    public final String[][] getTextTable() {
        return new String[][] { new String[] { GameEngine.getString(4) } };
    }
    public final String formatScore(int n) {
        return String.valueOf(n);
    }
    /**
     * n is the elapsed time in milliseconds. A pending transition is finished first; otherwise
     * time is gathered until at least 5 ms, clamped to 100 ms, and handed to the current scene,
     * whose returned int[] actions are dispatched to the handle methods.
     */
    public final void update(int n) {
        if (DCWedding.sceneId != 2 || this.gameScene.state != 3) {
            GameApp.skipNextFrameTime();
        }
        // Transitions take a whole call: the pending scene is entered and drawn, and its first
        // time step comes on the next call.
        if (DCWedding.sceneId == 17) {
            this.enterScene(DCWedding.pendingScene);
            this.redrawNeeded = true;
            DCWedding.loadingOverlay = false;
            return;
        }
        this.frameAccum += n;
        if (this.frameAccum < 5) {
            return;
        }
        this.scoreAccum += 0;
        ++this.tickCount;
        if (this.tickCount == 40) {
            this.tickCount /= 2;
            this.scoreAccum /= 2;
        }
        // A stall is clamped so one step never covers more than 100 ms: 180 ms gathered becomes
        // 100.
        int dt = Math.min(100, this.frameAccum);
        this.frameAccum = 0;
        if (DCWedding.sceneId != -1) {
            if (DCWedding.sceneId == 2) {
                // While gameplay is in state 3, a step over 50 ms is split into 50 ms and the rest
                // (at least 5); dt 80 gives 50 then 30, dt 52 gives 50 then 5. The second part
                // runs only if the game is still in state 3.
                if (this.gameScene.state == 3 && dt > 50) {
                    this.gameScene.update(50);
                    if (this.gameScene.state == 3) {
                        this.gameScene.update(Math.max(dt - 50, 5));
                    }
                } else {
                    this.gameScene.update(dt);
                }
                if (this.gameScene.quitRequested) {
                    this.gameScene.quitRequested = false;
                    this.switchScene(12);
                } else if (this.gameScene.state == 6) {
                    DCWedding.showLoading(10);
                    this.buildScreens(2);
                    if (this.optionsDirty) {
                        this.saveOptions();
                    }
                    DCWedding.showLoading(50);
                    DCWedding.showLoading(60);
                    this.menuIndex = 0;
                    this.switchScene(3);
                    this.enterScene(3);
                    DCWedding.showLoading(100);
                    if (DCWedding.sceneId == 3) {
                        this.menuScreens[this.menuIndex].resetScroll();
                    }
                }
            } else if (DCWedding.sceneId == 12) {
                // A non-null result is an int pair from the screen: a first value of 1 means an
                // item's action id, otherwise the second value is a key command.
                int[] result = this.dialogScreens[this.activeScreen].update(dt);
                if (result != null) {
                    this.handleDialog(result);
                }
            } else if (DCWedding.sceneId == 13) {
                int[] result = this.optionScreens[this.optionIndex].update(dt);
                if (result != null) {
                    this.handleOptions(result);
                }
            } else if (DCWedding.sceneId == 0) {
                this.updateLoading();
            } else if (DCWedding.sceneId == 1) {
                // Builds one menu screen per tick so the loading bar can advance; at step 5 all
                // five exist and the menu scene follows.
                if (this.loadStep < 5) {
                    this.buildScreens(this.loadStep);
                    ++this.loadStep;
                } else if (this.loadStep == 5) {
                    this.switchScene(3);
                }
            } else if (DCWedding.sceneId == 3) {
                // menuIdx detects a menu change during this tick, which keeps suppressInput set
                // until a tick passes without one.
                int menuIdx = this.menuIndex;
                int[] result = this.menuScreens[this.menuIndex].update(dt);
                if (result != null) {
                    this.handleMenuAction(result);
                }
                if (this.menuIndex == 2) {
                    this.updateLevelRow(dt);
                }
                if (this.menuIndex == 4) {
                    this.advanceAnim(dt);
                    this.updateScroll(dt);
                }
                if (menuIdx == this.menuIndex) {
                    DCWedding.suppressInput = false;
                }
            } else if (DCWedding.sceneId == 4) {
                int[] result = this.activeMenu.update(dt);
                if (result != null) {
                    this.handleHelpMenu(result);
                }
            } else if (DCWedding.sceneId == 5) {
                int[] result = this.activeMenu.update(dt);
                if (result != null && result[0] == 0 && result[1] == 5) {
                    this.activeMenu = null;
                    this.switchScene(3);
                }
            } else if (DCWedding.sceneId == 16) {
                int[] result = this.languageMenu.update(dt);
                if (result != null) {
                    this.handleLanguageMenu(result);
                }
            } else if (DCWedding.sceneId == 9) {
                // The title scene gets the raw n, not the clamped dt. When it finishes, startup
                // (arriving from loading or the language prompt) continues to the sound prompt;
                // any other arrival returns to the menus.
                if (this.titleScene.update(n) != 0) {
                    if (this.previousScene != 0 && this.previousScene != 16) {
                        this.switchScene(3);
                    } else {
                        this.switchScene(11);
                    }
                }
            } else if (DCWedding.sceneId == 10) {
                this.animTimer += dt;
                // Story text and its screen are built on the first tick of scene 10.
                if (this.storyLines == null) {
                    this.storyLines = new String[5];
                    this.storyLines[0] = GameEngine.getString(68);
                    this.storyLines[1] = GameEngine.getString(69);
                    this.storyLines[2] = GameEngine.getString(70);
                    this.storyLines[3] = GameEngine.getString(71);
                    this.storyLines[4] = GameEngine.getString(72);
                    this.storyScreen = new ListMenu();
                    this.storyScreen.init(1, 1, 3);
                    this.storyScreen.setSize(this.screenWidth, this.screenHeight);
                    this.storyScreen.applyStyle(5);
                    this.frameTime = 0;
                    this.storyIndex = -1;
                    this.resetTiming();
                }
                // While the story runs, animTimer is pinned at 4001 so the 8000 ms exit waits
                // until storyIndex passes 17 or a key moves animTimer outside the window. Odd
                // phases last 2000 ms, phases with storyIndex % 4 == 0 show text for 4000 ms, and
                // phases with % 4 == 2 last until their animation finishes. Example: 5 fades for
                // 2000 ms, 6 plays frames[1], 7 fades, 8 shows storyLines[2].
                if (this.animTimer > 4000 && this.animTimer < 7900 && this.storyIndex <= 17) {
                    this.animTimer = 4001;
                    int turn = this.storyIndex;
                    if (this.storyIndex == -1) {
                        this.storyIndex = 0;
                    } else if (this.storyIndex % 2 == 1) {
                        this.frameTime += dt;
                        if (this.frameTime > 2000) {
                            ++this.storyIndex;
                        }
                    } else if (this.storyIndex % 4 == 0) {
                        this.frameTime += dt;
                        this.storyScreen.update(dt);
                        if (this.frameTime > 4000) {
                            ++this.storyIndex;
                        }
                    } else if (this.storyIndex % 4 == 2) {
                        this.frames[this.storyIndex / 4].advance(dt);
                        if (this.frames[this.storyIndex / 4].isFinished()) {
                            ++this.storyIndex;
                        }
                    }
                    if (turn != this.storyIndex) {
                        this.frameTime = 0;
                        if (this.storyIndex == 0 || this.storyIndex % 4 == 3) {
                            this.storyScreen.setSpriteItem(0, 1, this.storyLines[(this.storyIndex + 1) / 4], null, -1);
                            this.storyScreen.setSize((5 * this.screenWidth / 6) + 0, (5 * this.screenHeight / 6) + 0);
                            if (this.storyIndex == 0) {
                                // Command 14 is the one the scene 10 key handler treats as a skip.
                                GameEngine.addCommand(14, 0);
                                GameEngine.addCommand(102, 0);
                            }
                        }
                        if (this.storyIndex == 1) {
                            this.playSceneMusic();
                        }
                        this.resetTiming();
                    }
                }
                // Once the story ends, animTimer runs on from 4001, so the ending shows for about
                // 4000 ms before scene 1 begins building the menus.
                if (this.animTimer > 8000) {
                    GameEngine.clearCommands();
                    this.switchScene(1);
                }
            } else if (DCWedding.sceneId == 6) {
                if (this.highScores.update(dt) == 1) {
                    this.switchScene(3);
                }
            } else if (this.hasExtraScene && DCWedding.sceneId == 8 && ExtraScene.update(dt) != 0) {
                this.switchScene(3);
            }
        }
        this.redrawNeeded = true;
        DCWedding.loadingOverlay = false;
    }
    /**
     * Performs one loading step per call in scene 0 so paint can show loadStep * 100 / 6 between
     * steps, then chooses where startup goes next.
     */
    public final void updateLoading() {
        if (this.loadStep >= 0 && this.loadStep < 6) {
            if (this.loadStep == 0) {
                this.screenWidth = GameEngine.getWidth();
                this.screenHeight = GameEngine.getHeight() + 0;
                this.hasMultipleLanguages = GameEngine.getLanguages().length > 1;
                // Without stored options the language is chosen here: 0 when only one exists, the
                // default when config 7 is set, otherwise the language list is shown later. The
                // defaults are then written straight away.
                if (!this.loadOptions()) {
                    if (this.savedLanguage == -1) {
                        if (this.hasMultipleLanguages) {
                            if (GameEngine.getConfig(7) != null) {
                                this.savedLanguage = GameEngine.getDefaultLanguage();
                            } else {
                                this.useFallback = true;
                            }
                        } else {
                            this.savedLanguage = 0;
                        }
                    }
                    this.saveOptions();
                }
                // Fonts are created after the language has been selected, either here or inside
                // loadOptions.
                DCWedding.loadFonts();
            } else if (this.loadStep == 1) {
                this.titleScene = GameEngine.getTitleScene();
                // hasSave is true when the title scene has a label; it later stops saveScores and
                // resetProgress's reset at startup and changes some menu entries.
                this.hasSave = this.titleScene.getLabel() != null;
                try {
                    Sprite2.initialize();
                } catch (IOException iOException) {
                }
                short[][] set = Sprite2.loadFrameSets(new int[] { 196672, 196670 });
                short[][] set2 = Sprite2.loadFrameSets(new int[] { 196668, 196666 });
                ListMenu.setArrowSprites(new Sprite2(set, true), new Sprite2(set2, true));
                this.progressSprite = new Sprite2(Sprite2.loadFrames(131088), true);
            } else if (this.loadStep == 2) {
                this.highScores = GameEngine.getHighScores();
                this.introSkipped = false;
                if (GameEngine.getConfig(5) != null) {
                    this.hasExtraScene = true;
                }
                this.bannerSprite = new Sprite2(Sprite2.loadFrames(131093), true);
                this.frames = new Sprite2[4];
                this.frames[0] = new Sprite2(Sprite2.loadFrames(327700), false);
                this.frames[1] = new Sprite2(Sprite2.loadFrames(327701), false);
                this.frames[2] = new Sprite2(Sprite2.loadFrames(327702), false);
                this.frames[3] = new Sprite2(Sprite2.loadFrames(327705), false);
            } else if (this.loadStep == 3) {
                this.images = new Image[3];
                int[] ids = new int[] { 196660, 131084, 65541 };
                // The first two ids go through Sprite2.loadImage and the third through
                // GameEngine.getImage; an id of -1 would leave its slot null. images[0] heads the
                // sound prompt, images[1] is the splash and images[2] the ending and loading
                // picture.
                for (int n = 0; n < ids.length; ++n) {
                    if (ids[n] != -1 && n < 2) {
                        this.images[n] = Sprite2.loadImage(ids[n], 0, 1);
                        continue;
                    }
                    if (ids[n] == -1) continue;
                    this.images[n] = GameEngine.getImage(ids[n]);
                }
                Sprite2[] sprites = new Sprite2[] {
                    new Sprite2(Sprite2.loadFrames(196757), false),
                    new Sprite2(Sprite2.loadFrames(196755), false),
                    new Sprite2(Sprite2.loadFrames(196760), false),
                    new Sprite2(Sprite2.loadFrames(196762), false),
                    new Sprite2(Sprite2.loadFrames(196763), false),
                    new Sprite2(Sprite2.loadFrames(196765), false),
                    new Sprite2(Sprite2.loadFrames(196758), false),
                    new Sprite2(Sprite2.loadFrames(196753), false)
                };
                ListMenu.setFrameSprites(sprites);
            } else if (this.loadStep == 4) {
                // a trial build keeps no progress ("cartdata"): resetting would wipe the kept high scores and options
                if (!this.loadScores() && !this.hasSave) {
                    this.resetProgress();
                }
            } else if (this.loadStep == 5) {
                // initLayout returns early here because no level is selected yet, so this step
                // only loads the panel and button sprites and the prompt string.
                this.loadSprites();
                this.initLayout();
            }
            ++this.loadStep;
            return;
        }
        // A negative loadStep does nothing; only after all six steps does startup move on.
        if (this.loadStep < 6) return;
        if (this.useFallback) {
            this.switchScene(16);
            return;
        }
        // Commands are registered only when no language prompt is pending; handleLanguageMenu
        // registers them after the choice.
        DCWedding.registerKeys();
        if (this.hasSave && this.titleScene.onCommand(2)) {
            this.switchScene(9);
            return;
        }
        this.switchScene(11);
    }
    /**
     * action[0] == 1 means an item was activated and action[1] is its action id; otherwise
     * action[1] is the command value bound with setKeyCode. The method moves between the five menu
     * screens and starts other scenes.
     */
    public final void handleMenuAction(int[] action) {
        int menuIdx = this.menuIndex;
        if (action[0] == 1) {
            if (action[1] == 101) {
                this.selectedIndex = this.menuScreens[2].selectedIndex;
                // The level comes from the level menu's cursor and the mode from the two-button
                // screen's cursor.
                this.chosenMode = this.menuScreens[4].selectedIndex;
                this.switchScene(2);
            } else if (action[1] == 1 && this.welcomeDone == 1) {
                GameEngine.clearCommands();
                GameEngine.addCommand(0, 1);
                GameEngine.addCommand(13, 3);
                this.menuIndex = 2;
                this.menuScreens[2].selectItem(this.maxProgress);
            } else if (action[1] == 104) {
                this.switchScene(4);
            } else if (action[1] == 105) {
                this.switchScene(5);
            } else if (action[1] == 110) {
                this.titleScene.onCommand(4);
                this.switchScene(9);
            } else if (action[1] == 111) {
                this.switchScene(6);
            } else if (this.hasExtraScene && action[1] == 113) {
                this.switchScene(8);
            } else if (action[1] == 114) {
                this.switchScene(13);
            } else if (action[1] == 4) {
                DCWedding.suppressInput = true;
                this.selectedIndex = this.menuScreens[2].selectedIndex;
                // The challenge string is picked by level index: level 0 uses 46, level 1 uses 45,
                // and so on. initLayout then builds the rows for the newly chosen level.
                this.challengeTextId = new int[] { 46, 45, 47, 48, 49 }[this.selectedIndex];
                this.initLayout();
                this.menuIndex = action[1];
                this.menuScreens[this.menuIndex].selectItem(0);
            } else {
                this.menuIndex = action[1];
            }
        } else if (action[1] == 1) {
            if (menuIdx == 1) {
                GameEngine.clearCommands();
                GameEngine.addCommand(0, 1);
                GameEngine.addCommand(13, 3);
                this.welcomeDone = 1;
                this.optionsDirty = true;
                this.saveScores();
                this.menuIndex = 2;
            }
        } else if (action[1] == 5) {
            // Each menu carries its own back target from initWithBack.
            this.menuIndex = this.menuScreens[menuIdx].backScreen;
        } else if (action[1] == 13) {
            this.menuIndex = 0;
        } else if (action[1] == 6) {
            // Menu 3 is a confirmation: command 2 there raises quitRequested, and command 7
            // returns to menu 0 and resumes music.
            this.menuIndex = 3;
            this.stopMusic();
        } else if (action[1] == 2) {
            if (menuIdx == 3) {
                this.quitRequested = true;
            }
        } else if (action[1] == 7 && menuIdx == 3) {
            this.menuIndex = 0;
            this.playSceneMusic();
        }
        if (menuIdx != this.menuIndex) {
            this.menuScreens[this.menuIndex].resetScroll();
        }
    }
    /**
     * Action 109 picks a language. On the first-run prompt it finishes startup; when opened from
     * the options it rebuilds every menu in the new language and returns to the options. Command 5
     * returns without a change.
     */
    public final void handleLanguageMenu(int[] action) {
        if (action[0] == 1) {
            if (action[1] == 109) {
                this.savedLanguage = this.languageMenu.selectedIndex;
                GameEngine.selectLanguage(this.savedLanguage);
                if (this.useFallback) {
                    DCWedding.showLoading(20);
                    DCWedding.registerKeys();
                    this.loadSprites();
                    // Clearing prompt makes initLayout fetch it again in the new language.
                    this.prompt = null;
                    DCWedding.showLoading(50);
                    this.saveOptions();
                    this.images[2] = GameEngine.getImage(65540);
                    DCWedding.showLoading(90);
                    if (this.hasSave && this.titleScene.onCommand(2)) {
                        this.switchScene(9);
                    } else {
                        this.switchScene(11);
                    }
                    this.useFallback = false;
                } else {
                    this.stopMusic();
                    DCWedding.registerKeys();
                    // Rebuilds menu screens 0 to 4 with the progress bar at 0, 16, 33, 50 and 66
                    // percent.
                    for (int i = 0; i < 5; ++i) {
                        DCWedding.showLoading((i * 100) / 6);
                        this.buildScreens(i);
                    }
                    this.loadSprites();
                    this.prompt = null;
                    this.dialogDirty = true;
                    this.optionsDirty = true;
                    this.buildOptionScreens();
                    DCWedding.showLoading(100);
                    this.switchScene(13);
                    this.menuScreens[0].selectItem(this.menuScreens[0].nextSelectable(-1));
                    this.footerText = GameEngine.getString(23);
                    this.playSceneMusic();
                }
                this.languageMenu = null;
            }
        } else if (action[1] == 5) {
            // buildLanguageMenu released the level-select sprites and strings, so both exits
            // reload them.
            this.loadSprites();
            this.switchScene(13);
            this.languageMenu = null;
        }
    }
    /**
     * Topic 0 lists items whose action ids 1 and 2 open a subpage; going back from a subpage
     * rebuilds topic 0 with the cursor on entry topic - 1 (topic 2 returns to item 1), and going
     * back from topic 0 leaves for the menus.
     */
    public final void handleHelpMenu(int[] action) {
        int oldCursor = this.helpTopic;
        if (action[0] == 1) {
            if (action[1] != -1) {
                this.helpTopic = action[1];
                this.buildHelpMenu();
                this.activeMenu.resetScroll();
            }
        } else if (action[1] == 5) {
            if (this.helpTopic == 0) {
                this.activeMenu = null;
                this.switchScene(3);
            } else {
                this.helpTopic = 0;
                this.buildHelpMenu();
                this.activeMenu.resetScroll();
                this.activeMenu.selectItem(oldCursor - 1);
            }
        }
    }
    /**
     * Handles results from the gameplay dialogs: item actions on the main list, command 13 for the
     * confirm popup, and commands 2 and 7 as confirm and cancel on popups 1 and 3. Every call ends
     * by writing the options, whether or not anything changed.
     */
    public final void handleDialog(int[] action) {
        if (action[0] == 1) {
            if (action[1] == 106) {
                // Scene 15 resumes the running game rather than building a new one.
                this.switchScene(15);
            } else if (action[1] == 107) {
                this.activeScreen = 3;
                this.dialogScreens[this.activeScreen].resetScroll();
            } else if (action[1] == 118) {
                // Item 2 is the volume slider; applying it from here also plays the sample sound.
                this.applySoundMode(this.dialogScreens[0].getItemSelection(2), false, true);
                this.optionsDirty = true;
            } else if (action[1] == 119) {
                this.controlMode = this.dialogScreens[0].getItemSelection(4);
                this.optionsDirty = true;
            }
        } else if (action[1] == 13) {
            this.activeScreen = 1;
            this.dialogScreens[this.activeScreen].resetScroll();
        } else if (action[1] == 1 && this.activeScreen == 2) {
            this.activeScreen = 0;
            this.dialogScreens[this.activeScreen].resetScroll();
        } else if (this.activeScreen == 1) {
            if (action[1] == 2) {
                this.buildScreens(2);
                if (this.optionsDirty) {
                    this.saveOptions();
                }
                this.menuIndex = 0;
                this.switchScene(3);
            } else if (action[1] == 7) {
                this.activeScreen = 0;
                this.dialogScreens[this.activeScreen].resetScroll();
            }
        } else if (this.activeScreen == 3) {
            if (action[1] == 2) {
                // Restarting the level reuses the existing GameScreen and resumes it through scene
                // 15.
                this.gameScene.restartLevel();
                this.switchScene(15);
            } else if (action[1] == 7) {
                this.activeScreen = 0;
                this.dialogScreens[this.activeScreen].resetScroll();
            }
        }
        this.saveOptions();
    }
    /**
     * Item actions on option screen 0 change settings or open the reset popup and the language
     * list; commands leave the options or answer the reset popup. Settings changed here mark the
     * dialog screens dirty so the gameplay dialog matches.
     */
    public final void handleOptions(int[] action) {
        if (action[0] == 1) {
            if (action[1] == 115) {
                this.optionIndex = 1;
                this.optionScreens[this.optionIndex].resetScroll();
            } else if (action[1] == 116) {
                this.switchScene(16);
            } else if (action[1] == 118) {
                this.applySoundMode(this.optionScreens[0].getItemSelection(0), false, true);
                GameEngine.playSound(131082, 1);
                this.dialogDirty = true;
            } else if (action[1] == 119) {
                this.controlMode = this.optionScreens[0].getItemSelection(4);
                this.dialogDirty = true;
            }
        } else {
            if (action[1] == 5) {
                DCWedding.showLoading(50);
                this.saveOptions();
                DCWedding.showLoading(100);
                this.switchScene(3);
            }
            // Confirming the reset popup clears progress, rebuilds the level menu with only the
            // first level enabled, and returns to option screen 0.
            if (action[1] == 2 && this.optionIndex == 1) {
                this.stopMusic();
                DCWedding.showLoading(10);
                this.resetProgress();
                DCWedding.showLoading(50);
                this.buildScreens(2);
                this.optionIndex = 0;
                DCWedding.showLoading(90);
                this.optionScreens[this.optionIndex].resetScroll();
                this.playSceneMusic();
            }
            if (action[1] == 7 && this.optionIndex == 1) {
                this.optionIndex = 0;
                this.optionScreens[this.optionIndex].resetScroll();
            }
        }
    }
    /**
     * Picks a track id for the current scene and starts it only if it differs from the one
     * playing; -1, or music turned off, stops playback. Scenes with no case here get silence.
     */
    public final void playSceneMusic() {
        if (!this.musicEnabled) {
            this.stopMusic();
            return;
        }
        int n = -1;
        if (DCWedding.sceneId == 3) {
            if (this.menuIndex != 3) {
                n = 131075;
            }
        } else if (DCWedding.sceneId == 4 || DCWedding.sceneId == 5) {
            n = 131075;
        } else if (DCWedding.sceneId == 2) {
            // Gameplay music plays only while the game reports isInGame, picked from five tracks
            // by musicTrack.
            n = this.gameScene.isInGame() ? new int[] { 131077, 131078, 131079, 131080, 131081 }[this.musicTrack] : -1;
        } else if (DCWedding.sceneId == 6) {
            n = 131075;
        } else if (DCWedding.sceneId == 10) {
            // In the story, music starts from phase 1; before that it stays silent when the ending
            // image loaded and plays the menu track otherwise.
            if (this.storyIndex >= 1) {
                n = 131076;
            } else if (this.images[2] != null) {
                n = -1;
            } else {
                n = 131075;
            }
        }
        if (n == -1) {
            this.stopMusic();
            return;
        }
        if (n != this.currentMusic) {
            GameEngine.playMusic(n, -1);
            this.currentMusic = n;
        }
    }
    public final void stopMusic() {
        GameEngine.stopMusic();
        this.currentMusic = -1;
    }
    public final void prepareRestart() {
        this.stopMusic();
        DCWedding.showLoading(0);
    }
    /**
     * Builds menu screen screenIdx (0 to 4) from the parallel tables below, whose rows are indexed
     * by screen: meta holds the initWithBack arguments with the item count second, titleInfo the
     * title string and image ids, items four ints per item, keys the two bound command values.
     * Screens whose meta starts with 1 are sized as 4/5-screen popups.
     */
    public final void buildScreens(int screenIdx) {
        if (this.menuScreens == null) {
            this.menuScreens = new ListMenu[5];
        }
        if (screenIdx == 2) {
            // For the level menu, sums and maxProgress are refreshed first so the enable tests in
            // the items table see the latest results.
            for (int n = 0; n < this.scoreTable.length; ++n) {
                this.scoreTable[n][2] = this.scoreTable[n][1] + this.scoreTable[n][0];
                if (this.scoreTable[n][2] < 4) continue;
                this.maxProgress = Math.max(n + 1, this.maxProgress);
            }
        }
        int[][] meta = new int[][] { {0, 11, 0, -1}, {1, 1, 0, 0}, {0, 5, 0, 0}, {1, 1, 1, 0}, {0, 2, 0, 2} };
        int[][] titleInfo = new int[][] { {2, 65540, 1}, {50, -1, 1}, {36, -1, 1}, {-1, -1, 1}, {43, -1, 1} };
        // per item: state, string id, icon index, action id; state -99999 skips the item, -99998 adds it with item state 1
        int[][] items = new int[][] {
            {this.hasSave ? 0 : -99999, 140, 13, 110, 0, 3, 9, 1,
             0, 4, 6, 111, 0, 31, 3, 104, 0, 7, 12, 114, this.hasExtraScene ? 0 : -99999, 122, 2,
             113, -99999, -2, 14, 112, 0, 25, 0, 105, -99999, 140, 13, 110},
            {1, 51, -1, 2},
            {this.maxProgress >= 0 ? 0 : -99998, 37, 9, 4, this.maxProgress >= 1 ? 0 : -99998, 38, 9, 4,
             this.maxProgress >= 2 ? 0 : -99998, 39, 9, 4, this.maxProgress >= 3 ? 0 : -99998, 40, 9, 4,
             this.maxProgress >= 4 ? 0 : -99998, 41, 9, 4},
            {1, 6, -1, -1},
            {0, 44, 9, 101, 0, this.challengeTextId, 9, 101}
        };
        int[][] keys = new int[][] { {0, 6}, {1, 102}, {0, 13}, {2, 7}, {0, 5} };
        this.menuScreens[screenIdx] = new ListMenu();
        this.menuScreens[screenIdx].initWithBack(meta[screenIdx][0], meta[screenIdx][1], meta[screenIdx][2], meta[screenIdx][3]);
        // A title image, when its id is set and it loads, replaces the title string.
        if (titleInfo[screenIdx][0] != -1) {
            Image image = null;
            if (titleInfo[screenIdx][1] != -1) {
                image = GameEngine.getImage(titleInfo[screenIdx][1]);
            }
            this.menuScreens[screenIdx].setTitle(image == null ? GameEngine.getString(titleInfo[screenIdx][0]) : null, image);
        }
        for (int n = 0; n < meta[screenIdx][1]; ++n) {
            // Menu 0 reserves 11 slots but the table supplies 9 entries; the length check leaves
            // the remaining slots unset.
            if (items[screenIdx].length <= n * 4 || items[screenIdx][4 * n + 0] == -99999) continue;
            Sprite2 sprite = null;
            int icon = items[screenIdx][n * 4 + 2];
            if (icon != -1) {
                // Icons combine the item's two frame sets with the shared set from row 17.
                int[] frameIds = new int[] { imageIdTable[icon][0], imageIdTable[icon][1], imageIdTable[17][0] };
                sprite = new Sprite2(Sprite2.loadFrameSets(frameIds), false);
            }
            String label = GameEngine.getString(items[screenIdx][4 * n + 1]);
            if (screenIdx == 2) {
                // Level entries are numbered from 1, so level 0 reads as "1) " followed by its
                // name.
                label = String.valueOf(n + 1) + ") " + label;
            }
            int state = items[screenIdx][4 * n + 0];
            if (state == -99998) {
                state = 0;
            }
            if (sprite != null) {
                this.menuScreens[screenIdx].setSpriteItem(n, state, label, sprite, items[screenIdx][4 * n + 3]);
            } else {
                this.menuScreens[screenIdx].setItem(n, state, label, null, items[screenIdx][4 * n + 3]);
            }
            if (items[screenIdx][4 * n + 0] != -99998) continue;
            this.menuScreens[screenIdx].setItemState(n, 1);
        }
        this.menuScreens[screenIdx].setKeyCode(keys[screenIdx][0], 0);
        this.menuScreens[screenIdx].setKeyCode(keys[screenIdx][1], 1);
        if (meta[screenIdx][0] == 1) {
            this.menuScreens[screenIdx].setSize(4 * this.screenWidth / 5, 4 * this.screenHeight / 5);
        } else {
            this.menuScreens[screenIdx].setSize(this.screenWidth, this.screenHeight);
        }
    }
    /**
     * Builds option screen 0 (volume slider, language item, reset item, and a control choice only
     * once welcomeDone is set) and the reset confirmation popup, but only when optionsDirty is
     * set; the slider and choice start from soundMode and controlMode.
     */
    public final void buildOptionScreens() {
        if (!this.optionsDirty) {
            return;
        }
        this.optionScreens = new ListMenu[2];
        this.optionScreens[0] = new ListMenu();
        this.optionScreens[0].initWithBack(0, 5, 0, -1);
        this.optionScreens[0].setTitle(GameEngine.getString(7), GameEngine.getImage(-1));
        int[] frameIds = new int[] { imageIdTable[7][0], imageIdTable[7][1], imageIdTable[17][0], imageIdTable[8][0] };
        Sprite2 bigSprite = new Sprite2(Sprite2.loadFrameSets(frameIds), false);
        this.optionScreens[0].setSliderSpriteItem(0, GameEngine.getString(9), bigSprite, this.soundMode, 5, 118);
        frameIds = new int[]{imageIdTable[4][0], imageIdTable[4][1], imageIdTable[17][0]};
        bigSprite = new Sprite2(Sprite2.loadFrameSets(frameIds), false);
        this.optionScreens[0].setSpriteItem(2, 0, GameEngine.getString(10), bigSprite, 116);
        bigSprite = new Sprite2(Sprite2.loadFrameSets(new int[]{imageIdTable[10][0], imageIdTable[10][1], imageIdTable[17][0]}), false);
        this.optionScreens[0].setSpriteItem(3, 0, GameEngine.getString(11), bigSprite, 115);
        bigSprite = new Sprite2(Sprite2.loadFrameSets(new int[]{imageIdTable[13][0], imageIdTable[13][1], imageIdTable[17][0], imageIdTable[13][1]}), false);
        if (this.welcomeDone > 0) {
            this.optionScreens[0].setOptionSpriteItem(4, GameEngine.getString(33), bigSprite, new String[]{GameEngine.getString(13), GameEngine.getString(14)}, null, 119);
            this.optionScreens[0].setItemSelection(4, this.controlMode);
        }
        this.optionScreens[0].setKeyCode(0, 0);
        this.optionScreens[0].setKeyCode(5, 1);
        this.optionScreens[0].setSize(this.screenWidth, this.screenHeight);
        this.optionScreens[1] = new ListMenu();
        this.optionScreens[1].initWithBack(1, 1, 1, -1);
        this.optionScreens[1].setTitle(GameEngine.getString(11), null);
        this.optionScreens[1].setItem(0, 1, GameEngine.getString(12), null, -1);
        this.optionScreens[1].setKeyCode(2, 0);
        this.optionScreens[1].setKeyCode(7, 1);
        this.optionScreens[1].setSize(4 * this.screenWidth / 5, 4 * this.screenHeight / 5);
        this.optionsDirty = false;
    }
    /**
     * Rebuilds activeMenu for the current helpTopic from tables indexed by topic, showing progress
     * at each stage. Topic 0 is a two-item list; topics 1 and 2 each hold a single item with state
     * 1.
     */
    public final void buildHelpMenu() {
        DCWedding.showLoading(10);
        int oldCursor = this.helpTopic;
        int[][] infoTable = new int[][] {{0, 2, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}};
        int[][] titleTable = new int[][]{{31, -1, 1}, {33, -1, 1}, {32, -1, 1}};
        int[][] menuItems = new int[][] {{0, 33, 3, 1, 0, 32, 3, 2}, {1, 34, -1, -1}, {1, 35, -1, -1}};
        int[][] keyBindings = new int[][] {{0, 5}, {101, 5}, {101, 5}};
        DCWedding.showLoading(40);
        this.activeMenu = new ListMenu();
        this.activeMenu.initWithBack(infoTable[oldCursor][0], infoTable[oldCursor][1], infoTable[oldCursor][2], infoTable[oldCursor][3]);
        this.activeMenu.setTitle(GameEngine.getString(titleTable[oldCursor][0]), GameEngine.getImage(titleTable[oldCursor][1]));
        for (int n = 0; n < infoTable[oldCursor][1]; ++n) {
            int icon = menuItems[oldCursor][n * 4 + 2];
            String string = GameEngine.getString(menuItems[oldCursor][4 * n + 1]);
            Sprite2 bigSprite = null;
            if (icon != -1) {
                int[] frameIds = new int[] { imageIdTable[icon][0], imageIdTable[icon][1], imageIdTable[17][0] };
                bigSprite = new Sprite2(Sprite2.loadFrameSets(frameIds), false);
            }
            if (bigSprite != null) {
                this.activeMenu.setSpriteItem(n, menuItems[oldCursor][4 * n + 0], string, bigSprite, menuItems[oldCursor][4 * n + 3]);
                continue;
            }
            this.activeMenu.setItem(n, menuItems[oldCursor][4 * n + 0], string, null, menuItems[oldCursor][4 * n + 3]);
        }
        DCWedding.showLoading(80);
        this.activeMenu.setKeyCode(keyBindings[oldCursor][0], 0);
        this.activeMenu.setKeyCode(keyBindings[oldCursor][1], 1);
        this.activeMenu.setSize(this.screenWidth, this.screenHeight);
        DCWedding.showLoading(100);
    }
    /**
     * Builds a 4-slot popup with text in slots 0 and 2; slot 0 depends on hasSave and slots 1 and
     * 3 stay unset.
     */
    public final void buildAboutMenu() {
        this.activeMenu = new ListMenu();
        this.activeMenu.initWithBack(1, 4, 0, -1);
        this.activeMenu.setTitle(GameEngine.getString(25), GameEngine.getImage(-1));
        if (this.hasSave) {
            this.activeMenu.setItem(0, 1, GameEngine.getString(29), null, -1);
        } else {
            this.activeMenu.setItem(0, 1, GameEngine.getString(26), null, -1);
        }
        this.activeMenu.setItem(2, 1, GameEngine.getString(28), null, -1);
        this.activeMenu.setKeyCode(101, 0);
        this.activeMenu.setKeyCode(5, 1);
        this.activeMenu.setSize(this.screenWidth, this.screenHeight);
    }
    /**
     * Lists every language by name; the second column of each entry is the label the first-run
     * prompt shows on the softkey. The first-run version sets its own commands because
     * registerKeys has not run yet; the other version gets a title and command 5 for back.
     */
    public final void buildLanguageMenu() {
        String[][] entries = GameEngine.getLanguages();
        this.selectLabels = new String[entries.length];
        this.languageMenu = new ListMenu();
        this.languageMenu.initWithBack(0, entries.length, 3, -1);
        for (int i = 0; i < entries.length; ++i) {
            this.languageMenu.setItem(i, 0, entries[i][0], null, 109);
            this.selectLabels[i] = entries[i][1];
        }
        if (this.useFallback) {
            GameEngine.setCommand(0, 108, null, 0);
            GameEngine.setCommand(102, -2, null, 2);
            GameEngine.setCommandLabel(0, this.selectLabels[0]);
            this.languageMenu.setKeyCode(0, 0);
            this.languageMenu.setKeyCode(102, 1);
            this.languageMenu.focused = true;
        } else {
            this.languageMenu.setKeyCode(0, 0);
            this.languageMenu.setKeyCode(5, 1);
            this.languageMenu.setTitle(GameEngine.getString(10), GameEngine.getImage(-1));
            this.languageMenu.focused = false;
        }
        this.languageMenu.setSize(this.screenWidth, this.screenHeight);
        // Level-select sprites and strings are dropped while the list is open and reloaded by
        // handleLanguageMenu.
        this.releaseSprites();
    }
    /**
     * Builds the four gameplay dialogs only when dialogDirty is set: a full-screen list whose
     * slider and choice start from soundMode and controlMode, and three 4/5-screen popups holding
     * one message each. enterScene(2) calls it so the dialogs exist before gameplay can be left.
     */
    public final void buildDialogScreens() {
        Sprite2 iconSprite;
        if (!this.dialogDirty) {
            return;
        }
        int[] frameIds = new int[] { imageIdTable[1][0], imageIdTable[1][1], imageIdTable[17][0] };
        int[] frameIds2 = new int[]{imageIdTable[11][0], imageIdTable[11][1], imageIdTable[17][0]};
        int[] frameIds3 = new int[]{imageIdTable[13][0], imageIdTable[13][1], imageIdTable[17][0], imageIdTable[13][1]};
        Sprite2 sprite1 = new Sprite2(Sprite2.loadFrameSets(frameIds), false);
        Sprite2 sprite2 = new Sprite2(Sprite2.loadFrameSets(frameIds2), false);
        Sprite2 sprite3 = new Sprite2(Sprite2.loadFrameSets(frameIds3), false);
        this.dialogScreens = new ListMenu[4];
        this.dialogScreens[0] = new ListMenu();
        this.dialogScreens[0].initWithBack(0, 5, 0, -1);
        this.dialogScreens[0].setTitle(GameEngine.getString(15), GameEngine.getImage(-1));
        this.dialogScreens[0].setSpriteItem(0, 0, GameEngine.getString(16), sprite1, 106);
        this.dialogScreens[0].setSpriteItem(1, 0, GameEngine.getString(17), sprite2, 107);
        iconSprite = new Sprite2(Sprite2.loadFrameSets(new int[]{imageIdTable[7][0], imageIdTable[7][1], imageIdTable[17][0], imageIdTable[8][0]}), false);
        this.dialogScreens[0].setSliderSpriteItem(2, GameEngine.getString(9), iconSprite, this.soundMode, 5, 118);
        this.dialogScreens[0].setOptionSpriteItem(4, GameEngine.getString(33), sprite3, new String[]{GameEngine.getString(13), GameEngine.getString(14)}, null, 119);
        this.dialogScreens[0].setItemSelection(4, this.controlMode);
        this.dialogScreens[0].setKeyCode(0, 0);
        this.dialogScreens[0].setKeyCode(13, 1);
        this.dialogScreens[0].setSize(this.screenWidth, this.screenHeight);
        this.dialogScreens[1] = new ListMenu();
        this.dialogScreens[1].initWithBack(1, 1, 1, -1);
        this.dialogScreens[1].setItem(0, 1, GameEngine.getString(19), null, -1);
        this.dialogScreens[1].setKeyCode(2, 0);
        this.dialogScreens[1].setKeyCode(7, 1);
        this.dialogScreens[1].setSize(4 * this.screenWidth / 5, 4 * this.screenHeight / 5);
        this.dialogScreens[2] = new ListMenu();
        this.dialogScreens[2].initWithBack(1, 1, 1, -1);
        this.dialogScreens[2].setItem(0, 1, GameEngine.getString(24), null, -1);
        this.dialogScreens[2].setKeyCode(1, 0);
        this.dialogScreens[2].setKeyCode(102, 1);
        this.dialogScreens[2].setSize(4 * this.screenWidth / 5, 4 * this.screenHeight / 5);
        this.dialogScreens[3] = new ListMenu();
        this.dialogScreens[3].initWithBack(1, 1, 1, -1);
        this.dialogScreens[3].setItem(0, 1, GameEngine.getString(18), null, -1);
        this.dialogScreens[3].setKeyCode(2, 0);
        this.dialogScreens[3].setKeyCode(7, 1);
        this.dialogScreens[3].setSize(4 * this.screenWidth / 5, 4 * this.screenHeight / 5);
        this.dialogDirty = false;
    }
    /**
     * Only records the request; update enters the scene on its next call. handleInput and paint
     * have no branch for 17, so keys are dropped and nothing new is painted in between.
     */
    public final void switchScene(int n) {
        this.previousScene = DCWedding.sceneId;
        DCWedding.sceneId = 17;
        DCWedding.pendingScene = n;
    }
    /**
     * Prepares scene scene and makes it current; loadStep and tickCount restart for every scene.
     * Menu music starts here only after animTimer has passed 4000, so the startup scenes before
     * the story stay silent.
     */
    private void enterScene(int scene) {
        this.loadStep = 0;
        this.tickCount = 0;
        if (scene == 3) {
            // Arriving from scene 1 means the intro is over, so its strings, images and animations
            // are released and the first selectable main-menu entry is highlighted.
            if (this.previousScene == 1) {
                this.selectLabels = null;
                this.centeredLines = null;
                this.endingLines = null;
                this.images = null;
                for (int i = 0; i < this.frames.length; ++i) {
                    this.frames[i].release();
                }
                this.frames = null;
                this.storyScreen = null;
                this.storyLines = null;
                this.menuScreens[0].selectItem(this.menuScreens[0].nextSelectable(-1));
            }
            if (this.menuIndex == -1) {
                this.menuIndex = 0;
            }
            this.menuScreens[this.menuIndex].resetScroll();
        } else if (scene == 2) {
            this.stopMusic();
            DCWedding.showLoading(0);
            this.buildDialogScreens();
            // A GameScreen is reused while it reports initialized; either way it loads the chosen
            // level with the stored value for the chosen mode.
            if (this.gameScene == null || !this.gameScene.initialized) {
                this.gameScene = new GameScreen(this);
            }
            this.gameScene.levelIndex = -1;
            this.gameScene.setLevel(this.selectedIndex, this.scoreTable[this.selectedIndex][this.chosenMode]);
            DCWedding.showLoading(1);
        } else if (scene == 15) {
            // 15 is a resume request: gameplay continues with the existing GameScreen and the
            // scene is recorded as 2.
            DCWedding.sceneId = 2;
            this.gameScene.resume();
            scene = 2;
        } else if (scene == 4) {
            this.helpTopic = 0;
            this.buildHelpMenu();
            this.activeMenu.resetScroll();
        } else if (scene == 5) {
            this.buildAboutMenu();
            this.activeMenu.resetScroll();
        } else if (scene == 12) {
            // Each visit to the dialog scene starts the cheat sequence over on the first item of
            // dialog 0.
            this.cheatIndex = 0;
            this.activeScreen = 0;
            this.dialogScreens[this.activeScreen].resetScroll();
            this.dialogScreens[this.activeScreen].selectItem(0);
        } else if (scene == 16) {
            this.buildLanguageMenu();
            this.languageMenu.resetScroll();
        } else if (scene == 11) {
            GameEngine.clearCommands();
            // These commands are the two answers the scene 11 key handler accepts; text is wrapped
            // to 90% of the screen width.
            GameEngine.addCommand(2, 0);
            GameEngine.addCommand(7, 0);
            this.centeredLines = ListMenu.wrapText(GameEngine.getString(5), fontSmall, 9 * this.screenWidth / 10);
        } else if (scene == 10) {
            GameEngine.clearCommands();
            this.endingLines = ListMenu.wrapText(GameEngine.getString(2), fontLarge, 9 * this.screenWidth / 10);
            this.footerText = GameEngine.getString(23);
        } else if (scene == 6) {
            this.highScores.start(0);
        } else if (scene == 8) {
            this.stopMusic();
            DCWedding.showLoading(10);
            int[] ids = new int[]{65544, 65545, 65546};
            // Three header images fill a four-slot array, leaving the last slot null.
            Image[] headers = new Image[4];
            int i = 0;
            while (i < 3) {
                headers[i] = GameEngine.getImage(ids[i]);
                ++i;
            }
            DCWedding.showLoading(50);
            ExtraScene.init(new String[]{GameEngine.getString(126), GameEngine.getString(130), GameEngine.getString(128), GameEngine.getString(122)}, null, new String[]{GameEngine.getString(127), GameEngine.getString(131), GameEngine.getString(129), GameEngine.getString(123)}, headers);
            DCWedding.showLoading(100);
        } else if (scene == 13) {
            this.stopMusic();
            this.buildOptionScreens();
            this.optionIndex = 0;
            this.optionScreens[this.optionIndex].selectItem(this.optionScreens[this.optionIndex].nextSelectable(-1));
            this.optionScreens[this.optionIndex].resetScroll();
        }
        DCWedding.sceneId = scene;
        if (this.animTimer <= 4000) return;
        this.playSceneMusic();
    }
    /**
     * The loading overlay takes priority; otherwise painting happens only once after each update
     * that set redrawNeeded. Scene 3 draws the level bar for menu 2, the ranking rows for menu 4,
     * and a centred ListMenu for the others.
     */
    public final void paint(Graphics g) {
        if (DCWedding.loadingOverlay) {
            this.paintProgress(g, DCWedding.loadingPercent);
            return;
        }
        if (!this.redrawNeeded) {
            return;
        }
        this.redrawNeeded = false;
        if (DCWedding.sceneId == 0) {
            // Scene 0 has six loading steps and scene 1 has five, so each scales its counter to a
            // percentage differently.
            this.paintProgress(g, (this.loadStep * 100) / 6);
            return;
        }
        if (DCWedding.sceneId == 1) {
            this.paintProgress(g, (this.loadStep * 100) / 5);
            return;
        }
        if (DCWedding.sceneId == 3) {
            if (this.menuIndex == 2) {
                this.paintLevelSelect(g);
                return;
            }
            if (this.menuIndex == 4) {
                this.paintRows(g);
                return;
            }
            this.paintBackground(g);
            // Subtraction binds before the shift, so the menu is centred: a 192-wide menu on a 240
            // screen is drawn at x 24.
            this.menuScreens[this.menuIndex].paint(g, this.screenWidth - this.menuScreens[this.menuIndex].getWidth() >> 1, this.screenHeight - this.menuScreens[this.menuIndex].getHeight() >> 1);
            return;
        }
        if (DCWedding.sceneId == 12) {
            this.paintBackground(g);
            this.dialogScreens[this.activeScreen].paint(g, this.screenWidth - this.dialogScreens[this.activeScreen].getWidth() >> 1, this.screenHeight - this.dialogScreens[this.activeScreen].getHeight() >> 1);
            return;
        }
        if (DCWedding.sceneId == 13) {
            this.paintBackground(g);
            this.optionScreens[this.optionIndex].paint(g, this.screenWidth - this.optionScreens[this.optionIndex].getWidth() >> 1, this.screenHeight - this.optionScreens[this.optionIndex].getHeight() >> 1);
            return;
        }
        if (DCWedding.sceneId == 2) {
            this.gameScene.paint(g);
            return;
        }
        if (DCWedding.sceneId == 4 || DCWedding.sceneId == 5) {
            this.paintBackground(g);
            if (this.activeMenu != null) {
                this.activeMenu.paint(g, 0, 0);
            }
            return;
        }
        if (DCWedding.sceneId == 16) {
            // The banner background is drawn only when the list was opened from the options; on
            // the first-run prompt the screen is plain white.
            if (this.optionScreens != null) {
                this.paintBackground(g);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            if (this.languageMenu != null) {
                this.languageMenu.paint(g, 0, 0);
            }
            return;
        }
        if (DCWedding.sceneId == 9) {
            this.paintBackground(g);
            this.titleScene.paint(g);
            return;
        }
        if (DCWedding.sceneId == 11) {
            this.paintList(g);
            return;
        }
        if (DCWedding.sceneId == 10) {
            this.paintStory(g);
            return;
        }
        if (DCWedding.sceneId == 6) {
            this.paintBackground(g);
            this.highScores.paint(g);
            return;
        }
        if (this.hasExtraScene && DCWedding.sceneId == 8) {
            this.paintBackground(g);
            ExtraScene.paint(g);
            return;
        }
    }
    /**
     * Fills the screen with a vertical gradient and draws the banner along the bottom edge, once
     * centred if it is as wide as the screen, or tiled from x 0 otherwise (a 100-pixel banner on a
     * 240 screen is drawn at 0, 100 and 200).
     */
    public final void paintBackground(Graphics g) {
        ListMenu.drawGradient(g, 0, 0, this.screenWidth, this.screenHeight, 0xFDE6BE, 0xF4C999, 4);
        if (this.bannerSprite.getWidth() >= this.screenWidth) {
            this.bannerSprite.draw(g, this.screenWidth / 2, this.screenHeight);
        } else {
            for (int x = 0; x < this.screenWidth; x += this.bannerSprite.getWidth()) {
                this.bannerSprite.draw(g, x, this.screenHeight);
            }
        }
    }
    /**
     * Centres the wrapped prompt lines vertically with one pixel between lines; images[0], if
     * present, moves the block up by half its height plus one and is drawn above it. Example:
     * three 11-pixel lines on a 320 screen start at 142, and a 40-pixel image moves the image to
     * 121 and the text to 162.
     */
    public final void paintList(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int lineH = fontSmall.getHeight() + 1;
        int totalH = this.centeredLines.length * lineH;
        int startY = this.screenHeight / 2 - totalH / 2;
        if (this.images[0] != null) {
            startY -= 1 + this.images[0].getHeight() / 2;
            g.drawImage(this.images[0], this.screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
            startY += 1 + this.images[0].getHeight();
        }
        int i = 0;
        while (i < this.centeredLines.length) {
            fontSmall.drawString(g, this.centeredLines[i], this.screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
            startY += fontSmall.getHeight() + 1;
            ++i;
        }
    }
    /**
     * Draws the splash image before 4000 ms, then the current story phase on black, then the
     * ending once storyIndex passes 17. In fade phases the outgoing picture shows for the first
     * 1000 ms and the incoming one after; phase 17 fades into the ending.
     */
    public final void paintStory(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        if (this.animTimer < 4000) {
            g.drawImage(this.images[1], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (this.storyIndex <= 17) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.storyIndex < 0) {
                return;
            }
            if (this.storyIndex % 4 == 0) {
                this.storyScreen.paint(g, this.screenWidth - this.storyScreen.getWidth() >> 1, this.screenHeight - this.storyScreen.getHeight() >> 1);
                return;
            }
            if (this.storyIndex % 4 == 2) {
                // Animations from index 2 onwards sit on a solid green fill.
                if (this.storyIndex / 4 > 1) {
                    g.setColor(0x6BA01F);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                this.frames[this.storyIndex / 4].draw(g, this.screenWidth >> 1, this.screenHeight >> 1);
                return;
            }
            if (this.frameTime < 1000) {
                if (this.storyIndex % 4 == 1) {
                    this.storyScreen.paint(g, this.screenWidth - this.storyScreen.getWidth() >> 1, this.screenHeight - this.storyScreen.getHeight() >> 1);
                } else {
                    if (this.storyIndex / 4 > 1) {
                        g.setColor(0x6BA01F);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    this.frames[this.storyIndex / 4].draw(g, this.screenWidth >> 1, this.screenHeight >> 1);
                }
            } else if (this.storyIndex != 17) {
                if (this.storyIndex % 4 == 1) {
                    if (this.storyIndex / 4 > 1) {
                        g.setColor(0x6BA01F);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                    this.frames[this.storyIndex / 4].draw(g, this.screenWidth >> 1, this.screenHeight >> 1);
                } else {
                    this.storyScreen.paint(g, this.screenWidth - this.storyScreen.getWidth() >> 1, this.screenHeight - this.storyScreen.getHeight() >> 1);
                }
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.images[2] != null) {
                    if (this.images[2].getHeight() > this.screenHeight) {
                        g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    int i = 0;
                    while (i < this.endingLines.length) {
                        fontLarge.drawString(g, this.endingLines[i], this.screenWidth / 2, this.screenHeight / 2 - this.endingLines.length * (fontLarge.getHeight() + 1) / 2 + i * (fontLarge.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
                        ++i;
                    }
                    if (!this.endingShown) {
                        this.playSceneMusic();
                        this.endingShown = true;
                    }
                }
            }
            // Top and bottom black bars grow to 2/3 of the screen height each at 1000 ms and
            // shrink again: at 500 ms each covers a third, so at the picture swap the two bars
            // overlap and hide the whole screen.
            int h = 2 * this.screenHeight / 3 * (1000 - Math.abs(this.frameTime - 1000)) / 1000;
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, h);
            g.fillRect(0, this.screenHeight - h, this.screenWidth, h);
            return;
        }
        if (this.images[2] != null) {
            if (this.images[2].getHeight() > this.screenHeight) {
                g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            int i = 0;
            while (i < this.endingLines.length) {
                fontLarge.drawString(g, this.endingLines[i], this.screenWidth / 2, this.screenHeight / 2 - this.endingLines.length * (fontLarge.getHeight() + 1) / 2 + i * (fontLarge.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
                ++i;
            }
            if (!this.endingShown) {
                this.playSceneMusic();
                this.endingShown = true;
            }
        }
    }
    /**
     * In loading and language scenes it draws a white screen with a bar 3/4 of the screen wide and
     * min(10, height/8) tall, one bar height above the bottom; on a 240 screen at 50% the fill is
     * 50 * 178 / 100 = 89 pixels. Elsewhere the sprite step is proportional: 8 steps at 50% give
     * step 4, and 100% is clamped to step 7.
     */
    public final void paintProgress(Graphics g, int pct) {
        if (DCWedding.sceneId == 1 || DCWedding.sceneId == 0 || DCWedding.sceneId == 16) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // While the menus are built the ending picture stays visible behind the bar.
            if (DCWedding.sceneId == 1 && this.images != null && this.images[2] != null) {
                if (this.images[2].getHeight() > this.screenHeight) {
                    g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.drawImage(this.images[2], this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            int barWidth = 3 * this.screenWidth / 4;
            int h = Math.min(10, this.screenHeight / 8);
            g.setColor(0);
            g.fillRect(this.screenWidth - barWidth >> 1, this.screenHeight - 2 * h, barWidth, h);
            g.setColor(0xFFFFFF);
            int fill = Math.min(100, pct);
            g.fillRect((this.screenWidth - barWidth >> 1) + 1, this.screenHeight - 2 * h + 1, fill * (barWidth - 2) / 100, h - 2);
            return;
        }
        g.setColor(0xFFD2BF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int stepCount = this.progressSprite.getStepCount();
        this.progressSprite.setStep(Math.min(stepCount - 1, stepCount * pct / 100));
        this.progressSprite.draw(g, this.screenWidth >> 1, this.screenHeight >> 1);
        fontLarge.drawString(g, this.footerText, this.screenWidth >> 1, this.screenHeight - 1 - 0, Graphics.BOTTOM | Graphics.HCENTER);
    }
    /**
     * Registers the command values that menus bind with setKeyCode and GameEngine.addCommand, two
     * of them with images. It runs once the language is known: at startup without a prompt, or
     * after a choice in the language list.
     */
    private static final void registerKeys() {
        GameEngine.setCommand(1, 107, null, 0);
        GameEngine.setCommand(0, 108, null, 0);
        GameEngine.setCommand(2, 109, null, 0);
        GameEngine.setCommand(5, 110, null, 2);
        GameEngine.setCommand(6, 111, null, 3);
        GameEngine.setCommand(7, 112, null, 2);
        GameEngine.setCommand(9, 113, Sprite2.loadImage(196664, 0, 1), 2);
        GameEngine.setCommand(13, 114, null, 2);
        GameEngine.setCommand(23, 115, null, 0);
        GameEngine.setCommand(15, 120, null, 0);
        GameEngine.setCommand(12, 118, null, 2);
        GameEngine.setCommand(14, 119, null, 0);
        GameEngine.setCommand(101, -2, null, 0);
        GameEngine.setCommand(102, -2, null, 2);
        GameEngine.setCommand(103, 121, Sprite2.loadImage(196662, 0, 1), 0);
    }
    /**
     * Writes 24 ints: maxProgress, the 15 scoreTable values row by row including the derived sums,
     * welcomeDone and the 7 bestScores. Writes are skipped while the cheat is unlocked or hasSave
     * is set, and a failed write is ignored.
     */
    public final void saveScores() {
        if (this.cheatUnlocked || this.hasSave) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(this.maxProgress);
            for (int i = 0; i < this.scoreTable.length; ++i) {
                for (int j = 0; j < this.scoreTable[i].length; ++j) {
                    dos.writeInt(this.scoreTable[i][j]);
                }
            }
            dos.writeInt(this.welcomeDone);
            for (int i = 0; i < this.bestScores.length; ++i) {
                dos.writeInt(this.bestScores[i]);
            }
            // DataOutputStream passes each int straight to the byte array, so the bytes are
            // complete before the streams are closed.
            byte[] data = out.toByteArray();
            dos.close();
            out.close();
            GameEngine.saveData("cartdata", data);
        } catch (IOException iOException) {
        }
    }
    /**
     * Writes five ints in the order loadOptions reads them: language, sound level, vibration flag,
     * control choice and track index.
     */
    public final void saveOptions() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(this.savedLanguage);
            dos.writeInt(this.soundMode);
            dos.writeInt(this.vibrateOn ? 1 : 0);
            dos.writeInt(this.controlMode);
            dos.writeInt(this.musicTrack);
            byte[] data = out.toByteArray();
            dos.close();
            out.close();
            GameEngine.saveData("cartopt", data);
        } catch (IOException iOException) {
        }
    }
    /**
     * Reads the "cartdata" layout in the same order and returns true only if every field was read.
     * Sums and maxProgress are recomputed from the rows, so the stored maxProgress can only be
     * raised; a short record throws part way, leaving earlier fields filled and returning false.
     */
    public final boolean loadScores() {
        boolean ok = false;
        try {
            DataInputStream dis;
            byte[] data = GameEngine.loadData("cartdata");
            if (data != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                dis = new DataInputStream(in);
                this.maxProgress = dis.readInt();
                for (int i = 0; i < this.scoreTable.length; ++i) {
                    for (int j = 0; j < this.scoreTable[i].length; ++j) {
                        this.scoreTable[i][j] = dis.readInt();
                    }
                    this.scoreTable[i][2] = this.scoreTable[i][1] + this.scoreTable[i][0];
                    if (this.scoreTable[i][2] < 4) continue;
                    this.maxProgress = Math.max(i + 1, this.maxProgress);
                }
                this.welcomeDone = dis.readInt();
                for (int i = 0; i < this.bestScores.length; ++i) {
                    this.bestScores[i] = dis.readInt();
                }
                dis.close();
                in.close();
                ok = true;
            }
        } catch (IOException iOException) {
        }
        return ok;
    }
    /**
     * Returns false when "cartopt" is missing or too short. A stored language is applied only when
     * several exist, and a stored -1 sends startup to the language prompt; the sound level is
     * applied without the sample sound.
     */
    public final boolean loadOptions() {
        boolean ok = false;
        try {
            DataInputStream dis;
            byte[] data = GameEngine.loadData("cartopt");
            if (data != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                dis = new DataInputStream(in);
                this.savedLanguage = dis.readInt();
                if (this.hasMultipleLanguages) {
                    if (this.savedLanguage == -1) {
                        this.useFallback = true;
                    } else {
                        GameEngine.selectLanguage(this.savedLanguage);
                    }
                }
                this.applySoundMode(dis.readInt(), false, false);
                this.vibrateOn = dis.readInt() != 0;
                this.controlMode = dis.readInt();
                this.musicTrack = dis.readInt();
                dis.close();
                in.close();
                ok = true;
            }
        } catch (IOException iOException) {
        }
        return ok;
    }
    /**
     * Clears scores, progress, control choice and track index, rebuilds the level menu and option
     * screens if they exist, marks the dialogs for rebuilding and saves. welcomeDone, language and
     * sound level are kept.
     */
    public final void resetProgress() {
        for (int i = 0; i < this.bestScores.length; ++i) {
            this.bestScores[i] = 0;
        }
        for (int i = 0; i < this.scoreTable.length; ++i) {
            for (int j = 0; j < this.scoreTable[i].length; ++j) {
                this.scoreTable[i][j] = 0;
            }
        }
        this.maxProgress = 0;
        this.controlMode = 1;
        this.musicTrack = 0;
        if (this.menuScreens != null) {
            this.buildScreens(2);
        }
        if (this.optionScreens != null) {
            this.optionsDirty = true;
            this.buildOptionScreens();
        }
        if (this.dialogScreens != null) {
            this.dialogDirty = true;
        }
        // High scores survive a reset once the cheat is unlocked.
        if (!this.cheatUnlocked) {
            this.highScores.clearScores();
        }
        this.saveScores();
    }
    /**
     * With onlyIfAllowed, a positive level replaces only a level of 0 or less: current 2 with n 3
     * keeps 2, current 0 with n 3 gives 3, and n 0 always gives 0. Music is turned on from n
     * itself, not from the resulting level.
     */
    public final void applySoundMode(int n, boolean onlyIfAllowed, boolean showVibrate) {
        if (onlyIfAllowed) {
            if (n <= 0 || this.soundMode <= 0) {
                this.soundMode = n;
            }
        } else {
            this.soundMode = n;
        }
        GameEngine.setMusicVolume(this.soundMode);
        GameEngine.setSoundVolume(this.soundMode);
        this.musicEnabled = n > 0;
        if (showVibrate) {
            GameEngine.playSound(131082, 1);
        }
    }
    /**
     * Builds three bitmap fonts, each from an image, a metrics resource and a system font, with
     * its colour arguments, and hands them to ListMenu. An IOException leaves the font that failed
     * and any later ones unset.
     */
    public static void loadFonts() {
        try {
            Font f;
            Image img = GameEngine.getImage(131074);
            f = Font.getFont(0, 0, 8);
            fontSmall = new BitmapFont(img, GameEngine.openResource(65538), f, 0, -1);
            img = GameEngine.getImage(131073);
            f = Font.getFont(32, 0, 0);
            fontYellow = new BitmapFont(img, GameEngine.openResource(65537), f, 0xFFFF00, 0);
            img = GameEngine.getImage(131072);
            f = Font.getFont(32, 0, 16);
            fontLarge = new BitmapFont(img, GameEngine.openResource(65536), f, 0xFFFFFF, 0);
            ListMenu.setFonts(fontLarge, fontSmall, fontYellow);
            return;
        } catch (IOException ioException) {
        }
    }
    /**
     * Switches paint to the progress screen and forces an immediate repaint, so long builds inside
     * one update can show progress; it also clears the current commands. update clears the overlay
     * at its end.
     */
    public static void showLoading(int pct) {
        DCWedding.loadingOverlay = true;
        DCWedding.loadingPercent = pct;
        GameEngine.clearCommands();
        GameEngine.refresh();
    }
    /**
     * Creates the level-select sprites once and reloads the level strings each time so they follow
     * the language. segmentCount comes from the three banks after the base step (19 steps give 6)
     * and segmentWidth splits the track animation evenly (60 steps give 10 per level).
     */
    private void loadSprites() {
        if (this.barSprite == null) {
            this.barSprite = new Sprite2(Sprite2.loadFrames(196613), true);
        }
        if (this.trackSprite == null) {
            this.trackSprite = new Sprite2(Sprite2.loadFrames(196647), true);
        }
        if (this.markerSprite == null) {
            this.markerSprite = new Sprite2(Sprite2.loadFrames(196650), true);
        }
        this.segmentCount = (this.barSprite.getStepCount() - 1) / 3;
        this.segmentWidth = this.trackSprite.getStepCount() / this.segmentCount;
        this.headerPrefix = GameEngine.getString(36);
        this.levelNames = new String[]{GameEngine.getString(37), GameEngine.getString(38), GameEngine.getString(39), GameEngine.getString(40), GameEngine.getString(41), GameEngine.getString(42)};
        fontLarge.stringWidth(this.headerPrefix);
        // Setting lastIndex to -1 makes the next updateLevelRow rebuild the header and restart the
        // track.
        this.resetScroll();
    }
    /**
     * Drops the level-select sprites and strings while the language list is open; loadSprites
     * recreates them.
     */
    private void releaseSprites() {
        this.barSprite = null;
        this.trackSprite = null;
        this.markerSprite = null;
        this.headerPrefix = null;
        this.levelNames = null;
    }
    private void resetScroll() {
        this.resetScrollTimer();
        this.lastIndex = -1;
    }
    /**
     * When the selection changes, the track jumps to that level's step range and the header text
     * is rebuilt; otherwise the track plays and wraps inside that range. Example: segmentWidth 10
     * and level 2 give steps 20 to 29. Levels above maxProgress show the name at index 5.
     */
    public final void updateLevelRow(int dt) {
        this.currentIndex = this.menuScreens[this.menuIndex].selectedIndex;
        if (this.currentIndex != this.lastIndex) {
            this.lastIndex = this.currentIndex;
            this.rangeStart = this.segmentWidth * this.currentIndex;
            this.rangeEnd = this.rangeStart + this.segmentWidth - 1;
            this.trackSprite.setStep(this.rangeStart);
            this.headerText = String.valueOf(this.headerPrefix) + " : " + (this.currentIndex <= this.maxProgress ? this.levelNames[this.currentIndex] : this.levelNames[5]);
        } else {
            this.trackSprite.advance(dt);
            int s = this.trackSprite.step;
            if (s > this.rangeEnd || s < this.rangeStart) {
                this.trackSprite.setStep(this.rangeStart);
            }
        }
        this.advanceScrollTimer(dt);
    }
    /**
     * Draws a gradient, the bar base, a lock overlay for every segment above maxProgress, the
     * selected level's highlight, the track, the scrolling header and the marker, all anchored at
     * the bottom centre.
     */
    public final void paintLevelSelect(Graphics g) {
        ListMenu.drawGradient(g, 0, 0, this.screenWidth, this.screenHeight, 4771583, 13760767, 4);
        int cx = this.screenWidth >> 1;
        int margin = this.screenWidth >> 5;
        int barWidth = this.screenWidth - margin - margin;
        this.barSprite.setStep(0);
        this.barSprite.draw(g, cx, this.screenHeight);
        int i = 0;
        while (i < this.segmentCount) {
            if (i > this.maxProgress) {
                this.barSprite.setStep(1 + i);
                this.barSprite.draw(g, cx, this.screenHeight);
            }
            ++i;
        }
        if (this.currentIndex <= this.maxProgress) {
            // The highlight comes from the enabled bank or the locked bank: with 6 segments,
            // enabled level 2 uses step 15 and locked level 2 uses step 9.
            this.barSprite.setStep(1 + this.segmentCount + this.segmentCount + this.currentIndex);
        } else {
            this.barSprite.setStep(1 + this.segmentCount + this.currentIndex);
        }
        this.barSprite.draw(g, cx, this.screenHeight);
        this.trackSprite.draw(g, cx, this.screenHeight);
        this.paintCenteredText(g, fontLarge, this.headerText, cx, margin - 0, barWidth);
        this.markerSprite.setStep(this.scoreTable[this.currentIndex][2]);
        this.markerSprite.draw(g, cx, this.screenHeight);
    }
    /**
     * Refreshes the screen size and creates the two-button sprites and prompt once. With a level
     * selected it also lays out the buttons and builds the ranking rows in the space below them:
     * the rows need computeLayout's positions, and updateRowLayout fills the label array
     * initRanking creates, so refreshRows runs again once the row order is final.
     */
    public final void initLayout() {
        this.screenWidth = GameEngine.getWidth();
        this.screenHeight = GameEngine.getHeight() + 0;
        if (this.panelSprite == null) {
            this.panelSprite = new Sprite2(Sprite2.loadFrames(196674), true);
        }
        if (this.buttonSprite == null) {
            this.buttonSprite = new Sprite2(Sprite2.loadFrames(196676), true);
        }
        if (this.romanSprite == null) {
            this.romanSprite = new Sprite2(Sprite2.loadFrames(196681), true);
        }
        if (this.prompt == null) {
            this.prompt = GameEngine.getString(43);
        }
        if (this.selectedIndex < 0) {
            return;
        }
        this.computeLayout();
        int leftMax = this.screenHeight - this.panelTop - this.buttonY - this.buttonSprite.getHeight() - GameEngine.getSoftKeyHeight();
        this.initRanking(this.panelWidth + this.buttonSprite.getWidth(), leftMax);
        this.updateRowLayout();
        this.refreshRows();
        this.animTime = 0;
        this.resetScrollTimer();
    }
    /**
     * Drives the button pulse and the ranking blink as well as the text pan.
     */
    public final void advanceAnim(int dt) {
        this.animTime += dt;
        this.advanceScrollTimer(dt);
    }
    /**
     * The ranking panel is centred horizontally and rests on top of the softkey area.
     */
    public final void paintRows(Graphics g) {
        this.paintBackground(g);
        this.paintButtons(g);
        this.paintRanking(g, (this.screenWidth - this.menuWidth) / 2, this.screenHeight - this.menuHeight - GameEngine.getSoftKeyHeight());
    }
    /**
     * Places every element as a share of the screen. Example at width 240: the panel is 220 wide
     * from x 10, the left columns sit at 40 and 199, each button is 105 wide with the right one at
     * x 125, and the prompt gets 202 pixels.
     */
    public final void computeLayout() {
        this.panelWidth = this.screenWidth - 20;
        this.panelX = this.screenWidth - this.panelWidth >> 1;
        this.panelTop = this.panelSprite.getHeight() * 40 / 100;
        this.textY = this.panelTop + (this.buttonSprite.getHeight() - fontLarge.getHeight() >> 1);
        this.textWidth = this.panelWidth * 92 / 100;
        this.leftColumnX = new int[leftColumns.length];
        for (int i = 0; i < leftColumns.length; ++i) {
            this.leftColumnX[i] = this.panelX + this.panelWidth * leftColumns[i] / 100;
        }
        this.rightColumnX = new int[rightColumns.length];
        for (int i = 0; i < rightColumns.length; ++i) {
            this.rightColumnX[i] = this.panelX + this.panelWidth * rightColumns[i] / 100;
        }
        this.rowY = this.panelTop + this.buttonSprite.getHeight();
        this.buttonWidth = 48 * this.panelWidth / 100;
        this.buttonY = this.rowY + this.panelSprite.getHeight() * 60 / 100;
        this.leftButtonX = this.panelX;
        this.rightButtonX = this.panelX + this.panelWidth - this.buttonWidth;
        this.leftTextX = this.leftButtonX;
        this.rightTextX = this.rightButtonX + this.buttonWidth;
        this.labelY = this.buttonY + (this.buttonSprite.getHeight() >> 1);
        // The left label ends up at leftButtonX + rw + (buttonWidth - rw) / 2 and the right one at
        // rightButtonX + (buttonWidth - rw) / 2.
        int rw = this.romanSprite.getWidth() >> 1;
        this.labelOffsetX = this.buttonWidth - rw >> 1;
        this.labelX2 = this.rightButtonX + this.labelOffsetX;
        this.labelOffsetX += this.leftButtonX + rw;
        this.labelBaseY = this.labelY - (fontLarge.getHeight() >> 1);
    }
    /**
     * Item 0 of the two-button screen is the left button. A rounded frame behind the selected
     * button cycles through six colours every 75 ms (450 ms per loop), and the bars and icons use
     * their highlighted steps on that side.
     */
    private void paintButtons(Graphics g) {
        boolean highlightLeft = this.menuScreens[this.menuIndex].selectedIndex == 0;
        int[] pulseColors = new int[]{0xAA00, 0x44BB44, 0x88CC88, 0xFFFFFF, 0x88CC88, 0x44BB44};
        int pulseIndex = this.animTime / 75 % pulseColors.length;
        g.setColor(pulseColors[pulseIndex]);
        g.fillRoundRect((highlightLeft ? this.leftButtonX : this.rightButtonX) - 4, this.buttonY - 3, this.buttonWidth + 8, this.buttonSprite.getHeight() + 6, 8, 8);
        for (int i = 0; i < this.leftColumnX.length; ++i) {
            this.panelSprite.draw(g, this.leftColumnX[i], 0);
        }
        for (int i = 0; i < this.rightColumnX.length; ++i) {
            this.panelSprite.draw(g, this.rightColumnX[i], this.rowY);
        }
        this.paintBar(g, this.panelX, this.panelTop, this.panelWidth, true);
        this.paintBar(g, this.leftButtonX, this.buttonY, this.buttonWidth, highlightLeft);
        this.romanSprite.setStep(highlightLeft ? 1 : 3);
        this.romanSprite.draw(g, this.leftTextX, this.labelY);
        fontLarge.drawString(g, "I", this.labelOffsetX, this.labelBaseY, Graphics.TOP | Graphics.HCENTER);
        this.paintBar(g, this.rightButtonX, this.buttonY, this.buttonWidth, !highlightLeft);
        this.romanSprite.setStep(highlightLeft ? 2 : 0);
        this.romanSprite.draw(g, this.rightTextX, this.labelY);
        fontLarge.drawString(g, "II", this.labelX2, this.labelBaseY, Graphics.TOP | Graphics.HCENTER);
        this.paintCenteredText(g, fontLarge, this.prompt, this.screenWidth / 2, this.textY, this.textWidth);
    }
    /**
     * Draws a bar from a left cap (step 0), repeated middle tiles (step 2) and a right cap (step
     * 1); an offset of 3 picks the unhighlighted set. The right cap sits flush with x + width and
     * is drawn last, covering the end of the last middle tile when the width is not an exact
     * multiple.
     */
    private void paintBar(Graphics g, int x, int y, int width, boolean highlighted) {
        int offset = highlighted ? 0 : 3;
        this.buttonSprite.setStep(0 + offset);
        this.buttonSprite.draw(g, x, y);
        int rightEdge = x + width - this.buttonSprite.getWidth();
        int tile = x + this.buttonSprite.getWidth();
        this.buttonSprite.setStep(2 + offset);
        while (tile < rightEdge) {
            this.buttonSprite.draw(g, tile, y);
            tile += this.buttonSprite.getWidth();
        }
        this.buttonSprite.setStep(1 + offset);
        this.buttonSprite.draw(g, rightEdge, y);
    }
    private void resetScrollTimer() {
        this.scrollClock = 0;
    }
    /**
     * Runs an 18000 ms cycle: hold +4500 until 4500 ms, fall to -4500 by 9000, hold until 13500,
     * then rise back. The shift binds after the subtraction, so at 6000 ms the value is 4500 -
     * 3000 = 1500.
     */
    private void advanceScrollTimer(int dt) {
        this.scrollClock += dt;
        if (this.scrollClock > 18000) {
            this.scrollClock -= 18000;
        }
        if (this.scrollClock > 13500) {
            this.scrollShift = (this.scrollClock - 13500 << 1) - 4500;
        } else if (this.scrollClock > 9000) {
            this.scrollShift = -4500;
        } else if (this.scrollClock > 4500) {
            this.scrollShift = 4500 - (this.scrollClock - 4500 << 1);
        } else {
            this.scrollShift = 4500;
        }
    }
    /**
     * Clips to a box maxWidth wide and one line tall centred on centerX. Text wider than maxWidth
     * - 1 is shifted by overflow * scrollShift / 9000: 250-pixel text in a 202 box overflows by 49
     * and pans up to 24 pixels each way. The caller's clip is restored afterwards.
     */
    private void paintCenteredText(Graphics g, BitmapFont font, String text, int centerX, int y, int maxWidth) {
        int scrollableWidth;
        int w = font.stringWidth(text);
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        g.setClip(centerX - maxWidth / 2, y, maxWidth, font.getHeight());
        int offset = w > (scrollableWidth = maxWidth - 1) ? (w - scrollableWidth) * this.scrollShift / 9000 : 0;
        font.drawString(g, text, centerX + offset, y, Graphics.TOP | Graphics.HCENTER);
        g.setClip(saveX, saveY, saveW, saveH);
    }
    /**
     * Loads the ranking sprites once, behind the progress overlay, then sets the panel size and
     * decides whether the five rows need scrolling. Example: rows 20 high, height 120, font 12 and
     * arrows 8 need 134 pixels, so the list scrolls with a 66-pixel viewport and scrollMax 100 -
     * 66 + 2 = 36.
     */
    public final void initRanking(int width, int height) {
        if (this.menuIcons == null) {
            DCWedding.showLoading(10);
            this.menuIcons = new Sprite2[8];
            this.menuIcons[0] = new Sprite2(Sprite2.loadFrames(262309), true);
            this.menuIcons[1] = new Sprite2(Sprite2.loadFrames(262314), true);
            DCWedding.showLoading(40);
            this.menuIcons[2] = new Sprite2(Sprite2.loadFrames(262319), true);
            this.menuIcons[3] = new Sprite2(Sprite2.loadFrames(262324), true);
            DCWedding.showLoading(70);
            this.menuIcons[4] = new Sprite2(Sprite2.loadFrames(262304), true);
            this.menuIcons[5] = new Sprite2(Sprite2.loadFrames(262295), true);
            this.menuIcons[6] = new Sprite2(Sprite2.loadFrames(196689), true);
            this.menuIcons[7] = new Sprite2(Sprite2.loadFrames(196686), true);
            DCWedding.showLoading(100);
        }
        this.rowLabels = new String[5];
        this.menuWidth = width;
        this.menuHeight = height;
        if (this.rowOrder == null) {
            this.rowOrder = new int[]{0, 1, 2, 3, 4};
        }
        if (this.rowValues == null) {
            // Defaults list the first level's targets in reverse order, followed by the player's
            // best for the selected level.
            this.rowValues = new int[]{GameTables.targetScores[0][3], GameTables.targetScores[0][2], GameTables.targetScores[0][1], GameTables.targetScores[0][0], this.bestScores[this.selectedIndex]};
        }
        this.rowHeight = Math.max(this.menuIcons[5].getHeight(), fontSmall.getHeight()) + 2;
        if (5 * this.rowHeight + 20 + fontSmall.getHeight() + 2 <= height) {
            this.scrollable = false;
            this.scrollMax = 0;
        } else {
            this.scrollable = true;
            int i = height - 20 - 4 - 2 * this.menuIcons[7].getHeight() - fontSmall.getHeight() - 2;
            this.scrollMax = 5 * this.rowHeight - i + 2;
        }
        this.refreshRows();
        // Placeholder until updateRowLayout sets the real status text.
        this.statusText = "---";
    }
    /**
     * Resets all scrolling state and aims scrollTarget so the player's row sits mid-viewport: with
     * a 66-pixel viewport and 20-pixel rows, a player in row 3 gives 60 - 23 = 37. Without a
     * player row the target stays 0; update clamps the position to scrollMax.
     */
    public final void refreshRows() {
        this.scrollState = 0;
        this.scrollTimer = 0;
        this.scrollPos = 0;
        this.scrollFrac = 0;
        this.scrollVel = 0;
        this.upHeld = false;
        this.downHeld = false;
        int i = this.menuHeight - 20 - 4 - 2 * this.menuIcons[7].getHeight() - fontSmall.getHeight() - 2;
        this.scrollTarget = 0;
        for (int i2 = 0; i2 < this.rowOrder.length; ++i2) {
            if (this.rowOrder[i2] != 4) continue;
            this.scrollTarget = this.rowHeight * i2 - (i - this.rowHeight >> 1);
            return;
        }
    }
    /**
     * Draws the framed white panel, the status line, scroll arrows only where more rows lie above
     * or below, and the five rows clipped to the viewport. Rows up to and including the player's
     * use icon step 2 and later rows step 3, and the player's backing icon blinks every 150 ms.
     * The clip is reset to the full screen at the end.
     */
    public final void paintRanking(Graphics g, int x, int y) {
        int top = y + 10;
        this.menuScreens[0].drawGradientFrame(g, x + 10 - 0, y + 10 - 0, this.menuWidth - 20 + 0, this.menuHeight - 20 + 0);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 10 - 0, y + 10 - 0, this.menuWidth - 20 + 0, this.menuHeight - 20 + 0);
        this.paintCenteredText(g, fontSmall, this.statusText, x + this.menuWidth / 2, top - 0, this.menuWidth - 20);
        int top2 = top + fontSmall.getHeight();
        if (this.scrollable) {
            int clipY;
            int clipH;
            if (this.scrollPos > 0) {
                // Arrows use steps 0 and 1, or 2 and 3 while their key is held if the sprite has
                // that many steps.
                this.menuIcons[7].setStep(this.menuIcons[7].getStepCount() > 2 && this.upHeld ? 2 : 0);
                this.menuIcons[7].draw(g, x + this.menuWidth / 2, top2 + 2 + this.menuIcons[7].getHeight() / 2 - 0);
            }
            if (this.scrollPos < this.scrollMax) {
                this.menuIcons[7].setStep(this.menuIcons[7].getStepCount() > 2 && this.downHeld ? 3 : 1);
                this.menuIcons[7].draw(g, x + this.menuWidth / 2, y + this.menuHeight - 10 - this.menuIcons[7].getHeight() / 2 + 0);
            }
            int clipX = x + 10 - 0;
            clipY = top2 + 4 + this.menuIcons[7].getHeight() - 0;
            int clipW = this.menuWidth - 20 + 0;
            clipH = this.menuHeight - 20 - 4 - 2 * this.menuIcons[7].getHeight() - fontSmall.getHeight() - 2 + 0;
            g.setClip(clipX, clipY, clipW, clipH);
            top2 = top2 + 4 + this.menuIcons[7].getHeight() - this.scrollPos;
        } else {
            g.setClip(x + 10 - 0, top2 + 2 - 0, this.menuWidth - 20 + 0, this.menuHeight - 20 - fontSmall.getHeight() - 2 + 0);
            top2 += 2;
        }
        boolean mode = false;
        int i = 0;
        while (i < 5) {
            if (this.rowOrder[i] == 4) {
                this.menuIcons[5].setStep(this.animTime % 300 > 150 ? 1 : 0);
            } else {
                this.menuIcons[5].setStep(0);
            }
            this.menuIcons[5].draw(g, x + this.menuWidth / 2 - 2 - this.menuIcons[5].getWidth() / 2, top2 + this.rowHeight / 2);
            if (!mode) {
                this.menuIcons[this.rowOrder[i]].setStep(2);
                if (this.rowOrder[i] == 4) {
                    mode = true;
                }
            } else {
                this.menuIcons[this.rowOrder[i]].setStep(3);
            }
            this.menuIcons[this.rowOrder[i]].draw(g, x + this.menuWidth / 2 - 2 - this.menuIcons[5].getWidth() / 2, top2 + this.rowHeight / 2);
            fontSmall.drawString(g, this.rowLabels[i], x + this.menuWidth / 2 - 4 - this.menuIcons[5].getWidth(), top2 + this.rowHeight / 2 - fontSmall.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
            // Large values are printed as numbers; otherwise row i shows 4 - i filled tally icons
            // out of four, so the top row is full and the last one empty.
            if (this.rowValues[0] > 100) {
                fontSmall.drawString(g, String.valueOf(this.rowValues[this.rowOrder[i]]) + "", x + this.menuWidth / 2 + 2, top2 + this.rowHeight / 2 - fontSmall.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                int n = 0;
                while (n < 4) {
                    if (4 - i > n) {
                        this.menuIcons[6].setStep(1);
                    } else {
                        this.menuIcons[6].setStep(0);
                    }
                    this.menuIcons[6].draw(g, x + this.menuWidth / 2 + 2 + 0 + n * this.menuIcons[6].getWidth() + this.menuIcons[6].getWidth() / 2, top2 + this.rowHeight / 2);
                    ++n;
                }
            }
            top2 += this.rowHeight;
            ++i;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    /**
     * Rebuilds the status text, row icons and row values for the selected level and mode, then
     * moves the player's marker 4 to position max(0, 4 - score), pushing the rows below it down.
     * Example: score 2 turns {0,1,2,3,4} into {0,1,4,2,3}; a score of 4 or more puts the player
     * first.
     */
    public final void updateRowLayout() {
        this.selectedMode = this.chosenMode;
        if (this.menuScreens != null && this.menuScreens[4] != null) {
            this.selectedMode = this.menuScreens[4].selectedIndex;
        }
        if (DCWedding.sceneId == 3) {
            if (this.selectedMode == 0) {
                this.statusText = GameEngine.getString(44);
            } else {
                this.statusText = GameEngine.getString(this.challengeTextId);
            }
        } else {
            this.statusText = GameEngine.getString(65);
        }
        // Level 0 in mode 1 shows the same icon on every other row.
        this.rowOrder = this.selectedIndex == 0 && this.selectedMode == 1 ? new int[]{1, 1, 1, 1, 4} : new int[]{0, 1, 2, 3, 4};
        if (this.selectedMode == 0) {
            this.rowValues = new int[]{GameTables.targetScores[this.selectedIndex][3], GameTables.targetScores[this.selectedIndex][2], GameTables.targetScores[this.selectedIndex][1], GameTables.targetScores[this.selectedIndex][0], this.bestScores[this.selectedIndex]};
        } else {
            this.rowValues = new int[]{4, 3, 2, 1, 0};
        }
        int pos = Math.max(0, 4 - this.scoreTable[this.selectedIndex][this.selectedMode]);
        for (int i = 4; i > pos; --i) {
            this.rowOrder[i] = this.rowOrder[i - 1];
        }
        this.rowOrder[pos] = 4;
        for (int i = 0; i < this.rowLabels.length; ++i) {
            this.rowLabels[i] = String.valueOf(i + 1) + ".";
        }
    }
    /**
     * Advances the text scroll timer and the scrolling of the row list.
     */
    public final void updateScroll(int dt) {
        // The pan timer advances even while the list is still.
        this.advanceScrollTimer(dt);
        int step = this.chosenMode;
        if (this.menuScreens != null && this.menuScreens[4] != null) {
            step = this.menuScreens[4].selectedIndex;
        }
        // A new mode on the two-button screen rebuilds the rows and restarts the glide towards the
        // player's row.
        if (this.selectedMode != step) {
            this.updateRowLayout();
            this.refreshRows();
        }
        this.scrollTimer += dt;
        // A held key moves the list into manual mode straight away, cancelling the wait and the
        // glide.
        if (this.upHeld || this.downHeld) {
            this.scrollState = 2;
        }
        // State 0 waits 700 ms; state 1 adds 400 of speed each tick towards the target and
        // switches to manual once it sits on the target with speed at most 16; state 2 adds 400
        // per held key.
        switch (this.scrollState) {
            case 0: {
                if (this.scrollTimer <= 700) break;
                this.scrollState = 1;
                break;
            }
            case 1: {
                if (this.scrollPos < this.scrollTarget) {
                    this.scrollVel += 400;
                    break;
                }
                if (this.scrollPos > this.scrollTarget) {
                    this.scrollVel -= 400;
                    break;
                }
                if (Math.abs(this.scrollVel) > 16) break;
                this.scrollState = 2;
                break;
            }
            case 2: {
                if (this.upHeld) {
                    this.scrollVel -= 400;
                }
                if (!this.downHeld) break;
                this.scrollVel += 400;
            }
        }
        // Damping works on the magnitude so the right shifts round the same way for both
        // directions. Speed keeps 105/128 each tick and moves scrollFrac in 1/256 pixel units:
        // speed 400 damps to 328 and over 50 ms adds 64, a quarter pixel.
        int direction = 1;
        if (this.scrollVel < 0) {
            this.scrollVel = -this.scrollVel;
            direction = -1;
        }
        this.scrollVel = this.scrollVel * 105 >> 7;
        this.scrollFrac += direction * (this.scrollVel * dt >> 8);
        this.scrollVel *= direction;
        this.scrollPos = this.scrollFrac >> 8;
        // Reaching either end clamps the position and stops the motion.
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
            this.scrollFrac = 0;
            this.scrollVel = 0;
        }
        if (this.scrollPos > this.scrollMax) {
            this.scrollPos = this.scrollMax;
            this.scrollFrac = this.scrollMax << 8;
            this.scrollVel = 0;
        }
    }
    /**
     * Tracks the up/down keys: type 0 presses a key, type 1 releases both.
     */
    public final void handleKeyHeld(int type, int code) {
        // handleInput calls this only while the two-button screen is shown; other types leave the
        // held flags unchanged.
        if (type == 0) {
            if (code == Canvas.KEY_NUM8) {
                this.downHeld = true;
            }
            if (code == Canvas.KEY_NUM2) {
                this.upHeld = true;
            }
        } else if (type == 1) {
            this.upHeld = false;
            this.downHeld = false;
        }
    }
}
