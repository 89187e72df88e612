package com.evvitro.games.lib.iap;

/** The only switch that makes the billing stand-in answer purchases as paid; tests alone use it. */
public class TestBilling {
	public static void setPaid(boolean paid) {
		IabHelper.paidForTests = paid;
	}
}
