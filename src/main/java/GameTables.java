public final class GameTables {
	public static final int[] priceTiers = new int[]{45000, 50000, 55000, 60000, 65000};
	public static final int[] slotCounts = new int[]{8, 8, 8, 8, 8};
	public static final int[][] upgradeCosts = new int[][]{{10000, 12000, 15000, 20000, 25000}, {15000, 18000, 20000, 22000, 25000}, {8000, 12000, 25000, 35000, 35000}, {10000, 15000, 30000, 40000, 40000}, {10000, 15000, 30000, 50000, 50000}};
	public static final int[] unitCapacities = new int[]{4, 4, 4, 4, 7};
	public static final int[][] probabilityTable = new int[][]{{90, 55, 35, 85, 50, 30, 75, 45, 30, 65, 40, 35, 100, 100, 100}, {80, 45, 30, 75, 40, 25, 70, 35, 20, 65, 35, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}, {60, 25, 15, 50, 35, 15, 50, 30, 20, 40, 30, 30, 100, 100, 100}};
	public static final int[] spawnCosts = new int[]{20000, 20000, 25000, 30000, 30000};
	public static final int[] levelCaps = new int[]{3, 4, 5, 6, 6};
	public static final int[] buildTimes = new int[]{30000, 30000, 30000, 30000, 30000};
	public static final int[] repairCosts = new int[]{10000, 15000, 20000, 20000, 20000};
	public static final int[] yields = new int[]{4, 6, 8, 12, 12};
	public static final int[] cooldowns = new int[]{30000, 30000, 30000, 30000, 30000};
	public static final int[] storageLimits = new int[]{10000, 10000, 15000, 15000, 15000};
	public static final int[] tierCounts = new int[]{3, 4, 5, 6, 7};
	public static final int[] durations = new int[]{60000, 45000, 90000, 90000, 75000};
	public static final int[] requiredLevels = new int[]{1, 1, 2, 2, 2};
	public static final int[] bonusLevels = new int[]{1, 2, 3, 4, 4};
	public static final int[] rechargeTimes = new int[]{30000, 30000, 35000, 40000, 40000};
	public static final int[] maxSquads = new int[]{3, 4, 5, 6, 6};
}
