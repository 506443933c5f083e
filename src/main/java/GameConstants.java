/**
 * Constants and shared data used across the game.
 */
public interface GameConstants {
	/**
	 * Interface fields are implicitly public static final, so each table here is one shared array:
	 * the reference is fixed, but its elements stay writable and a change is seen by every user.
	 */
	static final String[] backgroundPaths = { "/cn.png", "/rsg.png", "/title.png" };

	static final int[] splashTimes = { 3000, 3000, 0 };
	static final int[] levelKeys = { 1, 2, 3 };
	/**
	 * ZoneRenderer.loadZone reads the entry for a zone id. A count above zero makes it allocate
	 * that many decor images and read them from the zone's "d" resource; zero skips that resource.
	 */
	static final int[] decorCounts = { 0, 0, 0 };

	/**
	 * The four actor tables share one shape: 27 rows, the first with 14 entries and the rest with
	 * one to six. Any row and column that is valid in one table is valid in all four, so a row
	 * added to one belongs at the same position in the others.
	 */
	int[][] actorFrameWidths = new int[][] {
			{ 16, 39, 29, 37, 17, 26, 40, 26, 49, 55, 58, 68, 96, 24 },
			new int[] { 21, 33, 32 },
			new int[] { 17 },
			new int[] { 19 },
			new int[] { 13 },
			new int[] { 26, 26, 42 },
			new int[] { 48, 56 },
			new int[] { 36 },
			new int[] { 40, 34 },
			new int[] { 21 },
			new int[] { 18, 16, 16, 16, 18, 16 },
			new int[] { 115 },
			new int[] { 26 },
			new int[] { 15 }, new int[] { 29 }, new int[] { 18 }, new int[] { 43 },
			new int[] { 48 }, new int[] { 14 }, new int[] { 15 }, new int[] { 20 },
			new int[] { 12 }, new int[] { 21 }, new int[] { 12 }, new int[] { 20 },
			new int[] { 15 }, new int[] { 21 } };

	int[][] actorFrameHeights = new int[][] {
			{ 48, 50, 44, 52, 67, 67, 51, 49, 41, 57, 63, 56, 72, 43 },
			new int[] { 53, 67, 38 },
			new int[] { 53 },
			new int[] { 33 },
			new int[] { 50 },
			new int[] { 17, 9, 27 },
			new int[] { 49, 37 },
			new int[] { 30 },
			new int[] { 20, 29 },
			new int[] { 72 },
			new int[] { 15, 15, 15, 15, 10, 15 },
			new int[] { 42 },
			new int[] { 37 },
			new int[] { 37 }, new int[] { 69 }, new int[] { 12 }, new int[] { 12 },
			new int[] { 3 }, new int[] { 14 }, new int[] { 9 }, new int[] { 20 },
			new int[] { 18 }, new int[] { 23 }, new int[] { 12 }, new int[] { 21 },
			new int[] { 15 }, new int[] { 25 } };
	/**
	 * Entries may be negative, as the first value of row 5 shows.
	 */
	int[][] actorOffsetsX = new int[][] {
			{ 9, 25, 18, 19, 8, 13, 21, 13, 9, 21, 7, 26, 12, 12 },
			new int[] { 12, 15, 12 }, new int[] { 8 }, new int[] { 11 },
			new int[] { 8 }, new int[] { -1, 25, 21 }, new int[] { 19, 12 },
			new int[] { 20 }, new int[] { 20, 16 }, new int[] { 21 },
			new int[] { 9, 8, 8, 8, 9, 8 }, new int[] { 57 }, new int[] { 15 },
			new int[] { 8 }, new int[] { 15 }, new int[] { 9 }, new int[] { 21 },
			new int[] { 24 }, new int[] { 7 }, new int[] { 8 }, new int[] { 10 },
			new int[] { 6 }, new int[] { 11 }, new int[] { 6 }, new int[] { 10 },
			new int[] { 8 }, new int[] { 11 } };
	int[][] actorOffsetsY = new int[][] {
			{ 47, 49, 43, 49, 59, 47, 50, 48, 40, 56, 62, 55, 71, 42 },
			new int[] { 52, 63, 37 },
			new int[] { 52 },
			new int[] { 32 },
			new int[] { 49 },
			new int[] { 16, 8, 26 },
			new int[] { 48, 36 },
			new int[] { 29 },
			new int[] { 19, 18 },
			new int[] { 71 },
			new int[] { 14, 21, 21, 21, 21, 21 },
			new int[] { 25 },
			new int[] { 36 },
			new int[] { 36 }, new int[] { 34 }, new int[] { 9 }, new int[] { 9 },
			new int[] { 6 }, new int[] { 13 }, new int[] { 8 }, new int[] { 17 },
			new int[] { 17 }, new int[] { 17 }, new int[] { 10 }, new int[] { 15 },
			new int[] { 12 }, new int[] { 17 } };
	/**
	 * There are two rows, of four and five entries; ZoneRenderer's bossZones marks only zone ids 0
	 * and 1 for boss loading.
	 */
	int[][] bossFrameWidths = new int[][] { { 60, 63, 57, 68 }, { 80, 71, 80, 72, 90 } };
	int[][] bossFrameHeights = new int[][] { { 60, 60, 60, 57 }, { 53, 83, 54, 58, 49 } };
	int[][] bossOffsetsX = new int[][] { { 30, 32, 27, 33 }, { 37, 33, 56, 52, 27 } };
	int[][] bossOffsetsY = new int[][] { { 60, 60, 60, 56 }, { 52, 82, 54, 57, 48 } };
	/**
	 * The four effect tables are flat arrays of ten entries each, read in parallel.
	 */
	int[] effectFrameWidths = { 36, 54, 72, 24, 38, 21, 72, 27, 45, 48 };
	int[] effectFrameHeights = { 36, 45, 72, 24, 38, 21, 72, 27, 30, 33 };
	int[] effectOffsetsX = { 18, 27, 36, 12, 19, 11, 0, 13, 0, 23 };
	int[] effectOffsetsY = { 19, 45, 36, 12, 19, 11, 72, 14, 15, 23 };

	/**
	 * Always returns true.
	 */
	static boolean initialize() {
		int[] first = new int[] { 41, 41, -9, 91, 41 };
		int[] second = new int[] { -9, 91, 41, 41, 41 };
		return true;
	}

	boolean initialized = true;
}
