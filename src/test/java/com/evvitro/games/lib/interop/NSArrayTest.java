/*
 * Exercises NSArray and NSMutableArray through the mission manager and the data format: sorting
 * active missions, dropping expired and ad hoc ones, and saving object references as indexes into
 * an owning array. Two helpers build missions with a type and expiration and hand them, in the
 * given order, straight to the manager's active list.
 */
package com.evvitro.games.lib.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvitro.games.engine.core.IntRef;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionManager;

import org.junit.Test;

public class NSArrayTest {

	private static Mission mission(Core.MissionType type, double secondsLeft) {
		Mission m = new Mission();
		m.type = type;
		// a negative expiration time means the mission never expires
		m.expirationTime = secondsLeft < 0 ? -1 : NSDate.timeIntervalSinceReferenceDate() + secondsLeft;
		return m;
	}

	private static MissionManager manager(Mission... missions) {
		MissionManager mm = new MissionManager();
		mm.missionsActive = new NSMutableArray<Mission>().initWithArray(missions);
		return mm;
	}

	@Test
	public void activeMissionsSortByTypeThenTimeLeftKeepingTies() {
		Mission weekly = mission(Core.MissionType.mtWeekly, 100);
		Mission dailyLate = mission(Core.MissionType.mtDaily, 5000);
		Mission dailySoon = mission(Core.MissionType.mtDaily, 60);
		Mission adHoc1 = mission(Core.MissionType.mtAdHoc, -1);
		Mission adHoc2 = mission(Core.MissionType.mtAdHoc, -1);
		// Expected result: ad hoc first in input order (adHoc1 before adHoc2), then daily with 60
		// s left before 5000 s left, then weekly.
		MissionManager mm = manager(weekly, adHoc1, dailyLate, adHoc2, dailySoon);
		mm.sortActiveMissions();
		assertEquals(new NSArray<Mission>(adHoc1, adHoc2, dailySoon, dailyLate, weekly), mm.missionsActive);
	}

	@Test
	public void expiredAndCancelledMissionsAreFilteredOut() {
		Mission expired = mission(Core.MissionType.mtDaily, -1);
		// Built as never-expiring, then moved 10 seconds into the past so it counts as expired.
		expired.expirationTime = NSDate.timeIntervalSinceReferenceDate() - 10;
		Mission daily = mission(Core.MissionType.mtDaily, 600);
		Mission adHoc = mission(Core.MissionType.mtAdHoc, -1);
		MissionManager mm = manager(expired, adHoc, daily);
		// The first pass removes the expired mission and reports it; the second finds nothing to
		// remove.
		assertEquals(true, mm.removeExpiredMissions());
		assertEquals(false, mm.removeExpiredMissions());
		// The ad hoc mission survived the expiry pass because it never expires; only cancelling
		// removes it.
		mm.cancelAdHocMissions();
		assertEquals(new NSArray<Mission>(daily), mm.missionsActive);
	}

	/**
	 * Saved references are indexes into the owning list, -1 for none.
	 */
	@Test
	public void referencesSaveAsIndexesAndLoadBack() {
		NSArray<String> all = new NSArray<String>("a", "b", "c");
		NSMutableData data = new NSMutableData().init();
		new NSArray<String>("c", "a").saveIndicesInArray(all, data);
		all.indexOfObjectToData(null, data);
		IntRef index = new IntRef();
		// The read cursor passes the saved list, resolving each index through the owning array,
		// and is left at the null reference.
		assertEquals(new NSArray<String>("c", "a"), new NSMutableArray<String>(data, index, all));
		assertNull(all.objectAtIndexFromData(data, index));
	}
}
