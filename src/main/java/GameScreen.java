/*
 * Runs the game's full-screen views as a state machine keyed by softKeyRow. Each tick, updateScene
 * advances the shared timers, any column wipe and the current scene's logic, and drawFrame paints
 * the matching scene with the same fields. setScene (through applyState) switches scenes: it
 * clears and registers soft keys, picks title and message, and computes panel geometry.
 * finishAction then adds each scene's remaining keys once. Dialogue runs from a byte script via
 * beginScript, nextLine, advanceText and endScript. loadResources, loadStateResources and
 * loadTexts must run before drawing, since layout metrics come from the font and screen size they
 * set up.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply menu handling (onSelect), row labels, the panel title and canContinue, which
 * decides whether levels and awards count as locked.
 */
public abstract class GameScreen extends TouchCanvas {
    public String localePrefix;
    public boolean hasOption = false;
    public static final int[] ORDER_PAIR = {1, 0};
    /**
     * miscText indices chosen by selectedRow for the summary line with label id 21 in the level
     * menus.
     */
    private static int[] SUMMARY_TEXT_IDS = {8, 9, 10};
    /**
     * miscText label ids for the results panel of scene 3, drawn top to bottom; drawFrame picks
     * each row's value by its id.
     */
    private static int[] ROW_IDS = {11, 12, 13, 14, 15};
    /**
     * Messages shown one after another in scene 3, each only if its matching badge flag (A to D)
     * is set.
     */
    private static int[] PHASE_IDS = {17, 18, 19, 20};
    /**
     * Summary label rows under menu 5; menu 6 uses the list below, which swaps id 22 for 23.
     */
    private static int[] ITEM_IDS_A = {21, 22};
    private static int[] ITEM_IDS_B = {21, 23};
    /**
     * Item id lists indexed by menu id, filtered and swapped by openMenu. Entries 5 and 6 are
     * empty because those menus are built as fixed-size level lists, and 12 and 13 use
     * optionLabels instead.
     */
    private static int[][] OPTION_LAYOUTS = {{2, 3, 4, 5, 6, 40, 7, 8}, {9, 15, 10, 11}, {12, 13, 14}, {15, 16, 17, 18}, {22, 24},
            new int[0], new int[0], {0, 1}, {0, 1}, {0, 1}, {21, 22}, {25, 26, 27}, {0, 1}, {0, 1}};
    /**
     * menuText index of the panel title for each menu id, read in setScene; -1 draws no title
     * header.
     */
    private static final int[] MENU_TITLE_IDS = {-1, 28, 3, 5, 15, 30, 31, 32, 33, 34, 29, 7, 16, 16};
    /**
     * menuText index of a wrapped explanatory message under the options; -1 means none, so only
     * menus 7, 8 and 9 show one.
     */
    private static int[] MENU_LINK_IDS = {-1, -1, -1, -1, -1, -1, -1, 35, 36, 37, -1, -1, -1, -1};
    /**
     * Copied into modalPending by openMenu; when true, finishAction in scene 81 also registers key
     * 4.
     */
    private static boolean[] MODAL_FLAGS = {false, false, true, true, true, true, true, false, false, false, false, true, false,
            false};
    /**
     * When true for the focused menu and unlockedAll is false, setScene registers key 0 for scene
     * 81.
     */
    private static boolean[] RETRY_FLAGS = {true, false, true, true, true, false, false, false, false, true, false, false, true,
            false};
    /**
     * Title id for each help page, indexed by rowIndex when scene 82 is laid out.
     */
    private static final int[] HELP_PAGE_IDS = {6, 12, 13, 14, 18};
    /**
     * Maps a soft-key index from getKeyIndex to a cornerTiles frame; indices 0 to 2 all share
     * frame 0.
     */
    private static final int[] FRAME_INDEX_MAP = {0, 0, 0, 2, 1, 3, 4, 5};
    public static final int[] INTRO_CUTSCENES = {0, 1, 2};
    private static int TICK_LIMIT = 1000;
    public static int PAGE_MAX = 85;
    /**
     * Vertical pixel offsets read by countdown indices (wobbleIndex, choiceTimer) that run from 4
     * down to 0, so text or a portrait bounces and then rests at offset 0.
     */
    private static final byte[] WOBBLE_OFFSETS = {0, 1, -4, -6, -4};
    /**
     * Each tick of scene 0 drains timeLeft by 20 while it is at least 100, by 10 while at least
     * 10, and leaves values under 10 alone. Example: 125 goes to 105, 85, 75. Because drawStatus
     * shows score minus timeLeft, the shown score counts up in those steps.
     */
    private static final int[] SCORE_THRESHOLDS = {10, 100};
    private static final int[] SCORE_STEPS = {10, 20};
    private static final char[] DIGIT_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public Main app;
    public int gameLevel;
    public int frameTime;
    public int elapsedTime;
    public boolean showHint;
    public boolean animating;
    public int frameCounter;
    /**
     * Splash countdown, reduced by dt in scene 90 and by dismissSplash in scene 91; scene 92
     * starts once it goes negative.
     */
    private int fadeTimer;
    /**
     * While positive, updateScene only advances the cosmetic counters and returns before slide and
     * scene logic.
     */
    private int pauseTicks;
    /**
     * Set by finishAction and cleared by applyState, so each scene's finishAction runs once per
     * entry.
     */
    private boolean actionDone;
    /**
     * True when the selected level or the shown award counts as locked; it hides the summary rows,
     * withholds key 0 and blanks the award palette.
     */
    private boolean newAwardFlag;
    public boolean hasHints = false;
    private boolean modalPending;
    private BitmapFont font2;
    public String[] menuText;
    private String[] helpText;
    private String[] miscText;
    private String[] dialogueText;
    public String[] minitaskText;
    private String[] awardText;
    public String[] localePrefixes;
    public String[] optionLabels;
    /**
     * Scratch output shared by the text-wrapping helpers; callers read the wrapped width from [0]
     * and height from [1], so each wrap overwrites the previous one.
     */
    private int[] textBounds = new int[256];
    public PuzzleBoard minigame;
    public TileMap scenery;
    public Camera camera;
    public int pendingScene;
    public int pendingDialog;
    public int repeatCount;
    public boolean awaitingInput;
    /**
     * Dialogue table read from ui.bin; nextLine walks it in 4-byte entries.
     */
    private byte[] script;
    /**
     * First byte an entry must carry to belong to the running script.
     */
    public int scriptTarget;
    private int scriptOffset;
    /**
     * Speaker byte of the line on screen, or -1 when the next line must play the portrait entrance
     * again.
     */
    private int lastChoice;
    /**
     * choiceIcons frame for the portrait; -1 hides the whole dialogue box.
     */
    private int choiceIcon;
    /**
     * Speaker waiting to appear after the current exit; -1 tells updateScene the script has ended.
     */
    private int pendingChoice;
    private boolean leftAlign;
    /**
     * menuText index of the panel title, or -1 for no header; reset by every setScene.
     */
    public int titleId = -1;
    private String message;
    /**
     * Number of message characters revealed so far by the typing effect.
     */
    private int textProgress;
    private int wobbleIndex;
    private int phaseIndex;
    private int phaseTimer;
    public int bestCount;
    /**
     * Per-level values indexed as row times four plus column, shown as summary id 23 in menu 6.
     */
    public int[] itemCounts = new int[12];
    public boolean pausable;
    public boolean altIcon;
    public boolean unlockedAll;
    public int selectedRow;
    public int selectedCol;
    public int healthValue;
    public int energyValue;
    public int score;
    public int timeLeft;
    public int bonus;
    public int streak;
    public boolean trialMode;
    public boolean isPaused;
    public boolean muted;
    public boolean vibrate;
    public int[] unitCounts = new int[3];
    public boolean hasBadgeA;
    public boolean hasBadgeB;
    public boolean hasBadgeC;
    public boolean hasBadgeD;
    /**
     * Value and maximum passed to drawMeter for the bar in scene 1.
     */
    public int meterX;
    public int meterY;
    public int awardIndex;
    public int screenTimer;
    /**
     * Wipe position from 0 (fully revealed) to slideLimit (fully covered); slideDir is +1 while
     * covering, -1 while revealing and 0 at rest.
     */
    private int slideOffset;
    private int slideLimit;
    private int slideDir;
    private int fadeColor;
    /**
     * Both run from 0 to 8: shakeAmount lifts the status bar off screen in eighths of its height,
     * and shakeTicks narrows the play band in drawBorders.
     */
    private int shakeAmount;
    private int shakeTicks;
    /**
     * Cycles 11 down to 0; drawFrame sets blink when bit flashIndex of 0xff0 is set, which holds
     * for indices 4 to 11, that is 8 of every 12 ticks.
     */
    private int flashIndex;
    private int tickCount;
    private int scrollY;
    private int hintTimer;
    private int lampFrame;
    private int lampDelay;
    private int choiceState;
    private int choiceTimer;
    private int topY;
    public int bottomY;
    /**
     * How far the play band overlaps the one-line dialogue box; drawBorders lifts the band's lower
     * edge by exactly this much at shakeTicks 8.
     */
    private int extraSlide;
    private int bottomLine;
    private int bodyCenterY;
    private int panelSpan;
    private int panelCenterY;
    private int labelX;
    private int valueX;
    private int innerWidth;
    private int rightEdge;
    private int rightLabelX;
    private int rightMargin;
    private int lineHeight;
    private int choiceTop;
    private int cutsceneY;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int titleW;
    private int titleRight;
    private int optionX;
    private int optionTop;
    private int optionMaxWidth;
    private int hintX;
    private int hintY;
    private int hintH;
    private int sliderX;
    private int sliderY;
    private int thumbX;
    private int thumbY;
    /**
     * Extra lines of help text beyond the view; when positive, scene 82 draws a slider and the
     * text scrolls.
     */
    private int bonusLines;
    private int sliderH;
    private int sliderTrack;
    private Image splashImage;
    private Image topBar;
    private Image tileImage;
    private Image scrollTile;
    private Sprite frameTiles;
    private Sprite headerTiles;
    private Sprite rowTilesNormal;
    private Sprite rowTilesAlt;
    private Sprite rowTilesSel;
    private Sprite cornerTiles;
    private Sprite lampSprite;
    private Image menuBackdrop;
    private Sprite sliderTiles;
    private Image sliderThumb;
    private Image statusBar;
    private Image barFrame;
    private Sprite energyBar;
    private Sprite healthBar;
    private Sprite badgeTiles;
    private Sprite cursorTiles;
    private Image cutsceneImage;
    private Image arrowImage;
    private Sprite choiceIcons;
    private Image awardImage;

    public GameScreen(Main app, Display display) {
        super(display);
        this.app = app;
    }

    /**
     * The cosmetic counters run only while no wipe is moving. pauseTicks then blocks everything
     * else, and an active wipe freezes scene logic until it completes. dt is used only by the
     * splash timer of scene 90.
     */
    public final void updateScene(int dt) {
        if (slideDir == 0) {
            if (--flashIndex < 0) {
                flashIndex = 11;
            }
            if (hintTimer > 0) {
                hintTimer--;
            }
            if (wobbleIndex > 0) {
                wobbleIndex--;
            }
            tickCount++;
            if (animating) {
                // The lamp plays its frames once, then holds frame 0 for 20 ticks before playing
                // again.
                if (lampDelay > 0) {
                    lampDelay--;
                } else if (++lampFrame >= lampSprite.getFrameCount()) {
                    lampFrame = 0;
                    lampDelay = 20;
                }
                scrollY += 2;
                // Keeping scrollY below one tile height lets drawScrollBackground start at most
                // one tile above the top edge.
                if (scrollY >= scrollTile.getHeight()) {
                    scrollY -= scrollTile.getHeight();
                }
            }
        }
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }
        // Set to -1 on the tick a reveal finishes and 1 when a cover finishes; scene 21 uses -1 to
        // pause before its dialogue.
        int slideDone = 0;
        if (slideDir != 0) {
            slideOffset += slideDir;
            if (slideOffset < 0) {
                slideOffset = 0;
                slideDir = 0;
                slideDone = -1;
            } else {
                // Both directions return here while slideOffset is still within 0..slideLimit, so
                // a wipe takes slideLimit + 1 ticks to clamp and end.
                if (slideOffset <= slideLimit) {
                    return;
                }
                slideOffset = slideLimit;
                slideDir = 0;
                slideDone = 1;
            }
        }
        switch (softKeyRow) {
            case 0: {
                int i = SCORE_THRESHOLDS.length;
                while (--i >= 0) {
                    if (timeLeft >= SCORE_THRESHOLDS[i]) {
                        timeLeft -= SCORE_STEPS[i];
                        break;
                    }
                }
                // While paused, the status bar and band ramp out to 8 and nothing else in the
                // scene runs.
                if (isPaused) {
                    if (shakeTicks < 8) {
                        shakeAmount = ++shakeTicks;
                        return;
                    }
                    break;
                }
                // A queued dialogue waits until the status bar is fully hidden, then starts the
                // script scene with pendingScene as its target.
                if (pendingScene >= 0) {
                    if (shakeTicks < 8) {
                        shakeAmount = ++shakeTicks;
                        return;
                    }
                    beginScript(20, pendingScene);
                    return;
                }
                if (pendingDialog >= 0) {
                    if (shakeTicks < 8) {
                        shakeAmount = ++shakeTicks;
                        return;
                    }
                    pendingDialog = -1;
                    enterScene(1);
                    finishAction();
                    return;
                }
                // A finished Actor state ramps the hide-out toward 8. Otherwise the bar ramps back
                // in and the method returns until shakeTicks reaches 0, so finishAction registers
                // key 5 only after the bar is back.
                if (Actor.isFinished()) {
                    if (shakeTicks < 8) {
                        shakeAmount = ++shakeTicks;
                    }
                } else {
                    if (shakeAmount > 0) {
                        shakeAmount--;
                    }
                    if (shakeTicks > 0) {
                        shakeTicks--;
                        return;
                    }
                }
                if (!actionDone) {
                    finishAction();
                    return;
                }
                break;
            }
            case 1:
                // pointerDown and pointerActive act as phase flags here: the first phase counts
                // phaseTimer down from the 12 set by enterScene(1), then sets up the boss and its
                // message.
                if (!pointerDown) {
                    if (--phaseTimer <= 0) {
                        message = miscText[25];
                        Actor.setupBoss();
                        pointerDown = true;
                        return;
                    }
                    break;
                }
                if (pointerActive) {
                    message = miscText[27];
                }
                if (pendingScene >= 0) {
                    beginScript(20, pendingScene);
                    return;
                }
                break;
            case 3:
                // Every 40 ticks the next phase message appears with a fresh bounce. A phase whose
                // badge is missing returns without resetting phaseTimer, so the next tick moves
                // straight on. After the last phase the message clears and finishAction runs.
                if (!actionDone && --phaseTimer <= 0) {
                    if (++phaseIndex >= PHASE_IDS.length) {
                        message = null;
                        finishAction();
                        return;
                    }
                    int textId;
                    switch (textId = PHASE_IDS[phaseIndex]) {
                        case 17:
                            if (!hasBadgeA) {
                                textId = -1;
                            }
                            break;
                        case 18:
                            if (!hasBadgeB) {
                                textId = -1;
                            }
                            break;
                        case 19:
                            if (!hasBadgeC) {
                                textId = -1;
                            }
                            break;
                        case 20:
                            if (!hasBadgeD) {
                                textId = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    if (textId >= 0) {
                        message = miscText[textId];
                        phaseTimer = 40;
                        wobbleIndex = WOBBLE_OFFSETS.length - 1;
                    }
                    return;
                }
                break;
            case 21:
                // Falls through to the dialogue logic of scene 20 unless the opening wipe has just
                // ended, in which case it first waits 4 ticks.
                if (slideDone < 0) {
                    pauseTicks = 4;
                    return;
                }
            case 20:
                if (!awaitingInput) {
                    // A non-zero choiceState is a portrait entrance (1) or exit (-1). When its
                    // timer runs out: a negative pendingChoice ends the dialogue and covers the
                    // cutscene; a different speaker clears lastChoice so nextLine replays the same
                    // entry with a new entrance.
                    if (choiceState != 0) {
                        choiceTimer--;
                        if (choiceTimer <= 0) {
                            choiceState = 0;
                            if (pendingChoice < 0) {
                                pauseTicks = 6;
                                if (softKeyRow == 21) {
                                    startSlide(1, -16777216);
                                }
                                choiceIcon = -1;
                                awaitingInput = true;
                                return;
                            }
                            if (pendingChoice != lastChoice) {
                                lastChoice = -1;
                                nextLine();
                                return;
                            }
                        }
                    } else {
                        // With no message the first line is fetched. Otherwise one more non-space
                        // character is revealed per tick, and key 6 is registered once.
                        if (message == null) {
                            nextLine();
                            return;
                        }
                        textProgress = skipWordChars(message, textProgress, 1);
                        if (!actionDone) {
                            finishAction();
                            return;
                        }
                    }
                }
                break;
            case 81:
                // A covering wipe started by onEvent has finished, so the held selection reaches
                // the subclass as event 5 only now.
                if (canUpdate()) {
                    onSelect(softKeyRow, 5, selectedIndex);
                }
                if (!actionDone && isSettled()) {
                    finishAction();
                    state = 1;
                }
                break;
            case 90:
                // Scene 90 counts down by elapsed time; scene 91 falls through and leaves only
                // after dismissSplash pushes fadeTimer below zero.
                if (fadeTimer >= 0) {
                    fadeTimer -= dt;
                }
            case 91:
                if (fadeTimer < 0) {
                    setScene(92, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps one character forward and then over any spaces, spending limit on each non-space
     * character. The result is the position of the limit-th non-space character after index, or
     * the text length. Example: "a bc", index 0, limit 1 gives 2. Null text or an index at the end
     * returns index unchanged.
     */
    public static int skipWordChars(String text, int index, int limit) {
        if (text != null && index < text.length()) {
            do {
                index++;
            } while (index < text.length() && (text.charAt(index) == ' ' || --limit > 0));
            return index;
        }
        return index;
    }

    public final void highlightMeter() {
        hintTimer = 2;
    }

    public final void onEvent(int event, int data) {
        if (event == 5) {
            int item;
            // Selecting item 9, or anything in menu 6, starts a covering wipe instead of
            // dispatching; updateScene delivers the selection after the screen is covered.
            if ((item = items[data]) == 9) {
                releasePlayer();
            }
            if (focusIndex == 6) {
                playSound(6);
            }
            if (item == 9 || focusIndex == 6) {
                resetMode();
                startSlide(1, -12296860);
                return;
            }
        }
        onSelect(softKeyRow, event, data);
    }

    public final void drawFrame(Graphics g) {
        clipToScreen(g);
        // Shared by the dialogue arrow, selected menu rows and the splash prompt, so they flash in
        // step.
        boolean blink = (1 << flashIndex & 0xff0) != 0;
        switch (softKeyRow) {
            case 0:
                drawBorders(g);
                drawStatus(g);
                drawFlash(g);
                break;
            case 1: {
                drawBorders(g);
                // The meter is centred vertically on bottomLine, and the message sits one text
                // line above it.
                int barHeight = lineHeight + 9;
                int barY = bottomLine - (barHeight >> 1);
                int color = hintTimer > 0 ? -7798785 : -16711762;
                drawMeter(g, barY, meterX, meterY, color);
                int textY = barY - (font2.lineSpacing + 2);
                // During this phase the message is skipped on one tick in four, which makes it
                // flicker.
                if (pointerDown && !pointerActive && (tickCount & 3) == 0) {
                    break;
                }
                font2.drawString(g, message, centerX, textY, 17);
                break;
            }
            case 2:
            case 4:
                g.setColor(-16777216);
                g.fillRect(0, 0, screenWidth, screenHeight);
                font2.drawString(g, message, centerX, centerY, 3);
                break;
            case 3: {
                drawScrollBackground(g, true);
                drawPanel(g);
                int y = panelY + 13;
                int row = 0;
                while (row < ROW_IDS.length) {
                    int textId = ROW_IDS[row];
                    int value = 0;
                    rowBlock: {
                        switch (textId) {
                            case 11:
                                value = selectedRow + 1;
                                break;
                            case 12:
                                value = selectedCol + 1;
                                break;
                            case 13:
                                value = score;
                                break;
                            case 14:
                                value = bonus;
                                break;
                            case 15:
                                if (streak != 0) {
                                    value = streak;
                                    break;
                                }
                                // a zero streak row is left blank but keeps its space
                                break rowBlock;
                            default:
                                break;
                        }
                        font2.drawString(g, miscText[textId], labelX, y, 20);
                        font2.drawString(g, Integer.toString(value), valueX, y, 24);
                        // The second row gets 6 extra pixels below it, separating the first two
                        // rows from the rest.
                        if (textId == 12) {
                            y += 6;
                        }
                    }
                    row++;
                    y += font2.lineHeight + 2;
                }
                if (message != null) {
                    y += 6;
                    font2.drawString(g, message, centerX, y + WOBBLE_OFFSETS[wobbleIndex], 17);
                }
                drawFlash(g);
                break;
            }
            case 10:
                drawScrollBackground(g, false);
                drawPanel(g);
                minigame.render(g, font2, panelX, panelY);
                drawFlash(g);
                break;
            case 20:
                drawBorders(g);
                drawStatus(g);
                drawChoice(g, blink);
                break;
            case 21:
                g.setColor(-16777216);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(cutsceneImage, centerX, cutsceneY, 17);
                drawChoice(g, blink);
                drawFlash(g);
                break;
            case 60: {
                drawScrollBackground(g, false);
                drawPanel(g);
                drawSlider(g, awardIndex, 11);
                int x = panelX + 9 + (innerWidth >> 1);
                int y = panelY + 15;
                g.drawImage(awardImage, x, y, 17);
                y += 86;
                if (newAwardFlag) {
                    int lockedY = y + (font2.getLineY(6) >> 1);
                    font2.drawString(g, miscText[16], x, lockedY, 3);
                    break;
                }
                // The description is wrapped across the panel's inner width, starting below the
                // award image.
                drawBlinkingText(g, font2, awardText[awardIndex], textBounds, panelX, panelX + 9 + innerWidth, y, panelH + panelY / 2 - y, x, 1);
                break;
            }
            case 81: {
                int menuId = focusIndex;
                // The top bar and lamp are drawn for every menu except 10 and 13, and the backdrop
                // image only for narrow menus with no message.
                drawScrollBackground(g, menuId != 13 && menuId != 10);
                boolean wideMenu = menuId == 5 || menuId == 6 || menuId == 10 || menuId == 13;
                if (message == null && !wideMenu) {
                    g.drawImage(menuBackdrop, screenWidth, screenHeight, 40);
                }
                drawPanel(g);
                int rowY = optionTop;
                for (int row = 0; row < itemCount; row++) {
                    boolean selected = row == selectedIndex;
                    Sprite tiles = rowTilesNormal;
                    if (selected) {
                        tiles = blink ? rowTilesSel : rowTilesAlt;
                    }
                    // Each row is a 16-pixel tile strip: frame 0 is the left cap, frame 2 the
                    // right cap, and frame 1 repeats between them, with the last partial tile
                    // trimmed by setStartX. Rows are 17 pixels tall and 19 apart, matching the
                    // list height computed in setScene.
                    int x = optionX + 16;
                    int rightX = optionX + optionMaxWidth - 16;
                    tiles.draw(g, optionX, rowY, 0);
                    tiles.draw(g, rightX, rowY, 2);
                    for (int w = rightX - x; w > 0; w -= 16) {
                        if (w < 16) {
                            tiles.setStartX(x, w);
                        }
                        tiles.draw(g, x, rowY, 1);
                        x += 16;
                    }
                    font2.drawString(g, getLabel(row), optionX + (optionMaxWidth >> 1), rowY + 5, 17);
                    rowY += 19;
                }
                if (message != null) {
                    GameCanvas.drawWrappedText(g, font2, message, textBounds, -1, centerX, hintY, 1, false);
                }
                if ((menuId == 5 || menuId == 6) && (selectedRow >= 0 && selectedCol >= 0)) {
                    int y = hintY;
                    if (newAwardFlag) {
                        font2.drawString(g, miscText[16], centerX, y, 17);
                    } else {
                        int[] rows = menuId == 5 ? ITEM_IDS_A : ITEM_IDS_B;
                        // Row times four plus column; for example, row 1, column 2 gives level 6.
                        int levelIndex = (selectedRow << 2) + selectedCol;
                        for (int k = 0; k < rows.length; k++) {
                            int textId = rows[k];
                            String value = "";
                            switch (textId) {
                                case 21:
                                    value = miscText[SUMMARY_TEXT_IDS[selectedRow]];
                                    break;
                                case 22: {
                                    int done;
                                    // Counts completed levels within the selected row, clamped to
                                    // 0..4. Example: bestCount 6 on row 1 gives 2, shown as 2 of
                                    // 4.
                                    if ((done = bestCount - (selectedRow << 2)) < 0) {
                                        done = 0;
                                    } else if (done > 4) {
                                        done = 4;
                                    }
                                    value = GameCanvas.replaceAll(miscText[24], new String[]{"%n%", "%m%"}, new int[]{done, 4});
                                    break;
                                }
                                case 23:
                                    value = Integer.toString(itemCounts[levelIndex]);
                                    break;
                                default:
                                    break;
                            }
                            font2.drawString(g, miscText[textId], labelX, y, 20);
                            font2.drawString(g, value, valueX, y, 24);
                            y += font2.lineHeight + 2;
                        }
                    }
                }
                drawFlash(g);
                break;
            }
            case 82: {
                drawScrollBackground(g, false);
                drawPanel(g);
                int offsetX;
                if (bonusLines > 0) {
                    drawSlider(g, getScrollDelta(), bonusLines);
                    offsetX = 9;
                } else {
                    // Without a slider the text is centred; since innerWidth is rightEdge - 30,
                    // this offset is always 15.
                    offsetX = rightEdge - innerWidth >> 1;
                }
                drawScrollText(g, panelX + offsetX, panelY + 11, 1);
                break;
            }
            case 90:
            case 91:
                g.setColor(-1);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, centerX, centerY, 3);
                if (softKeyRow == 91 && blink) {
                    g.setColor(-15131100);
                    g.fillRect(0, hintY, screenWidth, hintH);
                    font2.drawString(g, message, centerX, hintY + 2, 17);
                }
                break;
            case 92:
                if (showHint) {
                    drawScrollBackground(g, false);
                    if (message != null) {
                        drawPanel(g);
                        // animated trailing dots
                        int dots = 1 + (frameCounter - 4) % 3;
                        String partial = message.substring(0, message.length() + dots - 3);
                        font2.drawString(g, partial, hintX, hintY, 20);
                    }
                }
                break;
            case 93:
                clipToScreen(g);
                g.setColor(-16777216);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Scene 93 can be drawn before loadTexts has filled miscText, so the text is drawn
                // only when present.
                if (miscText != null) {
                    font2.drawString(g, miscText[3], centerX, centerY - font2.lineHeight, 17);
                    font2.drawString(g, miscText[1], centerX, centerY, 17);
                }
                break;
            default:
                break;
        }
        clipToScreen(g);
        // After the clip is reset, the left and right soft-key icons are drawn anchored to the
        // bottom corners for whatever keys the scene registered.
        int leftKey = getKeyIndex(0);
        int rightKey = getKeyIndex(1);
        if (leftKey >= 0) {
            cornerTiles.drawAnchored(g, 1, screenHeight - 1, FRAME_INDEX_MAP[leftKey], 36);
        }
        if (rightKey >= 0) {
            cornerTiles.drawAnchored(g, screenWidth - 1, screenHeight - 1, FRAME_INDEX_MAP[rightKey], 40);
        }
    }

    private void drawBorders(Graphics g) {
        int topClip = topY;
        // The level is painted with its origin shifted to topY, then filled over above and below
        // so only a horizontal band shows.
        int bottomClip = topY + bottomY - camera.velocityY;
        if (shakeTicks > 0 && extraSlide > 0) {
            // Example: extraSlide 16 and shakeTicks 4 give bump 8, moving the top edge down 4 and
            // the bottom edge up 8. At 8 ticks the bottom edge meets the top of a one-line
            // dialogue box.
            int bump = shakeTicks * extraSlide / 8;
            topClip += bump >> 1;
            bottomClip -= bump;
        }
        g.translate(0, topY);
        scenery.paintLevel(g);
        g.translate(0, -topY);
        g.setColor(-16777216);
        g.fillRect(0, 0, screenWidth, topClip);
        g.fillRect(0, bottomClip, screenWidth, screenHeight - bottomClip);
    }

    private void drawStatus(Graphics g) {
        int y = 0;
        if (shakeAmount > 0) {
            // At shakeAmount 8 the bar sits exactly its own height above the screen.
            y = -shakeAmount * statusBar.getHeight() / 8;
        }
        g.drawImage(statusBar, 0, y, 20);
        int health = healthValue < 0 ? 0 : healthValue;
        healthBar.draw(g, 8, y + 5, health);
        energyBar.draw(g, 40, y + 5, energyValue);
        int unit = 0;
        int unitX = 0;
        while (unit < 3) {
            // One badge appears for each unit type with a positive count, at 9-pixel steps
            // starting at x 89.
            if (unitCounts[unit] > 0) {
                badgeTiles.draw(g, unitX + 89, y + 7, unit);
            }
            unit++;
            unitX += 9;
        }
        // six-digit zero-padded score
        int value = score - timeLeft;
        // Starts at 100000 and counts each digit by repeated subtraction. Example: 4207 gives
        // "004207". A negative value prints all zeros.
        int divisor = 1;
        int digits = 6;
        while (--digits > 0) {
            divisor *= 10;
        }
        char[] scoreChars = new char[6];
        int digit = 0;
        int pos = 0;
        while (divisor > 0) {
            if (value >= divisor) {
                digit++;
                value -= divisor;
                continue;
            }
            char c = DIGIT_CHARS[digit];
            divisor /= 10;
            digit = 0;
            scoreChars[pos++] = c;
        }
        font2.renderChars(g, scoreChars, 132, y + 13);
        if (Actor.bossActive) {
            // The boss meter's colour moves from the first colour to the second as remaining lives
            // approach the starting lives.
            int color = blendColor(-2555904, -4096, Actor.boss.lives, Actor.bossStartLives);
            drawMeter(g, bottomLine + 1, Actor.boss.lives, Actor.bossStartLives, color);
        }
    }

    private void drawMeter(Graphics g, int y, int value, int max, int color) {
        // The fill is scaled to 90 pixels, so max must be non-zero; 3 of 4 gives 67. The frame is
        // drawn after the fill, so it covers the fill's edges.
        int width = value * 90 / max;
        int left = centerX - 48;
        g.setColor(color);
        g.fillRect(left + 3, y + 3, width, 6);
        g.drawImage(barFrame, left, y, 20);
    }

    public final void drawPrompt(Graphics g, int icon, int unitIndex, int screenX, int screenY) {
        // Converts world coordinates to screen space. The offsets of 9 and 22 match the 18x22
        // cursor tiles, so the given point lands at the cursor's bottom centre.
        int localX = screenX - (camera.getLeftEdge() + 9);
        int localY = screenY - (camera.getTopEdge() + 22);
        cursorTiles.draw(g, localX, localY, icon);
        if (unitIndex >= 0) {
            boolean hasUnits = unitCounts[unitIndex] > 0;
            boolean blinkOn = (tickCount & 3) != 0;
            // A badge for a unit type with no units still shows on three ticks of every four, so
            // it blinks rather than disappearing.
            if (hasUnits || blinkOn) {
                badgeTiles.draw(g, localX + 5, localY + 4, unitIndex);
            }
        }
    }

    private void drawScrollBackground(Graphics g, boolean drawTopBar) {
        int tileStartY = 0;
        // Tiles the scrolling image down the screen, adding a second column only when one tile is
        // narrower than the canvas.
        for (int scrollLoop = -scrollY; scrollLoop < screenHeight; scrollLoop += scrollTile.getHeight()) {
            g.drawImage(scrollTile, 0, scrollLoop, 20);
            if (scrollTile.getWidth() < ((Canvas) this).getWidth()) {
                g.drawImage(scrollTile, scrollTile.getWidth(), scrollLoop, 20);
            }
        }
        if (drawTopBar) {
            g.drawImage(topBar, 0, 0, 20);
            tileStartY = topBar.getHeight();
        }
        int tileStep = tileImage.getWidth();
        int rowHeight = tileImage.getHeight();
        int tileX = 0;
        int tileY = tileStartY;
        // Covers the whole screen from tileStartY with tileImage in rows, then draws the lamp at
        // the top when the top bar is shown.
        while (true) {
            g.drawImage(tileImage, tileX, tileY, 20);
            if ((tileX += tileStep) >= screenWidth) {
                tileX = 0;
                if ((tileY += rowHeight) >= screenHeight) {
                    if (drawTopBar) {
                        lampSprite.drawAnchored(g, centerX, 4, lampFrame, 17);
                    }
                    return;
                }
            }
        }
    }

    private static int blendColor(int from, int to, int num, int den) {
        int fr = from >> 16 & 255;
        int fg = from >> 8 & 255;
        int fb = from & 255;
        // Linear blend of each 8-bit channel by num/den, always fully opaque. num 0 yields from,
        // num equal to den yields to, and den must be non-zero.
        return -16777216 | fr + ((to >> 16 & 255) - fr) * num / den << 16 | fg + ((to >> 8 & 255) - fg) * num / den << 8
                | fb + ((to & 255) - fb) * num / den;
    }

    private void drawFlash(Graphics g) {
        if (slideOffset <= 0) {
            return;
        }
        // The wipe colour moves from fadeColor toward -16777216 as slideOffset approaches
        // slideLimit.
        g.setColor(blendColor(fadeColor, -16777216, slideOffset, slideLimit));
        int columnOffset = slideOffset;
        // Each 16-pixel column starts one step behind the column to its left, so the wipe sweeps
        // left to right. A column at 4 or more is filled solid; at 1 to 3 it gets two strips of 2,
        // 4 or 6 pixels from both edges. Example: width 240 gives slideLimit 18, so the last
        // column reaches 4 when fully covered.
        for (int tx = 0; tx < screenWidth; tx += 16) {
            if (columnOffset > 0) {
                if (columnOffset >= 4) {
                    g.fillRect(tx, 0, 16, screenHeight);
                } else {
                    int w = columnOffset << 2 >> 1;
                    g.fillRect(tx, 0, w, screenHeight);
                    g.fillRect(tx + 16 - w, 0, w, screenHeight);
                }
            }
            columnOffset--;
        }
    }

    private void drawPanel(Graphics g) {
        // Nine-slice frame from 24-pixel tiles: frames 1, 2, 6 and 7 are the corners, 0 and 5 the
        // top and bottom edges, and 3 and 4 the sides. The final partial tile on each run is
        // trimmed before drawing.
        int contentX = panelX + 24;
        int rightX = panelX + panelW - 24;
        int contentY = panelY + 24;
        int bottom = panelY + panelH - 24;
        frameTiles.draw(g, panelX, panelY, 1);
        frameTiles.draw(g, rightX, panelY, 2);
        frameTiles.draw(g, panelX, bottom, 6);
        frameTiles.draw(g, rightX, bottom, 7);
        int x = contentX;
        for (int w = rightX - contentX; w > 0; w -= 24) {
            if (w < 24) {
                frameTiles.setStartX(x, w);
            }
            frameTiles.draw(g, x, panelY, 0);
            if (w < 24) {
                frameTiles.setStartX(x, w);
            }
            frameTiles.draw(g, x, bottom, 5);
            x += 24;
        }
        int y = contentY;
        for (int h = bottom - contentY; h > 0; h -= 24) {
            if (h < 24) {
                frameTiles.setStartY(y, h);
            }
            frameTiles.draw(g, panelX, y, 3);
            if (h < 24) {
                frameTiles.setStartY(y, h);
            }
            frameTiles.draw(g, rightX, y, 4);
            y += 24;
        }
        g.setColor(-15131100);
        g.fillRect(contentX, contentY, rightX - contentX, bottom - contentY);
        if (titleId >= 0) {
            // The title header sits 13 pixels above the panel, which is why layoutTitle moves the
            // panel down 7, and it is titleRight pixels wide.
            int headerY = panelY - 13;
            int headerX = panelX + 24;
            int headerRight = panelX + titleRight - 24;
            headerTiles.draw(g, panelX, headerY, 0);
            headerTiles.draw(g, headerRight, headerY, 2);
            int hx = headerX;
            for (int w = headerRight - headerX; w > 0; w -= 24) {
                if (w < 24) {
                    headerTiles.setStartX(hx, w);
                }
                headerTiles.draw(g, hx, headerY, 1);
                hx += 24;
            }
            font2.drawString(g, getTitleText(), panelX + 10, headerY + 7, 20);
        }
    }

    /**
     * Draws a horizontal divider across the panel at yOffset from its top, using frame tiles 9, 10
     * and 8.
     */
    public final void drawHeaderFrame(Graphics g, int yOffset) {
        int headerY = panelY + yOffset;
        int startX = panelX + 24;
        int endX = panelX + panelW - 24;
        frameTiles.draw(g, panelX, headerY, 9);
        frameTiles.draw(g, endX, headerY, 10);
        int x = startX;
        for (int w = endX - startX; w > 0; w -= 24) {
            if (w < 24) {
                frameTiles.setStartX(x, w);
            }
            frameTiles.draw(g, x, headerY, 8);
            x += 24;
        }
    }

    public final void fillPanel(Graphics g, int inset) {
        g.setColor(-13553095);
        g.fillRect(panelX + 3, panelY + 6, panelW - 6, inset - 6);
    }

    private void drawSlider(Graphics g, int value, int max) {
        int startY = sliderY + 24;
        int endY = sliderY + sliderH - 24;
        sliderTiles.draw(g, sliderX, sliderY, 0);
        sliderTiles.draw(g, sliderX, endY, 2);
        int y = startY;
        for (int h = endY - startY; h > 0; h -= 24) {
            if (h < 24) {
                sliderTiles.setStartY(y, h);
            }
            sliderTiles.draw(g, sliderX, y, 1);
            y += 24;
        }
        // The thumb moves along sliderTrack in proportion to value/max. Example: track 100, value
        // 3 and max 11 give 27. Scene 82 calls this only when bonusLines is positive.
        int thumbOffset = sliderTrack * value / max;
        g.drawImage(sliderThumb, thumbX, thumbY + thumbOffset, 20);
    }

    private void drawChoice(Graphics g, boolean drawArrow) {
        if (choiceIcon < 0) {
            return;
        }
        g.setColor(-16777216);
        g.fillRect(0, choiceTop, screenWidth, screenHeight - choiceTop);
        // The 44-pixel portrait sits 8 pixels from the left edge for speaker 0 and from the right
        // edge otherwise. It hangs above the box with its lower 3 pixels overlapping the box, and
        // bounces by the entrance offset.
        int iconX = leftAlign ? 8 : screenWidth - 52;
        int iconY = choiceTop + 3 + WOBBLE_OFFSETS[choiceTimer] - 44;
        choiceIcons.draw(g, iconX, iconY, choiceIcon);
        g.drawRect(iconX - 1, iconY - 1, 45, 45);
        // Text is hidden during a portrait entrance or exit. The arrow shows steadily while typing
        // and blinks once the line is complete.
        if (message != null && choiceState == 0) {
            GameCanvas.drawWrappedText(g, font2, message, textBounds, textProgress, 2, choiceTop + 6, 4, false);
            boolean typing = textProgress < message.length();
            if (typing || drawArrow) {
                g.drawImage(arrowImage, centerX, bottomLine, 17);
            }
        }
    }

    public final void dismissSplash() {
        // The only way fadeTimer drops in scene 91, since updateScene decrements it by dt only in
        // scene 90.
        fadeTimer--;
    }

    public final boolean showSplash(int i) throws IOException {
        // The previous splash is released and garbage collected before the next one loads, so two
        // are never held at once.
        splashImage = null;
        GameCanvas.collectGarbage();
        boolean outOfRange;
        // Indices 0 to 2 are valid; the third splash uses scene 91 with a prompt, and an index of
        // 3 or more loads nothing and returns false.
        if (!(outOfRange = i >= 3)) {
            splashImage = Image.createImage(GameConstants.backgroundPaths[i]);
            fadeTimer = GameConstants.splashTimes[i];
            if (i == 2) {
                setScene(91, true);
            } else {
                setScene(90, false);
            }
        }
        return !outOfRange;
    }

    /**
     * Lays out the scene through setScene and then sets its entry animation; most scenes open with
     * a revealing wipe.
     */
    public final void enterScene(int scene) {
        setScene(scene, false);
        switch (scene) {
            case 0:
                startSlide(-1, -16777216);
                // Scene 0 starts with the status bar fully hidden, and updateScene eases it back
                // in.
                shakeTicks = 0;
                shakeAmount = 8;
                return;
            case 1:
                message = miscText[5];
                phaseTimer = 12;
                hintTimer = 0;
                return;
            case 3:
                phaseIndex = -1;
                message = null;
                phaseTimer = 16;
                startSlide(-1, -12296860);
                return;
            case 10:
                startSlide(-1, -12296860);
                return;
            case 21:
                startSlide(-1, -16777216);
                return;
            case 60:
                awardIndex = 0;
                // Loads award 0 with a zero delta, and key 4 is added immediately, since this
                // scene has no wipe to wait for.
                loadAward(0, 12);
                finishAction();
                return;
            case 81:
                resetMode();
                startSlide(-1, -12296860);
                break;
            default:
                break;
        }
    }

    public final void centerPanel(int width, int height) {
        // Centres on centerX and on the midpoint of the area above bottomLine.
        panelX = centerX - (width >> 1);
        panelY = bodyCenterY - (height >> 1);
        panelW = width;
        panelH = height;
    }

    private void layoutTitle() {
        if (titleId < 0) {
            return;
        }
        panelY += 7;
        // Both placeholders are filled with 88 for measuring, so the header is wide enough for
        // two-digit numbers.
        String built = GameCanvas.replaceAll(menuText[titleId], new String[]{"%n%", "%d%"}, new int[]{88, 88});
        titleW = font2.stringWidth(built);
        titleRight = titleW + 10 + 18;
        int overflow;
        // Widens the panel evenly on both sides when the header plus a 12-pixel margin does not
        // fit. Example: panelW 100 and titleRight 110 give overflow 22, so panelW becomes 122 and
        // panelX moves left 11.
        if ((overflow = titleRight + 12 - panelW) > 0) {
            panelW += overflow;
            panelX -= overflow >> 1;
        }
    }

    private void layoutSlider() {
        sliderX = panelX + panelW - 18;
        sliderY = panelY + 5;
        thumbX = sliderX + 5;
        thumbY = sliderY + 2;
        sliderH = panelH - 10;
        // Track length is the slider height minus the thumb height and 3 pixels; a height of 10
        // stands in for the thumb before ui.bin has loaded it.
        sliderTrack = sliderH - ((sliderThumb == null ? 10 : sliderThumb.getHeight()) + 2 + 1);
    }

    /**
     * The steps run in a fixed order: applyState resets keys, then title and message, then the
     * base soft key, then geometry. finish adds the remaining keys at once, and otherwise a later
     * finishAction call adds them.
     */
    public final void setScene(int scene, boolean finish) {
        applyState(scene);
        titleId = -1;
        message = null;
        int key = -1;
        switch (scene) {
            case 0:
            case 1:
                if (!isPaused) {
                    // Before the first tick, scenes 0 and 1 register the level's key, except while
                    // paused.
                    key = GameConstants.levelKeys[selectedRow];
                }
                break;
            case 2:
                message = miscText[5];
                break;
            case 3:
                titleId = 38;
                break;
            case 4:
                message = miscText[7];
                break;
            case 60:
                titleId = 39;
                key = 0;
                break;
            case 81: {
                titleId = MENU_TITLE_IDS[focusIndex];
                int linkId;
                if ((linkId = MENU_LINK_IDS[focusIndex]) >= 0) {
                    message = menuText[linkId];
                    // Wrapping here fills textBounds, and the scene-81 layout below reads it to
                    // size the hint area.
                    GameCanvas.wrapText(font2, message, rightLabelX, textBounds);
                }
                // Must run before any finishAction, because newAwardFlag decides whether key 0 is
                // offered.
                updateLockState();
                lampDelay = 20;
                if (!unlockedAll && RETRY_FLAGS[focusIndex]) {
                    key = 0;
                }
                break;
            }
            case 82:
                titleId = HELP_PAGE_IDS[rowIndex];
                if (!unlockedAll) {
                    key = 0;
                }
                break;
            case 91:
                message = miscText[0];
                flashIndex = 11;
                break;
            case 92:
                if (showHint) {
                    message = miscText[4];
                }
                break;
            default:
                break;
        }
        if (key >= 0) {
            addKey(key);
        }
        switch (scene) {
            case 3: {
                int rows = ROW_IDS.length;
                panelW = rightEdge;
                // Height fits the five rows with 2-pixel gaps, a message line, and the margins.
                panelH = font2.getLineY(rows) + font2.lineSpacing + (rows << 1) + 12 + 26;
                panelX = 6;
                panelY = panelCenterY - (panelH >> 1);
                layoutTitle();
                break;
            }
            case 10:
                minigame.layout(font2);
                break;
            case 21: {
                int imageHeight = cutsceneImage.getHeight();
                cutsceneY = bodyCenterY - (imageHeight >> 1);
                int overlap;
                if ((overlap = cutsceneY + imageHeight + lineHeight + 9 - bottomLine) > 0) {
                    cutsceneY -= overlap;
                }
                break;
            }
            case 60:
                panelW = rightEdge;
                panelH = 80 + font2.getLineY(6) + 6 + 30;
                panelX = 6;
                panelY = bodyCenterY - (panelH >> 1);
                layoutTitle();
                layoutSlider();
                break;
            case 81: {
                int menuId = focusIndex;
                int itemCount = this.itemCount;
                boolean canScroll = menuId == 5 || menuId == 6;
                boolean pauseScreen = menuId == 10;
                if (canScroll) {
                    panelW = rightEdge;
                } else {
                    panelW = optionMaxWidth + 16;
                }
                panelX = centerX - (panelW >> 1);
                if (!canScroll && !pauseScreen) {
                    // Narrow option menus sit in a column centred at x 52, kept at least 4 pixels
                    // from the left edge; level menus and the pause menu stay centred.
                    panelX = 52 - (panelW >> 1);
                    if (panelX < 4) {
                        panelX = 4;
                    }
                }
                optionX = centerX - (optionMaxWidth >> 1);
                if (!canScroll && !pauseScreen && message == null) {
                    optionX = panelX + 8;
                }
                // Seventeen-pixel rows with 2-pixel gaps; 3 items give 55.
                int listHeight = 17 * itemCount + 2 * (itemCount - 1);
                int selectOffset = 0;
                int extraHeight = listHeight;
                if (canScroll) {
                    // level menus always reserve room for four rows
                    if (4 > itemCount) {
                        // Example: 3 items give pad 19, so listHeight becomes 74 and the rows move
                        // down 9 to stay centred in the four-row space. Two summary lines are then
                        // added for the level menus.
                        int pad = 19 * (4 - itemCount);
                        listHeight += pad;
                        extraHeight += pad;
                        selectOffset = pad >> 1;
                    }
                    extraHeight += font2.getLineY(2) + 4 + 6 - 2;
                }
                panelH = extraHeight + 20;
                panelY = panelCenterY - (panelH >> 1);
                if (pauseScreen) {
                    panelY = bodyCenterY - (panelH >> 1);
                }
                layoutTitle();
                if (message != null) {
                    hintH = textBounds[1] + 6;
                    int requiredWidth;
                    if ((requiredWidth = textBounds[0] + 18) > panelW) {
                        panelW = requiredWidth;
                    }
                    panelX = centerX - (panelW >> 1);
                    // The message height is added half above and half below, so the panel stays
                    // centred before the bottom clamp.
                    panelY -= hintH >> 1;
                    panelH += hintH;
                }
                int overflow;
                // Pushes the panel up when its bottom would pass 7 pixels below bottomLine.
                if ((overflow = panelY + panelH - (bottomLine + 7)) > 0) {
                    panelY -= overflow;
                }
                optionTop = panelY + 10 + selectOffset;
                hintY = panelY + 10 + listHeight + 6;
                break;
            }
            case 82:
                panelW = rightEdge;
                panelH = viewHeight + 22;
                panelX = 6;
                panelY = bodyCenterY - (panelH >> 1);
                layoutTitle();
                layoutSlider();
                // contentHeight and viewHeight come from initScrollText in showHelp, which must
                // run first.
                bonusLines = contentHeight - viewHeight;
                break;
            case 91:
                hintH = 4 + font2.stringHeight(message);
                hintY = screenHeight - hintH;
                break;
            case 92:
                if (showHint) {
                    int textWidth = font2.stringWidth(message);
                    hintX = centerX - (textWidth >> 1);
                    hintY = centerY - (font2.lineHeight >> 1);
                    // The panel wraps the text with 9 pixels on each side and 11 above and below.
                    panelX = hintX - 9;
                    panelY = hintY - 11;
                    panelW = textWidth + 18;
                    panelH = font2.lineHeight + 22;
                }
                break;
            default:
                break;
        }
        if (finish) {
            finishAction();
        }
    }

    public final void updateLockState() {
        newAwardFlag = false;
        int menuId = focusIndex;
        if ((menuId == 5 || menuId == 6) && selectedRow >= 0 && selectedCol >= 0) {
            int level = (selectedRow << 2) + selectedCol;
            // A level is locked when canContinue is false and its index is past bestCount.
            // Example: bestCount 5 locks row 1, column 2 (index 6) but not index 5.
            newAwardFlag = !canContinue() && level > bestCount;
        }
    }

    private void finishAction() {
        // While a covering wipe runs, no keys are added. actionDone is still set, so the keys are
        // not retried when the wipe ends.
        if (slideDir <= 0) {
            switch (softKeyRow) {
                case 0:
                    if (pendingScene < 0) {
                        addKey(5);
                    }
                    break;
                case 3:
                    addKey(2);
                    break;
                case 10:
                    if (minigame.busy) {
                        addKey(2);
                    }
                    if (minigame.isPlaying()) {
                        addKey(4);
                    }
                    break;
                case 20:
                case 21:
                    addKey(6);
                    break;
                case 60:
                    addKey(4);
                    break;
                case 81:
                    if (modalPending) {
                        addKey(4);
                    }
                    if (!newAwardFlag) {
                        addKey(0);
                    }
                    break;
                case 82:
                    addKey(4);
                    break;
                default:
                    break;
            }
        }
        actionDone = true;
    }

    public final void restartScene() {
        // Rebuilds the current scene's layout and its full set of soft keys in one step.
        setScene(softKeyRow, true);
    }

    public final void applyState(int state) {
        // Every scene change clears the soft keys and their indices and re-arms finishAction.
        softKeyRow = state;
        clearKeys();
        resetKeyIndices();
        actionDone = false;
    }

    public final void startSlide(int dir, int color) {
        // Covering starts revealed and runs at once; revealing starts fully covered and first
        // holds for 6 ticks.
        if (dir > 0) {
            slideOffset = 0;
            pauseTicks = 0;
        } else {
            slideOffset = slideLimit;
            pauseTicks = 6;
        }
        slideDir = dir;
        fadeColor = color;
        // Clearing the keys while covering means no soft key can act during the wipe.
        if (dir > 0) {
            applyState(softKeyRow);
        }
    }

    public final boolean isSettled() {
        // True once a revealing wipe has finished, or when no wipe has started.
        return slideDir == 0 && slideOffset == 0;
    }

    public final boolean canUpdate() {
        // True only when the screen is fully covered and still, which scene 81 uses to deliver a
        // held selection.
        return slideDir == 0 && slideOffset == slideLimit;
    }

    public final void showMenu(int i) {
        openMenu(i, false);
    }

    public final void openMenu(int i, boolean flag) {
        // Builds the id list for menu i and opens scene 81. flag selects entry with a revealing
        // wipe, where finishAction runs once it ends; otherwise finishAction runs immediately.
        modalPending = MODAL_FLAGS[i];
        int[] layout = null;
        if (i != 12 && i != 13) {
            layout = OPTION_LAYOUTS[i];
            labels = null;
        } else if (optionLabels != null && optionLabels.length > 1) {
            layout = new int[optionLabels.length];
            labels = new String[optionLabels.length];
        }
        int itemCount;
        int[] ids;
        // Level menus 5 and 6 always have 3 and 4 rows, all with the same id, and start on the
        // current row or column.
        if (i == 5) {
            itemCount = 3;
            ids = new int[3];
        } else if (i == 6) {
            itemCount = 4;
            ids = new int[4];
        } else {
            ids = new int[itemCount = layout.length];
        }
        int idx = 0;
        for (int j = 0; j < itemCount; j++) {
            if (i == 5) {
                ids[idx++] = 19;
            } else if (i == 6) {
                ids[idx++] = 20;
            } else {
                int id = layout[j];
                // Ids skipped by continue are left out, so idx counts only kept items and setItems
                // receives that count. Example: with hasHints false, menu 0 loses id 7.
                if (i != 12 && i != 13) {
                    switch (id) {
                        case 2:
                            if (altIcon) {
                                id = 9;
                            }
                            break;
                        case 7:
                            if (hasHints) {
                                break;
                            }
                            continue;
                        case 16:
                            if (optionLabels != null && optionLabels.length > 1) {
                                break;
                            }
                            continue;
                        case 22:
                            if (i != 10 && volume > 0) {
                                id = 21;
                            }
                            break;
                        case 24:
                            if (vibrateEnabled) {
                                id = 23;
                            }
                            break;
                        case 40:
                            if (!hasOption) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Menus 12 and 13 keep the default id 0 for every row and take their text from
                    // optionLabels.
                    labels[j] = optionLabels[j];
                }
                ids[idx++] = id;
            }
        }
        setItems(i, ids, idx);
        if (i == 5) {
            selectedIndex = selectedRow;
        } else if (i == 6) {
            selectedIndex = selectedCol;
        }
        if (flag) {
            enterScene(81);
            return;
        }
        setScene(81, true);
    }

    public final void showHelp(int scene) {
        // Prepares the help text at the panel's inner width before the scene-82 layout reads the
        // resulting heights.
        initScrollText(scene, font2, helpText[scene], textBounds, innerWidth, 12);
        setScene(82, true);
    }

    private void beginScript(int scene, int target) {
        scriptTarget = target;
        scriptOffset = 0;
        lastChoice = -1;
        choiceIcon = -1;
        pendingChoice = -1;
        leftAlign = false;
        // Clearing pendingScene stops scenes 0 and 1 from starting the script again, and the null
        // message makes updateScene fetch the first line.
        pendingScene = -1;
        awaitingInput = false;
        choiceState = 0;
        choiceTimer = 0;
        message = null;
        enterScene(scene);
    }

    private void nextLine() {
        // script entries are 4 bytes: target, speaker, portrait offset, line index
        boolean finished = true;
        // On the first call (offset 0), the search skips entries until the first byte matches
        // scriptTarget. Later calls only check the entry at the current offset, so a script is one
        // run of consecutive matching entries ending at the first mismatch or the end.
        int startOffset = scriptOffset;
        while (scriptOffset < script.length) {
            if (script[scriptOffset] == scriptTarget) {
                finished = false;
                break;
            }
            if (startOffset > 0) {
                break;
            }
            scriptOffset += 4;
        }
        textProgress = 0;
        if (finished) {
            endScript();
            return;
        }
        byte choiceIndex = script[scriptOffset + 1];
        byte choiceItem = script[scriptOffset + 2];
        // When the speaker changes, the old portrait exits first. The offset is not advanced, so
        // the same entry is read again once updateScene clears lastChoice.
        if (lastChoice >= 0 && lastChoice != choiceIndex) {
            pendingChoice = choiceIndex;
            setChoiceState(-1);
            return;
        }
        byte dialogueIndex = script[scriptOffset + 3];
        message = dialogueText[dialogueIndex];
        if (repeatCount > 0) {
            // A positive repeatCount fills the %n% placeholder in the line.
            message = GameCanvas.replaceInt(message, "%n%", repeatCount);
        }
        GameCanvas.wrapText(font2, message, rightMargin, textBounds);
        int wrappedHeight = textBounds[1];
        int clearance;
        // The box grows to fill the space below the play band (scene 20) or below the cutscene
        // image (scene 21), and is never shorter than lineHeight. Example: bottomLine 304 and
        // height 30 give choiceTop 265.
        if (softKeyRow == 20 && (clearance = bottomLine - (topY + bottomY + 9)) > wrappedHeight) {
            wrappedHeight = clearance;
        }
        if (softKeyRow == 21 && (clearance = bottomLine - (cutsceneY + cutsceneImage.getHeight() + 9)) > wrappedHeight) {
            wrappedHeight = clearance;
        }
        if (lineHeight > wrappedHeight) {
            wrappedHeight = lineHeight;
        }
        choiceTop = bottomLine - (wrappedHeight + 9);
        boolean resetChoice = lastChoice < 0;
        lastChoice = choiceIndex;
        // The portrait frame is the speaker byte plus the portrait offset byte.
        choiceIcon = choiceIndex + choiceItem;
        leftAlign = choiceIndex == 0;
        // A fresh speaker plays the entrance; a line from the same speaker keeps the portrait and
        // starts typing at once.
        if (resetChoice) {
            setChoiceState(1);
            pendingChoice = choiceIndex;
        }
        scriptOffset += 4;
    }

    private void setChoiceState(int state) {
        choiceState = state;
        choiceTimer = state > 0 ? WOBBLE_OFFSETS.length - 1 : 0;
    }

    public final void advanceText() {
        // The first press completes the typing of the current line, and a press on a complete line
        // fetches the next one. Presses are ignored during a portrait entrance or exit.
        if (message != null && choiceState == 0) {
            boolean typing = textProgress < message.length();
            textProgress = message.length();
            if (!typing) {
                nextLine();
            }
        }
    }

    public final void endScript() {
        message = null;
        // The -1 is the signal updateScene reads after the exit timer to close the dialogue and
        // set awaitingInput.
        pendingChoice = -1;
        setChoiceState(-1);
        applyState(softKeyRow);
    }

    public final boolean loadCutscene(int cutsceneId, int target) {
        // The level's data is released before the cutscene image loads.
        scenery.unloadLevel();
        try {
            cutsceneImage = Image.createImage("/cutscene" + cutsceneId + ".png");
        } catch (IOException ioe) {
        }
        if (cutsceneImage != null) {
            // Starts the dialogue scene with its opening wipe and reports whether an image was
            // available.
            beginScript(21, target);
            return true;
        }
        return false;
    }

    public final void clearCutscene() {
        cutsceneImage = null;
        GameCanvas.collectGarbage();
    }

    public final void loadAward(int delta, int unused) {
        // Moves by delta; an index pushed outside 0..11 is clamped and nothing is reloaded.
        awardIndex += delta;
        if (awardIndex < 0) {
            awardIndex = 0;
            return;
        }
        if (awardIndex >= 12) {
            awardIndex = 11;
            return;
        }
        // Unlike the level check, an award at exactly bestCount also counts as locked.
        newAwardFlag = !canContinue() && awardIndex >= bestCount;
        GameCanvas.wrapText(font2, awardText[awardIndex], innerWidth, textBounds);
        try {
            byte[] awardData = readResourceBytes("/award" + awardIndex + ".png");
            if (newAwardFlag) {
                // locked awards are shown with a blacked-out palette
                byte[] palette = Main.replaceChunk("PLTE", awardData, null);
                int i = 0;
                while (i < palette.length) {
                    palette[i++] = 0;
                }
                Main.replaceChunk("PLTE", awardData, palette);
            }
            awardImage = Image.createImage(awardData, 0, awardData.length);
        } catch (Exception e) {
        }
    }

    public final void loadResources() {
        font2 = new BitmapFont("/font-rex_8x8.cf");
        font2.updateWidth(DIGIT_CHARS);
        // Images and sprites are read in sequence from one resource, so the call order must match
        // the file's layout.
        openResource("/preload.bin");
        tileImage = readImage();
        topBar = readImage();
        scrollTile = readImage();
        frameTiles = createSprite(24, 24);
        headerTiles = createSprite(24, 21);
        rowTilesNormal = createSprite(16, 17);
        rowTilesAlt = createSprite(16, 17);
        rowTilesSel = createSprite(16, 17);
        cornerTiles = createSprite(15, 15);
        closeResource();
        updateSize();
        // Keeps a strip at the bottom for the 15-pixel soft-key icons; the body centre and the
        // panel centre below 70 pixels are derived from it.
        bottomLine = screenHeight - 16;
        bodyCenterY = bottomLine >> 1;
        panelSpan = bottomLine - 70;
        panelCenterY = 70 + (panelSpan >> 1);
        topY = 21;
        bottomY = screenHeight - 29;
        rightEdge = screenWidth - 12;
        innerWidth = rightEdge - 30;
        labelX = 15;
        valueX = 6 + rightEdge - 9;
        rightLabelX = screenWidth - 50;
        rightMargin = screenWidth - 4;
        lineHeight = font2.getLineY(3);
        extraSlide = topY + bottomY + lineHeight + 9 - bottomLine;
        // One step per 16-pixel column plus 3, so the last column is fully filled when covered; a
        // width of 240 gives 18.
        slideLimit = screenWidth / 16 + 4 - 1;
    }

    public final void loadStateResources(int state) {
        switch (state) {
            case 4:
                // A sequential read like the one in loadResources, so the order must match ui.bin;
                // the dialogue script comes last.
                openResource("/ui.bin");
                lampSprite = createSprite(110, 66);
                menuBackdrop = readImage();
                choiceIcons = createSprite(44, 44);
                sliderTiles = createSprite(15, 24);
                sliderThumb = readImage();
                statusBar = readImage();
                barFrame = readImage();
                energyBar = createSprite(37, 15);
                healthBar = createSprite(17, 18);
                badgeTiles = createSprite(7, 10);
                cursorTiles = createSprite(18, 22);
                arrowImage = readImage();
                script = readByteArray();
                closeResource();
                return;
            case 5:
                return;
            case 6:
                openResource("/minigame.bin");
                minigame.initSprites();
                closeResource();
                break;
            default:
                break;
        }
    }

    public final String[] readStringArray(String name) {
        // localized text files carry the language prefix
        if (name != "/locales.bin" && name != "/langs.bin" && localePrefix != null) {
            name = "/" + localePrefix + "_" + name.substring(1);
        }
        return super.readStringArray(name);
    }

    public final void loadTexts() {
        // The old arrays are released before collection so two language sets are never held
        // together.
        menuText = null;
        miscText = null;
        helpText = null;
        dialogueText = null;
        minitaskText = null;
        awardText = null;
        GameCanvas.collectGarbage();
        menuText = readStringArray("/menu.bin");
        miscText = readStringArray("/misc.bin");
        helpText = readStringArray("/help.bin");
        dialogueText = readStringArray("/dialogue.bin");
        minitaskText = readStringArray("/minitask.bin");
        awardText = readStringArray("/awards.bin");
        String ver = "1.0.4";
        if (helpText != null) {
            helpText[0] = GameCanvas.replaceString(helpText[0], "%version%", ver);
        }
        optionMaxWidth = 0;
        // The widest of menuText entries 0 to 24 is rounded up to an even number and given 12
        // pixels of padding; 57 becomes 70. The even width lets optionMaxWidth >> 1 centre the
        // rows exactly.
        int i = 25;
        while (--i >= 0) {
            int width;
            if ((width = font2.stringWidth(menuText[i])) > optionMaxWidth) {
                optionMaxWidth = width;
            }
        }
        if ((optionMaxWidth & 1) > 0) {
            optionMaxWidth++;
        }
        optionMaxWidth += 12;
    }

    /**
     * Receives the current scene, the event and its data, including the delayed event 5 from scene
     * 81.
     */
    public abstract void onSelect(int scene, int event, int data);

    public abstract String getLabel(int i);

    public abstract String getTitleText();

    /**
     * When true, neither levels nor awards are treated as locked.
     */
    public abstract boolean canContinue();
}
