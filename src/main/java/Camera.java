/**
 * Moves a pixel viewport toward a point each follow call, placing it at the horizontal centre
 * shifted by a look-ahead in the settled facing direction and five-eighths of the way down,
 * clamped to the range set by resetTo. velocityX is a horizontal band eased toward maxOffsetX; the
 * edge getters and TileMap take half of it from each side. velocityY holds the current shake
 * displacement. setScreenSize must run before resetTo, whose ranges subtract the screen size.
 */
public final class Camera
{
    private static final int[] SHAKE_OFFSETS;
    public int posX;
    private int posY;
    public int screenWidth;
    public int screenHeight;
    private int maxOffsetX;
    public int velocityX;
    private int minX;
    private int pathStep;
    private int rangeX;
    private int rangeY;
    private int lastDirection;
    private int directionFrames;
    private int lookStep;
    private int lookahead;
    public int velocityY;
    private int shakeFrames;
    private boolean locked;
    
    static {
        // follow reads these from the end backward, one per call, so a shake plays 4, -4, 3, -3,
        // 2, -1, 1, -1, 1.
        SHAKE_OFFSETS = new int[] { 1, -1, 1, -1, 2, -3, 3, -4, 4 };
    }
    
    public final void setScreenSize(final int screenWidth, final int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.lookStep = screenWidth >> 3;
        this.lookahead = 27;
    }
    
    public final void resetTo(final int minX, final int maxX, final int maxY) {
        this.minX = minX;
        this.pathStep = 0;
        this.rangeX = maxX - this.screenWidth;
        this.rangeY = maxY - this.screenHeight;
        // A level narrower than the screen gets a band: minX 0, maxX 200 and a 240-pixel screen
        // give rangeX -40 and maxOffsetX 40; wider levels give 0.
        this.maxOffsetX = this.minX - this.rangeX;
        if (this.maxOffsetX < 0) {
            this.maxOffsetX = 0;
        }
        this.velocityY = 0;
        this.shakeFrames = 0;
        this.locked = false;
    }
    
    public final int getLeftEdge() {
        return this.posX - (this.velocityX >> 1);
    }
    
    public final int getTopEdge() {
        return this.posY + this.velocityY;
    }
    
    public final int getRightEdge() {
        return this.screenWidth - this.velocityX;
    }
    
    public final int getBottomEdge() {
        return this.screenHeight - this.velocityY;
    }
    
    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }
    
    public final void follow(final boolean snap, int x, final int y, final int speedX, final int speedY, final int direction, final int unused) {
        if (snap) {
            this.velocityX = this.maxOffsetX;
        }
        else {
            int step;
            // velocityX moves toward maxOffsetX by at most 6 per call; snapping jumps straight
            // there.
            if ((step = this.maxOffsetX - this.velocityX) != 0) {
                if (step > 6) {
                    step = 6;
                }
                else if (-step > 6) {
                    step = -6;
                }
            }
            this.velocityX += step;
        }
        boolean updateDirection = snap;
        // A new direction is adopted once directionFrames reaches 4 calls with a differing
        // direction, at once when snapping, or when either the new or old direction is 0, so brief
        // turns do not swing the look-ahead.
        if (this.lastDirection != direction && ++this.directionFrames >= 4) {
            updateDirection = true;
        }
        if (updateDirection || direction == 0 || this.lastDirection == 0) {
            this.lastDirection = direction;
            this.directionFrames = 0;
        }
        // Example: a 240-pixel screen (lookStep 30), x 1000, lastDirection 1 and velocityX 0 give
        // a left edge of 1000 - 120 + 30 = 910.
        x -= (this.screenWidth >> 1) - (this.lookStep * this.lastDirection + (this.velocityX >> 1));
        final int targetY = y - ((this.screenHeight >> 1) + (this.screenHeight >> 3));
        if (x < this.minX) {
            x = this.minX;
        }
        else if (x > this.rangeX + this.maxOffsetX) {
            x = this.rangeX + this.maxOffsetX;
        }
        int clampedY = targetY;
        if (targetY < 0) {
            clampedY = 0;
        }
        else if (targetY > this.rangeY) {
            clampedY = this.rangeY;
        }
        // From here x and dy are the deltas still to travel. Locking stops horizontal motion, and
        // without snap a positive delta is capped at speed + 4 (vertical + 2) and a negative one
        // floored at speed - 4 (vertical - 2).
        x = x - this.posX;
        int dy = clampedY - this.posY;
        if (this.locked) {
            x = 0;
        }
        if (!snap) {
            if (x > 0) {
                if (x > speedX + 4) {
                    x = speedX + 4;
                }
            }
            else if (x < 0 && x < speedX - 4) {
                x = speedX - 4;
            }
            if (dy > 0) {
                if (dy > speedY + 2) {
                    dy = speedY + 2;
                }
            }
            else if (dy < 0 && dy < speedY - 2) {
                dy = speedY - 2;
            }
        }
        this.posX += x;
        this.posY += dy;
        this.velocityY = 0;
        // Cleared each call, so the shake ends after its nine offsets.
        if (this.shakeFrames > 0) {
            this.velocityY = Camera.SHAKE_OFFSETS[--this.shakeFrames];
        }
    }
    
    public final void shake() {
        if (this.shakeFrames < 9) {
            this.shakeFrames = 9;
        }
    }
}
