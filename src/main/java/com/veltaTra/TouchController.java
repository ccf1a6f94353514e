/*
 * Turns touch coordinates into game actions by testing fixed rectangles first and then lists of
 * game objects, in a set order. The first hit plays sound 7, acts and returns, so earlier checks
 * win wherever areas overlap. dragMinimap converts a drag across a strip into a scroll position
 * clamped between minScrollX and 0.
 */
package com.veltaTra;

import android.widget.Toast;

import app.battle.Soldier2;

import com.b.a.RandomUtil;

public final class TouchController
implements GameData
{
	static boolean inRect(float x, float y, float x1, float y1, float x2, float y2)
	{
		// Bounds are exclusive: with x1 = 0 and x2 = 90, a tap at x = 90 misses.
		return x > x1 && x < x2 && y > y1 && y < y2;
	}
	
	boolean dragging;
		
	BattleScreen game;
	
	boolean outsideDrag;
	
	float lastX;
	float lastY;
	
	public TouchController(BattleScreen game)
	{
		this.game = game;
	}
	
	final void onMapTap(float x, float y)
	{				
		
		// While the popup is open, every tap ends here, so nothing behind the popup can be hit.
		if(game.stagePopupOpen)
		{
			if (inRect(x, y, 126, 246, 237, 283))
			{
					game.playSound(7);
					game.stagePopupOpen = false;
			}
			
			else if (inRect(x, y,254,250, 360, 283))
			{	
					game.playSound(7);
					// If the player is not logged in and levelId is 99 or more, a toast shows
					// instead of a switch to state 12; the popup closes either way.
					if(!game.loggedIn && game.levelId >= 99)
					{
						Toast.makeText(game.midlet, "你需要登录账户才能继续游戏，请返回主菜单登录后使用完整版游戏!",Toast.LENGTH_LONG).show();
					}
					else
						game.setState(12);
					game.stagePopupOpen = false;
			}
			return;
		}
		
				
		if (inRect(x, y, 0, 0, 0 + 90, 37) )
		{
			game.playSound(7);
			
			game.setState(9);
			return;
		}
		
		
		
		if (inRect(x, y, 11, 80 - 31, 11 + 69, 80 + 2) )
		{
			game.playSound(7);
			game.setState(11);
			return;
		}
		
		if (inRect(x, y, 342 + 80, 239 + 38,480, 320))
		{
		
			game.playSound(7);
			game.startLoading(1);
			return;
		}
		
		// Stage hit tests use map coordinates: with a listOffset of -100, a tap at x 50 is tested
		// at 150.
		final float panX = game.listOffset;
		final float panY = game.panY;
		
		for (int i = 0; i < game.mapStages.size(); i++)
		{
			final Soldier2 tower = (Soldier2) game.mapStages.elementAt(i);
			
			if (tower.containsPoint(RandomUtil.toPoint(x - panX, y - panY)))
			{
				// A waiting stage still consumes the tap, but plays no sound.
				if (!tower.waiting)
				{
					game.playSound(7);
					
					game.selectStage(tower);
				}
				
				return;
			}
		}
	}
	
	final void onReserveTouch(float x, float y)
	{
		// Shifts the tap 30 pixels left before every test below.
		x -= 30;
		
		if (inRect(x, y, 2, 242, 2 + 86, 268))
		{			
			game.playSound(7);
					
			game.setState(10);
			return;
		}
		
		else if (inRect(x, y, 389, 247, 389 + 89, 272))
		{
			for (int i = 0; i < game.shopSlots.size(); i++)
			{
				final Soldier2 slot = (Soldier2) game.shopSlots.elementAt(i);
				
				// Taps the shop slot whose unitType equals pendingSoldier; if no slot matches, the
				// checks below still run.
				if (game.pendingSoldier == slot.unitType)
				{
					game.playSound(7);
					game.handleSoldierTap(slot);
					return;
				}
			}
		}
		
		for (int i = 0; i < game.queueIcons.size(); i++)
		{
			final Soldier2 barrack = (Soldier2) game.queueIcons.elementAt(i);
			
			if (barrack.containsPoint(RandomUtil.toPoint(x, y)))
			{
				game.playSound(7);
				game.startLoading(3);
				return;
			}
		}
		
		for (int i = 0; i < game.shopSlots.size(); i++)
		{
			final Soldier2 slot = (Soldier2) game.shopSlots.elementAt(i);
			
			if (slot.containsPoint(RandomUtil.toPoint(x, y)))
			{
				game.playSound(7);
				game.handleSoldierTap(slot);
				return;
			}
		}
		
		for (int i = 0, j = 0; i < game.queueSlots.size(); i++, j++)
		{
			if (((Soldier2) game.queueSlots.elementAt(i)).containsPoint(RandomUtil.toPoint(x, y)))
			{
				game.playSound(7);
				game.removeQueueSlot(j);
				return;
			}
		}
		
	}
	
	final boolean dragMinimap(float x, float y)
	{
		if(game.paused)
		{
			return false;
		}
		
		if ((dragging || outsideDrag) && inRect(x, y, 305, 5, 305 + 153, 5 + 38))
		{
			final float xx = x - 305 - 3;
			// Example: x 358 with scaleX 10 gives xx 50 and scroll 260, so scrollX becomes -260
			// unless minScrollX is higher. With x 310, scroll is -220, and scrollX clamps to 0
			// when minScrollX is at most 0.
			final float scroll = -240 + xx * game.scaleX;
			game.scrollX = Math.max(Math.min(0, -scroll), game.minScrollX);
			
			return true;
		}
		
		return false;
	}
}
