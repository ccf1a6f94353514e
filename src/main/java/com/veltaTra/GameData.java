/*
 * Constant tables that any implementing class reaches by simple name: a 20-by-9 grid of unit cost
 * values, frame drawable ids, sound effect and menu sound ids, and background music ids. The array
 * references are final but their contents stay writable, so a change made through one implementer
 * is seen by all of them.
 */
package com.veltaTra;

public interface GameData
{
	/**
	 * Filled once, when the interface is initialized, by calling initUnitCosts.
	 */
	public static final int[][] unitCosts = initUnitCosts();
	
	/**
	 * Holds 37 ids in resource-name order, so index n holds drawable a000nn.
	 */
	final static int[] frameDrawables =
	{
		R.drawable.a00000, R.drawable.a00001, R.drawable.a00002, R.drawable.a00003,
		R.drawable.a00004, R.drawable.a00005, R.drawable.a00006, R.drawable.a00007,
		R.drawable.a00008, R.drawable.a00009, R.drawable.a00010, R.drawable.a00011,
		R.drawable.a00012, R.drawable.a00013, R.drawable.a00014, R.drawable.a00015,
		R.drawable.a00016, R.drawable.a00017, R.drawable.a00018, R.drawable.a00019,
		R.drawable.a00020, R.drawable.a00021, R.drawable.a00022, R.drawable.a00023,
		R.drawable.a00024, R.drawable.a00025, R.drawable.a00026, R.drawable.a00027,
		R.drawable.a00028, R.drawable.a00029, R.drawable.a00030, R.drawable.a00031,
		R.drawable.a00032, R.drawable.a00033, R.drawable.a00034, R.drawable.a00035,
		R.drawable.a00036,
	};
	
	/**
	 * Holds 22 entries, and callers index by position, not by file name: position 3 holds ma_1 and
	 * position 13 holds buy.
	 */
	final static int[] soundEffects =
		{
		R.raw.s00, R.raw.s01, R.raw.s02, R.raw.ma_1, 
		R.raw.ma_2, R.raw.ma_3, R.raw.ma_4, R.raw.s07, 
		R.raw.win, R.raw.lose, R.raw.timeout, R.raw.cdend, 
		R.raw.boom, R.raw.buy, R.raw.s36, R.raw.qiang, 
		R.raw.qi, R.raw.quan, R.raw.fa, R.raw.gong, 
		R.raw.critical, R.raw.s13
		};
	
	/**
	 * Repeats the first three entries of soundEffects.
	 */
	final static int[] menuSounds =
		{R.raw.s00, R.raw.s01, R.raw.s02};
	
	/**
	 * Holds eight entries; positions 4 to 6 reuse bg1 and position 7 holds cover.
	 */
	final static int[] backgroundMusic =
		{R.raw.bg1, R.raw.bg2, R.raw.bg3, R.raw.bg4, R.raw.bg1, R.raw.bg1, R.raw.bg1, R.raw.cover};
	
	static int[][] initUnitCosts()
	{
		// Rows come in identical pairs (0 and 1, 2 and 3, and so on up to 18 and 19), and each row
		// has nine values; most are 100, with 150 or 75 in a few columns.
		int[][] unitCosts = new int[20][];
		unitCosts[0] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[1] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		
		unitCosts[2] = new int[] {100, 100, 150, 100, 100, 100, 100, 100, 100};
		unitCosts[3] = new int[] {100, 100, 150, 100, 100, 100, 100, 100, 100};
		unitCosts[4] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[5] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[6] = new int[] {100, 100, 75, 100, 100, 100, 100, 100, 100};
		unitCosts[7] = new int[] {100, 100, 75, 100, 100, 100, 100, 100, 100};
		unitCosts[8] = new int[] {100, 100, 100, 150, 100, 100, 150, 100, 100};
		unitCosts[9] = new int[] {100, 100, 100, 150, 100, 100, 150, 100, 100};
		unitCosts[10] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[11] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		
		unitCosts[12] = new int[] {100, 100, 75, 100, 100, 100, 100, 100, 100};
		unitCosts[13] = new int[] {100, 100, 75, 100, 100, 100, 100, 100, 100};
		
		unitCosts[14] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[15] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[16] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		unitCosts[17] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100};
		// the last entry of these two rows is left at zero
		unitCosts[18] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 0};
		unitCosts[19] = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 0};
			
		return unitCosts;
	}
}
