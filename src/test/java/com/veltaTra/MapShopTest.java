package com.veltaTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Soldier2;

import billing.ResponseCode;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapShopTest extends GameTest {
	@Test
	public void mapButtonsAndStagePanel() throws Exception {
		toMap(0);
		host.tap(40, 20);
		assertEquals(9, game.state);
		host.tap(450, 20);
		assertEquals(10, game.state);
		host.tap(60, 110);
		assertTrue(game.stagePopupOpen);
		assertEquals(1, game.levelId);
		assertEquals(0, game.slotTable[0]);
		host.tap(180, 265);
		assertFalse(game.stagePopupOpen);
		host.tap(94, 180);
		assertFalse("stage 2 is locked", game.stagePopupOpen);
		host.tap(40, 65);
		assertEquals(11, game.state);
		host.tap(60, 280);
		assertEquals(10, game.state);
		// This button returns to the menu (4) after 25 frames.
		host.tap(450, 300);
		host.frames(25);
		assertEquals(4, game.state);
	}

	@Test
	public void shopUpgradesWithMoneyUntilItRunsShort() throws Exception {
		toMap(0);
		host.tap(40, 65);
		host.tap(100, 70);
		assertEquals(1, game.selectedId);
		assertEquals(70, game.pendingCost);
		// Money goes from 400 to 330 (cost 70) to 190 (cost 140). The third buy costs more than
		// 190, so the card stays at level 2 and both a dialog and a toast refuse it.
		host.tap(420, 295);
		Soldier2 card = (Soldier2) game.soldierCards.elementAt(0);
		assertEquals(1, card.level);
		assertEquals(330, game.money);
		assertFalse(game.recordEmpty);
		host.tap(420, 295);
		assertEquals(190, game.money);
		host.tap(420, 295);
		assertEquals(2, card.level);
		assertEquals("Not enough money",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Lack the money or skill point", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pointCardsChargeOnlyPointsAndSayWhenPointsAreShort() throws Exception {
		toMap(0);
		host.tap(40, 65);
		host.tap(104, 182);
		assertEquals(7, game.selectedId);
		// Card 7 costs 2 skill points. With 3 points the buy leaves 1, and money stays at 400.
		assertEquals(2, game.pendingCount);
		host.tap(435, 296);
		assertEquals("Not enough skill points",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		game.skillPoints = 3;
		host.tap(435, 296);
		assertTrue(((Soldier2) game.soldierCards.elementAt(6)).finished);
		assertEquals(1, game.skillPoints);
		assertEquals(400, game.money);
	}

	@Test
	public void purchaseOfferAnsweredUnpaidShowsAFailureAndAPaidAnswerIsCreditedAndSaved() throws Exception {
		toMap(0);
		host.tap(40, 65);
		host.tap(450, 60);
		assertEquals(23, game.state);
		host.tap(200, 250);
		assertEquals("Failure to purchase", ShadowToast.getTextOfLatestToast());
		assertEquals(23, game.state);
		assertEquals(400, game.money);
		// RESULT_OK adds 150000 (400 becomes 150400), returns to the shop (11) and saves. Money is
		// field 2 of the "|"-separated packed data.
		host.midlet.billingService.setAnswer(ResponseCode.RESULT_OK);
		host.tap(200, 250);
		assertEquals(11, game.state);
		assertEquals(150400, game.money);
		assertEquals("150400", game.saveStore.packedData.split("\\|")[2]);
	}
}
