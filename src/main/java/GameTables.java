/**
 * Holds constant lookup tables of integers: each one-dimensional array has five entries, and the
 * two-dimensional arrays have five rows. Values ending in thousands, such as 45000, are in the
 * same units as the other timing constants.
 */
public final class GameTables {
	public static final int[] timeLimits = new int[]{45000, 50000, 55000, 60000, 65000};
	public static final int[] enemyCounts = new int[]{8, 8, 8, 8, 8};
	/**
	 * Each row has five values, and within every row the values never decrease.
	 */
	public static final int[][] targetScores = new int[][]{{10000, 12000, 15000, 20000, 25000}, {15000, 18000, 20000, 22000, 25000}, {8000, 12000, 25000, 35000, 35000}, {10000, 15000, 30000, 40000, 40000}, {10000, 15000, 30000, 50000, 50000}};
	public static final int[] maxTimePickups = new int[]{4, 4, 4, 4, 7};
	/**
	 * Each row has fifteen entries, and the last three are 100 in every row. The fourth and fifth
	 * rows are identical to the third.
	 */
	public static final int[][] pickupCounts = new int[][]{{90, 55, 35, 85, 50, 30, 75, 45, 30, 65, 40, 35, 100, 100, 100}, {80, 45, 30, 75, 40, 25, 70, 35, 20, 65, 35, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}};
	public static final int[] routeTimes = new int[]{20000, 20000, 25000, 30000, 30000};
	public static final int[] checkpointGoals = new int[]{3, 4, 5, 6, 6};
	public static final int[] huntTimes = new int[]{30000, 30000, 30000, 30000, 30000};
	public static final int[] escapeTimes = new int[]{10000, 15000, 20000, 20000, 20000};
	public static final int[] tagKartCounts = new int[]{4, 6, 8, 12, 12};
	public static final int[] tagTimes = new int[]{30000, 30000, 30000, 30000, 30000};
	public static final int[] holdTimes = new int[]{10000, 10000, 15000, 15000, 15000};
	public static final int[] chaserCounts = new int[]{3, 4, 5, 6, 7};
	public static final int[] raceTimes = new int[]{60000, 45000, 90000, 90000, 75000};
	public static final int[] lapCounts = new int[]{1, 1, 2, 2, 2};
	public static final int[] opponentCounts = new int[]{1, 2, 3, 4, 4};
	public static final int[] chaseTimes = new int[]{30000, 30000, 35000, 40000, 40000};
	public static final int[] bumpGoals = new int[]{3, 4, 5, 6, 6};
}
