/*
 * Runs a 3 by 3 cell puzzle in one of three modes picked by startLevel. Mode 0 lights a random
 * sequence one cell at a time for the player to repeat in order. Mode 1 lights a set of distinct
 * cells at once, to be pressed in any order. Mode 2 scrambles the grid with neighbourhood cycles
 * that the player must undo. The host calls update once per tick, onKey with a bit-mask key, and
 * render to draw; layout and initSprites must run before render. When a message finishes in phase
 * 0 or 6, the board sets busy and asks the screen to restart its scene, and it stays frozen until
 * resume clears busy.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard implements GameConstants {
    /**
     * Cells are numbered row by row, and each neighbourhood lists the cell itself plus its
     * orthogonal neighbours; the centre cell 4 lists 1, 3, 4, 5 and 7.
     */
    private static int[][] neighbors = {
            { 0, 1, 3 }, { 0, 1, 2, 4 }, { 1, 2, 5 }, { 0, 3, 4,
                    6 }, { 1, 3, 4, 5, 7 }, { 2, 4, 5, 8 }, { 3, 6, 7 },
            { 4, 6, 7, 8 }, { 5, 7, 8 } };
    private static final int[] stageStart = { 5, 6, 7 };
    private static final int[] stageEnd = { 8, 9, 10 };
    private static final int[] stageFail = { 11, 12, 13 };
    /**
     * Entry i is the key for cell i, 2 shifted left by i. onKey accepts only an exact match, so a
     * key with two bits set selects no cell.
     */
    private static final int[] bitMask = { 0x002, 0x004, 0x008, 0x010, 0x020,
            0x040, 0x080, 0x100, 0x200 };

    /**
     * The eight border cells in clockwise order, with centre 4 left out.
     */
    private static final byte[] ringOrder = { 0, 1, 2, 5, 8, 7, 6, 3 };

    private GameScreen screen;
    public boolean busy;
    public boolean mistaken;
    /**
     * 0 shows message 0 and then starts a round, 1 shows the round's start message, 2 plays the
     * sequence, 3 accepts keys, 4 shows the cleared message and starts the next round, 5 shows the
     * failure message, and 6 is final.
     */
    private int phase;
    private int count;
    private int mode;
    private int maxCount;
    private int speed;
    private int sequenceLength;
    private int pause;
    private int[] cellStates = new int[9];
    /**
     * Holds up to 8 cells. Mode 0 starts at 3 + difficulty and grows by one after each of the
     * first two cleared rounds, so difficulty must stay at 3 or below.
     */
    private int[] sequence = new int[8];
    private int[] usedCount = new int[9];
    private int seqIndex;
    private String message;
    private int charPos;
    private int timer;
    private int[] lineBuffer;
    private int boxWidth;
    private int boxBottom;
    private int panelTop;
    private int panelHeight;
    private int numberY;
    private int tickIndex;
    private String[] messages;
    private Sprite cellSprites;
    private int lastKey;

    public PuzzleBoard(GameScreen screen, String[] messages) {
        this.screen = screen;
        this.messages = messages;
    }

    public final void startLevel(int stage, int difficulty) {
        mode = stage;
        lastKey = 0;
        fillCells(0);
        switch (stage) {
        case 0:
            maxCount = 3;
            // Each playback step is followed by speed ticks of pause, so steps come speed + 1
            // updates apart. Difficulty 2 gives mode 0 speed 8 with 5 cells, and mode 1 speed 6
            // with 3 cells.
            speed = 10 - difficulty;
            sequenceLength = 3 + difficulty;
            break;
        case 1:
            maxCount = 3;
            speed = 10 - (difficulty << 1);
            sequenceLength = 3;
            break;
        case 2:
            maxCount = 1;
            sequenceLength = 3;
            break;
        }
        count = 0;
        mistaken = false;
        showMessage(0, false);
        phase = 0;
        pause = 10;
        busy = false;
    }

    public final void resume() {
        busy = false;
        screen.restartScene();
    }

    public final boolean isDone() {
        return phase == 6;
    }

    public final boolean isPlaying() {
        return mistaken == false && isDone() == false;
    }

    /**
     * The message timer reaches 0 only after the last character has been revealed.
     */
    private boolean isIdle() {
        return busy == false && timer == 0;
    }

    private void advanceRound(boolean clear) {
        if (clear) {
            count++;
            if (count >= maxCount) {
                if (mode == 2) {
                    fillCells(0);
                }
                showMessage(3, false);
                phase = 6;
                // Starting on the last ring entry makes the first animation step clear cell 3 and
                // light cell 0.
                tickIndex = ringOrder.length - 1;
                this.screen.playSound(8);
                this.screen.restartScene();
                return;
            }
            sequenceLength++;
        }
        for (int i = 9; --i >= 0;) {
            usedCount[i] = 0;
        }
        int pos = 0;
        int prev = -1;
        // Mode 0 redraws a cell only when it repeats the one just before, so a cell can recur
        // further on. Modes 1 and 2 redraw any cell already used, so their length must stay at 9
        // or below.
        while (pos < sequenceLength) {
            int cell = GameCanvas.randomInt(9);
            switch (mode) {
            case 0:
                if (cell == prev) {
                    continue;
                }
                break;
            case 1:
            case 2:
                if (usedCount[cell] > 0) {
                    continue;
                }
                break;
            }
            prev = sequence[pos++] = cell;
            usedCount[cell]++;
        }
        seqIndex = 0;
        lastKey = 0;
        showMessage(stageStart[mode], true);
        phase = 1;
    }

    private void showMessage(int index, boolean blocking) {
        message = GameCanvas.replaceInt(messages[index], "%n%", count + 1);
        lineBuffer = null;
        charPos = 0;
        // A blocking message lingers 20 ticks after it is fully revealed; any other message
        // lingers a single tick.
        timer = blocking ? 20 : 1;
    }

    private void fillCells(int state) {
        for (int i = 9; --i >= 0;) {
            cellStates[i] = state;
        }
    }

    // Cycles the state of every cell in the given cell's neighbourhood.
    private void applyNeighbor(int cell, int direction) {
        int[] neighbor = neighbors[cell];
        for (int i = neighbor.length; --i >= 0;) {
            int value = cellStates[neighbor[i]];
            // With a positive direction, state 1 becomes 3, 3 becomes 2 and 2 becomes 1; a
            // negative direction is the exact inverse. Pressing the cells that scrambled the grid
            // in mode 2 therefore restores it.
            int neighValue = (value == 3) ? ((direction > 0) ? 2 : 1)
                    : ((value == 2) ? (direction > 0 ? 1 : 3)
                            : (direction > 0 ? 3 : 2));
            cellStates[neighbor[i]] = neighValue;
        }
    }

    public final void update() {
        // This runs before the busy and pause checks, so the end animation keeps going while the
        // board is frozen.
        if (phase == 6) {
            if (mistaken) {
                for (int i = 9; --i >= 0;) {
                    cellStates[i] = GameCanvas.coinFlip() ? 0
                            : 3;
                }
            } else {
                // Runs a lit cell around the border of the grid.
                cellStates[ringOrder[tickIndex]] = 0;
                if (++tickIndex >= ringOrder.length)
                    tickIndex = 0;
                cellStates[ringOrder[tickIndex]] = 1;
            }
        }
        if (busy) {
            return;
        }
        if (pause > 0) {
            pause--;
            return;
        }
        switch (phase) {
        case 0:
            // Once idle, phase 0 starts the first round, which can only happen after the freeze
            // below has been lifted by resume.
            if (isIdle()) {
                advanceRound(false);
                return;
            }
            tickMessage();
            if (isIdle()) {
                this.busy = true;
                this.screen.restartScene();
            }
            break;
        case 1:
            if (isIdle()) {
                phase = 2;
            }
            tickMessage();
            break;
        case 2: {
            fillCells(0);
            boolean done = true;
            pause = speed;
            switch (mode) {
            case 0:
                done = seqIndex >= sequenceLength;
                if (!done) {
                    cellStates[sequence[seqIndex++]] = 1;
                }
                break;
            case 1:
                // Mode 1 lights the whole set for one step, and done becomes true on the next
                // step.
                done = seqIndex++ > 0;
                if (!done) {
                    for (int i = sequenceLength; --i >= 0;) {
                        cellStates[sequence[i]] = 1;
                    }
                }
                break;
            // Mode 2 leaves done true, so it scrambles and moves to input in the same call.
            case 2:
                fillCells(1);
                for (int i = sequenceLength; --i >= 0;) {
                    applyNeighbor(sequence[i], -1);
                }
                break;
            }
            if (done) {
                seqIndex = 0;
                showMessage(mode == 2 ? 2 : 1, false);
                phase = 3;
                pause = 10;
            }
            break;
        }
        case 3:
            tickMessage();
            break;
        case 4:
            if (mode != 2) {
                fillCells(0);
            }
            tickMessage();
            if (isIdle()) {
                advanceRound(true);
            }
            break;
        case 5:
            fillCells(0);
            tickMessage();
            if (isIdle()) {
                showMessage(4, false);
                phase = 6;
                this.screen.playSound(9);
            }
            break;
        case 6:
            tickMessage();
            if (isIdle()) {
                this.busy = true;
                this.screen.restartScene();
            }
            break;
        }
    }

    private void tickMessage() {
        charPos = GameScreen.skipWordChars(message, charPos, 2);
        if (charPos >= message.length() && timer > 0) {
            timer--;
        }
    }

    public final void onKey(int key) {
        int cell = -1;
        for (int i = 9; --i >= 0;) {
            if (key == bitMask[i]) {
                cell = i;
                break;
            }
        }
        if (isIdle() && cell >= 0 && phase == 3) {
            boolean correct = false;
            boolean complete = false;
            boolean wrong = false;
            switch (mode) {
            case 0:
                if (lastKey == key)
                    return;
                lastKey = key;
                fillCells(0);
                correct = (cell == sequence[seqIndex++]);
                complete = correct && seqIndex >= sequenceLength;
                wrong = !correct;
                break;
            case 1:
                if (lastKey == key)
                    return;
                lastKey = key;
                // seqIndex grows only for a cell that is not lit yet, so the presses A, B, A count
                // two cells, not three.
                correct = usedCount[cell] > 0;
                if (cellStates[cell] == 0) {
                    seqIndex++;
                }
                complete = correct && seqIndex >= sequenceLength;
                wrong = !correct;
                break;
            case 2:
                if (lastKey == key)
                    return;
                lastKey = key;
                applyNeighbor(cell, 1);
                // Mode 2 never marks a press wrong; it completes once all nine cells are back at
                // state 1.
                complete = true;
                for (int i = 9; --i >= 0;) {
                    if (cellStates[i] != 1) {
                        complete = false;
                        break;
                    }
                }
                break;
            }
            if (correct) {
                cellStates[cell] = 1;
            }
            if (complete) {
                showMessage(stageEnd[mode], true);
                phase = 4;
                pause = 10;
            }
            if (wrong) {
                this.mistaken = true;
                cellStates[cell] = 3;
                showMessage(stageFail[mode], true);
                phase = 5;
                pause = 10;
                this.screen.restartScene();
                this.screen.playSound(11);
                return;
            }
            this.screen.playSound(10);
        }
    }

    public final void render(Graphics g, BitmapFont font, int x, int y) {
        this.screen.fillPanel(g, panelTop);
        this.screen.drawHeaderFrame(g, panelTop);
        int col = 0;
        // Cells sit 44 apart across and 43 down, and each number label is placed 30 and 29 into
        // its cell.
        int dx = x + 7;
        int dy = y + 9;
        for (int i = 0; i < 9; i++) {
            int state = cellStates[i];
            cellSprites.draw(g, dx, dy, state);
            font.drawChars(g, Integer.toString(i + 1).toCharArray(),
                    dx + 36 - 6, dy + 35 - 6, 40);
            if (++col >= 3) {
                col = 0;
                dx = x + 7;
                dy += 43;
            } else {
                dx += 44;
            }
        }
        if (message != null & charPos > 0) {
            // Wrapping runs once per message because showMessage clears lineBuffer. The wrap width
            // is boxWidth minus 7 on each side, which is 124.
            if (lineBuffer == null) {
                int wrapWidth = boxWidth - (7 << 1);
                lineBuffer = new int[16];
                GameCanvas.wrapText(font, message, wrapWidth, lineBuffer);
            }
            GameCanvas.drawWrappedText(g, font, message, lineBuffer,
                    charPos, x + (boxWidth >> 1),
                    y + numberY, 1, false);
        }
    }

    public final void layout(BitmapFont font) {
        panelTop = 136;
        numberY = panelTop + 9 - 2;
        panelHeight = font.getLineY(2) + 18 - 2;
        boxWidth = 138;
        boxBottom = panelTop + panelHeight;
        this.screen.centerPanel(boxWidth, boxBottom);
    }

    public final void initSprites() {
        cellSprites = this.screen.createSprite(36, 35);
    }
}
