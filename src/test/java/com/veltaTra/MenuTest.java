package com.veltaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.battle.Soldier2;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends GameTest {
	@Test
	public void menuOpensOptionsAndHelpAndOptionsBackReturns() throws Exception {
		toMenu();
		// The same (400, 280) tap means back in options (6) but help (9) on the menu.
		host.tap(250, 280);
		assertEquals(6, game.state);
		host.tap(400, 280);
		assertEquals(4, game.state);
		host.tap(400, 280);
		assertEquals(9, game.state);
	}

	@Test
	public void soundButtonTurnsEffectsAndMusicOffAndOn() throws Exception {
		toMenu();
		host.tap(250, 280);
		// One button switches both the sound effects and the music.
		host.tap(80, 280);
		assertFalse(game.soundOn);
		assertFalse(game.musicOn);
		host.tap(80, 280);
		assertTrue(game.soundOn);
		assertTrue(game.musicOn);
	}

	@Test
	public void deleteRecordIsOfferedOnlyForASaveAndAsksFirst() throws Exception {
		toMenu();
		host.tap(250, 280);
		// Without a save, the delete button shows no dialog.
		host.tap(250, 280);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		host.tap(400, 280);
		// A new Normal game, then one purchase, makes a save to delete.
		host.tap(80, 280);
		host.frames(35);
		host.tap(150, 150);
		host.tap(450, 20);
		buyFirstUpgrade();
		assertFalse(game.recordEmpty);
		host.tap(70, 280);
		host.tap(450, 298);
		host.frames(25);
		host.tap(250, 280);
		host.tap(250, 280);
		assertEquals("Are you sure to delete record?",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.recordEmpty);
		// Confirming empties the sec_pwd2 table, not only the recordEmpty flag.
		assertEquals(0, game.saveStore.getReadableDatabase().query("sec_pwd2", null, null, null, null, null, null).getCount());
	}

	@Test
	public void helpPagesGoForwardAndBackToTheFirstAndCloseToWhereTheyWereOpened() throws Exception {
		toMenu();
		host.tap(400, 280);
		host.tap(490, 150);
		assertEquals(1, game.helpPage);
		host.tap(50, 150);
		assertEquals(0, game.helpPage);
		// Help opened from the menu closes back to the menu (4), while the help in toMap leads on
		// to the map.
		host.tap(450, 20);
		assertEquals(4, game.state);
	}

	@Test
	public void hardDifficultyStartsWithItsCountrysMoneyAndSoldiers() throws Exception {
		toMap(1);
		assertEquals(1, game.difficulty);
		// Hard starts with 350 money, 50 less than Normal, with cards 0 and 2 already finished.
		assertEquals(350, game.money);
		assertTrue(((Soldier2) game.soldierCards.elementAt(0)).finished);
		assertTrue(((Soldier2) game.soldierCards.elementAt(2)).finished);
		assertFalse(((Soldier2) game.soldierCards.elementAt(1)).finished);
	}

	@Test
	public void backKeyAsksBeforeEndingTheActivity() throws Exception {
		toMenu();
		host.back();
		assertEquals("Are you sure exit the game?",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Cancel leaves the activity running; only OK finishes it.
		host.press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(host.midlet.isFinishing());
		host.back();
		host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.midlet.isFinishing());
	}
}
