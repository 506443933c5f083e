import javax.microedition.lcdui.Graphics;

public final class TileMap implements GameConstants
{
    private Camera camera;
    private int tileStride;
    private int scaleY;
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
    
    public final void loadLevel(final GameScreen2 gameScreen2, final int zoneId, final int level) {
        Actor.resetAll();
        this.tileRenderer.loadZone(gameScreen2, zoneId);
        ((GameCanvas) gameScreen2).openResource("/z" + zoneId + "s" + level + ".bin");
        ((GameCanvas) gameScreen2).readInt();
        this.mapColumns = ((GameCanvas) gameScreen2).readByte();
        this.mapRows = ((GameCanvas) gameScreen2).readByte();
        final int n = this.mapColumns * this.mapRows;
        ((GameCanvas) gameScreen2).readBytesRange(this.tileIds = new byte[n], 0, n);
        ((GameCanvas) gameScreen2).readInt();
        ((GameCanvas) gameScreen2).readByte();
        ((GameCanvas) gameScreen2).readByte();
        ((GameCanvas) gameScreen2).readBytesRange(this.tileFlips = new byte[n], 0, n);
        for (int i = 0, nextInt = ((GameCanvas) gameScreen2).readInt(); i < nextInt; i += 4) {
            // Each actor entry is packed into a single int.
            final int packed = ((GameCanvas) gameScreen2).readInt();
            final int typeId = packed >> 26 & 0x3F;
            final int n2 = packed >> 20 & 0x3F;
            final int n3 = packed >> 9 & 0x7FF;
            final int n4 = packed & 0x1FF;
            final Actor acquireActor;
            (acquireActor = Actor.acquireActor()).spawn(n2, typeId);
            acquireActor.setPosition(n3 << 5, n4 * 48, true);
        }
        if (this.tileRenderer.isLoaded()) {
            for (int j = 0, nextInt2 = ((GameCanvas) gameScreen2).readInt(); j < nextInt2; j += 3) {
                final int byte1 = ((GameCanvas) gameScreen2).readByte();
                final int n5 = ((GameCanvas) gameScreen2).readByte() & 0xFF;
                final int n6 = ((GameCanvas) gameScreen2).readByte() & 0xFF;
                final Actor acquireActor2;
                (acquireActor2 = Actor.acquireActor()).setMode(byte1, true);
                acquireActor2.setPosition(n5 << 5 << 1, n6 * 48, false);
            }
            for (int k = 0, nextInt3 = ((GameCanvas) gameScreen2).readInt(); k < nextInt3; k += 3) {
                final int byte2 = ((GameCanvas) gameScreen2).readByte();
                final int n7 = ((GameCanvas) gameScreen2).readByte() & 0xFF;
                final int n8 = ((GameCanvas) gameScreen2).readByte() & 0xFF;
                final Actor acquireActor3;
                (acquireActor3 = Actor.acquireActor()).setMode(byte2, false);
                acquireActor3.setPosition(n7 << 5 << 1, n8 * 48, false);
            }
        }
        ((GameCanvas) gameScreen2).closeResource();
        this.tileStride = this.mapColumns << 1;
        this.scaleY = this.mapRows * 3;
        this.resetScroll();
        Actor.activateAll();
    }
    
    public final void unloadLevel() {
        this.tileIds = null;
        this.tileFlips = null;
        this.tileRenderer.unload();
    }
    
    public final void resetScroll() {
        this.setScrollRange(0, this.tileStride << 7 << 1);
    }
    
    public final void setScrollRange(final int scrollStart, final int n) {
        this.scrollStart = scrollStart;
        this.scrollEnd = this.scrollStart + n;
        this.camera.resetTo(this.scrollStart * 48 / 256, this.scrollEnd * 48 / 256, this.scaleY * 27);
    }
    
    public final void paintLevel(final Graphics graphics) {
        Actor.updateCamera();
        final int leftEdge;
        final int n = (leftEdge = this.camera.getLeftEdge()) / 96;
        final int topEdge;
        final int n2 = (topEdge = this.camera.getTopEdge()) / 96;
        final int n3 = n * 96 - leftEdge;
        final int n4 = n2 * 81 - topEdge;
        final int n5 = this.camera.velocityX >> 1;
        this.paintLayer(graphics, n, n2, n3, n4, n5, true);
        Actor.setRenderPass(graphics, 2);
        this.paintLayer(graphics, n, n2, n3, n4, n5, false);
        Actor.setRenderPass(graphics, 0);
        if (n5 > 0) {
            final int screenWidth = this.camera.screenWidth;
            final int screenHeight = this.camera.screenHeight;
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, n5, screenHeight);
            graphics.fillRect(screenWidth - n5, 0, n5, screenHeight);
        }
    }
    
    // Each map cell is 96x81 pixels and is drawn as a 2x3 grid of 48x27 tiles.
    private void paintLayer(final Graphics graphics, final int startColumn, final int startRow, final int originX, final int originY, final int border, final boolean b) {
        final int rightEdge = this.camera.getRightEdge() + border;
        final int bottomEdge = this.camera.getBottomEdge();
        int cellIndex = startColumn + this.mapColumns * startRow;
        int cellX = originX;
        int cellY = originY;
        int column = 0;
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
            final byte flip = b ? this.tileFlips[index] : (byte) -1;
            int tileX = cellX;
            int tileY = cellY;
            int tileColumn = 0;
            int tileRow = 0;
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
                if (tileX + 48 > 0 && tileY + 27 > 0 && tileX < cellRight && tileY < cellBottom) {
                    this.tileRenderer.drawTile(graphics, tileX, tileY, tileId, flip, part, b);
                }
                ++tileColumn;
                ++part;
                tileX += 48;
            }
        }
    }
    
    private int tileIndexAt(final int n, final int n2) {
        final int n3;
        final int n4 = (n3 = n >> 1) / 2 + n2 / 3 * this.mapColumns;
        final byte n5;
        if ((n5 = this.tileIds[n4]) < 0) {
            return -1;
        }
        final int tileId;
        int n6 = (tileId = ZoneRenderer.getTileId(n5, n3 % 2 + (n2 % 3 << 1))) << 1;
        if ((n & 0x1) > 0) {
            ++n6;
        }
        return n6;
    }
    
    public final int probeDistance(final int n, final int n2, final int n3, final int n4, final int n5) {
        int column = n / 128;
        final int row = n2 / 144;
        final int offset = n % 128;
        int steps = 0;
        int remaining = n5;
        while (true) {
            final int tileIndex;
            if ((tileIndex = this.tileIndexAt(column, row)) >= 0) {
                final int limit = ZoneRenderer.getLimit(tileIndex, n4);
                final int base = steps << 7;
                if (limit >= 0) {
                    int distance;
                    if ((distance = base + (n3 > 0 ? limit - offset : offset - limit)) > n5) {
                        distance = -1;
                    }
                    return distance;
                }
            }
            if (remaining < 0) {
                return -1;
            }
            ++steps;
            column += n3;
            remaining -= 128;
        }
    }
    
    public final boolean isSolid(final int n, final int n2) {
        return ZoneRenderer.isTileOfType(this.tileIndexAt(n / 128, n2 / 144), 0);
    }
    
    public final int[] resolveSlide(final int n, final int n2, final int n3) {
        final int tileIndexAt;
        final int[] computeSpan;
        if ((computeSpan = ZoneRenderer.computeSpan(tileIndexAt = this.tileIndexAt(n / 128, n2 / 144), n, n2, n3)) != null) {
            final int n4 = computeSpan[0];
            final int n5 = computeSpan[1];
            final int[] resolveSlide2;
            int[] array;
            if ((resolveSlide2 = this.resolveSlide(n - n4, n2 - n5, n3 - n5)) == null) {
                array = computeSpan;
                if (computeSpan.length == 2) {
                    array = null;
                }
            }
            else {
                (array = resolveSlide2)[0] += n4;
                array[1] += n5;
            }
            return array;
        }
        return computeSpan;
    }
    
    public final int[] findLedge(final int n, final int n2, final int n3) {
        final int n4 = n / 128;
        final int n5 = n2 / 144;
        final boolean tileOfType;
        if (tileOfType = ZoneRenderer.isTileOfType(this.tileIndexAt(n4, n5), -1)) {
            int n6 = n % 128;
            if (n3 > 0) {
                ++n6;
            }
            else {
                n6 -= 128;
            }
            return new int[] { n6, 0 };
        }
        return this.tileRenderer.clipDelta(this.tileIndexAt((n - n3) / 128, n5), n - n3, n3);
    }
    
    public final int[] findWall(final int n, final int n2, final int n3, final int n4) {
        final int n5;
        if ((n5 = n - this.scrollStart) < 0 && n5 >= n3) {
            return new int[] { n5, 0, 0 };
        }
        final int n6;
        if ((n6 = n + 1 - this.scrollEnd) > 0 && n6 <= n3) {
            return new int[] { n6, 0, 0 };
        }
        final int n7 = n / 128;
        final int n8 = n2 / 144;
        final int tileIndexAt;
        if ((tileIndexAt = this.tileIndexAt(n7, n8)) < 0) {
            return null;
        }
        if (!ZoneRenderer.isTileOfType(tileIndexAt, 3)) {
            return null;
        }
        int tileIndexAt2 = -1;
        int tileIndexAt3 = -1;
        if (n3 < 0) {
            tileIndexAt2 = this.tileIndexAt(n7 + 1, n8);
        }
        else if (n3 > 0) {
            tileIndexAt2 = this.tileIndexAt(n7 - 1, n8);
        }
        if (n4 < 0) {
            tileIndexAt3 = this.tileIndexAt(n7, n8 + 1);
        }
        else if (n4 > 0) {
            tileIndexAt3 = this.tileIndexAt(n7, n8 - 1);
        }
        final boolean b = tileIndexAt2 >= 0 && ZoneRenderer.isTileOfType(tileIndexAt2, 3);
        final boolean b2 = tileIndexAt3 >= 0 && ZoneRenderer.isTileOfType(tileIndexAt3, 3);
        int n12 = n % 128;
        int n14 = n2 % 144;
        int n15 = 0;
        int n16 = 0;
        if (n3 < 0) {
            n12 -= 128;
        }
        else {
            ++n12;
        }
        if (n4 < 0) {
            n14 -= 144;
        }
        else {
            ++n14;
        }
        final int n17 = n3 * n14 - n4 * n12;
        if (b) {
            n16 = n14;
        }
        else if (!b2) {
            if (n3 == 0) {
                n16 = n14;
            }
            else if (n4 != 0) {
                if ((n3 > 0 && n4 > 0) || (n3 < 0 && n4 < 0)) {
                    if (n17 <= 0) {
                        n16 = n14;
                    }
                    else {
                        n15 = n12;
                    }
                }
                else if (n17 > 0) {
                    n16 = n14;
                }
                else {
                    n15 = n12;
                }
            }
            else {
                n15 = n12;
            }
        }
        else {
            n15 = n12;
        }
        return new int[] { n15, n16, 0 };
    }
}
