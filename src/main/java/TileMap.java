/*
 * Holds a level's cell grid and answers drawing and collision queries from it. loadLevel reads the
 * cell tile ids and flip bytes, spawns actors and decor, and activates them once the scroll range
 * is set. paintLevel draws the visible cells in two tile layers interleaved with actor layers. The
 * query methods map world positions to half-tile collision indices whose shapes ZoneRenderer
 * supplies. World x uses 256 units per 48-pixel tile column and y 144 units per 27-pixel tile row,
 * so setScrollRange converts to pixels for the Camera.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap implements GameConstants
{
    private Camera camera;
    private int tileColumns;
    private int tileRows;
    private int mapColumns;
    private int mapRows;
    private byte[] tileIds;
    private byte[] tileFlips;
    private int scrollStart;
    private int scrollEnd;
    public ZoneRenderer tileRenderer;
    
    public TileMap(final Camera camera) {
        this.camera = camera;
        this.tileRenderer = new ZoneRenderer();
    }
    
    public final void loadLevel(final GameScreen2 screen, final int zoneId, final int level) {
        Actor.resetAll();
        this.tileRenderer.loadZone(screen, zoneId);
        screen.openResource("/z" + zoneId + "s" + level + ".bin");
        screen.readInt();
        this.mapColumns = screen.readByte();
        this.mapRows = screen.readByte();
        final int cellCount = this.mapColumns * this.mapRows;
        // Both grids are row-major with mapColumns cells per row, indexed by column + row *
        // mapColumns.
        screen.readBytesRange(this.tileIds = new byte[cellCount], 0, cellCount);
        screen.readInt();
        screen.readByte();
        screen.readByte();
        screen.readBytesRange(this.tileFlips = new byte[cellCount], 0, cellCount);
        // actorBytes counts bytes, so the loop advances by 4 per packed entry.
        for (int i = 0, actorBytes = screen.readInt(); i < actorBytes; i += 4) {
            // Each actor entry is packed into a single int.
            final int packed = screen.readInt();
            // Bits 26-31 hold the type, 20-25 the id, 9-19 the column and 0-8 the row; e.g.
            // 0x04100A03 decodes to type 1, id 1, column 5, row 3.
            final int typeId = packed >> 26 & 0x3F;
            final int id = packed >> 20 & 0x3F;
            final int column = packed >> 9 & 0x7FF;
            final int row = packed & 0x1FF;
            final Actor actor;
            (actor = Actor.acquireActor()).spawn(id, typeId);
            // Column scales by 32 and row by 48, so that entry lands at (160, 144).
            actor.setPosition(column << 5, row * 48, true);
        }
        if (this.tileRenderer.hasDecor()) {
            // Two byte-counted lists of 3-byte entries follow, first those passed true to setTile,
            // then those passed false; column and row are read unsigned, frame keeps its sign, and
            // column scales by 64.
            for (int j = 0, frontBytes = screen.readInt(); j < frontBytes; j += 3) {
                final int frame = screen.readByte();
                final int column = screen.readByte() & 0xFF;
                final int row = screen.readByte() & 0xFF;
                final Actor actor;
                (actor = Actor.acquireActor()).setTile(frame, true);
                actor.setPosition(column << 5 << 1, row * 48, false);
            }
            for (int k = 0, backBytes = screen.readInt(); k < backBytes; k += 3) {
                final int frame = screen.readByte();
                final int column = screen.readByte() & 0xFF;
                final int row = screen.readByte() & 0xFF;
                final Actor actor;
                (actor = Actor.acquireActor()).setTile(frame, false);
                actor.setPosition(column << 5 << 1, row * 48, false);
            }
        }
        screen.closeResource();
        // Each map cell spans 2 tile columns and 3 tile rows.
        this.tileColumns = this.mapColumns << 1;
        this.tileRows = this.mapRows * 3;
        this.resetScroll();
        Actor.activateAll();
    }
    
    public final void unloadLevel() {
        this.tileIds = null;
        this.tileFlips = null;
        this.tileRenderer.unload();
    }
    
    public final void resetScroll() {
        // tileColumns * 256 world units, which setScrollRange turns back into tileColumns * 48
        // pixels.
        this.setScrollRange(0, this.tileColumns << 7 << 1);
    }
    
    public final void setScrollRange(final int scrollStart, final int length) {
        this.scrollStart = scrollStart;
        this.scrollEnd = this.scrollStart + length;
        // scrollStart and scrollEnd stay in world units for findWall; the Camera gets them scaled
        // by 48/256 plus the pixel height of the tile rows, e.g. 40 tile columns give 10240 units
        // and a 1920-pixel range.
        this.camera.resetTo(this.scrollStart * 48 / 256, this.scrollEnd * 48 / 256, this.tileRows * 27);
    }
    
    public final void paintLevel(final Graphics graphics) {
        Actor.buildDrawList();
        final int leftEdge;
        // Indexes of the cell under the camera's left and top edges; originX and originY place
        // that cell's corner on screen.
        final int startColumn = (leftEdge = this.camera.getLeftEdge()) / 96;
        final int topEdge;
        final int startRow = (topEdge = this.camera.getTopEdge()) / 96;
        final int originX = startColumn * 96 - leftEdge;
        final int originY = startRow * 81 - topEdge;
        final int border = this.camera.velocityX >> 1;
        // The call order sets the layering: tile layer with flip bytes, actor layer 2, tile layer
        // without them, actor layer 0.
        this.paintLayer(graphics, startColumn, startRow, originX, originY, border, true);
        Actor.drawActors(graphics, 2);
        this.paintLayer(graphics, startColumn, startRow, originX, originY, border, false);
        Actor.drawActors(graphics, 0);
        if (border > 0) {
            final int screenWidth = this.camera.screenWidth;
            final int screenHeight = this.camera.screenHeight;
            // setColor keeps only the low 24 bits, so the bars are black and cover half the
            // camera's band on each side.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, border, screenHeight);
            graphics.fillRect(screenWidth - border, 0, border, screenHeight);
        }
    }
    
    // Each map cell is 96x81 pixels and is drawn as a 2x3 grid of 48x27 tiles.
    private void paintLayer(final Graphics graphics, final int startColumn, final int startRow, final int originX, final int originY, final int border, final boolean b) {
        // getRightEdge plus border is where the right bar begins, so painting stops at the bar.
        final int rightEdge = this.camera.getRightEdge() + border;
        final int bottomEdge = this.camera.getBottomEdge();
        int cellIndex = startColumn + this.mapColumns * startRow;
        int cellX = originX;
        int cellY = originY;
        int column = 0;
        // Cells are visited row by row: past the right edge the walk moves down 81 pixels and one
        // map row, and it ends once cellY passes the bottom edge.
        while (true) {
            if (cellX >= rightEdge) {
                cellY += 81;
                if (cellY >= bottomEdge) {
                    return;
                }
                cellX = originX;
                column = 0;
                cellIndex += this.mapColumns;
            }
            final int index = cellIndex + column;
            final int cellRight = this.camera.getRightEdge() + border;
            final int cellBottom = this.camera.getBottomEdge();
            final byte tileId = this.tileIds[index];
            // Only the first layer passes the cell's flip byte; the second passes -1.
            final byte flip = b ? this.tileFlips[index] : (byte) -1;
            int tileX = cellX;
            int tileY = cellY;
            int tileColumn = 0;
            int tileRow = 0;
            // part numbers the six tiles row-major, 0-1 top, 2-3 middle, 4-5 bottom, the same
            // numbering tileIndexAt computes.
            int part = 0;
            while (true) {
                if (tileColumn >= 2) {
                    if (++tileRow >= 3) {
                        ++column;
                        cellX += 96;
                        break;
                    }
                    tileColumn = 0;
                    tileX = cellX;
                    tileY += 27;
                }
                // Tiles wholly outside the visible rectangle are skipped.
                if (tileX + 48 > 0 && tileY + 27 > 0 && tileX < cellRight && tileY < cellBottom) {
                    this.tileRenderer.drawTile(graphics, tileX, tileY, tileId, flip, part, b);
                }
                ++tileColumn;
                ++part;
                tileX += 48;
            }
        }
    }
    
    private int tileIndexAt(final int column, final int row) {
        final int tileColumn;
        // column counts 128-unit half tiles and row 144-unit tile rows; halving column gives whole
        // tiles, and dividing by 2 and 3 gives the cell. Column 5, row 4 gives tileColumn 2, cell
        // 1 + mapColumns and part 2.
        final int cell = (tileColumn = column >> 1) / 2 + row / 3 * this.mapColumns;
        final byte cellId;
        if ((cellId = this.tileIds[cell]) < 0) {
            return -1;
        }
        final int tileId;
        // Each tile id owns two consecutive entries, left half even and right half odd, hence
        // tileId * 2 + (column & 1); a negative cell id gives -1.
        int index = (tileId = ZoneRenderer.getTileId(cellId, tileColumn % 2 + (row % 3 << 1))) << 1;
        if ((column & 0x1) > 0) {
            ++index;
        }
        return index;
    }
    
    /**
     * Steps along row y / 144 one half tile at a time until ZoneRenderer gives a non-negative
     * limit for side, returning the distance from x to it: x 300 (offset 44), direction 1 and
     * limit 100 found one step on give 128 + 56 = 184. A distance over range, or no hit once
     * remaining drops below 0, gives -1.
     */
    public final int probeDistance(final int x, final int y, final int direction, final int side, final int range) {
        int column = x / 128;
        final int row = y / 144;
        final int offset = x % 128;
        int steps = 0;
        int remaining = range;
        while (true) {
            final int tileIndex;
            if ((tileIndex = this.tileIndexAt(column, row)) >= 0) {
                final int limit = ZoneRenderer.getLimit(tileIndex, side);
                final int base = steps << 7;
                if (limit >= 0) {
                    int distance;
                    if ((distance = base + (direction > 0 ? limit - offset : offset - limit)) > range) {
                        distance = -1;
                    }
                    return distance;
                }
            }
            if (remaining < 0) {
                return -1;
            }
            ++steps;
            column += direction;
            remaining -= 128;
        }
    }
    
    public final boolean isSolid(final int x, final int y) {
        return ZoneRenderer.isTileOfType(this.tileIndexAt(x / 128, y / 144), 0);
    }
    
    /**
     * Recursively follows computeSpan results, subtracting each span's first two values from the
     * point and its second from height before probing again. The result is the innermost span
     * whose length is not 2, with the first two values of every span above it added in; if there
     * is none, null.
     */
    public final int[] resolveSlide(final int x, final int y, final int height) {
        final int tileIndexAt;
        final int[] computeSpan;
        if ((computeSpan = ZoneRenderer.computeSpan(tileIndexAt = this.tileIndexAt(x / 128, y / 144), x, y, height)) != null) {
            final int dx = computeSpan[0];
            final int dy = computeSpan[1];
            final int[] rest;
            int[] array;
            if ((rest = this.resolveSlide(x - dx, y - dy, height - dy)) == null) {
                array = computeSpan;
                if (computeSpan.length == 2) {
                    array = null;
                }
            }
            else {
                (array = rest)[0] += dx;
                array[1] += dy;
            }
            return array;
        }
        return computeSpan;
    }
    
    public final int[] findLedge(final int x, final int y, final int dx) {
        final int column = x / 128;
        final int row = y / 144;
        final boolean tileOfType;
        // Inside a type -1 tile the offset reaches just past the half tile in the move direction:
        // x 300 gives 45 moving right and -84 moving left. Otherwise clipDelta decides from the
        // half tile at the position before the move.
        if (tileOfType = ZoneRenderer.isTileOfType(this.tileIndexAt(column, row), -1)) {
            int offset = x % 128;
            if (dx > 0) {
                ++offset;
            }
            else {
                offset -= 128;
            }
            return new int[] { offset, 0 };
        }
        return this.tileRenderer.clipDelta(this.tileIndexAt((x - dx) / 128, row), x - dx, dx);
    }
    
    public final int[] findWall(final int x, final int y, final int dx, final int dy) {
        final int beforeStart;
        // Leaving the scroll range is checked before tiles: x 100 units before scrollStart with dx
        // -120 returns -100, while a move smaller than the overshoot falls through to the tile
        // checks.
        if ((beforeStart = x - this.scrollStart) < 0 && beforeStart >= dx) {
            return new int[] { beforeStart, 0, 0 };
        }
        final int pastEnd;
        if ((pastEnd = x + 1 - this.scrollEnd) > 0 && pastEnd <= dx) {
            return new int[] { pastEnd, 0, 0 };
        }
        final int column = x / 128;
        final int row = y / 144;
        final int tile;
        if ((tile = this.tileIndexAt(column, row)) < 0) {
            return null;
        }
        // Only type 3 tiles block here; empty cells and other types give null.
        if (!ZoneRenderer.isTileOfType(tile, 3)) {
            return null;
        }
        int tileBackX = -1;
        int tileBackY = -1;
        // The neighbours checked lie behind the motion, where the point came from on each axis.
        if (dx < 0) {
            tileBackX = this.tileIndexAt(column + 1, row);
        }
        else if (dx > 0) {
            tileBackX = this.tileIndexAt(column - 1, row);
        }
        if (dy < 0) {
            tileBackY = this.tileIndexAt(column, row + 1);
        }
        else if (dy > 0) {
            tileBackY = this.tileIndexAt(column, row - 1);
        }
        final boolean solidBackX = tileBackX >= 0 && ZoneRenderer.isTileOfType(tileBackX, 3);
        final boolean solidBackY = tileBackY >= 0 && ZoneRenderer.isTileOfType(tileBackY, 3);
        int edgeX = x % 128;
        int edgeY = y % 144;
        int pushX = 0;
        int pushY = 0;
        // Signed distances back across the face the move entered: offset 20 gives -108 moving left
        // and 21 moving right or not at all.
        if (dx < 0) {
            edgeX -= 128;
        }
        else {
            ++edgeX;
        }
        if (dy < 0) {
            edgeY -= 144;
        }
        else {
            ++edgeY;
        }
        // If the tile behind on x is also type 3 the push is vertical, else if the one behind on y
        // is it is horizontal. Otherwise dx 0 pushes on y, dy 0 on x, and diagonal moves use this
        // cross product: dx 4, dy 4, edgeX 10, edgeY 20 give 40 > 0, so the push is 10 on x.
        final int cross = dx * edgeY - dy * edgeX;
        if (solidBackX) {
            pushY = edgeY;
        }
        else if (!solidBackY) {
            if (dx == 0) {
                pushY = edgeY;
            }
            else if (dy != 0) {
                if ((dx > 0 && dy > 0) || (dx < 0 && dy < 0)) {
                    if (cross <= 0) {
                        pushY = edgeY;
                    }
                    else {
                        pushX = edgeX;
                    }
                }
                else if (cross > 0) {
                    pushY = edgeY;
                }
                else {
                    pushX = edgeX;
                }
            }
            else {
                pushX = edgeX;
            }
        }
        else {
            pushX = edgeX;
        }
        return new int[] { pushX, pushY, 0 };
    }
}
