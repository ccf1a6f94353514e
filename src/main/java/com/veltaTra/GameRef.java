/*
 * Holds a BattleScreen reference and gives access to the GameData tables.
 */
package com.veltaTra;

public final class GameRef implements GameData
{
	BattleScreen game;

	GameRef(BattleScreen game)
	{
		super();

		this.game = game;
	}
}
