package com.evvitro.games.lib.interop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.engine.core.IntRef;
import com.mitavan.grakk.breckbriekir.GameHarness;
import com.mitavan.grakk.breckbriekir.game.core.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSDataRoundTripTest {

	/**
	 * The running game's profile, saved as NSUserDefaults stores it (NSData text form) and loaded
	 * into a fresh one, gives back its counters, arrays, point arrays, times and flags.
	 */
	@Test
	public void profileSurvivesSaveAndLoad() {
		GameHarness.launch();
		Profile saved = Profile.sharedProfile();
		saved.goldEarned = 12345;
		saved.keysEarned = 7;
		saved.missionsCompletedInTotal = 3;
		saved.missionsCompletedByMissionType[1] = 2;
		saved.goldEarnedBySource[2] = new FixedPoint(-40, 900);
		saved.consecutiveLaunchCount = 5;
		saved.lastLaunchTime = 1234567.25;
		saved.paused = false;
		saved.startTime = 99.5;

		NSMutableData data = new NSMutableData().init();
		saved.saveToData(data, false);
		data.compactBufferToPosition();
		NSData stored = (NSData)PropertyListObject.createFromString(PropertyListObject.createSerializedString(data));

		Profile loaded = new Profile().initWithViewController(null, new CGSize(1080, 1920), false);
		loaded.loadFromData(stored, false);
		assertEquals(12345, loaded.goldEarned);
		assertEquals(7, loaded.keysEarned);
		assertEquals(3, loaded.missionsCompletedInTotal);
		assertArrayEquals(saved.missionsCompletedByMissionType, loaded.missionsCompletedByMissionType);
		assertEquals(-40, loaded.goldEarnedBySource[2].x);
		assertEquals(900, loaded.goldEarnedBySource[2].y);
		assertEquals(5, loaded.consecutiveLaunchCount);
		assertEquals(1234567.25, loaded.lastLaunchTime, 0);
		assertEquals(false, loaded.paused);
		assertEquals(99.5, loaded.startTime, 0);
		assertEquals(saved.levelStatistics.count(), loaded.levelStatistics.count());
	}

	/**
	 * The size prefix counts the bytes the block wrote, so a reader can step over a record it
	 * does not know, and a bounded read past a short record gives defaults instead of reading on.
	 */
	@Test
	public void sizePrefixLetsReadersSkipAndStopAtRecordEnds() {
		final NSMutableData data = new NSMutableData().init();
		data.appendInt(9);
		data.appendBytesWithSizePrefix(new Callback() {
			public void run() {
				data.appendBytes(new FixedPoint[] { new FixedPoint(1, 2), new FixedPoint(3, 4) }, 2 * F.sizeof(FixedPoint.class));
				data.appendString("skip me");
			}
		});
		data.appendInt(6);
		data.appendBytesWithSizePrefix(new Callback() {
			public void run() {
				data.appendBytes(77, F.sizeof(77));
			}
		});
		data.compactBufferToPosition();

		IntRef k = new IntRef();
		assertEquals(9, data.getIntAtIndex(k));
		int size = data.getIntAtIndex(k);
		assertEquals(2 * 8 + 1 + 7, size);
		k.value += size;
		assertEquals(6, data.getIntAtIndex(k));
		IntRef left = new IntRef(data.getIntAtIndex(k));
		assertEquals(77, data.getBytes(0, k, F.sizeof(0), left));
		// the record holds nothing more: the next bounded read answers the default
		assertEquals(0.0, data.getBytes(0.0, k, F.sizeof(0.0), left), 0);
		assertEquals(data.length(), k.value);
		assertTrue(left.value == 0);
	}
}
