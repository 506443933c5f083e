/*
 * Draws frames from vertical strips of equal-height images chained through next, so a frame index
 * runs on through the list: frame 5 with 3 frames in the first strip is frame 2 of the second.
 * Each strip holds a reference-pixel offset and one-shot clip state (xPos, yPos, w, h). setStartX,
 * setStartY, stretchLeft and stretchRight set that state, the next draw uses it, and draw then
 * clears it. isVisible tests against the shared static area rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

     private Image img;
     private int width;
     private int height;
     private int nFrames;
     private int refPixelX;
     private int refPixelY;
     public Sprite next;
     private int xPos;
     private int yPos;
     private int w;
     private int h;
     public static int areaX;
     public static int areaY;
     public static int areaW;
     public static int areaH;

     public Sprite(Image img, int width, int height) {
          this.img = img;
          this.width = width;
          this.height = height;
          if (img != null) {
               // Any pixels left below the last whole frame are not counted as a frame.
               nFrames = img.getHeight() / height;
          }
     }

     public final int getFrameCount() {
          return nFrames;
     }

     public final void setOffset(int x, int y) {
          refPixelX = x;
          refPixelY = y;
     }

     public final void draw(Graphics g, int x, int y, int frame) {
          draw(g, x, y, frame, false, false);
     }

     /**
      * The align bits match Graphics RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2). Left and
      * top alignment leave the point as it is.
      */
     public final void drawAnchored(Graphics g, int x, int y, int frame, int align) {
          if ((align & 8) > 0) {
               x -= width;
          } else if ((align & 1) > 0) {
               x -= width >> 1;
          }

          if ((align & 32) > 0) {
               y -= height;
          } else if ((align & 2) > 0) {
               y -= height >> 1;
          }

          draw(g, x, y, frame);
     }

     /**
      * Returns the strip that holds the given global frame. It returns null for a negative frame,
      * and throws if the index runs past the chain.
      */
     public final Sprite getPart(int frame) {
          Sprite spr = this;
          while (true) {
               while (frame >= 0) {
                    if (frame < spr.nFrames) {
                         return spr;
                    }

                    Sprite tmpSpr = spr.next;
                    frame -= spr.nFrames;
                    spr = tmpSpr;
               }

               return null;
          }
     }

     /**
      * fx and fy mirror the sprite about its reference pixel. The transform values are MIDP's
      * TRANS_MIRROR_ROT180 (1, vertical flip), TRANS_MIRROR (2) and TRANS_ROT180 (3, both flips).
      */
     public final void draw(Graphics g, int x, int y, int frame, boolean fx, boolean fy) {
          Sprite spr = this;
          while (true) {
               while (frame >= 0) {
                    if (frame < spr.nFrames) {
                         if (fx) {
                              x += spr.refPixelX - spr.width;
                         } else {
                              x -= spr.refPixelX;
                         }

                         if (fy) {
                              y += spr.refPixelY - spr.height;
                         } else {
                              y -= spr.refPixelY;
                         }

                         int trans = 0;
                         if (fx && fy) {
                              trans = 3;
                         } else if (fx) {
                              trans = 2;
                         } else if (fy) {
                              trans = 1;
                         }

                         int srcX = 0;
                         int srcY = frame * spr.height;
                         int width = spr.width;
                         int height = spr.height;
                         // A w of 0 means no horizontal clip was set, so the whole frame width is
                         // drawn at x. When the sprite is mirrored and clipped, srcX is shifted so
                         // the visible columns come from the mirrored side of the frame.
                         if (spr.w == 0) {
                              spr.xPos = x;
                              spr.w = width;
                         } else if (fx && spr.w < width) {
                              srcX += width + x - (spr.w + spr.xPos);
                              x = spr.xPos;
                         }

                         if (spr.h == 0) {
                              spr.yPos = y;
                              spr.h = height;
                         }

                         // A w or h of -1 marks a clip of zero size. It fails this test, so
                         // nothing is drawn, yet it is not treated as unclipped.
                         if (spr.w > 0 && spr.h > 0) {
                              // The source offsets xPos - x and yPos - y pick the clipped part of
                              // the frame. The anchor 20 is TOP|LEFT.
                              g.drawRegion(spr.img, spr.xPos - x + srcX, spr.yPos - y + srcY, spr.w, spr.h,
                                      trans, spr.xPos, spr.yPos, 20);
                         }

                         // The clip is reset after every draw, so it must be set again before each
                         // clipped draw.
                         spr.h = 0;
                         spr.w = 0;
                         return;
                    }

                    Sprite tmpSpr = spr.next;
                    frame -= spr.nFrames;
                    spr = tmpSpr;
               }

               return;
          }
     }

     public final void setStartX(int x, int w) {
          xPos = x - refPixelX;
          this.w = w;
     }

     public final void setStartY(int y, int h) {
          yPos = y - refPixelY;
          this.h = h;
     }

     /**
      * Clips the left edge at left. For example, x=10, refPixelX=0, width=20, left=15 gives
      * xPos=15 and w=15, and draw then reads source columns from 5.
      */
     public final void stretchLeft(int x, int left, boolean fx) {
          xPos = x - refPixelX;
          if (fx) {
               // Gives the same left edge as draw's fx case: x + refPixelX - width.
               xPos += (refPixelX << 1) - width;
          }
          if (xPos < left) {
               w = xPos + width - left;
               xPos = left;
               if (w == 0) {
                    w = -1;
               }
          }

     }

     public final void stretchRight(int x, int right, boolean fx) {
          xPos = x - refPixelX;
          if (fx) {
               xPos += (refPixelX << 1) - width;
          }

          // Clips the right edge. For example, xPos=100, width=20, right=110 gives w=10. When no
          // clip is needed, w keeps its previous value.
          if (xPos > right - width) {
               w = right - xPos;
               if (w == 0) {
                    w = -1;
               }
          }

     }

     public final boolean isVisible(int x, int y, boolean fx, boolean fy) {
          x -= areaX;
          y -= areaY;
          if (fx) {
               x += refPixelX - width;
          } else {
               x -= refPixelX;
          }

          if (fy) {
               y += refPixelY - height;
          } else {
               y -= refPixelY;
          }

          // True when the placed frame overlaps the area rectangle in both axes.
          return x + width > 0 && x < areaW && y + height > 0 && y < areaH;
     }
}
