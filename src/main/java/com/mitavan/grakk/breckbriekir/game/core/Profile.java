/*
 * Holds one player's lasting game state: currency ledgers, level statistics, group progress,
 * mission and gift counters, timers and the level in play. It reads and writes all of this as a
 * stream of tagged binary records. Startup goes through initWithViewController, which builds the
 * collections and calls reset, and then loadFromDefaults, which reads that stream over the reset
 * defaults. pause and saveToKVStoreAsWell write the stream back under the "Profile" defaults key.
 * loadFromKVStore parses a reduced store copy into a throwaway Profile and merges it in counter by
 * counter, keeping the larger value. Gameplay code calls the currency, level-finish, mine-gold,
 * gift and launch-bonus methods, which update these fields and report achievement progress through
 * the delegate.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import static com.mitavan.grakk.breckbriekir.game.core.Core.*;

import android.app.backup.BackupManager;

import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionManager;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.NSTimeZone;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.util.VersionController;

import java.util.Iterator;
import java.util.Locale;

public class Profile {
	/**
	 * Receives achievement progress from reportAchievement; while it is null those reports are
	 * dropped.
	 */
	public ProfileDelegate delegate;
	public SceneList scenes;
	/**
	 * Level currently in play, or null when there is none; it is replaced only through
	 * setLevelInstWithGameMode.
	 */
	public LevelInst levelInst;
	/**
	 * Level record read at load time and kept until loadSavedLevelInst rebuilds a level from it;
	 * while it is set, loadFromData stops removing expired missions.
	 */
	public LevelInstContainer savedLevelInst;
	/**
	 * Set by levelFinished and cleared on a level change or restart; while it is set, saveToData
	 * writes no current-level record.
	 */
	public boolean isLevelInstFinished;
	public GLKViewController viewController;
	public CGSize viewSize;
	public boolean isHighDefinition;
	/**
	 * Seconds from GMT taken at reset, added to the current time in the launch-bonus and
	 * gold-discount day checks.
	 */
	public double timeZoneOffset;
	/**
	 * Together with pauseTime and paused, this defines lifeTimeElapsedTime; resume moves startTime
	 * forward by each paused span.
	 */
	public double startTime;
	public double pauseTime;
	public boolean paused;
	/**
	 * Keyed "mode|difficulty|levelIndex", with the mode part taken from gameModeNames; a campaign
	 * level 5 on difficulty 1 uses "<campaign name>|1|5".
	 */
	public NSMutableDictionary<String, LevelStatistics> levelStatistics;
	/**
	 * Keyed "mode|difficulty|groupIndex" in the same format as levelStatistics.
	 */
	public NSMutableDictionary<String, LevelGroupProgress> levelGroupProgresses;
	
	public int missionsCompletedInTotal;
    /**
     * Each array is indexed by the type's enum value and sized by the matching mtCount, motCount
     * or mrtCount.
     */
    public int[] missionsCompletedByMissionType;
    public int[] missionsCompletedByObjectiveType;
    public int[] missionsCompletedByRewardType;
	public int giftsCollectedInTotal;
	public Upgrades upgrades;
	public MissionManager missionManager;
	public GiftManager giftManager;
	/**
	 * For each source or target, x adds up the amounts and y counts the transactions, as
	 * goldEarned and the other three ledger methods update them.
	 */
	public FixedPoint[] goldEarnedBySource;
	public FixedPoint[] goldSpentByTarget;
	/**
	 * Lifetime totals; the spendable balance is goldEarned minus goldSpent, and the same holds for
	 * keys.
	 */
	public int goldEarned;
	public int goldSpent;
	public FixedPoint[] keysEarnedBySource;
	public FixedPoint[] keysSpentByTarget;
	public int keysEarned;
	public int keysSpent;
	public PaddleType paddleType;
	public PaddleShape paddleShape;
	public int fullArcPaddleShapeUnlockRelics;
	public BallType ballType;
	/**
	 * Starts at -1; claimLaunchBonus picks the reward row from this count modulo 7.
	 */
	public int consecutiveLaunchCount;
	/**
	 * -1 means no bonus is pending; appLaunched sets it to the bonus day, 0 to 6.
	 */
	public int launchDay;
	public double lastLaunchTime; 
	public double lastMineGoldCollect;
	/**
	 * Time of the last gift collection, or -1 after unlockGift has made a gift available at once.
	 */
	public double lastGiftCollect;
	/**
	 * Finished levels left before generateKey hands out a key; reset starts it at 6 or 7.
	 */
	public int keyLevelsLeft;
	public int tabletLevelsLeft;
	public int revivesBoughtForGold;
	public int revivesBoughtByAd;
	/**
	 * Draws packed discount keys; resetGoldDiscountProbabilities sets the weight of slot k in the
	 * same order the keys were built.
	 */
	public RandomEventGenerator goldDiscountGenerator;
	/**
	 * With 0, every enabled variation gets equal weight; otherwise the weights come from the
	 * purchasableGoldDiscounts table.
	 */
	public int goldDiscountProbabilityDistributionType;
	public double lastGoldDiscountLifeTime;
	/**
	 * Play time, as a whole number, at the last discount; compared against the totalTime of the
	 * gmCount statistics entry.
	 */
	public int lastGoldDiscountPlayTime;
	/**
	 * Defaults key that is set before a saved level is parsed and cleared afterwards, so if it is
	 * still set at the next launch, that parse is skipped.
	 */
	static final String keyLastLevelLoadfailed = "LastLevelLoadFailed";
	/**
	 * True while loadFromKVStore merges; any saveToKVStoreAsWell call made during that time writes
	 * nothing.
	 */
	public boolean loading;

	/**
	 * Scene resource files indexed by GameMode value, so only the modes with values 0 and 1 can
	 * load scenes.
	 */
	static String[] gameModeScenes = {"Campaign.sc", "Mine.sc"};

	private static dispatch_once_t onceToken = new dispatch_once_t();
	private static ObjectRef<Profile> profileRef = null;
	/**
	 * The holder is created in the callback passed to F.dispatch_once with a static token. Its
	 * value stays null until initWithViewController assigns it.
	 */
	static public ObjectRef<Profile> sharedProfileRef() {
		F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
			public void callback() {
				profileRef = new ObjectRef<Profile>();
				profileRef.value = null;
			}
		});
		return profileRef;
	}

	static public Profile sharedProfile() {
		return sharedProfileRef().value;
	}

	/**
	 * Only sets the default paddle and ball types; the collections stay null, so
	 * initWithViewController must run before reset, loading or saving.
	 */
	public Profile() {
		paddleType = PaddleType.getItem(0);
		paddleShape = PaddleShape.getItem(0);
		ballType = BallType.getItem(0);
	}
	
	public Profile initWithViewController(GLKViewController aViewController, CGSize aViewSize, boolean anIsHighDefinition)
	{
		// Only the first initialized profile becomes the shared one; the temporary profile built
		// in loadFromKVStore leaves it untouched.
		if(sharedProfileRef().value == null)
			sharedProfileRef().value = this;
		
		viewController = aViewController;
		viewSize = aViewSize;
		isHighDefinition = anIsHighDefinition;
		
		upgrades = new Upgrades().init();
		missionManager = new MissionManager().init();
		giftManager = new GiftManager().init();
		goldEarnedBySource = new FixedPoint[CurrencySource.csCount.getValue()];
		goldSpentByTarget = new FixedPoint[CurrencyTarget.ctCount.getValue()];
		keysEarnedBySource = new FixedPoint[CurrencySource.csCount.getValue()];
		keysSpentByTarget = new FixedPoint[CurrencyTarget.ctCount.getValue()];
		levelStatistics = new NSMutableDictionary<String, LevelStatistics>().init();
		levelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>().init();
		missionsCompletedByMissionType = new int[MissionType.mtCount.getValue()];
		missionsCompletedByObjectiveType = new int[MissionObjectiveType.motCount.getValue()];
		missionsCompletedByRewardType = new int[MissionRewardType.mrtCount.getValue()];
		
		// Adds up the variation counts of the six purchasable gold amounts to size the key array.
		int totalDiscountCount = 0;
		for (int i = 0; i < 6; i++) {
			totalDiscountCount += purchasableGoldDiscountVariations[i];
		}
		// each key packs the gold amount index in the high byte and the variation number in the low byte
		int[] discountKeys = new int[totalDiscountCount];
		// Example: amount index 2 with variation index 0 gives (2 << 8) | 1 = 513, which
		// generateGoldDiscount splits back into 2 and 1.
		for (int k = 0, i = 0; i < 6; ++i) {
			for (int j = 0; j < purchasableGoldDiscountVariations[i]; ++j) {
				discountKeys[k++] = (i << 8) | (j+1);
			}
		}
		goldDiscountGenerator = new RandomEventGenerator(discountKeys.length, discountKeys, null, false);
		
		// reset fills every collection created above, so it has to come last.
		reset();
		return this;
	}
	
	public void dealloc()
	{
		F.free(goldEarnedBySource);
		F.free(goldSpentByTarget);
		F.free(keysEarnedBySource);
		F.free(keysSpentByTarget);
		F.free(missionsCompletedByMissionType);
		F.free(missionsCompletedByObjectiveType);
		F.free(missionsCompletedByRewardType);
	}
	
	/**
	 * While paused, the end point is frozen at pauseTime. Example: start 1000, paused at 1500,
	 * resumed at 1800 moves the start to 1300, so at 1900 this returns 600.
	 */
	public double lifeTimeElapsedTime() {
		return (paused ? pauseTime : NSDate.timeIntervalSinceReferenceDate())-startTime;
	}

	public void pause()
	{
		pauseTime = NSDate.timeIntervalSinceReferenceDate();
		paused = true;
		// Writes the full profile to defaults without asking for a backup.
		saveToKVStoreAsWell(false);
	}
	
	public void resume()
	{
		double now = NSDate.timeIntervalSinceReferenceDate();
		timeZoneOffset = NSTimeZone.localTimeZone().secondsFromGMT();
		timeZoneOffset = 0.0;
		// Moves the start forward by the length of the pause so that the paused span is not
		// counted as elapsed time.
		startTime += now-pauseTime;
		pauseTime = now;
		paused = false;
	}
	
	/**
	 * Gold totals for the three accumulation achievements; goldEarned reports its total divided by
	 * each of them.
	 */
	static final int[] goldAmounts = {100000, 250000, 500000};
	/**
	 * Must equal the number of rows in levelGroups, since reset reads one row per index.
	 */
	static final int levelGroupCount = 62;
	/**
	 * Each row is {level count, ball count}; a ball count of 0 marks levels that belong to no
	 * group. The level counts add up to 180 levels per difficulty.
	 */
	static final int[][] levelGroups = {
	                                /* 01*/{  1, 3},
	                                /* 02*/{  1, 3},
	                                /* 03*/{  1, 3},
	                                /* 04*/{  1, 3},
	                                /* 05*/{  1, 3},
	                                /* 06*/{  2, 3},
	                                /* 07*/{  1, 2},
	                                /* 08*/{  2, 3},
	                                /* 09*/{  2, 3},
	                                /* 10*/{  2, 2},
	                               
	                                /* 11*/{  3, 3},
	                                /* 12*/{  3, 3},
	                                /* 13*/{  1, 1},
	                                /* 14*/{  3, 3},
	                                /* 15*/{  6, 0},
	                                /* 16*/{  1, 2},
	                                /* 17*/{  2, 2},
	                                /* 18*/{  3, 3},
	                                /* 19*/{  2, 2},
	                                /* 20*/{  3, 2},
	                               
	                                /* 21*/{  4, 3},
	                                /* 22*/{  3, 2},
	                                /* 23*/{  2, 2},
	                                /* 24*/{  4, 3},
	                                /* 25*/{  6, 0},
	                                /* 26*/{  1, 2},
	                                /* 27*/{  3, 2},
	                                /* 28*/{  3, 2},
	                                /* 29*/{  2, 2},
	                                /* 30*/{  5, 3},
	                               
	                                /* 31*/{  3, 2},
	                                /* 32*/{  3, 2},
	                                /* 33*/{  4, 2},
	                                /* 34*/{  6, 0},
	                                /* 35*/{  1, 1},
	                                /* 36*/{  2, 2},
	                                /* 37*/{  4, 3},
	                                /* 38*/{  3, 2},
	                                /* 39*/{  3, 2},
	                                /* 40*/{  5, 3},
	                                
	                                /* 41*/{  2, 1},
	                                /* 42*/{  4, 2},
	                                /* 43*/{  6, 0},
	                                /* 44*/{  3, 2},
	                                /* 45*/{  1, 1},
	                                /* 46*/{  4, 2},
	                                /* 47*/{  2, 1},
	                                /* 48*/{  4, 2},
	                                /* 49*/{  3, 2},
	                                /* 50*/{  1, 1},
	                                
	                                /* 51*/{  3, 2},
	                                /* 52*/{  3, 1},
	                                /* 53*/{  6, 0},
	                                /* 54*/{  1, 1},
	                                /* 55*/{  2, 1},
	                                /* 56*/{  4, 2},
	                                /* 57*/{  3, 2},
	                                /* 58*/{  3, 1},
	                                /* 59*/{  3, 1},
	                                /* 60*/{  4, 1},
	                                
	                                /* 61*/{  4, 1},
	                                /* 62*/{  6, 0}
	};
	/**
	 * Depths for the three mine-depth achievements, used by mineDepthReached.
	 */
	static final int[] mineDepths = {100, 250, 500};
	/**
	 * Mission totals for the four completion achievements, used by missionCompleted.
	 */
	static final int[] missionCounts = {10, 25, 50, 100};
	public void reset()
	{
		// Leaves the profile paused with an elapsed time of 0 until resume is called.
		timeZoneOffset = NSTimeZone.localTimeZone().secondsFromGMT();
		startTime = pauseTime = NSDate.timeIntervalSinceReferenceDate();
		paused = true;
		scenes = null;
		levelInst = null;
		savedLevelInst = null;
		
		// Rebuilds the campaign tables for difficulties 0 to 2: 62 group entries and 180 level
		// entries for each difficulty.
		levelStatistics.removeAllObjects();
		levelGroupProgresses.removeAllObjects();
		
		for(int d=0; d<3; d++) {
			// k is the running level index within one difficulty. It restarts at 0 for each
			// difficulty and is passed to the group as its first level. Example: rows 1 to 5 hold
			// one level each, so group index 5, which has two levels, starts at k = 5 and covers
			// levels 5 and 6.
			for (int i = 0, k = 0; i < levelGroupCount; ++i) {
				// The reward gold is M.roundf of levelCount times (1/ballCount + 1) times 2.5,
				// then multiplied by 25 and by difficulty + 1. Before rounding, the value grows
				// with the group's level count and shrinks as the ball count rises.
				LevelGroupProgress levelGroupProgress = new LevelGroupProgress().initWithGameMode(GameMode.gmCampaign, d, i, levelGroups[i][0], levelGroups[i][1], (int)(M.roundf((float)levelGroups[i][0]*(1/(float)levelGroups[i][1]+1.0f)*2.5f)*25.0f*((float)d+1)), k);
				levelGroupProgresses.setObject(levelGroupProgress, String.format(Locale.US, "%s|%d|%d",
						gameModeNames[GameMode.gmCampaign.getValue()], d, i));
				for (int j = 0; j < levelGroups[i][0]; ++j) {
					// Levels of a group whose ball count is 0 get group index -1, so
					// levelGroupProgressOfGameModeWithIndex returns null for them.
					LevelStatistics levelStatistic = new LevelStatistics().initWithGameMode(GameMode.gmCampaign, d, k, levelGroups[i][1] > 0 ? i : -1);
					levelStatistics.setObject(levelStatistic, String.format(Locale.US, "%s|%d|%d",
							gameModeNames[GameMode.gmCampaign.getValue()], d, k));
					k++;
				}
			}
		}
		
		// Clears every completion counter in place; the arrays keep the sizes given to them in
		// initWithViewController.
		missionsCompletedInTotal = 0;
        for (int i = 0; i < MissionType.mtCount.getValue(); ++i) {
			missionsCompletedByMissionType[i] = 0;
        }
        for (int i = 0; i < MissionObjectiveType.motCount.getValue(); ++i) {
			missionsCompletedByObjectiveType[i] = 0;
        }
        for (int i = 0; i < MissionRewardType.mrtCount.getValue(); ++i) {
			missionsCompletedByRewardType[i] = 0;
        }
		giftsCollectedInTotal = 0;
		fullArcPaddleShapeUnlockRelics = 0;
		// The upgrade, mission and gift managers reset their own state before the default paddle
		// and ball are set.
		upgrades.reset();
		missionManager.reset();
		giftManager.reset();
		paddleType = PaddleType.ptPlain;
		paddleShape = PaddleShape.psHalfArc;
		ballType = BallType.btPlain;
		// Each ledger slot gets a new zero FixedPoint, so no slot is left null for the x and y
		// updates.
		for (int i = 0; i < CurrencySource.csCount.getValue(); ++i) {
			goldEarnedBySource[i] = Util.FixedPointMake(0, 0);
			keysEarnedBySource[i] = Util.FixedPointMake(0, 0);
		}
		for (int i = 0; i < CurrencyTarget.ctCount.getValue(); ++i) {
			goldSpentByTarget[i] = Util.FixedPointMake(0, 0);
			keysSpentByTarget[i] = Util.FixedPointMake(0, 0);
		}
		goldEarned = 0;
		goldSpent = 0;
		keysEarned = 0;
		keysSpent = 0;
		// -1 marks both as unset; the first claimLaunchBonus raises the count to 0.
		consecutiveLaunchCount = -1;
		launchDay = -1;
		lastMineGoldCollect = startTime;
		// The timers start at reset time, so the mine starts empty. lastGiftCollect is then moved
		// back 13500 seconds, and since giftTimeLeft waits 14400 seconds after it, the first gift
		// is ready 900 seconds after reset.
		lastGiftCollect = startTime;
		lastLaunchTime = startTime;
		
		// the first gift becomes available shortly after the first start
		lastGiftCollect -= 13500;
		
		// For non-negative values of F.arc4random(), the remainders by 2 and by 7 give 6 or 7
		// levels until a key and 12 to 18 levels until a tablet.
		keyLevelsLeft = (F.arc4random()%2)+6;
		tabletLevelsLeft = (F.arc4random()%7)+12;
		revivesBoughtForGold = 0;
		revivesBoughtByAd = 0;
		
		// Picks distribution 0 or 1 for a non-negative remainder; the probabilities are then set
		// from it.
		goldDiscountProbabilityDistributionType = F.arc4random()%2;
		resetGoldDiscountProbabilities();
		// The discount timers start now, so generateGoldDiscount waits its full gaps counted from
		// reset.
		lastGoldDiscountLifeTime = startTime;
		lastGoldDiscountPlayTime = 0;
	}
	
	/**
	 * Starts from the reset defaults, so any record missing from data keeps its default value.
	 */
	public void loadFromData(final NSData data, final boolean forStore)
	{
		reset();
		
		// Each record is an int id, an int payload size and then the payload; once both ints are
		// read, l marks the end of the payload.
		for(IntRef k=new IntRef(); k.value<data.length(); )
		{
			D.h("profileData");
			int profileDataId = data.getIntAtIndex(k);
			final IntRef i = new IntRef(data.getIntAtIndex(k));
			int l = k.value+i.value;
			// An id that matches no case reaches default, and its payload is skipped through l.
			switch (profileDataId) {
			case Core.profileDataGlobalTime:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataGlobalTime");D.indentRight();
				D.h("startTime");startTime = data.getBytes(startTime, k, F.sizeof(startTime));
				D.h("pauseTime");pauseTime = data.getBytes(pauseTime, k, F.sizeof(pauseTime));
				D.h("paused");paused = data.getBytes(paused, k, F.sizeof(paused));D.indentLeft();
				break;
			case Core.profileDataUpgrades:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataUpgrades");D.indentRight();
				upgrades.loadFromData(data, k);D.indentLeft();
				break;
			case Core.profileDataMissions:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataMissions");D.indentRight();
				missionManager.loadFromData(data, k, forStore);D.indentLeft();
				break;
			case Core.profileDataLevelStatistics:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataLevelStatistics");D.indentRight();
				D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
				// The dictionary constructor reads the entries, building each value with this
				// callback from the shared cursor.
				levelStatistics = new NSMutableDictionary<String, LevelStatistics>(data, k, new ExtendedRunnable<LevelStatistics>() {
					public LevelStatistics callback(IntRef index) {
						return new LevelStatistics().initFromData(data, index, forStore);
					}
				});
				// keys without a difficulty part: copy each entry to every difficulty
				if (levelStatistics.count() > 0 && new NSString(levelStatistics.allKeys().get(0)).occurrenceCountOfCharacter('|') == 1) {
					// The loaded object keeps the difficulty 0 slot. Difficulties 1 and 2 get new
					// entries built from its mode, level index and group index only, so their
					// counters start fresh.
					NSDictionary<String, LevelStatistics> oldLevelStatistics = levelStatistics;
					levelStatistics = new NSMutableDictionary<String, LevelStatistics>(oldLevelStatistics.count());
					for (Iterator<LevelStatistics> levelStatisticsIterator = oldLevelStatistics.allValues().iterator(); levelStatisticsIterator.hasNext();) {
						LevelStatistics levelStatistic = levelStatisticsIterator.next();
						levelStatistics.setObject(levelStatistic, String.format(Locale.US, "%s|%d|%d",
								gameModeNames[levelStatistic.gameMode.getValue()], 0, levelStatistic.levelIndex));
						for(int d=1; d<3; d++)
							levelStatistics.setObject(new LevelStatistics().initWithGameMode(levelStatistic.gameMode, d, levelStatistic.levelIndex, levelStatistic.levelGroupIndex),
                                String.format(Locale.US, "%s|%d|%d",
                                        gameModeNames[levelStatistic.gameMode.getValue()], d, levelStatistic.levelIndex));
					}
				}
				D.popFlag(D.NSDATA_TRACE_ENABLED);D.indentLeft();
				break;
			case Core.profileDataLevelGroupProgresses:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataLevelGroupProgresses");D.indentRight();
				levelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>(data, k, new ExtendedRunnable<LevelGroupProgress>() {
					public LevelGroupProgress callback(IntRef index) {
						return new LevelGroupProgress().initFromData(data, index, forStore);
					}
				});
				if (levelGroupProgresses.count() > 0 && new NSString(levelGroupProgresses.allKeys().get(0)).occurrenceCountOfCharacter('|') == 1) {
					// Same expansion for groups: the loaded progress keeps difficulty 0, and
					// difficulties 1 and 2 get new entries with the same level count, ball count,
					// reward and first level.
					NSDictionary<String, LevelGroupProgress> oldLevelGroupProgresses = levelGroupProgresses;
					levelGroupProgresses = new NSMutableDictionary<String, LevelGroupProgress>(oldLevelGroupProgresses.count());
					for (Iterator<LevelGroupProgress> levelGroupProgressesIterator = oldLevelGroupProgresses.allValues().iterator(); levelGroupProgressesIterator.hasNext();) {
						LevelGroupProgress levelGroupProgress = levelGroupProgressesIterator.next();
						levelGroupProgresses.setObject(levelGroupProgress, String.format(Locale.US, "%s|%d|%d",
								gameModeNames[levelGroupProgress.gameMode.getValue()], 0, levelGroupProgress.levelGroupIndex));
						for(int d=1; d<3; d++)
							levelGroupProgresses.setObject(new LevelGroupProgress().initWithGameMode(levelGroupProgress.gameMode, d, levelGroupProgress.levelGroupIndex, levelGroupProgress.levelCount, levelGroupProgress.ballCount, levelGroupProgress.rewardGoldAmount, levelGroupProgress.firstLevelIndex),
                                String.format(Locale.US, "%s|%d|%d",
                                        gameModeNames[levelGroupProgress.gameMode.getValue()], d, levelGroupProgress.levelGroupIndex));
					}
				}
				// Runs only while the STUserDataManager flag is unset, and then sets it, so the
				// rollback happens once for the stored user data.
				if(!STUserDataManager.chamberGroupResetOneTimeFixedApplied.value) {
					// roll each group's progress back past levels that were never played
					for (LevelGroupProgress levelGroupProgress: levelGroupProgresses.allValues()) {
						// Example: a group with first level 20 and levelIndex 3 checks level 22.
						// If that level was never played, the index drops to 2 and level 21 is
						// checked, stopping at a played level or at 0.
						while (levelGroupProgress.levelIndex > 0
								&& levelStatisticsOfGameMode(GameMode.gmCampaign, levelGroupProgress.difficulty, levelGroupProgress.firstLevelIndex+levelGroupProgress.levelIndex-1).timesPlayed == 0)
							levelGroupProgress.levelIndex--;
					}
					STUserDataManager.chamberGroupResetOneTimeFixedApplied.set(true, true);
				}
				D.indentLeft();
				break;
			case Core.profileDataCurrentLevel:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataCurrentLevel");D.indentRight();
				// If the flag is still set from a parse that never finished, the record is
				// skipped. Otherwise the flag is set and flushed before parsing, and it is cleared
				// afterwards in both cases.
				if (!NSUserDefaults.standardUserDefaults().boolForKey(keyLastLevelLoadfailed)) {
					NSUserDefaults.standardUserDefaults().setBool(true, keyLastLevelLoadfailed);
					NSUserDefaults.standardUserDefaults().synchronize();
					D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);						
					// Gets the record size i so the container can read its whole payload.
					savedLevelInst = new LevelInstContainer().initFromData(data, k, i.value);
					D.popFlag(D.NSDATA_TRACE_ENABLED);						
				}
				NSUserDefaults.standardUserDefaults().setBool(false, keyLastLevelLoadfailed);
				NSUserDefaults.standardUserDefaults().synchronize();
				D.indentLeft();
				break;
			case Core.profileDataGlobalStatistics:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataGlobalStatistics");D.indentRight();
				int count = 0;
				
				// Fields are read in the order saveToData writes them. Each array is read as its
				// stored element count times the element size, so the length that was written
				// governs the read.
				D.h("missionsCompletedInTotal");missionsCompletedInTotal = data.getBytes(missionsCompletedInTotal, k, F.sizeof(missionsCompletedInTotal), i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("missionsCompletedByMissionType");data.getBytes(missionsCompletedByMissionType, k, F.sizeof("int")*count, i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("missionsCompletedByObjectiveType");data.getBytes(missionsCompletedByObjectiveType, k, F.sizeof("int")*count, i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("missionsCompletedByRewardType");data.getBytes(missionsCompletedByRewardType, k, F.sizeof("int")*count, i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("goldEarnedBySource");data.getBytes(goldEarnedBySource, k, F.sizeof(FixedPoint.class)*count, i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("goldSpentByTarget");data.getBytes(goldSpentByTarget, k, F.sizeof(FixedPoint.class)*count, i);
				
				D.h("goldEarned");goldEarned = data.getBytes(goldEarned, k, F.sizeof(goldEarned), i);
				D.h("goldSpent");goldSpent = data.getBytes(goldSpent, k, F.sizeof(goldSpent), i);
			
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("keysEarnedBySource");data.getBytes(keysEarnedBySource, k, F.sizeof(FixedPoint.class)*count, i);
				
				D.h("count");count = data.getBytes(count, k, F.sizeof(count), i);
				D.h("keysSpentByTarget");data.getBytes(keysSpentByTarget, k, F.sizeof(FixedPoint.class)*count, i);
				
				D.h("keysEarned");keysEarned = data.getBytes(keysEarned, k, F.sizeof(keysEarned), i);
				D.h("keysSpent");keysSpent = data.getBytes(keysSpent, k, F.sizeof(keysSpent), i);

				// Recomputes the upgrade summaries once the loaded gold totals are in place; it is
				// called with true here, while earn and spend calls use false.
				upgrades.calculateSummariesAndResetNew(true);

				giftsCollectedInTotal = data.getBytes(giftsCollectedInTotal, k, F.sizeof(giftsCollectedInTotal), i);
				D.indentLeft();
				break;
			case Core.profileDataLocalStatistics:
				D.h();
				D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "profileDataLocalStatistics");D.indentRight();
				// ballType, paddleType and paddleShape are read through their enum helpers,
				// matching the int values saveToData writes.
				D.h("BallType");ballType = BallType.getFromData(data, k, i);
				
				D.h("consecutiveLaunchCount");consecutiveLaunchCount = data.getBytes(consecutiveLaunchCount, k, F.sizeof(consecutiveLaunchCount), i);
				D.h("launchDay");launchDay = data.getBytes(launchDay, k, F.sizeof(launchDay), i);
				D.h("lastLaunchTime");lastLaunchTime = data.getBytes(lastLaunchTime, k, F.sizeof(lastLaunchTime), i);
				D.h("lastMineGoldCollect");lastMineGoldCollect = data.getBytes(lastMineGoldCollect, k, F.sizeof(lastMineGoldCollect), i);
				D.h("keyLevelsLeft");keyLevelsLeft = data.getBytes(keyLevelsLeft, k, F.sizeof(keyLevelsLeft), i);
				D.h("tabletLevelsLeft");tabletLevelsLeft = data.getBytes(tabletLevelsLeft, k, F.sizeof(tabletLevelsLeft), i);

				D.h("revivesBoughtForGold");revivesBoughtForGold = data.getBytes(revivesBoughtForGold, k, F.sizeof(revivesBoughtForGold), i);
				D.h("revivesBoughtByAd");revivesBoughtByAd = data.getBytes(revivesBoughtByAd, k, F.sizeof(revivesBoughtByAd), i);

				// The probabilities are recomputed right after the distribution type is read.
				// goldEarned is already loaded, since saveToData writes the global statistics
				// record before this one.
				D.h("goldDiscountProbabilityDistributionType");goldDiscountProbabilityDistributionType = data.getBytes(goldDiscountProbabilityDistributionType, k, F.sizeof(goldDiscountProbabilityDistributionType), i);
				resetGoldDiscountProbabilities();
				D.h("lastGoldDiscountLifeTime");lastGoldDiscountLifeTime = data.getBytes(lastGoldDiscountLifeTime, k, F.sizeof(lastGoldDiscountLifeTime), i);
				D.h("lastGoldDiscountPlayTime");lastGoldDiscountPlayTime = data.getBytes(lastGoldDiscountPlayTime, k, F.sizeof(lastGoldDiscountPlayTime), i);

				D.h("lastGiftCollect");lastGiftCollect = data.getBytes(lastGiftCollect, k, F.sizeof(lastGiftCollect), i);
				
				D.h("paddleType");paddleType = PaddleType.getFromData(data, k, i);
				D.h("paddleShape");paddleShape = PaddleShape.getFromData(data, k, i);			
				fullArcPaddleShapeUnlockRelics = data.getBytes(fullArcPaddleShapeUnlockRelics, k, F.sizeof(fullArcPaddleShapeUnlockRelics), i);
				D.indentLeft();
				break;
			case Core.profileDataGifts:
				// GiftManager parses its own payload from the shared cursor; l realigns the cursor
				// afterwards.
				giftManager.loadFromData(data, k);
				break;
			default:
				break;
			}
			// Moves the cursor to the record end whatever the case parser consumed, including none
			// for skipped records.
			k.value = l;
			
			// Until a current-level record sets savedLevelInst, expired missions are removed after
			// every record; after that point, later records skip this step.
			if (savedLevelInst == null) {
				missionManager.removeExpiredMissions();
			}
		}
	}
	
	/**
	 * Records are written as an int id followed by a size-prefixed payload, in the order 0, 1, 2,
	 * 8, 3, 4, 5, 6, 7; record 5, the level in progress, only while one is. With forStore set,
	 * records 0, 8, 5 and 7 are left out. The key-value copy then carries only upgrades, missions,
	 * level statistics, group progress and global statistics.
	 */
	public void saveToData(final NSMutableData data, final boolean forStore)
	{
		D.ef(D.NSDATA_TRACE_ENABLED, true, "******Save Profile %s", forStore ? "Yes" : "No");
		if(!forStore)
		{
			D.h("profileDataGlobalTime");
			data.appendInt(Core.profileDataGlobalTime);
			// The size prefix written here is what loadFromData uses to find each record's end and
			// skip records it does not handle.
			data.appendBytesWithSizePrefix(new Callback()
			{
				public void run() {
					D.h("startTime");data.appendBytes(startTime, F.sizeof(startTime));
					D.h("pauseTime");data.appendBytes(pauseTime, F.sizeof(pauseTime));
					D.h("paused");data.appendBytes(paused, F.sizeof(paused));
				}
			});
		}
		
		D.h("profileDataUpgrades");
		data.appendInt(Core.profileDataUpgrades);
		data.appendBytesWithSizePrefix(new Callback()
		{
			public void run() { upgrades.saveToData(data); }
		});
		
		D.h("profileDataMissions");
		data.appendInt(Core.profileDataMissions);
		data.appendBytesWithSizePrefix(new Callback()
		{
			public void run() { missionManager.saveToData(data, forStore); }
		});
		
		if(!forStore)
		{
			data.appendInt(Core.profileDataGifts);
			data.appendBytesWithSizePrefix(new Callback()
			{
				public void run() { giftManager.saveToData(data); }
			});
		}
		
		D.h("profileDataLevelStatistics");
		data.appendInt(Core.profileDataLevelStatistics);
		data.appendBytesWithSizePrefix(new Callback()
		{
			public void run()
			{
				D.h("levelStatistics");
				levelStatistics.saveToData(data, new ExtendedRunnable<LevelStatistics>()
				{
					public void callback(LevelStatistics levelStatistics){ levelStatistics.saveToData(data, forStore); }
				});
			}
		});
		
		D.h("profileDataLevelGroupProgresses");
		data.appendInt(Core.profileDataLevelGroupProgresses);
		data.appendBytesWithSizePrefix(new Callback()
		{
			public void run()
			{
				D.h("levelGroupProgresses");
				levelGroupProgresses.saveToData(data, new ExtendedRunnable<LevelGroupProgress>()
				{
					public void callback(LevelGroupProgress levelGroupProgress){ levelGroupProgress.saveToData(data, forStore); }
				});
			}
		});
		
		// A finished level is not saved, so after a restart only an unfinished level can be
		// offered for restoring.
		if(!forStore && levelInst != null && !isLevelInstFinished)
		{
			D.h("profileDataCurrentLevel");
			data.appendInt(Core.profileDataCurrentLevel);
			data.appendBytesWithSizePrefix(new Callback()
			{
				public void run() { new LevelInstContainer().initFromLevelInst(levelInst).saveToData(data); }
			});
		}
		
		D.h("profileDataGlobalStatistics");
		data.appendInt(Core.profileDataGlobalStatistics);
		data.appendBytesWithSizePrefix(new Callback()
		{
			public void run()
			{
				D.h("missionsCompletedInTotal");data.appendBytes(missionsCompletedInTotal, F.sizeof(missionsCompletedInTotal));
				
				// Each array is preceded by its element count, which loadFromData reads before the
				// array itself.
				D.h("MissionType");data.appendInt(MissionType.mtCount.value);
				D.h("missionsCompletedByMissionType");data.appendBytes(missionsCompletedByMissionType, MissionType.mtCount.value*F.sizeof("int"));
				
				D.h("MissionObjectiveType");data.appendInt(MissionObjectiveType.motCount.value);
				D.h("missionsCompletedByObjectiveType");data.appendBytes(missionsCompletedByObjectiveType, MissionObjectiveType.motCount.value*F.sizeof("int"));
	
				D.h("MissionRewardType");data.appendInt(MissionRewardType.mrtCount.value);
				D.h("missionsCompletedByRewardType");data.appendBytes(missionsCompletedByRewardType, MissionRewardType.mrtCount.value*F.sizeof("int"));
				
				D.h("CurrencySource");data.appendInt(CurrencySource.csCount.value);
				D.h("goldEarnedBySource");data.appendBytes(goldEarnedBySource, CurrencySource.csCount.value*F.sizeof(FixedPoint.class));
				
				D.h("CurrencyTarget");data.appendInt(CurrencyTarget.ctCount.value);
				D.h("goldSpentByTarget");data.appendBytes(goldSpentByTarget, CurrencyTarget.ctCount.value*F.sizeof(FixedPoint.class));
				
				D.h("goldEarned");data.appendBytes(goldEarned, F.sizeof(goldEarned));
				D.h("goldSpent");data.appendBytes(goldSpent, F.sizeof(goldSpent));
				
				D.h("CurrencySource");data.appendInt(CurrencySource.csCount.value);
				D.h("keysEarnedBySource");data.appendBytes(keysEarnedBySource, CurrencySource.csCount.value*F.sizeof(FixedPoint.class));
				
				D.h("CurrencyTarget");data.appendInt(CurrencyTarget.ctCount.value);
				D.h("keysSpentByTarget");data.appendBytes(keysSpentByTarget, CurrencyTarget.ctCount.value*F.sizeof(FixedPoint.class));
				
				D.h("keysEarned");data.appendBytes(keysEarned, F.sizeof(keysEarned));
				D.h("keysSpent");data.appendBytes(keysSpent, F.sizeof(keysSpent));

				// Written last, matching the final read in the global statistics case of
				// loadFromData.
				data.appendBytes(giftsCollectedInTotal, F.sizeof(giftsCollectedInTotal));
			}
		});
		if(!forStore)
		{
			D.h("profileDataLocalStatistics");
			data.appendInt(Core.profileDataLocalStatistics);
			data.appendBytesWithSizePrefix(new Callback()
			{
				public void run()
				{
					// Enum fields are stored as their int value, which the getFromData helpers
					// turn back into enum items on load.
					D.h("ballType");data.appendBytes(ballType.value, F.sizeof(ballType.value));
					D.h("consecutiveLaunchCount");data.appendBytes(consecutiveLaunchCount, F.sizeof(consecutiveLaunchCount));
					D.h("launchDay");data.appendBytes(launchDay, F.sizeof(launchDay));
					D.h("lastLaunchTime");data.appendBytes(lastLaunchTime, F.sizeof(lastLaunchTime));
					D.h("lastMineGoldCollect");data.appendBytes(lastMineGoldCollect, F.sizeof(lastMineGoldCollect));
					D.h("keyLevelsLeft");data.appendBytes(keyLevelsLeft, F.sizeof(keyLevelsLeft));
					D.h("tabletLevelsLeft");data.appendBytes(tabletLevelsLeft, F.sizeof(tabletLevelsLeft));
					D.h("revivesBoughtForGold");data.appendBytes(revivesBoughtForGold, F.sizeof(revivesBoughtForGold));
					D.h("revivesBoughtByAd");data.appendBytes(revivesBoughtByAd, F.sizeof(revivesBoughtByAd));
					D.h("goldDiscountProbabilityDistributionType");data.appendBytes(goldDiscountProbabilityDistributionType, F.sizeof(goldDiscountProbabilityDistributionType));
					D.h("lastGoldDiscountLifeTime");data.appendBytes(lastGoldDiscountLifeTime, F.sizeof(lastGoldDiscountLifeTime));
					D.h("lastGoldDiscountPlayTime");data.appendBytes(lastGoldDiscountPlayTime, F.sizeof(lastGoldDiscountPlayTime));
					D.h("lastGiftCollect");data.appendBytes(lastGiftCollect, F.sizeof(lastGiftCollect));
					D.h("paddleType");data.appendBytes(paddleType.value, F.sizeof(paddleType.value));
					D.h("paddleShape");data.appendBytes(paddleShape.value, F.sizeof(paddleShape.value));
					data.appendBytes(fullArcPaddleShapeUnlockRelics, F.sizeof(fullArcPaddleShapeUnlockRelics));
				}
			});
		}
		D.h();
	}
	
	/**
	 * With no saved data the reset defaults stay in place; otherwise the full local format,
	 * forStore false, is read.
	 */
	public void loadFromDefaults()
	{
		D.on();D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
		NSData data = NSUserDefaults.standardUserDefaults().dataForKey("Profile");
		if(data != null)
			loadFromData(data, false);
		else
			reset();
		D.popFlag(D.NSDATA_TRACE_ENABLED);D.h();
	}
	
	/**
	 * Returns true when the store held larger values that were copied in; the store's reduced
	 * format carries no time, gift, level or local records.
	 */
	public boolean loadFromKVStore(NSUbiquitousKeyValueStore store)
	{
		boolean gained = false;
		NSData data = store.dataForKey("Profile");
		if(data != null)
		{
			int changes = 0;
			// The store copy is parsed into a separate profile, so local state changes only
			// through the merges below.
			Profile temp = new Profile().initWithViewController(viewController, viewSize, isHighDefinition);
			temp.loadFromData(data, true);
			loading = true;
			
			// changes collects bit 1 when the store value was larger and was taken, and bit 2 when
			// the local value is ahead and the store is behind; the upgrade and mission results
			// are or-ed into it the same way.
			changes |= upgrades.updateWithKVStoreUpgrades(temp.upgrades);
			changes |= missionManager.updateWithKVStoreMissionManager(temp.missionManager);
			
			// Each store entry merges into the matching local entry; levelStatisticsOfGameMode
			// creates the local entry when it is missing.
			for (LevelStatistics levelStatistics_: temp.levelStatistics.allValues())
			  changes |= levelStatisticsOfGameMode(levelStatistics_.gameMode, levelStatistics_.difficulty, levelStatistics_.levelIndex).updateWithKVStoreStatistics(levelStatistics_);
			// Unlike the statistics lookup, the group lookup returns only entries that already
			// exist.
			for (LevelGroupProgress levelGroupProgress_: temp.levelGroupProgresses.allValues())
			  changes |= levelGroupProgressOfGameModeWithGroupIndex(levelGroupProgress_.gameMode, levelGroupProgress_.difficulty, levelGroupProgress_.levelGroupIndex).updateWithKVStoreProgress(levelGroupProgress_);
            
            // When this device has no completed missions yet, its active missions are cleared and
            // periodic ones are generated again after the store total is taken.
            if (temp.missionsCompletedInTotal > missionsCompletedInTotal) {
                if (missionsCompletedInTotal == 0) {
                    missionManager.missionsActive.removeAllObjects();
                    missionsCompletedInTotal = temp.missionsCompletedInTotal;
                    missionManager.tryToGeneratePeriodicMissions();
                }
                else
                    missionsCompletedInTotal = temp.missionsCompletedInTotal;
				changes |= 1/*StoreTransferDataFlag*/;
            }
            else if (temp.missionsCompletedInTotal < missionsCompletedInTotal)
				changes |= 2/*StoreFlushDataFlag*/;
			for (int i = 0; i < MissionType.mtCount.value; ++i) {
				if (temp.missionsCompletedByMissionType[i] > missionsCompletedByMissionType[i]) {
					missionsCompletedByMissionType[i] = temp.missionsCompletedByMissionType[i];
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.missionsCompletedByMissionType[i] < missionsCompletedByMissionType[i])
					changes |= 2/*StoreFlushDataFlag*/;
            }
			for (int i = 0; i < MissionObjectiveType.motCount.value; ++i) {
				if (temp.missionsCompletedByObjectiveType[i] > missionsCompletedByObjectiveType[i]) {
					missionsCompletedByObjectiveType[i] = temp.missionsCompletedByObjectiveType[i];
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.missionsCompletedByObjectiveType[i] < missionsCompletedByObjectiveType[i])
					changes |= 2/*StoreFlushDataFlag*/;
            }
			for (int i = 0; i < MissionRewardType.mrtCount.value; ++i) {
				if (temp.missionsCompletedByRewardType[i] > missionsCompletedByRewardType[i]) {
					missionsCompletedByRewardType[i] = temp.missionsCompletedByRewardType[i];
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.missionsCompletedByRewardType[i] < missionsCompletedByRewardType[i])
					changes |= 2/*StoreFlushDataFlag*/;
			}
			if (temp.giftsCollectedInTotal > giftsCollectedInTotal) {
				giftsCollectedInTotal = temp.giftsCollectedInTotal;
				changes |= 1/*StoreTransferDataFlag*/;
			}
			else if (temp.giftsCollectedInTotal < giftsCollectedInTotal)
				changes |= 2/*StoreFlushDataFlag*/;
			// x, the amount, and y, the count, are merged separately, each keeping its larger
			// value. Example: local (500, 3) and store (400, 5) become (500, 5) with both bits
			// set.
			for (int i = 0; i < CurrencySource.csCount.value; ++i) {
				if (temp.goldEarnedBySource[i].x > goldEarnedBySource[i].x) {
					goldEarnedBySource[i].x = temp.goldEarnedBySource[i].x;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.goldEarnedBySource[i].x < goldEarnedBySource[i].x)
					changes |= 2/*StoreFlushDataFlag*/;
                if (temp.goldEarnedBySource[i].y > goldEarnedBySource[i].y) {
					goldEarnedBySource[i].y = temp.goldEarnedBySource[i].y;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.goldEarnedBySource[i].y < goldEarnedBySource[i].y)
					changes |= 2/*StoreFlushDataFlag*/;
            }
			for (int i = 0; i < CurrencyTarget.ctCount.value; ++i) {
				if (temp.goldSpentByTarget[i].x > goldSpentByTarget[i].x) {
					goldSpentByTarget[i].x = temp.goldSpentByTarget[i].x;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.goldSpentByTarget[i].x < goldSpentByTarget[i].x)
					changes |= 2/*StoreFlushDataFlag*/;
                if (temp.goldSpentByTarget[i].y > goldSpentByTarget[i].y) {
					goldSpentByTarget[i].y = temp.goldSpentByTarget[i].y;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.goldSpentByTarget[i].y < goldSpentByTarget[i].y)
					changes |= 2/*StoreFlushDataFlag*/;
            }
			for (int i = 0; i < CurrencySource.csCount.value; ++i) {
				if (temp.keysEarnedBySource[i].x > keysEarnedBySource[i].x) {
					keysEarnedBySource[i].x = temp.keysEarnedBySource[i].x;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.keysEarnedBySource[i].x < keysEarnedBySource[i].x)
					changes |= 2/*StoreFlushDataFlag*/;
                if (temp.keysEarnedBySource[i].y > keysEarnedBySource[i].y) {
					keysEarnedBySource[i].y = temp.keysEarnedBySource[i].y;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.keysEarnedBySource[i].y < keysEarnedBySource[i].y)
					changes |= 2/*StoreFlushDataFlag*/;
            }
			for (int i = 0; i < CurrencyTarget.ctCount.value; ++i) {
				if (temp.keysSpentByTarget[i].x > keysSpentByTarget[i].x) {
					keysSpentByTarget[i].x = temp.keysSpentByTarget[i].x;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.keysSpentByTarget[i].x < keysSpentByTarget[i].x)
					changes |= 2/*StoreFlushDataFlag*/;
                if (temp.keysSpentByTarget[i].y > keysSpentByTarget[i].y) {
					keysSpentByTarget[i].y = temp.keysSpentByTarget[i].y;
					changes |= 1/*StoreTransferDataFlag*/;
				}
				else if (temp.keysSpentByTarget[i].y < keysSpentByTarget[i].y)
					changes |= 2/*StoreFlushDataFlag*/;
            }
			if (temp.goldEarned > goldEarned) {
				goldEarned = temp.goldEarned;
				changes |= 1/*StoreTransferDataFlag*/;
			}
			else if (temp.goldEarned < goldEarned)
				changes |= 2/*StoreFlushDataFlag*/;
			if (temp.goldSpent > goldSpent) {
				goldSpent = temp.goldSpent;
				changes |= 1/*StoreTransferDataFlag*/;
			}
			else if (temp.goldSpent < goldSpent)
				changes |= 2/*StoreFlushDataFlag*/;
			if (temp.keysEarned > keysEarned) {
				keysEarned = temp.keysEarned;
				changes |= 1/*StoreTransferDataFlag*/;
			}
			else if (temp.keysEarned < keysEarned)
				changes |= 2/*StoreFlushDataFlag*/;
			if (temp.keysSpent > keysSpent) {
				keysSpent = temp.keysSpent;
				changes |= 1/*StoreTransferDataFlag*/;
			}
			else if (temp.keysSpent < keysSpent)
				changes |= 2/*StoreFlushDataFlag*/;
			// Cleared before saving, since saveToKVStoreAsWell writes nothing while loading is
			// true.
			loading = false;
			if(changes != 0)
			{
				// Local defaults are rewritten on any change; a backup request is made only when
				// bit 2 says the store was behind.
				saveToKVStoreAsWell(A.ItoB(changes&2/*StoreFlushDataFlag*/));
			}
			gained = A.ItoB(changes&1/*StoreTransferDataFlag*/);
		}
		return gained;
	}
	
	/**
	 * Writes the full local format to defaults under "Profile" unless a store merge is running.
	 * With storeAsWell set, it also calls BackupManager.dataChanged on the UI thread, logging the
	 * call and any exception it throws.
	 */
	public void saveToKVStoreAsWell(boolean storeAsWell)
	{
		if(!loading)
		{
			NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
			NSMutableData data = new NSMutableData().init();
			D.on();D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
			saveToData(data, false);data.compactBufferToPosition();
			D.popFlag(D.NSDATA_TRACE_ENABLED);
			defaults.setObject(data, "Profile");
			defaults.synchronize();
			if (storeAsWell) {
				STMainActivity.instance.runOnUiThread(new ZRunnable() {
					public void run() {
						try {
							final BackupManager backupManager = new BackupManager(STMainActivity.instance);
							backupManager.dataChanged();
							D.error("ABBackupAgent-DataChanged");
						} catch (Exception e) {
							D.error(e);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Never returns null: a missing key gets a new entry with group index -1, which is stored for
	 * later calls. gameModeNames needs an entry at the value of every mode passed in, gmCount
	 * included.
	 */
	public LevelStatistics levelStatisticsOfGameMode(GameMode aGameMode, int aDifficulty, int aLevelIndex)
	{
		String key = String.format(Locale.US, "%s|%d|%d", gameModeNames[aGameMode.getValue()], aDifficulty, aLevelIndex);
		LevelStatistics levelStatistics_ = levelStatistics.get(key);
		if(levelStatistics_ == null)
		{
			levelStatistics_ = new LevelStatistics().initWithGameMode(aGameMode, aDifficulty, aLevelIndex, -1);
			levelStatistics.setObject(levelStatistics_, key);
		}
		return levelStatistics_;
	}
	
	public LevelGroupProgress levelGroupProgressOfGameModeWithGroupIndex(GameMode aGameMode, int aDifficulty, int aLevelGroupIndex)
	{
		// Returns null for a key that is not present.
		return levelGroupProgresses.get(String.format(Locale.US, "%s|%d|%d", gameModeNames[aGameMode.getValue()], aDifficulty, aLevelGroupIndex));
	}
	
	public LevelGroupProgress levelGroupProgressOfGameModeWithIndex(GameMode aGameMode, int aDifficulty, int aLevelIndex)
	{
		LevelStatistics levelStatistics_ = levelStatisticsOfGameMode(aGameMode, aDifficulty, aLevelIndex);
		// Levels outside any group, which have group index -1, yield null.
		return (levelStatistics_.levelGroupIndex != -1) ? levelGroupProgressOfGameModeWithGroupIndex(aGameMode, aDifficulty, levelStatistics_.levelGroupIndex) : null;
	}
	
	/**
	 * Example: without the tablet, dropRate is 40 and n runs from 45 to 84 for a non-negative
	 * random value, so n/10 is 4.5 to 8.4 before M.truncf. With the tablet, dropRate is 28, which
	 * caps n at 72.
	 */
	public boolean generateKey()
	{
		boolean keyGenerated = false;
		if(keyLevelsLeft <= 0)
		{
			keyGenerated = true;
			int dropRate = 40 - (upgrades.isTabletAcquired(TabletType.ttIncreasedKeyDropRate) ? 12 : 0);
			int n = 45+(F.arc4random()%dropRate);
			keyLevelsLeft = (int)M.truncf((float)n/10.0f);
		}
		return keyGenerated;
	}
	
	public boolean generateTablet()
	{
		boolean tabletGenerated = false;
		// No tablet is offered once acquiredTabletCount equals ttCount; the next countdown is 20
		// to 50 levels for a non-negative random value.
		if(tabletLevelsLeft <= 0 && upgrades.acquiredTabletCount != TabletType.ttCount.getValue())
		{
			tabletGenerated = true;
			int n = 20+(F.arc4random()%31);
			tabletLevelsLeft = n;
		}
		return tabletGenerated;
	}
	
	public void setLevelInstWithGameMode(final GameMode aGameMode, final int aDifficulty, int aLevelIndex, int aBallCount)
	{
		// gmCount stands for no level. The first test is true when moving between no level and a
		// level. Otherwise a change of mode, difficulty or index triggers a rebuild, and a call
		// that differs only in ball count does nothing.
		if(((aGameMode==GameMode.gmCount) == (levelInst!=null)) || (levelInst!=null && aGameMode!=levelInst.gameMode) || aDifficulty!=((levelInst!=null) ? levelInst.difficulty : -1) || aLevelIndex!=((levelInst!=null) ? levelInst.levelIndex : -1))
		{
			GameMode oldGameMode = (levelInst!=null) ? levelInst.gameMode : GameMode.gmCount;
			// Scenes are reloaded only when the mode changes; the old list's textures get their
			// unload prepared before the new list's textures are prepared for loading.
			if(oldGameMode != aGameMode)
			{
				if(scenes != null)
					scenes.texture.texture.prepareUnloadTextureImages();
				// gmCount clears the scenes. Any other mode reads its scene file from the resource
				// folder, and the last argument is true only for the mine.
				scenes = (aGameMode!=GameMode.gmCount) ? new SceneList().initFromData(new NSData(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/%s", Util.resourceFolder, gameModeScenes[aGameMode.getValue()]), null)), new SceneFactory().initWithViewController(viewController, viewSize, aGameMode), aGameMode==GameMode.gmMine)
															 : null;
				if(scenes != null)
					scenes.texture.texture.prepareLoadTextureImages();
			}
			// The old level exits before the new one is taken from the scene list.
			if(levelInst != null)
				levelInst.exit();
			if(aGameMode!=GameMode.gmCount)
			{
				((SceneFactory)scenes.factory).difficulty = aDifficulty;
				((SceneFactory)scenes.factory).ballCount = aBallCount;
			}
			if(scenes != null)
				((SceneFactory)scenes.factory).ballCount = aBallCount;
			// The factory has received difficulty and ball count before sceneAtIndex is called;
			// gmCount leaves no level in play.
			levelInst = (aGameMode!=GameMode.gmCount) ? (LevelInst)scenes.sceneAtIndex(aLevelIndex) : null;
			isLevelInstFinished = false;
		}
	}
	
	/**
	 * Requires savedLevelInst. randomStarted is restored before any level data, and the saved
	 * level data is applied only when its version equals the current one and no earlier parse was
	 * left unfinished.
	 */
	public void loadSavedLevelInst()
	{
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		setLevelInstWithGameMode(savedLevelInst.gameMode, savedLevelInst.difficulty, savedLevelInst.levelIndex, savedLevelInst.ballCount);
		levelInst.randomStarted = savedLevelInst.randomStarted;
		// the flag stays set if restoring the level crashes, so the next start skips it
		if(savedLevelInst.version.equals(VersionController.currentVersion().version) && !defaults.boolForKey(keyLastLevelLoadfailed))
		{
			defaults.setBool(true, keyLastLevelLoadfailed);
			defaults.synchronize();
			IntRef index = new IntRef();
			D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
			levelInst.loadFromData(savedLevelInst.levelData, index);
			D.popFlag(D.NSDATA_TRACE_ENABLED);
		}
		defaults.setBool(false, keyLastLevelLoadfailed);
		defaults.synchronize();
		savedLevelInst = null;
	}
	
	public int costOfRevive()
	{
		// Campaign cost scales with difficulty: difficulty 2 costs 3 times campaignReviveCost.
		// Other modes scale with the revives already used: after 1 revive the cost is 2 times
		// mineReviveCost.
		return (levelInst.gameMode==GameMode.gmCampaign) ? (levelInst.difficulty+1)*Core.campaignReviveCost : (levelInst.reviveCount+1)*Core.mineReviveCost;
	}
	
	public boolean isRevivePossible()
	{
		// The campaign needs only enough gold. Other modes also need an intact paddle and either
		// an earlier mine run, counted in the mine level 0 statistics, or a depth of at least 100;
		// the cast takes the level to be a MineLevelInst.
		return (currentGoldAmount() >= costOfRevive()) ? (levelInst.gameMode==GameMode.gmCampaign) ? true : !levelInst.paddle.destroyed && (levelStatisticsOfGameMode(GameMode.gmMine, 0, 0).timesPlayed != 0 || ((MineLevelInst)levelInst).depth() >= 100.0f)
											  : false
											  ;
	}
	
	public void reportAchievement(String identifier, float percentComplete)
	{
		if(delegate != null) {
			delegate.reportAchievement(identifier, percentComplete);
		}
	}

	/**
	 * A finished level counts both countdowns down. A lost level that held a key or a tablet sets
	 * that countdown to a short value: 1 to 3 or 2 to 5 levels for non-negative random values.
	 */
	public void levelFinished(boolean finished)
	{
		isLevelInstFinished = true;
		if(finished && keyLevelsLeft>0)
			--keyLevelsLeft;
		else if(!finished && levelInst.hadKey())
			keyLevelsLeft = (F.arc4random()%3)+1;
		if(finished && tabletLevelsLeft>0)
			--tabletLevelsLeft;
		else if(!finished && levelInst.hadTablet())
			tabletLevelsLeft = (F.arc4random()%4)+2;
	}
	
	public void levelRestarted()
	{
		isLevelInstFinished = false;
	}
	
	public void mineDepthReached(int mineDepth)
	{
		// Progress is the depth divided by 100, 250 and 500; a depth of 125 reports 1.25, 0.5 and
		// 0.25, and values above 1 are passed on as they are.
		for (int i = 0; i < 3; ++i) {
			reportAchievement(String.format(Locale.US, "AncientBricks_ReachMineDepth_%d", i+1), (float)mineDepth/mineDepths[i]);
		}
	}
	
	public void mineWagonDestroyed()
	{
		// Progress is the number of wagons destroyed in the current mine level divided by 12;
		// levelInst must be a MineLevelInst.
		reportAchievement("AncientBricks_DestroyMineWagonsInOneRun_1", ((MineLevelInst)levelInst).wagonsDestroyed/12.0f);
	}
	
	public void missionCompleted(Mission mission)
	{
		// Types at or beyond mtCount are counted as daily, so the array index stays in range.
		MissionType type = (mission.type.getValue() < MissionType.mtCount.getValue()) ? mission.type : MissionType.mtDaily;
		missionsCompletedInTotal++;
    	missionsCompletedByMissionType[type.getValue()]++;
    	missionsCompletedByObjectiveType[mission.objectiveType.getValue()]++;
    	missionsCompletedByRewardType[mission.reward.type.getValue()]++;
		
		// Example: the 30th completed mission reports 3.0, 1.2, 0.6 and 0.3.
		for (int i = 0; i < 4; ++i) {
			reportAchievement(String.format(Locale.US, "AncientBricks_CompleteMissions_%d", i+1), (float)missionsCompletedInTotal/missionCounts[i]);
		}

		// Types other than daily and weekly send 100. Daily divides timeElapsed by 864 and weekly
		// by 6048, and the result is cast to int for the event.
		float ratioOfTimeElapsedSinceRegistration = 100.0f;
		if(type == MissionType.mtDaily)
			ratioOfTimeElapsedSinceRegistration = mission.timeElapsed()/(3.0f*96.0f*3.0f);
		else if(type == MissionType.mtWeekly)
			ratioOfTimeElapsedSinceRegistration = mission.timeElapsed()/6048.0f;
		GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", String.format(Locale.US, "Mission_Completed"), new Object[] { String.format(Locale.US, "%s_%s_%s", missionTypeNames[type.getValue()], missionObjectiveTypeNames[mission.objectiveType.getValue()], missionRewardTypeNames[mission.reward.type.getValue()]), NSNumber.numberWithInt((int)ratioOfTimeElapsedSinceRegistration) });
	}

	/**
	 * maxAmount counts the enabled purchasable amounts: the first three always, then indices 3, 4
	 * and 5 in turn while goldEarned reaches a fifth of that amount, stopping at the first one it
	 * misses.
	 */
	public void resetGoldDiscountProbabilities()
	{
		int maxAmount = 3;
		for(int i=maxAmount; i<6; ++i)
		{
			if(goldEarned >= purchasableGoldAmounts[i]/5)
				++maxAmount;
			else
				break;
		}
		// Walks the keys in the same order initWithViewController built them, so k points at the
		// right generator slot; amounts that are not enabled get probability 0.
		for (int i = 0, k = 0; i < 6; ++i) {
			for (int j = 0; j < purchasableGoldDiscountVariations[i]; ++j) {
				float probability = 0.0f;
				if(i < maxAmount)
				{
					probability = (goldDiscountProbabilityDistributionType==0) ? 1.0f : purchasableGoldDiscounts[i][0][2]*purchasableGoldDiscounts[i][j+1][2];
				}
				goldDiscountGenerator.setProbability(probability, k++);
			}
		}
	}

	public int appLaunched()
	{
		// Once set, the pending day is returned unchanged until claimLaunchBonus clears it. One
		// day since the last claim continues the 7-day cycle, a longer gap restarts at day 0, and
		// no day elapsed leaves -1. Example: a count of 6 followed by one day gives (6+1)%7 = 0.
		if(launchDay == -1)
		{
			// app restarted check to see if user consecutively launched
			double lifeTimeDaysElapsedSinceLastLaunch = Util.timeDifferenceFromReference(lastLaunchTime, NSDate.timeIntervalSinceReferenceDate()+timeZoneOffset, 86400, 14400);
			if(lifeTimeDaysElapsedSinceLastLaunch > 0)
				launchDay = (lifeTimeDaysElapsedSinceLastLaunch == 1) ? ((consecutiveLaunchCount+1)%7) : 0;
		}
		return launchDay;
	}

	public void claimLaunchBonus()
	{
		double now = NSDate.timeIntervalSinceReferenceDate()+timeZoneOffset;
		// The claim uses the raised count modulo 7, the same day appLaunched showed: a count of 2
		// followed by one day becomes 3 and pays row 3. The first claim turns -1 into 0 in both
		// branches.
		int lifeTimeDaysElapsedSinceLastLaunch = Util.timeDifferenceFromReference(lastLaunchTime, now, 86400, 14400);
		if(lifeTimeDaysElapsedSinceLastLaunch > 0)
		{
			if(lifeTimeDaysElapsedSinceLastLaunch == 1)
				++consecutiveLaunchCount;
			else
				consecutiveLaunchCount = 0;
			lastLaunchTime = now;
			goldEarned(launchRewardAmounts[consecutiveLaunchCount%7][0], CurrencySource.csLaunchBonus);
			keysEarned(launchRewardAmounts[consecutiveLaunchCount%7][1], CurrencySource.csLaunchBonus);
			// Clears the pending day so appLaunched works it out again from the new
			// lastLaunchTime.
			launchDay = -1;
			GAI.sendEventsToDefaultTrackerWithCategory("UI_Event", String.format(Locale.US, "Next_Day_Launch"), new NSDictionary(new Object[] { "Consecutive_Launch_Count", NSNumber.numberWithInt(consecutiveLaunchCount), "Days_Since_Last_Launch", NSNumber.numberWithInt(lifeTimeDaysElapsedSinceLastLaunch)}));
		}
	}
	
	public double giftTimeLeft()
	{
		// -1 while a gift is unlocked; otherwise the seconds until 14400 seconds after the last
		// collection, never below 0.
		return (lastGiftCollect != -1) ? M.MAX(lastGiftCollect+14400.0-NSDate.timeIntervalSinceReferenceDate(), 0.0) : -1;
	}
	
	public void unlockGift()
	{
		lastGiftCollect = -1;
	}
	
	public void collectGift()
	{
		giftsCollectedInTotal++;
		lastGiftCollect = NSDate.timeIntervalSinceReferenceDate();
	}
	
	public int currentMineGoldAmount()
	{
		// Fills in a straight line over 43200 seconds up to the wagon capacity and is then capped.
		// Example: a capacity of 1000 and 21600 seconds since the last collection gives 500.
		return (int)M.floor(M.MIN((NSDate.timeIntervalSinceReferenceDate()-lastMineGoldCollect)/43200.0, 1.0)*upgrades.currentValueOfUpgrade(UpgradeType.utGeneralWagonGoldCapacity));
	}
	
	public double fullMineGoldTimeLeft()
	{
		return M.MAX(lastMineGoldCollect+43200.0-NSDate.timeIntervalSinceReferenceDate(), 0.0);
	}
	
	public void resetMineGold()
	{
		lastMineGoldCollect = NSDate.timeIntervalSinceReferenceDate();		
	}
	
	public void collectMineGold()
	{
		double now = NSDate.timeIntervalSinceReferenceDate();
		
		int currentGoldCapacity = upgrades.currentValueOfUpgrade(UpgradeType.utGeneralWagonGoldCapacity);
		int mineGoldToBeCollected = (int)M.floor(M.MIN((now-lastMineGoldCollect)/43200.0, 1.0)*currentGoldCapacity);
		
		goldEarned(mineGoldToBeCollected, CurrencySource.csMineGold);
		
		// A partial collection moves the start forward only by the time that paid for the
		// collected units, keeping the rest. Example: capacity 1000 gives 43.2 seconds per unit;
		// after 100 seconds, 2 units are paid and the start moves 86.4 seconds, leaving 13.6
		// seconds counted. The lower bound keeps the start no more than one unit period minus 10
		// seconds before now.
		if(mineGoldToBeCollected != currentGoldCapacity)
		{
			lastMineGoldCollect = M.MAX(lastMineGoldCollect+mineGoldToBeCollected*(43200.0/currentGoldCapacity), now-(43200.0/currentGoldCapacity)+10);
		}
		else
		{
			// A full wagon restarts filling from now, dropping any time beyond full.
			lastMineGoldCollect = now;
		}
	}

	/**
	 * Expects the upgrade to be applied already, so the current capacity minus incr is the old
	 * one. Example: 1000 raised by 500 to 1500 while half full after 21600 seconds moves the start
	 * to now minus 14400, and 14400/43200 of 1500 is still 500.
	 */
	public void mineGoldCapacityIncreasedBy(int incr)
	{
		double now = NSDate.timeIntervalSinceReferenceDate();
		int currentGoldCapacity = upgrades.currentValueOfUpgrade(UpgradeType.utGeneralWagonGoldCapacity);
		
		// increase mining start time such that current amount of gold calculated by gold warehouse doesn't reset and increases only at the new rate
		lastMineGoldCollect = now-M.MIN((now-lastMineGoldCollect)/43200.0, 1.0)*(currentGoldCapacity-incr)/currentGoldCapacity*43200;
	}
	
	public int currentGoldAmount()
	{
		return goldEarned-goldSpent;
	}
	
	public void goldEarned(int amount, CurrencySource source)
	{
		// Amounts of 0 or less are ignored, in this method and in the other three ledger methods.
		if(amount>0)
		{	
			goldEarnedBySource[source.getValue()].x += amount;
			goldEarnedBySource[source.getValue()].y++;
			goldEarned += amount;
			upgrades.calculateSummariesAndResetNew(false);
			missionManager.goldEarned(amount);
			// Earned gold can enable larger discount amounts, so the probabilities are recomputed
			// after every earn.
			resetGoldDiscountProbabilities();
			for (int i = 0; i < 3; ++i) {
				reportAchievement(String.format(Locale.US, "AncientBricks_AccumulateGold_%d", i+1), (float)goldEarned/goldAmounts[i]);
			}
			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", String.format(Locale.US, "Gold_Earned"), new Object[] { currencySourceNames[source.getValue()], NSNumber.numberWithInt(amount) });
		}
	}
	
	public void goldSpent(int amount, CurrencyTarget target)
	{
		if(amount>0)
		{
			goldSpentByTarget[target.getValue()].x += amount;
			goldSpentByTarget[target.getValue()].y++;
			goldSpent += amount;
			upgrades.calculateSummariesAndResetNew(false);
			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", String.format(Locale.US, "Gold_Spent"), new Object[] { currencyTargetNames[target.getValue()], NSNumber.numberWithInt(amount) });
		}
	}

	public int currentKeyCount()
	{
		return keysEarned-keysSpent;
	}

	public void keysEarned(int amount, CurrencySource source)
	{
		if(amount>0)
		{
			keysEarnedBySource[source.getValue()].x += amount;
			keysEarnedBySource[source.getValue()].y++;
			keysEarned += amount;
			// Keys feed mission progress like gold, but do not affect upgrade summaries or
			// discount probabilities.
			missionManager.keysEarned(amount);
			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", String.format(Locale.US, "Keys_Earned"), new Object[] { currencySourceNames[source.getValue()], NSNumber.numberWithInt(amount) });
		}
	}

	public void keysSpent(int amount, CurrencyTarget target)
	{
		if(amount>0)
		{
			keysSpentByTarget[target.getValue()].x += amount;
			keysSpentByTarget[target.getValue()].y++;
			keysSpent += amount;
			GAI.sendEventsToDefaultTrackerWithCategory("Game_Event", String.format(Locale.US, "Keys_Spent"), new Object[] { currencyTargetNames[target.getValue()], NSNumber.numberWithInt(amount) });
		}
	}
	
	/**
	 * Returns (amount index, variation number) from a drawn key, or (-1, -1) when the gaps are not
	 * met. The Util.timeDifferenceFromReference count since the last discount must be at least 3,
	 * and the gmCount entry's totalTime minus lastGoldDiscountPlayTime, divided by 3600, must
	 * reach 2.
	 */
	public FixedPoint generateGoldDiscount()
	{
		double now = NSDate.timeIntervalSinceReferenceDate()+timeZoneOffset;
		double playTime = levelStatisticsOfGameMode(GameMode.gmCount, -1, -1).totalTime;
		boolean generate = (Util.timeDifferenceFromReference(lastGoldDiscountLifeTime, now, 86400, 14400) >= 3) && ((int)((playTime-lastGoldDiscountPlayTime)/3600.0f)>=2);
		if(generate)
		{
			// Both gaps restart from this draw, so the next discount again needs the full interval
			// and play time.
			lastGoldDiscountLifeTime = now;
			lastGoldDiscountPlayTime = (int)playTime;
			int discountKey = goldDiscountGenerator.randomEvent();
			return Util.FixedPointMake(discountKey >> 8, discountKey&0xFF);
		}
		return Util.FixedPointMake(-1, -1);
	}
}
