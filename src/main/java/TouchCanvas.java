/*
 * Maps pointer input onto GameCanvas key events; a release anywhere releases both soft-key codes,
 * so neither stays held, and drags do nothing.
 */
import javax.microedition.lcdui.Display;

public abstract class TouchCanvas extends GameCanvas
{
    public boolean pointerDown;
    public boolean pointerActive;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public int softKeyRow;
    
    public TouchCanvas(final Display display) {
        super(display);
        this.softKeyRow = 92;
    }
    
    // Taps in the bottom eighth of the screen act as the left/right soft keys.
    @Override
    public void pointerPressed(final int x, final int y) {
        // Shift binds looser than multiply, so this is (height * 7) >> 3; on a 320-pixel screen
        // only y above 280 counts.
        if (y > this.getHeight() * 7 >> 3) {
            if (x < this.getWidth() >> 1) {
                this.keyPressed(-6);
            }
            else {
                this.keyPressed(-7);
            }
        }
    }
    
    @Override
    public void pointerReleased(final int x, final int y) {
        this.keyReleased(-6);
        this.keyReleased(-7);
    }
    
    @Override
    public void pointerDragged(final int x, final int y) {
    }
}
