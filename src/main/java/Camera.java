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
    private int lastMode;
    private int modeFrames;
    private int tileShift;
    private int lookahead;
    public int velocityY;
    private int easeSteps;
    private boolean locked;
    
    static {
        SHAKE_OFFSETS = new int[] { 1, -1, 1, -1, 2, -3, 3, -4, 4 };
    }
    
    public final void setScreenSize(final int screenWidth, final int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tileShift = screenWidth >> 3;
        this.lookahead = 27;
    }
    
    public final void resetTo(final int minX, final int n, final int n2) {
        this.minX = minX;
        this.pathStep = 0;
        this.rangeX = n - this.screenWidth;
        this.rangeY = n2 - this.screenHeight;
        this.maxOffsetX = this.minX - this.rangeX;
        if (this.maxOffsetX < 0) {
            this.maxOffsetX = 0;
        }
        this.velocityY = 0;
        this.easeSteps = 0;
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
    
    public final void follow(final boolean b, int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (b) {
            this.velocityX = this.maxOffsetX;
        }
        else {
            int velocityX2;
            if ((velocityX2 = this.maxOffsetX - this.velocityX) != 0) {
                if (velocityX2 > 6) {
                    velocityX2 = 6;
                }
                else if (-velocityX2 > 6) {
                    velocityX2 = -6;
                }
            }
            this.velocityX += velocityX2;
        }
        final boolean b2 = b;
        boolean b3 = b;
        if (this.lastMode != n5 && ++this.modeFrames >= 4) {
            b3 = true;
        }
        if (b3 || n5 == 0 || this.lastMode == 0) {
            this.lastMode = n5;
            this.modeFrames = 0;
        }
        n -= (this.screenWidth >> 1) - (this.tileShift * this.lastMode + (this.velocityX >> 1));
        final int n7 = n2 - ((this.screenHeight >> 1) + (this.screenHeight >> 3));
        if (n < this.minX) {
            n = this.minX;
        }
        else if (n > this.rangeX + this.maxOffsetX) {
            n = this.rangeX + this.maxOffsetX;
        }
        int rangeY = n7;
        if (n7 < 0) {
            rangeY = 0;
        }
        else if (n7 > this.rangeY) {
            rangeY = this.rangeY;
        }
        n = n - this.posX;
        int n8 = rangeY - this.posY;
        if (this.locked) {
            n = 0;
        }
        if (!b2) {
            if (n > 0) {
                if (n > n3 + 4) {
                    n = n3 + 4;
                }
            }
            else if (n < 0 && n < n3 - 4) {
                n = n3 - 4;
            }
            if (n8 > 0) {
                if (n8 > n4 + 2) {
                    n8 = n4 + 2;
                }
            }
            else if (n8 < 0 && n8 < n4 - 2) {
                n8 = n4 - 2;
            }
        }
        this.posX += n;
        this.posY += n8;
        this.velocityY = 0;
        if (this.easeSteps > 0) {
            this.velocityY = Camera.SHAKE_OFFSETS[--this.easeSteps];
        }
    }
    
    public final void shake() {
        if (this.easeSteps < 9) {
            this.easeSteps = 9;
        }
    }
}
