/*
 * Provides an abstract MIDP Canvas base that a subclass drives by calling tick once per frame and
 * implementing drawFrame, canUpdate and onEvent. Key callbacks collect bit masks. tick turns them
 * into numbered events for a menu (state 1), a scrolling text box (state 2) or bare soft keys (any
 * other state). Text is word-wrapped once by wrapText into int line records, which drawWrappedText
 * and the scroll and blink helpers then draw. Sounds and other assets are read through one shared
 * DataInputStream, so openResource must come before the read helpers and closeResource must end
 * them. Save data is kept as record 1 of an RMS store named "RS".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Core screen driver shared by the game, rendering menus, scrolling text,
 * key input, sound, resource I/O and RMS persistence.
 */
public abstract class GameCanvas extends Canvas implements PlayerListener, GameConstants {

    /** Maps a key index to its soft key group. */
    private static final int[] keyGroup = { 0, 0, 0, 1, 1, 1, 1, 0 };

    /** Key combo sequences; completing one raises event 20. */
    private static int[][] comboSequences = { { 2, 512, 128, 512 } };

    /**
     * Kept only for vibrate.
     */
    private Display display;

    /**
     * Stay zero until updateSize is called; centerX and centerY are half the width and height.
     */
    public int screenWidth, screenHeight, centerX, centerY;

    //--- Frame timing
    public long lastFrameTime;

    //--- Menus
    public int state, focusIndex, itemCount, selectedIndex;
    /**
     * Menu row values; selectedIndex indexes this array and itemCount bounds it, so the array may
     * be longer than the menu.
     */
    public int[] items;
    public String[] labels = null;
    /**
     * Sent as the data of event 12 when a confirming soft key is used on the scroll text.
     */
    public int rowIndex;

    //--- Scrolling text
    private int viewWidth;
    /**
     * contentHeight is the wrapped text height from lines[1]; viewHeight is the visible box
     * height, never larger than contentHeight.
     */
    public int viewHeight, contentHeight;
    private String text;
    /**
     * Line records from wrapText: slot 0 is the max width, slot 1 the total height, then groups of
     * width, y, start and length, ended by a width of -1.
     */
    private int[] lines;
    private BitmapFont font;
    /**
     * Scroll position in pixels, moved one font.lineSpacing per step; content is drawn shifted up
     * by it.
     */
    private int offset;
    /**
     * Set to 3 by a single Up or Down press so that held-key scrolling waits three ticks; tick
     * lets it run down to -1 and stop there.
     */
    private int scrollCooldown;
    /**
     * Pixels still to animate; held scrolling changes offset and offsetTarget together so the
     * drawn position does not jump, then tick moves offsetTarget 6 pixels per frame back to 0.
     */
    private int offsetTarget;

    // 滚动文字框闪烁
    public int blinkOffset = 0;
    /**
     * Time in ms of the last blink toggle; 0 means the timer has not started.
     */
    public long blinkTime = 0;

    //--- Key input
    private boolean hidden;

    /**
     * Progress through each combo sequence, one slot per entry of comboSequences.
     */
    private int[] repeatCounts = new int[1];
    /**
     * Bits of keys currently down: set on press, cleared on release.
     */
    public int heldKeys;
    /**
     * Both get the same bits on press; newKeys is used up by tick and pressedKeys by
     * pollPressedKey, so each consumer sees a press once.
     */
    private int pressedKeys, newKeys;

    /**
     * Left and right soft key bits, matching what keyToMask returns for -6 and -7.
     */
    private static final int[] softKeyMasks = { 0x8000, 0x10000 };

    /**
     * Key index picked during the current tick for soft-key dispatch; -1 means none.
     */
    private int lastKey = -1;
    /**
     * Key index registered per key group by addKey; -1 means that group's soft key raises nothing.
     */
    private int[] keyIndices = { -1, -1 };
    private boolean[] keyEnabled = { true, true };

    //--- Audio
    private static final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/x-wav" };

    /**
     * Stays null until loadSounds runs, and startSound and prepareSound do nothing while it is
     * null.
     */
    private String mimeType;
    private byte[][] soundData;
    /**
     * Cached players by sound index; a cached player is reused and releasePlayer only stops it,
     * while a fresh one is closed.
     */
    private Player[] players;
    private Player player;
    /**
     * Index of the sound loaded in player, or -1.
     */
    private int currentSound = -1;
    /**
     * The play count last applied with success, reused when resumeSound has to prepare the player
     * again.
     */
    private int loopCount;
    /**
     * Index of the looping sound started by resumeSound (loop count below 0), else -1; startSound
     * ignores a request for this same index, so a running loop is not restarted.
     */
    private int pausedSound = -1;
    /**
     * 0 mutes playback in resumeSound, 1 to 99 is applied through VolumeControl, and 100 leaves
     * the player's own level.
     */
    public int volume = 100;
    public boolean vibrateEnabled = true;

    /**
     * Set to 1 after a sound starts and lowered by tick, so only the first startSound in a tick
     * gets through.
     */
    private int soundCooldown;
    /**
     * Set on the first tick after hideNotify to whether a looping sound was active before it was
     * stopped.
     */
    private boolean wasPlaying;

    /**
     * Shared read position for all resource helpers; it holds whatever openResource last opened.
     */
    private DataInputStream resourceStream;
    /**
     * Created on first use by randomInt, seeded from the clock.
     */
    private static Random random;

    static {
        int[] keyCodes = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -1, -2, -3, -4, -5, -6, -7 };
        int[] digitKeys = { '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        int[] softKeyCodes = { -1, -2, -3, -4, -5 };
        int[] masks = { 0x1, 0x2, 0x404, 0x8, 0x1010, 0x4020, 0x2040, 0x80, 0x900, 0x200, 0x400,
                0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 };
        String[] soundFiles = { "/theme.mid", "/zone0.mid", "/zone1.mid", "/zone2.mid", "/complete.mid", "/failed.mid",
                "/select.mid", "/ping.mid", "/passed.mid", "/failed_mini.mid", "/okay.mid", "/error_mini.mid" };
    }

    public GameCanvas(Display display) {
        this.display = display;
        // Screen size may change after full screen mode is set, so subclasses call updateSize
        // after this.
        setFullScreenMode(true);
    }

    //=========================================================
    // Screen size
    //=========================================================

    public final void updateSize() {
        int width = this.getWidth();
        int height = this.getHeight();
        screenWidth = width;
        screenHeight = height;
        // A shift by one halves the size, e.g. width 240 gives centerX 120.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    //=========================================================
    // Drawing dispatch
    //=========================================================

    public final void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics graphics) {
        drawFrame(graphics);
    }

    /** Forces the frame onto the screen immediately. */
    public final void flushFrame() {
        // serviceRepaints blocks until the pending paint, and so drawFrame, has finished; this
        // lets game code show a frame before doing slow work.
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public abstract void drawFrame(Graphics g);

    public final void resetMode() {
        state = 0;
    }

    //=========================================================
    // Blinking scrolling text
    //=========================================================

    public final void drawBlinkingText(Graphics graphics, BitmapFont f, String text, int[] lines, int clipX,
            int clipW, int clipY, int clipH, int centerX, int y) {
        // The clip is left set after the call, so the caller resets it, for example with
        // clipToScreen.
        graphics.setClip(clipX, clipY, clipW, clipH);
        // The first call only starts the timer; after that, every 5000 ms the text switches
        // between its base y and a shift of half the clip height, e.g. clipH 40 gives 20 pixels.
        if (blinkTime == 0) {
            blinkTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - blinkTime > 5000) {
            blinkTime = System.currentTimeMillis();
            if (blinkOffset == 0) {
                blinkOffset += clipH / 2;
            } else
                blinkOffset = 0;
        }
        drawWrappedText(graphics, f, text, lines, -1, centerX, clipY + blinkOffset, 1, true);
    }

    //=========================================================
    // Wrapped text drawing
    //=========================================================

    public static void drawWrappedText(Graphics g, BitmapFont f, String text, int[] lines, int maxChars, int x, int y,
                                       int align, boolean clip) {
        // startY and endY are only read when clip is true.
        int startY = 0, endY = 0;
        if (clip) {
            startY = g.getClipY();
            endY = startY + g.getClipHeight();
        }
        // A negative maxChars shows the whole text; a smaller count limits the characters drawn,
        // line by line.
        if (maxChars < 0) {
            maxChars = text.length();
        }
        int idx = 2;
        int remaining = maxChars;
        // Walks four-int records from slot 2 until the budget runs out or the width is -1.
        while (remaining > 0 && idx < lines.length) {
            int lineWidth = lines[idx++];
            int lineY = y + lines[idx++];
            if (lineWidth < 0) {
                break;
            }
            int start = lines[idx++];
            int len;
            // The last visible line is cut short so the total drawn matches the remaining budget.
            if ((len = lines[idx++]) > remaining) {
                len = remaining;
            }
            if (clip) {
                int lineEnd;
                // Lines that end above the clip are skipped without using up the budget; the first
                // line that starts at or below the clip bottom ends the drawing, since later lines
                // sit lower still.
                if ((lineEnd = lineY + f.lineHeight) < startY) {
                    continue;
                }
                if (lineY >= endY) {
                    return;
                }
            }
            // align 1 centres each line on x using its own width; any other value left-aligns at
            // x.
            int drawX = align == 1 ? x - (lineWidth >> 1) : x;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            f.drawChars(g, text.substring(start, start + len).toCharArray(), drawX, lineY, 20);
            remaining -= len;
        }
    }

    //=========================================================
    // Word wrapping
    //=========================================================

    /**
     * Word-wraps text into line records of width, y, start index and length.
     * A "&lt;brk&gt;" tag adds an extra blank line.
     *
     * @return wrapped line records plus metadata in slots 0..1
     */
    public static int[] wrapText(BitmapFont f, String text, int maxWidth, int[] lines) {
        // Records start at slot 2 because slots 0 and 1 get the max width and height at the end.
        // The caller's array must hold two slots, four per line and the closing -1. The text must
        // not be empty, because chars[0] is read before any end check.
        int idx = 2;
        char[] chars = text.toCharArray();
        boolean emitLine = false;
        boolean done = false;
        boolean advanced = false;
        // breakEnd is the last character of the word before the latest space, the preferred cut
        // point. breakWidth is the width up to it, and lastCharPos is the latest non-space
        // character.
        int lineStart = 0, nextStart = 0, breakEnd = 0, lastCharPos = 0;
        int breakWidth = 0, lineWidth = 0;
        int maxLineWidth = 0, totalHeight = 0, y = 0;
        int pos = 0;
        while (true) {
            // Emits one line and then restarts the scan at nextStart. For example, with glyphs 5
            // wide, letterSpacing 1, spaceWidth 3 and maxWidth 20, "ab cd" overflows at c (width
            // 21). That gives a record of width 11, y 0, start 0, length 2, then the leading space
            // is dropped and a record of width 11 at the next line, start 3, length 2.
            if (emitLine) {
                emitLine = false;
                boolean splitAtCurrent;
                // No word break on this line yet, so the line is cut just before the overflowing
                // glyph, in the middle of the word.
                if (splitAtCurrent = breakEnd <= lineStart) {
                    breakEnd = pos - 1;
                    nextStart = pos;
                }
                lines[idx++] = breakWidth;
                lines[idx++] = y;
                lines[idx++] = lineStart;
                lines[idx++] = breakEnd + 1 - lineStart;
                lineStart = nextStart;
                if (breakWidth > maxLineWidth) {
                    maxLineWidth = breakWidth;
                }
                // Height is the bottom of the last line, so the spacing after it is not counted.
                totalHeight = y + f.lineHeight;
                y += f.lineSpacing;
                advanced = true;
                continue;
            }
            if (advanced) {
                advanced = false;
                pos = lineStart;
                lineWidth = 0;
                breakWidth = 0;
            }
            if (done) {
                break;
            }
            char ch = chars[pos];
            // Letter spacing goes before every character except the first on the line.
            if (lineStart != pos) {
                lineWidth += f.letterSpacing;
            }
            if (ch == '<') {
                // A tag in the middle of a line first closes the current line; the scan then comes
                // back to the '<' as the start of the next line.
                if (lineStart < pos) {
                    emitLine = true;
                    nextStart = pos;
                    breakEnd = lastCharPos;
                    breakWidth = lineWidth;
                    continue;
                }
                String marker;
                // Reads the three characters after '<', so a tag needs at least three characters
                // before the end of the text. Only "brk" adds vertical space; other tags are
                // skipped silently.
                if ((marker = new String(chars, pos + 1, 3)).equals("brk")) {
                    y += f.lineSpacing;
                }
                while (chars[pos] != '>') {
                    ++pos;
                }
                lineStart = pos + 1;
            } else if (ch == ' ') {
                // Only the first space after a word sets the break; breakWidth takes off the
                // letter spacing just added for the space itself.
                if (breakEnd != lastCharPos) {
                    breakEnd = lastCharPos;
                    breakWidth = lineWidth - f.letterSpacing;
                }
                // A space at the start of a line is dropped by moving lineStart past it.
                if (lineStart == pos) {
                    breakEnd = ++lineStart;
                } else {
                    lineWidth += f.spaceWidth;
                }
            } else {
                lastCharPos = pos;
                int glyphWidth = f.charWidth(ch);
                lineWidth += glyphWidth;
                // A maxWidth of 0 or less turns off wrapping, so lines only end at tags and at the
                // end of the text.
                if (maxWidth > 0 && lineWidth > maxWidth) {
                    emitLine = true;
                    // Without a break on the line, this value is replaced in the emit step by the
                    // current position.
                    nextStart = breakEnd + 1;
                    if (breakEnd <= lineStart) {
                        breakWidth = lineWidth - glyphWidth;
                    }
                    continue;
                }
            }
            // At the end, trailing spaces are left out because the break is set to the last
            // non-space character.
            ++pos;
            if (pos >= chars.length) {
                emitLine = true;
                done = true;
                breakEnd = lastCharPos;
                breakWidth = lineWidth;
            }
        }
        lines[0] = maxLineWidth;
        lines[1] = totalHeight;
        // The -1 end marker goes in the width slot after the last record.
        lines[idx] = -1;
        return lines;
    }

    //=========================================================
    // Menu items
    //=========================================================

    public final void setItems(int focusIndex, int[] items, int itemCount) {
        this.focusIndex = focusIndex;
        this.items = items;
        this.itemCount = itemCount;
        selectedIndex = 0;
        // State 1 makes tick treat keys as menu navigation.
        state = 1;
    }

    public final void selectItem(int item) {
        // Searches from the last item down to index 1; when nothing matches, selectedIndex ends at
        // 0. For example, items {5,7,9} with 7 gives 1, and with 4 gives 0.
        selectedIndex = itemCount;
        --selectedIndex;
        while (selectedIndex > 0 && item != items[selectedIndex]) {
            --selectedIndex;
        }
    }

    protected void sizeChanged(int width, int height) {
    }

    public final void setItemValue(int index, int value) {
        items[index] = value;
        // Moves back to menu state 1 as well as storing the value.
        state = 1;
    }

    //=========================================================
    // Scrolling text
    //=========================================================

    public final void initScrollText(int rowIndex, BitmapFont f, String text, int[] lines, int maxWidth, int maxChars) {
        this.rowIndex = rowIndex;
        font = f;
        this.text = text;
        // wrapText fills and returns the passed array, so lines[1] below is the new text height.
        this.lines = wrapText(f, text, maxWidth, lines);
        viewWidth = maxWidth;
        // The box height is the font's getLineY(12) value, reduced to the text height when the
        // text is shorter, so short text gets no scroll room.
        viewHeight = f.getLineY(12);
        if (lines[1] < viewHeight) {
            viewHeight = lines[1];
        }
        offset = 0;
        contentHeight = lines[1];

        offsetTarget = 0;

        // State 2 makes tick send Up and Down to scrolling.
        state = 2;
    }

    public final void drawScrollText(Graphics graphics, int x, int y, int lineOffset) {
        graphics.setClip(x, y, viewWidth, viewHeight);
        // x is taken as the box's left edge and moved to its centre because the text is drawn
        // centred.
        x += viewWidth >> 1;
        // Adding offsetTarget pulls the text back toward its old place during the animation.
        drawWrappedText(graphics, font, text, lines, -1, x, y + offsetTarget - offset, 1, true);
    }

    private int getScrollFlags() {
        // Bit 0x1 means there is content above (offset above 0); bit 0x2 means there is content
        // below the box.
        int flags = 0;
        if (offset > 0) {
            flags = 0x1;
        }
        if (offset + viewHeight < contentHeight) {
            flags |= 0x2;
        }
        return flags;
    }

    public final int getScrollDelta() {
        // Non-zero while an animation step is still running.
        return offset - offsetTarget;
    }

    //=========================================================
    // Lifecycle
    //=========================================================

    public void hideNotify() {
        hidden = true;
    }

    public abstract boolean canUpdate();

    /**
     * Per-frame driver: it handles a pending hide, lowers the cooldowns, turns new key bits and
     * soft keys into one event, runs held-key scrolling and the scroll animation, and then calls
     * onEvent at most once.
     */
    public final void tick() {
        if (hidden) {
            // Only when the subclass agrees is the sound stopped and the key state dropped, so
            // keys held through the hide do not fire later; the flag is cleared either way.
            if (canUpdate()) {
                wasPlaying = pausedSound >= 0;
                stopSound();
                clearKeys();
            }
            hidden = false;
        }

        if (soundCooldown > 0) {
            --soundCooldown;
        }
        if (scrollCooldown >= 0) {
            --scrollCooldown;
        }

        //--- Process newly pressed keys
        int event = -1;
        int data = 0;

        // Scans bits 0x1 to 0x40000000; the next shift sets the sign bit and ends the loop. Bits
        // are handled in bit order, not press order, and a later bit overwrites the event of an
        // earlier one.
        for (int mask = 0x1; mask > 0; mask <<= 1) {
            if ((newKeys & mask) != 0) {
                //--- Up
                if ((mask & 0x400) > 0) {
                    if (state == 1) {
                        event = 0;
                        // Menu selection wraps around, e.g. with 4 items, Up from 0 goes to 3.
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                    } else if (state == 2 && (getScrollFlags() & 0x1) > 0 && offsetTarget == 0) {
                        offset -= font.lineSpacing;
                        scrollCooldown = 3;
                        event = 10;
                    }
                }

                //--- Down
                if ((mask & 0x800) > 0) {
                    if (state == 1) {
                        event = 1;
                        ++selectedIndex;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                    } else if (state == 2 && (getScrollFlags() & 0x2) > 0) {
                        // Event 11 is raised whenever scrolling down is possible, even when a
                        // running animation blocks the step.
                        if (offsetTarget == 0) {
                            offset += font.lineSpacing;
                            scrollCooldown = 3;
                        }
                        event = 11;
                    }
                }

                //--- Left
                if ((mask & 0x1000) > 0 && state == 1) {
                    event = 2;
                    data = selectedIndex;
                }

                //--- Right
                if ((mask & 0x2000) > 0 && state == 1) {
                    event = 3;
                    data = selectedIndex;
                }

                //--- Fire
                if ((mask & 0x4000) > 0) {
                    // Fire and the left soft key both act as the key registered in group 0; the
                    // right soft key acts as group 1.
                    lastKey = keyIndices[0];
                }

                //--- Soft keys
                if ((mask & softKeyMasks[0]) > 0) {
                    lastKey = keyIndices[0];
                }
                if ((mask & softKeyMasks[1]) > 0) {
                    lastKey = keyIndices[1];
                }

                //--- Key combos
                int combo = 1;
                // With one sequence this runs once per bit. For the sequence {2, 512, 128, 512},
                // each matching bit moves the progress on and the continue skips the reset. A
                // non-matching bit resets the progress to 0 without being tested against the first
                // step, and a finished sequence also resets.
                while (newKeys != 0 && --combo >= 0) {
                    int[] sequence = comboSequences[combo];
                    int progress = repeatCounts[combo];
                    if ((mask & sequence[progress]) > 0) {
                        ++progress;
                        if (progress == sequence.length) {
                            event = 20;
                            data = combo;
                        } else {
                            ++repeatCounts[combo];
                            continue;
                        }
                    }
                    repeatCounts[combo] = 0;
                }
                // Clears the handled bit so the scan can also see the end of newKeys.
                newKeys &= ~mask;
            }
        }

        //--- Soft key dispatching
        if (lastKey >= 0) {
            int group = keyGroup[lastKey];
            // A disabled group drops the soft-key action.
            if (!keyEnabled[group]) {
                lastKey = -1;
            }
        }
        if (lastKey >= 0) {
            // Key indices map to bits: in menu state, keys 0 or 2 send event 5 with the selection,
            // key 1 sends event 6, and keys 3 to 5 send event 7 with focusIndex. In scroll state
            // only keys 3 to 5 count, and in any other state the raw index is sent as event 30.
            int mask = 1 << lastKey;
            if (state == 1) {
                if ((mask & 0x5) > 0) {
                    event = 5;
                    data = selectedIndex;
                } else if ((mask & 0x2) > 0) {
                    event = 6;
                    data = focusIndex;
                } else if ((mask & 0x38) > 0) {
                    event = 7;
                    data = focusIndex;
                }
            } else if (state == 2) {
                if ((mask & 0x38) > 0) {
                    event = 12;
                    data = rowIndex;
                }
            } else {
                event = 30;
                data = lastKey;
            }
            // One soft-key action per tick; anything still pending is thrown away with it.
            newKeys = 0;
            lastKey = -1;
        }

        //--- Held Up/Down for smooth scrolling
        for (int mask = 0x1; mask > 0; mask <<= 1) {
            if ((heldKeys & mask) != 0 && state == 2) {
                // A held Up or Down repeats only after the tap cooldown and when the animation is
                // within 6 pixels of finishing. With lineSpacing 14, offset changes by 14 and
                // offsetTarget by -14, and offsetTarget then goes -8, -2, 0 over the same and the
                // next two ticks.
                if ((mask & 0x400) > 0 && scrollCooldown <= 0 && (getScrollFlags() & 0x1) > 0
                        && offsetTarget >= -6) {
                    offset -= font.lineSpacing;
                    offsetTarget -= font.lineSpacing;
                }
                if ((mask & 0x800) > 0 && scrollCooldown <= 0 && (getScrollFlags() & 0x2) > 0
                        && offsetTarget <= 6) {
                    offset += font.lineSpacing;
                    offsetTarget += font.lineSpacing;
                }
            }
        }

        //--- Scroll animation
        if (offsetTarget > 0) {
            offsetTarget -= 6;
            if (offsetTarget < 0) {
                offsetTarget = 0;
            }
            event = 11;
        }
        if (offsetTarget < 0) {
            offsetTarget += 6;
            if (offsetTarget > 0) {
                offsetTarget = 0;
            }
            event = 10;
        }

        if (event >= 0) {
            onEvent(event, data);
        }
    }

    public abstract void onEvent(int event, int data);

    //=========================================================
    // Key events
    //=========================================================

    public void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        // heldKeys follows the physical key, while pressedKeys and newKeys keep the press until
        // they are consumed.
        heldKeys |= mask;
        pressedKeys |= mask;
        newKeys |= mask;
    }

    public void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // Only the held bit is cleared, so a quick tap is still seen by tick and pollPressedKey.
        heldKeys &= ~mask;
    }

    private int keyToMask(int keyCode) {
        // The standard soft key codes are checked before getGameAction so that they always give
        // the soft key bits.
        if (keyCode == -6) {
            return 0x8000;
        }
        if (keyCode == -7) {
            return 0x10000;
        }
        switch (keyCode) {
            //--- Number keys
            case 48:
                return 0x1;
            case 49:
                return 0x2;
            case 50:
                // Digits 2, 4, 5, 6 and 8 also carry the Up, Left, Fire, Right and Down bits, so
                // the keypad works as a direction pad.
                return 0x404;
            case 51:
                return 0x8;
            case 52:
                return 0x1010;
            case 53:
                return 0x4020;
            case 54:
                return 0x2040;
            case 55:
                return 0x80;
            case 56:
                return 0x900;
            case 57:
                return 0x200;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 0x400;
            case Canvas.LEFT:
                return 0x1000;
            case Canvas.RIGHT:
                return 0x2000;
            case Canvas.DOWN:
                return 0x800;
            case Canvas.FIRE:
                return 0x4000;
        }
        // Other soft key codes for devices that do not use -6 and -7.
        switch (keyCode) {
            //--- Soft keys / control keys
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
            case 57346:
                return 0x10000;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
            case 57345:
                return 0x8000;
        }
        // Unknown keys give 0 and so change no state.
        return 0;
    }

    public final int pollPressedKey() {
        int mask = 0;
        // Returns and clears the lowest pending bit, e.g. 0x404 returns 0x4 and leaves 0x400;
        // gives 0 when nothing is pending.
        for (int bit = 0x1; pressedKeys != 0; bit <<= 1) {
            if ((pressedKeys & bit) > 0) {
                mask = bit;
                pressedKeys &= ~bit;
                break;
            }
        }
        return mask;
    }

    public final void clearKeys() {
        newKeys = pressedKeys = heldKeys = 0;
        lastKey = -1;
    }

    public final void resetKeyIndices() {
        keyIndices[0] = keyIndices[1] = -1;
        keyEnabled[0] = keyEnabled[1] = true;
    }

    public final void addKey(int key) {
        // The key replaces whatever was registered for its group, e.g. addKey(3) sets
        // keyIndices[1] to 3.
        int group = keyGroup[key];
        keyIndices[group] = key;
    }

    public final int getKeyIndex(int group) {
        return keyIndices[group];
    }

    //=========================================================
    // Sound
    //=========================================================

    public final void loadSounds() {
        // The file holds twelve sounds back to back, each an int length followed by that many
        // bytes; each position in the file becomes that sound's index.
        openResource("/s.bin");

        int soundCount = 12;
        if (players == null) {
            players = new Player[soundCount];
        }
        if (soundData == null) {
            soundData = new byte[soundCount][];
        }

        // Every sound is played as MIDI.
        mimeType = mimeTypes[0];
        int idx = 0;
        int count = soundCount;
        while (--count >= 0) {
            soundData[idx++] = readByteArray();
        }

        closeResource();
    }

    //=========================================================
    // Sound playback
    //=========================================================

    public final void playSound(int soundIndex) {
        startSound(soundIndex, 1);
    }

    public final void startSound(int soundIndex, int playCount) {
        if (soundCooldown > 0) {
            return;
        }
        // pausedSound is -1 when no loop is running, so a request for -1 also ends here.
        if (pausedSound == soundIndex) {
            return;
        }
        if (soundIndex < 0 || mimeType == null) {
            return;
        }
        prepareSound(soundIndex, playCount);
        if (player == null) {
            return;
        }
        resumeSound();
        // The cooldown is set only after a player was prepared.
        soundCooldown = 1;
    }

    private void prepareSound(int soundIndex, int playCount) {
        if (soundData == null) {
            return;
        }
        if (soundIndex < 0 || mimeType == null) {
            return;
        }
        if (playCount == 0) {
            // A play count of 0 becomes -1, which makes the player loop forever.
            --playCount;
        }
        boolean isPlaying = false;
        // 400 is Player.STARTED; a request for the sound that is already playing is ignored.
        if (player != null && soundIndex == currentSound && player.getState() == 400) {
            isPlaying = true;
        }
        if (isPlaying) {
            return;
        }
        try {
            // The same sound is stopped and reused; a different one first releases the old player,
            // then takes the cached player or builds one from the stored bytes.
            if (player != null && currentSound == soundIndex) {
                stopSound();
            } else {
                releasePlayer();
                if (players[soundIndex] == null) {
                    player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeType);
                } else {
                    player = players[soundIndex];
                }
            }
            if (player == null) {
                return;
            }
            currentSound = soundIndex;
            // 100 is UNREALIZED and 200 is REALIZED; a player is moved forward to PREFETCHED so
            // that start has little delay.
            if (player.getState() == 100) {
                player.realize();
            }
            if (player.getState() == 200) {
                player.prefetch();
            }
            player.setLoopCount(playCount);
            if (volume > 0 && volume < 100) {
                VolumeControl volumeControl = null;
                Control[] controls;
                int count = (controls = player.getControls()).length;
                while (--count >= 0) {
                    if (controls[count] instanceof VolumeControl) {
                        volumeControl = (VolumeControl) controls[count];
                        break;
                    }
                }
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                }
            }
        } catch (IOException e) {
            return;
        } catch (IllegalStateException e) {
            return;
        } catch (MediaException e) {
            return;
        }
        // Saved only on success, so a failed prepare keeps the previous loop count.
        loopCount = playCount;
    }

    public final void resumeSound() {
        if (volume == 0) {
            return;
        }
        if (player == null) {
            // Rebuilds the player for the last sound; when currentSound is -1 prepareSound does
            // nothing and this returns below.
            prepareSound(currentSound, loopCount);
        }
        if (player == null || player.getState() == 400) {
            return;
        }
        // 300 is PREFETCHED; a player in any other state is prepared again before it starts.
        if (player.getState() != 300) {
            prepareSound(currentSound, loopCount);
        }
        if (loopCount < 0) {
            pausedSound = currentSound;
        } else {
            pausedSound = -1;
        }
        try {
            player.start();
        } catch (IllegalStateException e) {
            return;
        } catch (MediaException e) {
            return;
        }
    }

    public final void releasePlayer() {
        if (player == null) {
            return;
        }
        // Only players that are not cached are deallocated and closed, so cached ones stay usable.
        boolean deallocate = players[currentSound] == null;
        stopSound();
        try {
            if (deallocate) {
                player.deallocate();
            }
            if (deallocate) {
                player.close();
            }
        } catch (IllegalStateException ex) {
        }
        player = null;
    }

    private void stopSound() {
        if (player == null) {
            return;
        }
        try {
            // Cleared before stop, so a looping sound can be requested again even if stop throws.
            pausedSound = -1;
            player.stop();
        } catch (IllegalStateException e) {
            return;
        } catch (MediaException e) {
            return;
        }
    }

    public final void stopPlayback() {
        stopSound();
    }

    public void playerUpdate(Player p, String event, Object data) {
    }

    //=========================================================
    // Vibration
    //=========================================================

    public final void vibrate(int duration) {
        if (vibrateEnabled) {
            try {
                // Display.vibrate throws IllegalArgumentException for a negative duration; that
                // case is ignored.
                display.vibrate(duration);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    //=========================================================
    // Resource I/O
    //=========================================================

    public final DataInputStream openResource(String name) {
        // String.class is used only to resolve an absolute resource path from the JAR.
        InputStream stream = name.getClass().getResourceAsStream(name);
        if (stream != null) {
            resourceStream = new DataInputStream(stream);
        }
        return resourceStream;
    }

    public final void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = null;
            // Freeing the stream and its buffers before the next resource helps on small heaps.
            collectGarbage();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final byte[] readResourceBytes(String name) {
        try {
            openResource(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            // read returns -1 at end of stream, which ends the copy.
            while ((n = resourceStream.read(chunk)) > 0) {
                data.write(chunk, 0, n);
            }
            closeResource();
            return data.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int readByte() {
        try {
            return resourceStream.read();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final int readInt() {
        try {
            return resourceStream.readInt();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final Image readImage() {
        byte[] data;
        return Image.createImage(data = readByteArray(), 0, data.length);
    }

    public final Sprite createSprite(int frameWidth, int frameHeight) {
        return new Sprite(readImage(), frameWidth, frameHeight);
    }

    public String[] readStringArray(String name) {
        String[] strings = null;
        try {
            openResource(name);
            if (resourceStream != null) {
                // Format: an int count followed by that many UTF strings; with no open stream the
                // result is null.
                strings = new String[resourceStream.readInt()];
                int idx = 0;
                while (idx < strings.length) {
                    strings[idx++] = resourceStream.readUTF();
                }
            }
            closeResource();
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return strings;
    }

    public final byte[] readByteArray() {
        try {
            // An int length prefix comes before the bytes; readFully throws at end of stream, and
            // the error is rethrown unchecked.
            byte[] data = new byte[resourceStream.readInt()];
            readBytes(data);
            return data;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final byte[][] readFrameTable(int index) {
        try {
            // leading count is skipped; the table always holds 43 entries
            resourceStream.readInt();
            byte[][] frames = new byte[43][];
            int idx = 0;
            while (idx < 43) {
                byte[] data;
                int len;
                // Each entry has a one-byte unsigned length from 0 to 255; a length of 0 gives an
                // empty array and reads nothing.
                data = new byte[len = resourceStream.readUnsignedByte()];
                if (len > 0) {
                    readBytes(data);
                }
                frames[idx++] = data;
            }
            return frames;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void readBytesRange(byte[] bytes, int offset, int length) {
        try {
            resourceStream.readFully(bytes, offset, length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private void readBytes(byte[] bytes) throws IOException {
        resourceStream.readFully(bytes);
    }

    //=========================================================
    // String helpers
    //=========================================================

    public static String replaceAll(String text, String[] keys, int[] values) {
        int idx = keys.length;
        // Keys are handled from last to first, so when one key contains another, the later key is
        // replaced first.
        while (--idx >= 0) {
            text = replaceInt(text, keys[idx], values[idx]);
        }
        return text;
    }

    public static String replaceInt(String text, String oldText, int value) {
        return replaceString(text, oldText, Integer.toString(value));
    }

    public static String replaceString(String text, String oldText, String newText) {
        int pos;
        // Each pass searches again from the start of the rebuilt text.
        while ((pos = text.indexOf(oldText)) >= 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, pos));
            buffer.append(newText);
            buffer.append(text.substring(pos + oldText.length()));
            text = buffer.toString();
        }
        return text;
    }

    //=========================================================
    // RMS storage
    //=========================================================

    public static byte[] loadRecord(int fileNumber) {
        byte[] data = null;
        RecordStore recordStore = null;
        String recordName = "RS";
        try {
            // Creates the store if it is missing; returns record 1, or null when the store is
            // empty or opening fails.
            if ((recordStore = RecordStore.openRecordStore(recordName, true)).getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (Exception e) {
            // ignored
        }
        try {
            if (recordStore != null) {
                // Closed separately so the store is released even after a failed read.
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            // ignored
        }
        collectGarbage();
        return data;
    }

    public static boolean saveRecord(int fileNumber, byte[] data) {
        boolean saved = false;
        RecordStore recordStore = null;
        String recordName = "RS";
        try {
            // Overwrites record 1 when the store has records; otherwise adds a record, which
            // becomes id 1 in an empty store, but only if there is room.
            if ((recordStore = RecordStore.openRecordStore(recordName, true)).getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
                saved = true;
            }
            // An exception leaves saved false unless the write had already finished.
            if (!saved && recordStore.getSizeAvailable() >= data.length) {
                recordStore.addRecord(data, 0, data.length);
                saved = true;
            }
        } catch (Exception e) {
            // ignored
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        collectGarbage();
        return saved;
    }

    //=========================================================
    // Random helpers
    //=========================================================

    public static int randomInt(int max) {
        if (max == 0) {
            return 0;
        }
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // Takes the absolute value of nextInt modulo |max|, then gives it the sign of max; e.g.
        // nextInt -17 with max 5 gives 2, and with max -5 gives -2.
        int limit = max < 0 ? -max : max;
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        value %= limit;
        if (max < 0) {
            value = -value;
        }
        return value;
    }

    public static boolean coinFlip() {
        if (randomInt(2) == 0) {
            return true;
        }
        return false;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets checked throwables pass without being declared; the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
        // the method end.
        throw (T) thrown;
    }
}
