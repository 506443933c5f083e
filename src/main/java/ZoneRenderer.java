/*
 * Loads one zone's two tile strip images, its layout bytes, any decor images and any boss data. It
 * also answers tile geometry queries from three static tables shared by all zones. loadTables must
 * run first, because drawTile and the static queries index those tables. tileIndex and zoneLayout
 * hold six bytes per tile, one per layer, and tileData holds six-byte records whose first byte is
 * a type code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages a zone's tiles, surfaces, and decorations.
 */
public final class ZoneRenderer implements GameConstants {
    private static final int[] bossZones = { 0, 1, -1 };

    private static byte[] tileHeights;
    private static byte[] tileData;
    private static byte[] tileIndex;

    private int zone = -1;

    private Image primaryTiles;
    private Image secondaryTiles;
    private Image[] decorImages;
    private byte[] zoneLayout;
    private static int primaryDraws;
    private static int secondaryDraws;

    /**
     * Reads the three arrays in this fixed order from the screen's current stream.
     */
    public static void loadTables(GameScreen2 screen) {
        tileHeights = screen.readByteArray();
        tileData = screen.readByteArray();
        tileIndex = screen.readByteArray();
    }

    public final void loadZone(GameScreen2 screen, int id) {
        // Loading the same id again does nothing, and any previous zone is unloaded first, so only
        // one zone's images are held at a time.
        if (zone == id) return;
        if (zone >= 0) unload();

        screen.openResource("/zone" + id + ".bin");
        primaryTiles = screen.readImage();
        secondaryTiles = screen.readImage();
        zoneLayout = screen.readByteArray();
        screen.closeResource();

        int decorCount = decorCounts[id];
        if (decorCount > 0) {
            decorImages = new Image[decorCount];
            screen.openResource("/zone" + id + "d.bin");
            for (int i = 0; i < decorCount; i++)
                decorImages[i] = screen.readImage();
            screen.closeResource();
        }

        // Id 2 maps to -1, so only ids 0 and 1 open a boss resource.
        int bossZone = bossZones[id];
        if (bossZone >= 0) {
            screen.openResource("/boss" + id + ".bin");
            Actor.loadBoss(screen, id);
            screen.closeResource();
        }

        zone = id;
    }

    public final void unload() {
        zone = -1;
        primaryTiles = null;
        secondaryTiles = null;
        zoneLayout = null;
        decorImages = null;
        Actor.resetTemplates();
        GameCanvas.collectGarbage();
    }

    public final boolean hasDecor() {
        return decorImages != null;
    }

    public final boolean isFrameVisible(int index, int x, int y) {
        Image decor = decorImages[index];
        // For example, an image 40 wide whose x is 40 left of areaX gives xRel + width = 0, so it
        // counts as hidden.
        int xRel = x - Sprite.areaX;
        int yRel = y - Sprite.areaY;
        int width = decor.getWidth();
        int height = decor.getHeight();
        return (((xRel + width > 0) & (xRel < Sprite.areaW))
                & ((yRel + height > 0) & (yRel < Sprite.areaH)));
    }

    public final void drawFrame(Graphics g, int dx, int dy, int index) {
        g.drawImage(decorImages[index], dx, dy, 20);
    }

    public final void drawTile(Graphics g, int dx, int dy, int primaryIndex,
            int secondaryIndex, int layer, boolean front) {
        byte primaryVal = -1;
        byte secondaryVal = -1;
        if (primaryIndex >= 0)
            primaryVal = tileIndex[primaryIndex * 6 + layer];
        if (secondaryIndex >= 0)
            secondaryVal = zoneLayout[secondaryIndex * 6 + layer];
        boolean showSecondary = front && secondaryVal >= 0;
        boolean showPrimary = primaryVal >= 0;
        if (showPrimary) {
            // Value v selects tileData record 2v. Byte 5 of that record picks the pass: above 0
            // draws only when front is false, and 0 or below only when front is true. Type 3 hides
            // the secondary tile.
            int base = (primaryVal << 1) * 6;
            byte side = tileData[base + 5];
            byte dispType = tileData[base];
            if (dispType == 3) showSecondary = false;
            if ((side <= 0 && front) || (side > 0 && !front))
                showPrimary = false;
        }
        if (showSecondary) {
            // Tiles are stacked 48 by 27 in each strip, so value v starts at y = 27v. The
            // secondary tile draws first, so the primary tile lands on top.
            g.drawRegion(secondaryTiles, 0, (secondaryVal * 27), 48, 27, 0,
                    dx, dy, 20);
            secondaryDraws++;
        }
        if (showPrimary) {
            g.drawRegion(primaryTiles, 0, (primaryVal * 27), 48, 27, 0, dx, dy,
                    20);
            primaryDraws++;
        }
    }

    public static int getTileId(int tile, int sub) {
        int code = tileIndex[sub + tile * 6];
        // Keeps -1 and otherwise keeps the low 7 bits, so the byte -126 becomes 2.
        if (code != -1)
            code &= 127;
        return code;
    }

    public static boolean isTileOfType(int tile, int type) {
        if (tile < 0) return type == -1;
        return tileData[tile * 6] == type;
    }

    public static int[] computeSpan(int tile, int lx, int ly, int height) {
        int base = 0;
        byte tileType = -1;
        if (tile >= 0) {
            base = tile * 6;
            tileType = tileData[base];
        }
        // For type 0, lx 37 falls in column 2; a height byte of 5 gives 20, so ly 30 gives feet 31
        // and top 11, returned with the pitch byte. Type 3 gives three entries and type -1 two,
        // each only while feet is at most height; any other case returns null.
        lx %= 128;
        ly %= 144;
        int feet = ly + 1;
        int[] span = null;
        if (tileType == 0) {
            int heightIndex = tileData[base + 4] << 3;
            int surfaceIndex = (lx >> 4) + heightIndex;
            int heightValue = tileHeights[surfaceIndex] << 2;
            int top = feet - heightValue;
            if (top > 0) {
                byte pitch = tileData[base + 1];
                span = new int[] { 0, top, pitch };
            }
        } else {
            if (tileType == 3) {
                if (feet <= height) span = new int[] { 0, feet, 0 };
            } else if (tileType == -1) {
                if (feet <= height) span = new int[] { 0, feet };
            }
        }
        return span;
    }

    /**
     * A right byte of 3 gives 63, the last position of its 16-wide column, and -1 means no limit.
     */
    public static int getLimit(int idx, int dir) {
        int limit = -1;
        int base = idx * 6;
        if (dir < 0) {
            byte left = tileData[base + 2];
            if (left >= 0) limit = left << 4;
        } else {
            byte right = tileData[base + 3];
            if (right < 8) limit = (right << 4) + 16 - 1;
        }
            
        return limit;
    }

    public final int[] clipDelta(int idx, int x, int dx) {
        // With limit 63 and x 178, offset is 50 and overlap 13, so dx 20 returns {7, 0}. A dx of 0
        // always returns null.
        int offset = x - ((x / 128) * 128);
        int limit;
        int overlap;
        int[] result = null;
        if ((limit = ZoneRenderer.getLimit(idx, dx)) >= 0) {
            if (dx > 0) {
                if (dx > (overlap = limit - offset))
                    result = new int[] { dx - overlap, 0 };
            } else if (dx < 0) {
                if (dx < (overlap = limit - offset))
                    result = new int[] { dx - overlap, 0 };
            }
        }
        return result;
    }
}
