/*
 * Keeps a player's missions. It draws ad-hoc, daily and weekly missions from the static parameter
 * table and scales their targets and rewards by a difficulty taken from the profile's upgrade
 * levels. It then counts progress from game events and pays out rewards. A mission moves from
 * missionsActive to missionsCompleted when its done amount equals its target, and leaves
 * missionsCompleted when activateMissionReward pays it out; gold multipliers then sit in
 * rewardsActive until their duration is used up. init must run before any of the three lists is
 * touched, and saveToData and loadFromData share one fixed field order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mission;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.Core.GameMode;
import com.mitavan.grakk.breckbriekir.game.core.Core.MissionObjectiveType;
import com.mitavan.grakk.breckbriekir.game.core.Core.MissionRewardType;
import com.mitavan.grakk.breckbriekir.game.core.Core.MissionType;
import com.mitavan.grakk.breckbriekir.game.core.Core.UpgradeType;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.F.NSComparisonResult;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;

/**
 * Instances are built with new and then init(), which fills the profile reference and the three
 * lists; until then every method that walks missionsActive, missionsCompleted or rewardsActive
 * would meet null. The class keeps no locking, so all calls are expected from one thread, and
 * event methods must not be called from inside a delegate callback that is itself iterating
 * missionsActive.
 */
public class MissionManager {
	// Number of entries in missions[], see below
	static final int missionCount = 200;
	
	// Table of ad-hoc, daily, and weekly missions
	public static MissionParams[] missions = new MissionParams[] {
		// MissionType					GameMode				isStarter	ObjectiveType							ObjDetail	DetailIncrement	ObjAmount	ObjAmountIncrement	RewardType					RewardAmount	RewardIncrement	Duration	DurationIncrement	Probability
		// ad-hoc missions
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	true,		MissionObjectiveType.motFinishLevelWithoutPowerUps,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	100.0f	),	// 0
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	true,		MissionObjectiveType.motFinishLevelWithNegativePowerUps,		0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				300,	300,	-1,	0,	100.0f	),	// 1
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	false,		MissionObjectiveType.motFinishLevelWithSpeedBall,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				250,	250,	-1,	0,	100.0f	),	// 2
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	true,		MissionObjectiveType.motFinishLevelWithSmallPaddle,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				250,	250,	-1,	0,	100.0f	),	// 3
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	false,		MissionObjectiveType.motFinishLevelWithInversePaddle,			0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				1000,	500,	-1,	0,	40.0f	),	// 4
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	false,		MissionObjectiveType.motFinishLevelWithInversePaddle,			0,	0,	1,	0,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		2,	1,	20.0f	),	// 5
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	false,		MissionObjectiveType.motFinishLevelWithInversePaddle,			0,	0,	1,	0,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		480,	240,20.0f	),	// 6
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmCampaign,	false,		MissionObjectiveType.motFinishLevelWithInversePaddle,			0,	0,	1,	0,	MissionRewardType.mrtKeys,						2,		0,		-1,		0,	20.0f	),	// 7
		
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithSpeedBall,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				250,	375,	-1,	0,	100.0f	),	// 8
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		true,		MissionObjectiveType.motFinishLevelWithSmallPaddle,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				250,	375,	-1,	0,	100.0f	),	// 9
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithSingleBall,				0,	0,	1,	0,	MissionRewardType.mrtGoldAmount,				500,	750,	-1,	0,	40.0f	),	// 10
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithSingleBall,				0,	0,	1,	0,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		2,	1,	20.0f	),	// 11
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithSingleBall,				0,	0,	1,	0,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		480,	240,20.0f	),	// 12
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithSingleBall,				0,	0,	1,	0,	MissionRewardType.mrtKeys,						1,		1,		-1,		0,	20.0f	),	// 13
		
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		true,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			15,	5,	1,	0,	MissionRewardType.mrtGoldAmount,				500,	500,	-1,	0,	15.0f	),	// 14
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			25,	5,	1,	0,	MissionRewardType.mrtGoldAmount,				750,	750,	-1,	0,	10.0f	),	// 15
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		true,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			15,	5,	1,	0,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		2,	1,	12.0f	),	// 16
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			25,	5,	1,	0,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		2,	1,	8.0f	),	// 17
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		true,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			15,	5,	1,	0,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		480,	240,12.0f	),	// 18
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			25,	5,	1,	0,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		480,	240,8.0f	),	// 19
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		true,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			15,	5,	1,	0,	MissionRewardType.mrtKeys,						1,		1,		-1,		0,	12.0f	),	// 20
		new MissionParams(MissionType.mtAdHoc,		GameMode.gmMine,		false,		MissionObjectiveType.motFinishLevelWithFasterGrinder,			25,	5,	1,	0,	MissionRewardType.mrtKeys,						2,		1,		-1,		0,	8.0f	),	// 21
		
		// daily missions
		// Level
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	3,	2,	MissionRewardType.mrtGoldAmount,				300,	150,	-1,	0,	12.0f	),	// 22
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	5,	2,	MissionRewardType.mrtGoldAmount,				500,	200,	-1,	0,	8.0f	),	// 23
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	5,	2,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		1,	1,	12.0f	),	// 24
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	8,	2,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	8.0f	),	// 25
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	5,	2,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		240,	180,12.0f	),	// 26
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	8,	2,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	180,8.0f	),	// 27
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	5,	2,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 28
		// Special Level
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	1,	1,	MissionRewardType.mrtGoldAmount,				150,	150,	-1,	0,	12.0f	),	// 29
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	2,	1,	MissionRewardType.mrtGoldAmount,				300,	150,	-1,	0,	8.0f	),	// 30
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	1,	1,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		1,	1,	12.0f	),	// 31
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	2,	1,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	8.0f	),	// 32
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	1,	1,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		240,	180,12.0f	),	// 33
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	2,	1,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	180,8.0f	),	// 34
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	2,	1,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 35
		// Mine Depth
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	100,100,MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	15.0f	),	// 36
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	150,100,MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	15.0f	),	// 37
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	200,100,MissionRewardType.mrtGoldAmount,				400,	200,	-1,	0,	10.0f	),	// 38
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	150,100,MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		1,	1,	12.0f	),	// 39
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	200,100,MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	8.0f	),	// 40
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	150,100,MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		240,	240,12.0f	),	// 41
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	200,100,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	240,8.0f	),	// 42
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motReachMineDepth,							0,	0,	200,100,MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 43
		// Gold
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	1000,1000,MissionRewardType.mrtGoldAmount,				150,	200,	-1,	0,	15.0f	),	// 44
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	1500,1000,MissionRewardType.mrtGoldAmount,				225,	200,	-1,	0,	15.0f	),	// 45
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	2000,1000,MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	10.0f	),	// 46
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	1500,1000,MissionRewardType.mrtGoldMultiplierLevelBased,2,		0,		2,	1,	12.0f	),	// 47
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	2500,1000,MissionRewardType.mrtGoldMultiplierLevelBased,3,		0,		2,	1,	8.0f	),	// 48
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	1500,1000,MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		480,	240,12.0f	),	// 49
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	2500,1000,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		480,	240,8.0f	),	// 50
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	1500,1000,MissionRewardType.mrtKeys,					1,		0,		-1,		0,	20.0f	),	// 51
		// Save Balls
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motSaveBalls,								0,	0,	15,	5,	MissionRewardType.mrtGoldAmount,				200,	100,	-1,	0,	24.0f	),	// 52
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motSaveBalls,								0,	0,	20,	5,	MissionRewardType.mrtGoldAmount,				300,	100,	-1,	0,	16.0f	),	// 53
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motSaveBalls,								0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 54
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	25,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 55
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motSaveBalls,								0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	180,12.0f	),	// 56
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	25,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	180,8.0f	),	// 57
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		true,		MissionObjectiveType.motSaveBalls,								0,	0,	20,	5,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 58
		// Destroy Mine Wagons
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	5,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		2,	1,	15.0f	),	// 59
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	8,	8,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		2,	1,	15.0f	),	// 60
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	5,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		480,	240,15.0f	),	// 61
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	8,	8,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		480,	240,15.0f	),	// 62
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	5,	5,	MissionRewardType.mrtKeys, 						1,		0,		-1,		0,	12.0f	),	// 63
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	8,	8,	MissionRewardType.mrtKeys, 						2,		0,		-1,		0,	8.0f	),	// 64
		// Streak Length
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	15,	5,	MissionRewardType.mrtGoldAmount,				200,	100,	-1,	0,	24.0f	),	// 65
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	20,	5,	MissionRewardType.mrtGoldAmount,				300,	100,	-1,	0,	16.0f	),	// 66
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 67
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	25,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 68
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	180,12.0f	),	// 69
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	25,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	180,8.0f	),	// 70
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStreakLength,							0,	0,	20,	5,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 71
		// Stop Mine Grinder
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	2,	2,	MissionRewardType.mrtGoldMultiplierLevelBased,	2,		0,		2,	1,	15.0f	),	// 72
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	3,	3,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		2,	1,	15.0f	),	// 73
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	2,	2,	MissionRewardType.mrtGoldMultiplierTimeBased,	2,		0,		480,	240,15.0f	),	// 74
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	3,	3,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		480,	240,15.0f	),	// 75
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	2,	2,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	12.0f	),	// 76
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	3,	3,	MissionRewardType.mrtKeys,						2,		0,		-1,		0,	8.0f	),	// 77
		// Destroy Bricks with Fire
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	80,	80,	MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	24.0f	),	// 78
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	120,80,	MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	16.0f	),	// 79
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	120,80,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 80
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	160,80,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 81
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	120,80,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	240,12.0f	),	// 82
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	160,80,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	240,8.0f	),	// 83
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	120,80,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 84
		// Destroy Bricks with Ice
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	40,	40,	MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	24.0f	),	// 85
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	60,	40,	MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	16.0f	),	// 86
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	60,	40,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 87
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	80,	40,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 88
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	60,	40,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	240,12.0f	),	// 89
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	80,	40,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	240,8.0f	),	// 90
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	60,	40,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 91
		// Destroy Bricks with Lightning
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	40,	40,	MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	24.0f	),	// 92
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	60,	40,	MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	16.0f	),	// 93
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	60,	40,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 94
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	80,	40,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 95
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	60,	40,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	240,12.0f	),	// 96
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	80,	40,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	240,8.0f	),	// 97
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	60,	40,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 98
		// Destroy Bricks with Energy
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	20,	20,	MissionRewardType.mrtGoldAmount,				200,	200,	-1,	0,	24.0f	),	// 99
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	30,	20,	MissionRewardType.mrtGoldAmount,				300,	200,	-1,	0,	16.0f	),	// 100
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	30,	20,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		0,		1,	1,	12.0f	),	// 101
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	40,	20,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		0,		1,	1,	8.0f	),	// 102
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	30,	20,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		0,		240,	240,12.0f	),	// 103
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	40,	20,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		0,		240,	240,8.0f	),	// 104
		new MissionParams(MissionType.mtDaily,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	30,	20,	MissionRewardType.mrtKeys,						1,		0,		-1,		0,	20.0f	),	// 105
		
		// weekly missions
		// Level
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	10,	5,	MissionRewardType.mrtGoldAmount,				1000,	1000,	-1,	0,	15.0f	),	// 106
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	15,	5,	MissionRewardType.mrtGoldAmount,				1500,	1000,	-1,	0,	15.0f	),	// 107
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	20,	5,	MissionRewardType.mrtGoldAmount,				2000,	1000,	-1,	0,	10.0f	),	// 108
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	15,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 109
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 110
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	15,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 111
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	20,	5,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 112
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	15,	5,	MissionRewardType.mrtKeys, 						2,		1,		-1,		0,	12.0f	),	// 113
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishLevels,							0,	0,	20,	5,	MissionRewardType.mrtKeys,		 				3,		1,		-1,		0,	8.0f	),	// 114
		// Special Level
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	6,	3,	MissionRewardType.mrtGoldAmount,				800,	800,	-1,	0,	15.0f	),	// 115
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	9,	3,	MissionRewardType.mrtGoldAmount,				1200,	800,	-1,	0,	15.0f	),	// 116
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	12,	3,	MissionRewardType.mrtGoldAmount,				1600,	800,	-1,	0,	10.0f	),	// 117
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	9,	3,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		2,	1,	12.0f	),	// 118
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	12,	3,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		2,	1,	8.0f	),	// 119
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	9,	3,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		480,	240,12.0f	),	// 120
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	12,	3,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		480,	240,8.0f	),	// 121
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	9,	3,	MissionRewardType.mrtKeys, 						2,		1,		-1,		0,	12.0f	),	// 122
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motFinishSpecialLevels,					0,	0,	12,	3,	MissionRewardType.mrtKeys, 						3,		1,		-1,		0,	8.0f	),	// 123
		// Mine Depth
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	1000,500,MissionRewardType.mrtGoldAmount,				1000,	1000,	-1,	0,	15.0f	),	// 124
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	1500,500,MissionRewardType.mrtGoldAmount,				1500,	1000,	-1,	0,	15.0f	),	// 125
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	2000,500,MissionRewardType.mrtGoldAmount,				2000,	1000,	-1,	0,	10.0f	),	// 126
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	1500,500,MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 127
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	2000,500,MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 128
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	1500,500,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 129
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	2000,500,MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 130
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	1500,500,MissionRewardType.mrtKeys,						2,		1,		-1,		0,	12.0f	),	// 131
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateMineDepth,					0,	0,	2000,500,MissionRewardType.mrtKeys,						3,		1,		-1,		0,	8.0f	),	// 132
		// Gold
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	4000,2000,MissionRewardType.mrtGoldAmount,				600,	600,	-1,	0,	15.0f	),	// 133
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	6000,2000,MissionRewardType.mrtGoldAmount,				900,	600,	-1,	0,	15.0f	),	// 134
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	8000,2000,MissionRewardType.mrtGoldAmount,				1200,	600,	-1,	0,	10.0f	),	// 135
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	6000,2000,MissionRewardType.mrtGoldMultiplierLevelBased,3,		1,		2,	1,	12.0f	),	// 136
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	8000,2000,MissionRewardType.mrtGoldMultiplierLevelBased,4,		1,		2,	1,	8.0f	),	// 137
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	6000,2000,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		480,	240,12.0f	),	// 138
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	8000,2000,MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		480,	240,8.0f	),	// 139
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	6000,2000,MissionRewardType.mrtKeys,					2,		1,		-1,		0,	12.0f	),	// 140
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateGold,							0,	0,	8000,2000,MissionRewardType.mrtKeys,					3,		1,		-1,		0,	8.0f	),	// 141
		// Keys
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateKeys,							0,	0,	6,	3,	MissionRewardType.mrtGoldAmount,				600,	600,	-1,	0,	15.0f	),	// 142
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateKeys,							0,	0,	9,	3,	MissionRewardType.mrtGoldAmount,				900,	600,	-1,	0,	15.0f	),	// 143
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateKeys,							0,	0,	12,	3,	MissionRewardType.mrtGoldAmount,				1200,	600,	-1,	0,	10.0f	),	// 144
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateKeys,							0,	0,	9,	3,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		2,	1,	12.0f	),	// 145
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateKeys,							0,	0,	12,	3,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		2,	1,	8.0f	),	// 146
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateKeys,							0,	0,	9,	3,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		480,	240,12.0f	),	// 147
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateKeys,							0,	0,	12,	3,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		480,	240,8.0f	),	// 148
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		true,		MissionObjectiveType.motAccumulateKeys,							0,	0,	9,	3,	MissionRewardType.mrtKeys, 						1,		1,		-1,		0,	12.0f	),	// 149
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motAccumulateKeys,							0,	0,	12,	3,	MissionRewardType.mrtKeys, 						2,		1,		-1,		0,	8.0f	),	// 150
		// Save Balls
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	45,	15,	MissionRewardType.mrtGoldAmount,				800,	800,	-1,	0,	15.0f	),	// 151
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	60,	15,	MissionRewardType.mrtGoldAmount,				1200,	800,	-1,	0,	15.0f	),	// 152
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	75,	15,	MissionRewardType.mrtGoldAmount,				1600,	800,	-1,	0,	10.0f	),	// 153
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	60,	15,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 154
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	75,	15,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 155
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	60,	15,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 156
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	75,	15,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 157
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	60,	15,	MissionRewardType.mrtKeys,						2,		1,		-1,		0,	12.0f	),	// 158
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motSaveBalls,								0,	0,	75,	15,	MissionRewardType.mrtKeys, 						3,		1,		-1,		0,	8.0f	),	// 159
		// Destroy Mine Wagons
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	25,	25,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	20.0f	),	// 160
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	40,	40,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	20.0f	),	// 161
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	25,	25,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,20.0f	),	// 162
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	40,	40,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,20.0f	),	// 163
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	25,	25,	MissionRewardType.mrtKeys, 						3,		1,		-1,		0,	12.0f	),	// 164
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyMineWagons,						0,	0,	40,	40,	MissionRewardType.mrtKeys, 						4,		1,		-1,		0,	8.0f	),	// 165
		// Stop Mine Grinder
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	10,	10,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	20.0f	),	// 166
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	15,	15,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	20.0f	),	// 167
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	10,	10,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,20.0f	),	// 168
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	15,	15,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,20.0f	),	// 169
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	10,	10,	MissionRewardType.mrtKeys,						3,		1,		-1,		0,	12.0f	),	// 170
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motStopMineGrinder,						0,	0,	15,	15,	MissionRewardType.mrtKeys, 						4,		1,		-1,		0,	8.0f	),	// 171
		// Destroy Bricks with Fire
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	300,200,MissionRewardType.mrtGoldAmount,				900,	900,	-1,	0,	24.0f	),	// 172
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	400,200,MissionRewardType.mrtGoldAmount,				1200,	900,	-1,	0,	16.0f	),	// 173
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	400,200,MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 174
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	500,200,MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 175
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	400,200,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 176
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	500,200,MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 177
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithFire,					0,	0,	400,200,MissionRewardType.mrtKeys,						2,		1,		-1,		0,	20.0f	),	// 178
		// Destroy Bricks with Ice
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	150,100,MissionRewardType.mrtGoldAmount,				900,	900,	-1,	0,	24.0f	),	// 179
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	200,100,MissionRewardType.mrtGoldAmount,				1200,	900,	-1,	0,	16.0f	),	// 180
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	200,100,MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 181
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	250,100,MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 182
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	200,100,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 183
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	250,100,MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 184
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithIce,					0,	0,	200,100,MissionRewardType.mrtKeys,						2,		1,		-1,		0,	20.0f	),	// 185
		// Destroy Bricks with Lightning
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	150,100,MissionRewardType.mrtGoldAmount,				900,	900,	-1,	0,	24.0f	),	// 186
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	200,100,MissionRewardType.mrtGoldAmount,				1200,	900,	-1,	0,	16.0f	),	// 187
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	200,100,MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 188
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	250,100,MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 189
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	200,100,MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 190
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	250,100,MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 191
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithLightning,				0,	0,	200,100,MissionRewardType.mrtKeys,						2,		1,		-1,		0,	20.0f	),	// 192
		// Destroy Bricks with Energy
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	75,	50,	MissionRewardType.mrtGoldAmount,				900,	900,	-1,	0,	24.0f	),	// 193
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	100,50,	MissionRewardType.mrtGoldAmount,				1200,	900,	-1,	0,	16.0f	),	// 194
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	100,50,	MissionRewardType.mrtGoldMultiplierLevelBased,	3,		1,		3,	1,	12.0f	),	// 195
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	125,50,	MissionRewardType.mrtGoldMultiplierLevelBased,	4,		1,		3,	1,	8.0f	),	// 196
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	100,50,	MissionRewardType.mrtGoldMultiplierTimeBased,	3,		1,		720,	240,12.0f	),	// 197
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	125,50,	MissionRewardType.mrtGoldMultiplierTimeBased,	4,		1,		720,	240,8.0f	),	// 198
		new MissionParams(MissionType.mtWeekly,		GameMode.gmCount,		false,		MissionObjectiveType.motDestroyBricksWithEnergy,				0,	0,	100,50,	MissionRewardType.mrtKeys,						2,		1,		-1,		0,	20.0f	),	// 199
	};
	
	// 2-dimensional table of upgrade weights, rows indexed by mission objective type and
	// columns by upgrade type, used to determine the difficulty of a randomly generated mission
	static final int[][] missionDifficultyPointsPerUpgrades = { 
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 0
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 1
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 2
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 3
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 4
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 5
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 6
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 7
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 8
		new int[] {0, 2, 1, 1, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2},	// 9
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 10
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 11
		new int[] {5, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 12
		new int[] {0, 0, 0, 4, 1, 0, 0, 0, 3, 3, 3, 3, 3, 3},	// 13
		new int[] {0, 0, 2, 4, 1, 0, 0, 0, 3, 3, 3, 3, 3, 3},	// 14
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 15
		new int[] {0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2},	// 16
		new int[] {0, 0, 2, 3, 1, 0, 0, 0, 3, 1, 1, 1, 2, 1},	// 17
		new int[] {0, 0, 1, 3, 1, 0, 0, 0, 1, 3, 1, 1, 2, 1},	// 18
		new int[] {0, 0, 0, 3, 1, 0, 0, 0, 1, 1, 3, 1, 2, 1},	// 19
		new int[] {0, 0, 0, 3, 1, 0, 0, 0, 1, 1, 1, 3, 2, 1},	// 20
	};
	
	/**
	 * Set from Profile.sharedProfile() in init; the generation code reads upgrade levels,
	 * completion counters and the time zone offset from it.
	 */
	public Profile profile;
	
	/**
	 * Holds the objective type of the current ad-hoc mission, set by addMission, and is set to
	 * motCount whenever that restriction is cleared by cancelMission, cancelAdHocMissions,
	 * completeMissions or reset. Before any of those run it holds the first enum item, not
	 * motCount.
	 */
	public MissionObjectiveType levelRestriction = MissionObjectiveType.getItem(0);
	/**
	 * Countdown of finished levels before tryToGenerateAdHocMissionForGameMode may offer another
	 * ad-hoc mission; it is decremented by levelFinished for each finished level and refilled with
	 * a random value whenever a mission is offered.
	 */
	public int adHocMissionLevelsLeft;
	/**
	 * Seconds since the NSDate reference date plus profile.timeZoneOffset, stored by
	 * tryToGeneratePeriodicMissions when a new daily period begins; reset sets it to 0.
	 */
	public double lastDailyMissionGeneration;
	/**
	 * How many daily missions tryToGeneratePeriodicMissions may still create in the current
	 * period; refilled to 2 when a new period starts and reduced by each batch it generates.
	 */
	public int dailyMissionsLeft;
	/**
	 * Same time base as the daily value, but compared against 7-day periods.
	 */
	public double lastWeeklyMissionGeneration;
	/**
	 * Weekly counterpart of dailyMissionsLeft, refilled to 1 per new weekly period.
	 */
	public int weeklyMissionsLeft;
	
	/**
	 * Counts missions made by generateDailyMission outside the per-period quota; it only grows,
	 * and updateWithKVStoreMissionManager merges it with the stored copy by keeping the larger
	 * value.
	 */
	public int extraDailyMissionsGenerated;
	/**
	 * Weekly counterpart, grown by generateWeeklyMission and merged the same way.
	 */
	public int extraWeeklyMissionsGenerated;
	
	/**
	 * Missions still in progress; kept ordered by sortActiveMissions after generation, but
	 * addMission puts a new mission at the front without sorting.
	 */
	public NSMutableArray<Mission> missionsActive;
	/**
	 * Finished missions whose reward has not yet been claimed; newest first, and counted against
	 * the daily and weekly caps until activateMissionReward removes them.
	 */
	public NSMutableArray<Mission> missionsCompleted;
	/**
	 * Gold multiplier rewards currently running; levelFinished spends their duration and
	 * removeExhaustedRewards drops those at zero or below.
	 */
	public NSMutableArray<MissionReward> rewardsActive;
	
	/**
	 * Optional listener; every call to it is guarded by a null check, so the manager works without
	 * one.
	 */
	public MissionManagerDelegate delegate;
	
	
	/**
	 * Returns this so construction and setup can be chained; the capacities passed to the lists
	 * are only starting sizes.
	 */
	public MissionManager init() {
		
		this.profile = Profile.sharedProfile();
		this.missionsActive = new NSMutableArray<Mission>(3);
		this.missionsCompleted = new NSMutableArray<Mission>(1);
		this.rewardsActive = new NSMutableArray<MissionReward>(1);
		return this;
	}
	
	// returns 1 or, for a faster grinder mission, a difficulty-based factor for the first level-based active mission; -1 if there is none
	public float anyLevelBasedActiveMissionsForSpecialLevel(boolean isSpecial) {
		// The loop returns on the first active mission whose objective is tied to finishing a
		// level, so when several qualify the order of missionsActive decides which one answers.
		float result = 1;
		for (Mission m : this.missionsActive) {
			// A special-level objective only counts when the caller says the level is special; the
			// other finish-level kinds count for any level.
			if ((m.objectiveType == MissionObjectiveType.motFinishLevels) ||
					(isSpecial && (m.objectiveType == MissionObjectiveType.motFinishSpecialLevels)) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithoutPowerUps) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithNegativePowerUps) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithSpeedBall) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithSmallPaddle) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithInversePaddle) ||
					(m.objectiveType == MissionObjectiveType.motFinishLevelWithSingleBall)) {
				// result is never changed, so every plain finish-level match yields 1.
				return result;
			}
			else if (m.objectiveType == MissionObjectiveType.motFinishLevelWithFasterGrinder) {
				// For example difficulty 2 and detail 25 give (1 + 0.5 × 2) × (1 + 25 / 100) = 2.0
				// × 1.25 = 2.5, while difficulty 0 and detail 15 give 1.15.
				float difficultyFactor = 1.0f + 0.5f*m.objectiveDifficulty;
				return difficultyFactor*(1.0f+m.objectiveDetail/100.0f);
			}
		}
		// Reached when missionsActive is empty or no mission has a level-bound objective.
		return -1;
	}
	
	
	
	/**
	 * Finds the start of the next day on the time base of lastDailyMissionGeneration, shifts it 4
	 * hours, subtracts the local now and stops at zero. For example a last generation at 907200
	 * seconds (day 10) gives a target of 11 × 86400 + 14400 = 964800, so at a local now of 950400
	 * the result is 14400 seconds.
	 */
	public double nextDailyMissionTimeLeft() {
		return M.MAX((M.trunc(this.lastDailyMissionGeneration / 86400.0)+1)*86400.0 + 4*3600.0 - (NSDate.timeIntervalSinceReferenceDate() + this.profile.timeZoneOffset), 0.0);
	}
	
	/**
	 * Same rule with 604800-second periods, so weeks are counted from the reference date itself; a
	 * last generation at 1000000 seconds lies in week 1 and gives a target of 2 × 604800 + 14400 =
	 * 1224000.
	 */
	public double nextWeeklyMissionTimeLeft() {
		return M.MAX((M.trunc(this.lastWeeklyMissionGeneration / 604800.0)+1)*604800.0 + 4*3600.0 - (NSDate.timeIntervalSinceReferenceDate() + this.profile.timeZoneOffset), 0.0);
	}
	
	/**
	 * Predicts how many periodic missions the next refresh would add, for display; unlike the real
	 * generation it counts active missions only.
	 */
	public int numberOfNewPeriodicMissionsTomorrow() {
		int dailyCount = 0, weeklyCount = 0;
		// Reads the list through the profile's manager rather than this, which is the same list
		// only when this instance is the profile's manager.
		for (Mission m : this.profile.missionManager.missionsActive) {
			if (m.type == MissionType.mtDaily) dailyCount += 1;
			else if (m.type == MissionType.mtWeekly) weeklyCount += 1;
		}
		// For example one active daily mission gives 2 - 1 = 1 expected new daily mission, and
		// three or more never give a negative count.
		dailyCount = M.MAX(2 - dailyCount, 0); // max. 2 daily missions
		// The two doubles are compared exactly, so a weekly mission is predicted only when both
		// boundaries fall on the same instant, as they do on the day a week starts because both
		// use the same 4-hour offset.
		if (nextWeeklyMissionTimeLeft() == nextDailyMissionTimeLeft()) {
			// only if the next weekly mission comes at the same time as the next daily mission
			weeklyCount = M.MAX(1 - weeklyCount, 0); // max. 1 weekly mission
		}
		else weeklyCount = 0;
		
		// With one active daily mission and no weekly one on a week boundary this gives 1 + 1 = 2.
		return dailyCount + weeklyCount;
	}
	
	
	
	/**
	 * Two-stage weighted draw: first an objective type with equal weight among the eligible ones,
	 * then one concrete table row of that type by its probability column. The row's base values
	 * are then scaled by a difficulty computed from upgrade levels, plus gameModeDifficulty for
	 * ad-hoc rows.
	 */
	public Mission randomMissionForGameMode(GameMode gameMode, int gameModeDifficulty, MissionType missionType) {
		// filter out impossible and completed missions from probability array
		RandomEventGenerator rand = new RandomEventGenerator(MissionObjectiveType.motCount.getValue());
		// Set when any gold multiplier is already running, pending in an active mission or
		// unclaimed in a completed one; it then keeps multiplier rows out of the second stage so
		// the new mission never offers another one.
		boolean anyMultipliers = false;
		for (MissionReward r : this.rewardsActive) {
			if (r.type == MissionRewardType.mrtGoldMultiplierLevelBased || r.type == MissionRewardType.mrtGoldMultiplierTimeBased) {
				anyMultipliers = true;
				break;
			}
		}
		// A row is eligible when its mission type matches, its game mode is gmCount or the
		// requested mode, and it is a starter row or the player has already completed a mission of
		// that type.
		for (int i = 0; i < MissionManager.missionCount; ++i) {
			if (MissionManager.missions[i].missionType == missionType && 
				(MissionManager.missions[i].gameMode == GameMode.gmCount || MissionManager.missions[i].gameMode == gameMode) &&
				(MissionManager.missions[i].isStarter || (this.profile.missionsCompletedByMissionType[missionType.getValue()] > 0))) {
				
				// Weights are set to 1 rather than added, so an objective type with nine eligible
				// rows is as likely as one with a single row.
				rand.setProbability(1.0f, MissionManager.missions[i].objectiveType.getValue());
			}
		}
		
		// Objectives already held by an active mission are zeroed so the player does not get two
		// missions of the same kind; daily and weekly ones use setProbability, ad-hoc ones
		// overrideProbability.
		for (Mission m : this.missionsActive) {
			if (m.type == MissionType.mtDaily || m.type == MissionType.mtWeekly) {
				rand.setProbability(0, m.objectiveType.getValue());
			}
			else rand.overrideProbability(0, m.objectiveType.getValue());
			
			// A multiplier reward inside a mission not yet finished also blocks further multiplier
			// rows.
			if (m.reward.type == MissionRewardType.mrtGoldMultiplierLevelBased || 
				m.reward.type == MissionRewardType.mrtGoldMultiplierTimeBased)
			{
				anyMultipliers = true;
			}
		}
		// Unclaimed completed missions block their objective type and their multiplier in the same
		// way as active ones.
		for (Mission m : this.missionsCompleted) {
			if (m.type == MissionType.mtDaily || m.type == MissionType.mtWeekly) {
				rand.setProbability(0, m.objectiveType.getValue());
			}
			else rand.overrideProbability(0, m.objectiveType.getValue());
			
			if (m.reward.type == MissionRewardType.mrtGoldMultiplierLevelBased || 
				m.reward.type == MissionRewardType.mrtGoldMultiplierTimeBased)
			{
				anyMultipliers = true;
			}
		}
		
		// random objective type
		if (rand.sumProbability == 0) rand.restoreAllProbabilities();
		
		// If every eligible type was zeroed, the restore above lets the draw still return a type,
		// which may then repeat one the player already holds.
		MissionObjectiveType objectiveType = MissionObjectiveType.getItem(rand.randomEvent());

		// compute current mission difficulty
		int maxPoints = 0;
		int curPoints = 0;
		// Runs over every upgrade index, reading the drawn objective's row of
		// missionDifficultyPointsPerUpgrades, so that table needs a row for each objective value
		// and a column for each upgrade index below utCount.
		for (int i = Core.UpgradeType.utCount.value-1; i >= 0; --i) {
			// Upgrades from utBallTypeFiery upward do not add up: only the largest level times
			// weight among them counts. For example two of them at levels 3 and 1 with weight 2
			// add 6, not 8, to each sum.
			if (i >= UpgradeType.utBallTypeFiery.value) {
				maxPoints = M.MAX(maxPoints, this.profile.upgrades.maxLevelOfUpgrade(UpgradeType.getItem(i)) * MissionManager.missionDifficultyPointsPerUpgrades[objectiveType.getValue()][i]);
				curPoints = M.MAX(curPoints, this.profile.upgrades.currentLevelOfUpgrade(UpgradeType.getItem(i)) * MissionManager.missionDifficultyPointsPerUpgrades[objectiveType.getValue()][i]);
			}
			else {
				// Upgrades below utBallTypeFiery add level times weight, so an upgrade with weight
				// 0 for this objective has no effect on difficulty.
				maxPoints += this.profile.upgrades.maxLevelOfUpgrade(UpgradeType.getItem(i)) * MissionManager.missionDifficultyPointsPerUpgrades[objectiveType.getValue()][i];
				curPoints += this.profile.upgrades.currentLevelOfUpgrade(UpgradeType.getItem(i)) * MissionManager.missionDifficultyPointsPerUpgrades[objectiveType.getValue()][i];
			}
		}		
		// Maps the current share of the maximum onto 0, 1 or 2: curPoints 7 of maxPoints 20 gives
		// 2 × 7 / 20 = 0.7, rounded to 1; a profile with no upgrades gives 0 and a fully upgraded
		// one gives 2.
		int difficulty = (int)M.roundf(2.0f * curPoints / maxPoints);
		
		// random concrete mission for objective type
		RandomEventGenerator rand2 = new RandomEventGenerator(MissionManager.missionCount);
		// Second stage over all table rows, restricted to the drawn objective type; the starter
		// flag is not checked here, so once a type is drawn any of its rows may be chosen.
		for (int i = 0; i < MissionManager.missionCount; ++i) {
			if (MissionManager.missions[i].missionType == missionType && 
				(MissionManager.missions[i].gameMode == GameMode.gmCount || MissionManager.missions[i].gameMode == gameMode) &&
				MissionManager.missions[i].objectiveType == objectiveType &&
				(!anyMultipliers || (MissionManager.missions[i].rewardType != MissionRewardType.mrtGoldMultiplierLevelBased && MissionManager.missions[i].rewardType != MissionRewardType.mrtGoldMultiplierTimeBased))
				)
			{
				// The slot index is the row index, so the drawn event can be used directly to
				// index missions.
				rand2.setProbability(missions[i].probability, i);
			}
		}
				
		// If the multiplier filter removed every row of the drawn type, this draw runs with no
		// weight set.
		int missionParamsIndex = rand2.randomEvent();
		
		// Only ad-hoc rows add the caller's game mode difficulty, so their difficulty can exceed
		// 2; daily and weekly callers pass 0 anyway.
		if (MissionManager.missions[missionParamsIndex].missionType == MissionType.mtAdHoc) {
			difficulty += gameModeDifficulty;
		}
		
		
		
		// Every scaled field is base plus increment times difficulty: for row 26 with difficulty 2
		// the mission asks for 5 + 2 × 2 = 9 levels and grants a multiplier of 2 + 0 × 2 = 2 for
		// 240 + 180 × 2 = 600 duration units.
		return new Mission().initWithGameMode(gameMode, missionType, objectiveType, difficulty,
													  MissionManager.missions[missionParamsIndex].objectiveDetail + MissionManager.missions[missionParamsIndex].objectiveDetailDifficultyIncrement*difficulty,
													  MissionManager.missions[missionParamsIndex].objectiveAmount + MissionManager.missions[missionParamsIndex].objectiveAmountDifficultyIncrement*difficulty,
													  MissionManager.missions[missionParamsIndex].rewardType,
													  MissionManager.missions[missionParamsIndex].rewardAmount + MissionManager.missions[missionParamsIndex].rewardAmountDifficultyIncrement*difficulty,
													  MissionManager.missions[missionParamsIndex].rewardDuration + MissionManager.missions[missionParamsIndex].rewardDurationDifficultyIncrement*difficulty);
	}
	
	
	/**
	 * Orders active missions by mission type value, and within a type by ascending timeLeft(), so
	 * the mission closest to expiring comes first.
	 */
	public void sortActiveMissions() {
		this.missionsActive.sortUsingComparator(new NSComparator<Mission>(){
			@Override
			public NSComparisonResult compare(Mission o1, Mission o2) {
				// Type order follows the MissionType enum values, not the order in which missions
				// were added.
				if (o1.type.getValue() < o2.type.getValue()) return NSComparisonResult.NSOrderedAscending;
				if (o1.type.getValue() > o2.type.getValue()) return NSComparisonResult.NSOrderedDescending;
				// timeLeft() is evaluated on each comparison, so the order is only a snapshot of
				// the moment of sorting.
				if (o1.timeLeft() < o2.timeLeft()) return NSComparisonResult.NSOrderedAscending;
				if (o1.timeLeft() > o2.timeLeft()) return NSComparisonResult.NSOrderedDescending;
				return NSComparisonResult.NSOrderedSame;
			}			
		});
	}
	
	/**
	 * Offers an ad-hoc mission without adding it to missionsActive; the caller must pass an
	 * accepted mission to addMission, which also sets levelRestriction.
	 */
	public Mission tryToGenerateAdHocMissionForGameMode(final GameMode gameMode, final int difficulty) {
		
		// While levels remain in the countdown no mission is offered and the countdown is left
		// untouched.
		if (this.adHocMissionLevelsLeft > 0) return null;
		
		// Refilled even if the offered mission is later declined, so a refusal still costs a full
		// waiting period.
		this.adHocMissionLevelsLeft = (F.arc4random()%9) + 4; // 4...12 levels
		
		// mission difficulty is derived from the upgrades plus the given game mode difficulty
		return randomMissionForGameMode(gameMode, difficulty, MissionType.mtAdHoc);
		
   }
	
	/**
	 * Adds one daily mission outside the period quota, leaving dailyMissionsLeft unchanged and
	 * notifying no delegate.
	 */
	public void generateDailyMission() {
		
		this.missionsActive.addAndReturnObject(randomMissionForGameMode(GameMode.gmCount, 0, MissionType.mtDaily));
		// The counter records how many such extra missions were made so it can be merged with the
		// stored copy.
		this.extraDailyMissionsGenerated += 1;
		sortActiveMissions();
	}
	
	/**
	 * Weekly counterpart of generateDailyMission, also bypassing the quota and the delegate.
	 */
	public void generateWeeklyMission() {
		
		this.missionsActive.addAndReturnObject(randomMissionForGameMode(GameMode.gmCount, 0, MissionType.mtWeekly));
		this.extraWeeklyMissionsGenerated += 1;
		sortActiveMissions();
	}
	
	/**
	 * Tops up daily missions to two and weekly missions to one, limited by the quota left in the
	 * current period. It refills the quota when a new period has begun, and returns true only when
	 * at least one mission was created.
	 */
	public boolean tryToGeneratePeriodicMissions() {
		
		NSMutableArray<Mission> missionsJustGenerated = null;
		int n = 0;
		
		// Periodic missions start only after the player has completed at least one mission of any
		// kind.
		if (this.profile.missionsCompletedInTotal == 0) return false;
		
		// Local time on the same base as the stored generation times; every comparison here and in
		// the time-left methods uses this shift.
		double now = NSDate.timeIntervalSinceReferenceDate() + this.profile.timeZoneOffset;
		
		// A positive result means at least one daily or weekly boundary, each 4 hours into its
		// period, lies between the stored time and now; a stored 0 after reset always yields a new
		// period.
		int daysDaily = Util.timeDifferenceFromReference(this.lastDailyMissionGeneration, now, 24*3600.0, 4*3600.0);		// compute periods between reference date and current/last generation times
		int daysWeekly = Util.timeDifferenceFromReference(this.lastWeeklyMissionGeneration, now, 7*24*3600.0, 4*3600.0);

		int dailyMissionCount = 0, weeklyMissionCount = 0;
		// Counts active periodic missions; ad-hoc missions and the reset starter mission of type
		// mtCount do not count.
		for (Mission m : this.missionsActive) {
			if (m.type == MissionType.mtDaily) dailyMissionCount += 1;
			else if (m.type == MissionType.mtWeekly) weeklyMissionCount += 1;
		}
		// Storing now, not the boundary, means the next boundary is measured from the period that
		// contains this call.
		if (daysDaily > 0) {
			this.lastDailyMissionGeneration = now;
			this.dailyMissionsLeft = 2;
		}
		if (daysWeekly > 0) {
			this.lastWeeklyMissionGeneration = now;
			this.weeklyMissionsLeft = 1;
		}
		
		// Unclaimed completed missions still occupy a slot, so a finished but unclaimed daily
		// mission prevents a replacement.
		for (Mission m : this.missionsCompleted) {
			if (m.type == MissionType.mtDaily) dailyMissionCount += 1;
			else if (m.type == MissionType.mtWeekly) weeklyMissionCount += 1;
		}
		
		// For example, on a new day with one daily mission active and none completed, the count is
		// 1 and the quota is 2, so one mission is made and the quota drops to 1. If the player
		// then finishes and claims it, the next call makes one more and the quota reaches 0 for
		// the rest of the day.
		dailyMissionCount = M.MIN(M.MAX(2 - dailyMissionCount, 0), this.dailyMissionsLeft); // missing daily missions (max. 2), limited by those left for this period
		weeklyMissionCount = M.MIN(M.MAX(1 - weeklyMissionCount, 0), this.weeklyMissionsLeft); // missing weekly missions (max. 1), limited by those left for this period
		
		// Returning early leaves the list unsorted and the delegate uncalled, so nothing changes
		// when no slot is free.
		if (dailyMissionCount + weeklyMissionCount == 0) return false;
		
		// generate missions and return
		missionsJustGenerated = new NSMutableArray<Mission>(dailyMissionCount + weeklyMissionCount);
		// Each mission is added to missionsActive before the next draw, so
		// randomMissionForGameMode zeroes its objective type and two missions of one batch get
		// different types unless every type is already taken.
		for (n = 0; n < dailyMissionCount; ++n) missionsJustGenerated.addObject(this.missionsActive.addAndReturnObject(randomMissionForGameMode(GameMode.gmCount, 0, MissionType.mtDaily)));
		for (n = 0; n < weeklyMissionCount; ++n) missionsJustGenerated.addObject(this.missionsActive.addAndReturnObject(randomMissionForGameMode(GameMode.gmCount, 0, MissionType.mtWeekly)));
		
		sortActiveMissions();
		
		// The quota is reduced only after the missions exist, by exactly the number made in this
		// call.
		this.dailyMissionsLeft -= dailyMissionCount;
		this.weeklyMissionsLeft -= weeklyMissionCount;
		
		// The delegate receives only the missions made in this call, not the whole active list.
		if (this.delegate != null) this.delegate.missionsGenerated(missionsJustGenerated);
		return true;
	}
	
	/**
	 * New missions go to the front without sorting, which affects which mission
	 * anyLevelBasedActiveMissionsForSpecialLevel finds first.
	 */
	public void addMission(final Mission mission) {
		this.missionsActive.insertObject(mission, 0);
		// Only ad-hoc missions restrict the level; periodic missions leave the current restriction
		// as it is.
		if (mission.type == MissionType.mtAdHoc) this.levelRestriction = mission.objectiveType;
	}
	
	/**
	 * Pays out a completed mission and takes it off missionsCompleted, freeing its slot for the
	 * periodic caps. The caller is expected to pass a mission from missionsCompleted; removeObject
	 * is still called for one that is not in the list.
	 */
	public MissionReward activateMissionReward(final Mission mission) {
		
		// Gold and keys go straight to the shared profile; multipliers are stored and spent later
		// by levelFinished.
		switch (mission.reward.type) {
			case mrtGoldAmount:
			{	Profile.sharedProfile().goldEarned(mission.reward.amount, Core.CurrencySource.csMission); } break;
			case mrtGoldMultiplierLevelBased: 
			case mrtGoldMultiplierTimeBased:
			{	this.rewardsActive.addObject(mission.reward); } break;
			case mrtKeys:
			{	Profile.sharedProfile().keysEarned(mission.reward.amount, Core.CurrencySource.csMission); } break;
			default:
				break;
		}
		
		// The mission object is dropped from the list but its reward is returned, so the caller
		// can show what was granted.
		this.missionsCompleted.removeObject(mission);
		return mission.reward;
	}
	
	/**
	 * Removes one mission and tells the delegate with a one-element array; clearing the
	 * restriction only for ad-hoc missions keeps a periodic cancel from lifting a level
	 * restriction.
	 */
	public void cancelMission(final Mission mission) {
		this.missionsActive.removeObject(mission);
		if (mission.type == MissionType.mtAdHoc) this.levelRestriction = MissionObjectiveType.motCount;
		if (this.delegate != null) this.delegate.missionsCancelled(new NSArray<Mission>(mission));
	}
	
	/**
	 * Returns whether anything was removed so the caller can refresh; no delegate method is called
	 * for expired missions.
	 */
	public boolean removeExpiredMissions() {
		int prevCount = this.missionsActive.count();
		this.missionsActive.filterUsingPredicate(new NSPredicate<Mission>(new PredicateFilter<Mission>() {
			@Override
			public boolean check(Mission mission, Object param) {
				// Only a time left of exactly zero counts as expired, so a negative value keeps
				// the mission.
				return mission.timeLeft() != 0;
			}		
		}));
		// Comparing counts works because the filter only removes entries.
		return (this.missionsActive.count() < prevCount);
	}
	
	/**
	 * Drops multipliers whose duration is spent; levelFinished only lowers durations and does not
	 * remove anything itself, so this must be called afterwards.
	 */
	public void removeExhaustedRewards() {
		this.rewardsActive.filterUsingPredicate(new NSPredicate<MissionReward>(new PredicateFilter<MissionReward>(){
			@Override
			public boolean check(MissionReward item, Object param) {
				// Zero or below is spent, since a time-based decrement can overshoot past zero.
				return (item.durationLeft > 0);
			}
		}));
	}
	
	/**
	 * Removes every active ad-hoc mission and clears the level restriction even when none exists,
	 * so it can be called after any level.
	 */
	public void cancelAdHocMissions() {
		NSArray<Mission> missionsJustCancelled = this.missionsActive.filteredArrayUsingPredicate(new NSPredicate<Mission>(new PredicateFilter<Mission>(){
			@Override
			public boolean check(Mission item, Object param) {
				return item.type == MissionType.mtAdHoc;
			}
		}));
		// Cleared before the check so that a restriction set for a mission already completed
		// elsewhere is lifted too.
		this.levelRestriction = MissionObjectiveType.motCount;
		// The delegate hears about cancellations only when at least one mission was removed.
		if (missionsJustCancelled.count() != 0) {
			this.missionsActive.removeObjectsInArray(missionsJustCancelled);
			if (this.delegate != null) {
				this.delegate.missionsCancelled(missionsJustCancelled);
			}
		}
	}
	
	/**
	 * Moves every active mission whose done amount has reached its target to the front of
	 * missionsCompleted and reports each to the profile. It then clears the ad-hoc level
	 * restriction when no level is running, and tells the delegate even when the list is empty.
	 */
	public void completeMissions() {
		NSArray<Mission> missionsJustCompleted = this.missionsActive.filteredArrayUsingPredicate(new NSPredicate<Mission>(new PredicateFilter<Mission>(){
			@Override
			public boolean check(Mission item, Object param) {
				// Completion is tested by exact equality, so a mission counts as finished only if
				// objectiveAmountDone ends exactly at objectiveAmount.
				return item.objectiveAmountDone == item.objectiveAmount;
			}
		}));
		
		// Removal happens on a separate filtered copy, so callers that iterated missionsActive
		// have already left their loop before the list changes.
		this.missionsActive.removeObjectsInArray(missionsJustCompleted);
		for (Mission mission : missionsJustCompleted) {
			// Inserting at index 0 keeps the newest completion first, in the same order the
			// filtered copy returns them.
			this.missionsCompleted.insertObject(mission, 0);
			Profile.sharedProfile().missionCompleted(mission);
		}
		
		// During a running level the restriction is kept, so a completed ad-hoc mission keeps the
		// level's rules until cancelAdHocMissions runs at its end.
		if (this.profile.levelInst == null || this.profile.isLevelInstFinished) {
			NSArray<Mission> temp = missionsJustCompleted.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<Mission>() {
				@Override
				public boolean check(Mission mission, Object param) {
					return mission.type == MissionType.mtAdHoc;
				}
				
			}));
			if (temp.count() > 0) 
				levelRestriction = MissionObjectiveType.motCount;
		}
		// while the level instance isn't over yet, the level restriction stays until cancelAdHocMissions()
		
		if (this.delegate != null) this.delegate.missionsCompleted(missionsJustCompleted);
	}
	
	/**
	 * Called at the end of every level, finished or not: it spends multiplier durations, and for a
	 * finished level it counts progress for finish-level and ball-saving missions. It then always
	 * removes remaining ad-hoc missions, so ad-hoc missions last for a single level.
	 */
	public void levelFinished(final boolean finished) {
		
		// Read from the profile instead of a parameter, so the level instance must still be set
		// when this runs.
		final LevelInst levelInst = Profile.sharedProfile().levelInst;
		
		// Durations are lowered for every kind of reward but nothing is removed here;
		// removeExhaustedRewards does that.
		for (MissionReward reward : this.rewardsActive) {
			switch (reward.type) {
				case mrtGoldMultiplierLevelBased: {
					reward.decrementDurationLeft(1);
				} break;
				case mrtGoldMultiplierTimeBased: {
					// The elapsed time is cut to an int, so a level shorter than one unit spends
					// nothing from a time-based multiplier.
					reward.decrementDurationLeft((int)levelInst.elapsedTime());
				} break;
				default:
					break;
			}
		}
		
		// ad-hoc missions are cancelled by default
		if (finished) {
			
			// The countdown stops at zero, which is the value tryToGenerateAdHocMissionForGameMode
			// needs before it offers a mission.
			if (this.adHocMissionLevelsLeft > 0) this.adHocMissionLevelsLeft--;
			
			boolean anyCompleted = false;
			NSMutableArray<Mission> missionsJustProgressed = new NSMutableArray<Mission>(1);
			// Progress is only counted here; missions are moved out afterwards by
			// completeMissions, so the list is not changed while this loop walks it.
			for (Mission mission : this.missionsActive) {
				switch (mission.objectiveType) {
					case motFinishLevels:
		            case motFinishLevelWithoutPowerUps:
		            case motFinishLevelWithNegativePowerUps:
		            case motFinishLevelWithSpeedBall:
		            case motFinishLevelWithSmallPaddle:
		            case motFinishLevelWithInversePaddle:
		            case motFinishLevelWithSingleBall:
		            case motFinishLevelWithFasterGrinder:
		            {	mission.incrementObjectiveAmountDone(1);
		            	// A mission that has just reached its target is not reported as
		            	// progressed, only as completed.
		            	if (mission.objectiveAmountDone < mission.objectiveAmount) { missionsJustProgressed.addObject(mission); }
		            	else anyCompleted = true;
		            } break;
		            // Special-level missions gain progress only from levels marked special, and
		            // other levels leave them untouched.
		            case motFinishSpecialLevels:
		            {	if (levelInst.isSpecial) {
		            		mission.incrementObjectiveAmountDone(1);
		            		if (mission.objectiveAmountDone < mission.objectiveAmount) { missionsJustProgressed.addObject(mission); }
		            		else anyCompleted = true;
		            	}
		            } break;
		            // Ball-saving missions add the remaining lives of the level, for example 3
		            // lives toward a target of 20; they are never reported as progressed.
		            case motSaveBalls:
		            {	mission.incrementObjectiveAmountDone(levelInst.lives);
		            	anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
		            } break;
		            default:
		            	break;
				}
			}
			// Progress is reported before completions so the delegate sees partial steps first.
			if (this.delegate != null && missionsJustProgressed.count() != 0) this.delegate.missionsProgressed(missionsJustProgressed);
			// completeMissions runs before cancelAdHocMissions below, so an ad-hoc mission
			// finished by this level is moved to missionsCompleted instead of being cancelled.
			if (anyCompleted) {
				completeMissions();
			}
		}
		// Runs whether or not the level was finished, removing every ad-hoc mission still active.
		cancelAdHocMissions();
	}
	
	/**
	 * Handles reaching a depth in a mine level: finish-level ad-hoc missions complete once the
	 * level is finished, and depth missions complete when a single depth reaches their target.
	 */
	public void mineDepthReached(final int depth) {
		
		final LevelInst levelInst = Profile.sharedProfile().levelInst;
		
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			switch (mission.objectiveType) {
				case motFinishLevelWithoutPowerUps:
				case motFinishLevelWithNegativePowerUps:
				case motFinishLevelWithSpeedBall:
				case motFinishLevelWithSmallPaddle:
				case motFinishLevelWithInversePaddle:
				case motFinishLevelWithSingleBall:
				// These ad-hoc objectives have a target of 1 in every table row, so one increment
				// is enough to finish them.
				case motFinishLevelWithFasterGrinder:
				{	if (levelInst.isFinished()) {
						mission.incrementObjectiveAmountDone(1);
						anyCompleted = true;
					}
				} break;
				// Depth missions are threshold tests, not sums: a target of 250 is not met by two
				// depths of 200.
				case motReachMineDepth:
				{	if (depth >= mission.objectiveAmount) {
						mission.incrementObjectiveAmountDone(depth);
						anyCompleted = true;
					}
				} break;
				default:
					break;
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Weekly depth missions add up the depth of each level until the sum lands exactly on the
	 * target.
	 */
	public void mineDepthAccumulated(final int levelDepth) {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motAccumulateMineDepth) {
				mission.incrementObjectiveAmountDone(levelDepth);
				// The flag keeps any earlier true result when later missions in the loop are not
				// yet finished.
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}		
	
	/**
	 * Adds earned gold to every gold-collecting mission; completion uses the same exact-equality
	 * test as completeMissions.
	 */
	public void goldEarned(final int gold) {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motAccumulateGold) {
				mission.incrementObjectiveAmountDone(gold);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Same accumulation rule as goldEarned, applied to keys.
	 */
	public void keysEarned(final int keys) {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motAccumulateKeys) {
				mission.incrementObjectiveAmountDone(keys);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
	
		}
	}
	
	/**
	 * One destroyed wagon adds 1 to every wagon mission, so with a target of 8 the eighth call
	 * completes it.
	 */
	public void mineWagonDestroyed() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motDestroyMineWagons) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Each stop of the grinder adds 1 to every grinder mission, following the same rule as
	 * mineWagonDestroyed.
	 */
	public void mineGrinderStopped() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motStopMineGrinder) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Like depth missions, streak missions are a threshold on a single streak: a streak of 20
	 * meets a target of 20 or less, while two streaks of 10 never do.
	 */
	public void streakLengthAcquired(final int streakLength) {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motStreakLength && streakLength >= mission.objectiveAmount) {
				mission.incrementObjectiveAmountDone(streakLength);
				anyCompleted = true;
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Each call adds 1 to every fire-brick mission, checked by exact equality.
	 */
	public void brickDestroyedWithFire() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motDestroyBricksWithFire) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Same single-step counting for ice-brick missions.
	 */
	public void brickDestroyedWithIce() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motDestroyBricksWithIce) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Same single-step counting for lightning-brick missions.
	 */
	public void brickDestroyedWithLightning() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motDestroyBricksWithLightning) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Same single-step counting for energy-brick missions.
	 */
	public void brickDestroyedWithEnergy() {
		boolean anyCompleted = false;
		for (Mission mission : this.missionsActive) {
			if (mission.objectiveType == MissionObjectiveType.motDestroyBricksWithEnergy) {
				mission.incrementObjectiveAmountDone(1);
				anyCompleted = anyCompleted || (mission.objectiveAmountDone == mission.objectiveAmount);
			}
		}
		if (anyCompleted) {
			completeMissions();
		}
	}
	
	/**
	 * Returns the manager to a fresh-player state with one starter mission; the extra-mission
	 * counters are left as they are, so the larger-value merge with the stored copy still holds.
	 */
	public void reset() {
		
		// A fixed first wait of 10 finished levels before the first ad-hoc mission.
		this.adHocMissionLevelsLeft = 10;
		// A zero generation time makes the next tryToGeneratePeriodicMissions see new periods at
		// once, while the zero quotas only matter until that refill.
		this.lastDailyMissionGeneration = 0;
		this.dailyMissionsLeft = 0;
		this.lastWeeklyMissionGeneration = 0;
		this.weeklyMissionsLeft = 0;
		
		this.missionsActive.removeAllObjects();
		// The starter mission has type mtCount, so it is neither counted as daily or weekly nor
		// removed as ad-hoc; it asks for 3 finished levels and pays 500 gold with duration -1.
		this.missionsActive.addObject(new Mission().initWithGameMode(GameMode.gmCount, MissionType.mtCount, MissionObjectiveType.motFinishLevels, 0, 0, 3, MissionRewardType.mrtGoldAmount, 500, -1));
		this.missionsCompleted.removeAllObjects();
		this.rewardsActive.removeAllObjects();
		
		// Uses motCount as the cleared value, unlike the first-item value the field starts with.
		this.levelRestriction = MissionObjectiveType.motCount;
	}
	
	/**
	 * Merges the two extra-mission counters with a copy loaded from the key-value store. Bit 1 of
	 * the result means this instance took a larger stored value, and bit 2 means this instance
	 * holds a larger value than the store. For example stored daily 5 against local 3 and stored
	 * weekly 1 against local 2 give local daily 5 and a result of 3; equal counters give 0.
	 */
	public int updateWithKVStoreMissionManager(final MissionManager kvStoreMissionManager) {
		
		int updateResult = 0;
		// Keeping the higher value means a counter never goes back when two devices disagree.
		if (kvStoreMissionManager.extraDailyMissionsGenerated > this.extraDailyMissionsGenerated) {		// take highest value
			this.extraDailyMissionsGenerated = kvStoreMissionManager.extraDailyMissionsGenerated;
			updateResult |= 1;
		}
		else if (kvStoreMissionManager.extraDailyMissionsGenerated < this.extraDailyMissionsGenerated) updateResult |= 2;
		
		if (kvStoreMissionManager.extraWeeklyMissionsGenerated > this.extraWeeklyMissionsGenerated) {	// take highest value
			this.extraWeeklyMissionsGenerated = kvStoreMissionManager.extraWeeklyMissionsGenerated;
			updateResult |= 1;
		}
		else if (kvStoreMissionManager.extraWeeklyMissionsGenerated < this.extraWeeklyMissionsGenerated) updateResult |= 2;
		
		// Callers can test the two bits separately, for example to save locally on 1 and write
		// back to the store on 2.
		return updateResult;
	}
	
	/**
	 * Reads state in the same order saveToData writes it, with the same forStore value. With
	 * forStore set, only the two extra counters are read and the profile state and lists stay as
	 * they are.
	 */
	public void loadFromData(final NSData data, final IntRef inOutIndex, final boolean forStore) {
		IntRef limit = new IntRef();
		// This first value bounds every scalar read of the block and pairs with the size prefix
		// saveToData writes through appendBytesWithSizePrefix.
		limit = data.getBytes(limit, inOutIndex, F.sizeof(limit));
		
		// note here the check against forStore only refers to fields which are not in the kvstore itself
		if (!forStore) {
			// The six local fields must be read in this exact order and only when forStore is
			// false, or every later field would be read from the wrong offset.
			D.h("adHocMissionLevelsLeft");
			this.adHocMissionLevelsLeft = data.getBytes(this.adHocMissionLevelsLeft, inOutIndex, F.sizeof(this.adHocMissionLevelsLeft), limit);
			D.h("lastDailyMissionGeneration");
			this.lastDailyMissionGeneration = data.getBytes(this.lastDailyMissionGeneration, inOutIndex, F.sizeof(this.lastDailyMissionGeneration), limit);
			D.h("dailyMissionsLeft");
			this.dailyMissionsLeft = data.getBytes(this.dailyMissionsLeft, inOutIndex, F.sizeof(this.dailyMissionsLeft), limit);
			D.h("lastWeeklyMissionGeneration");
			this.lastWeeklyMissionGeneration = data.getBytes(this.lastWeeklyMissionGeneration, inOutIndex, F.sizeof(this.lastWeeklyMissionGeneration), limit);
			D.h("weeklyMissionsLeft");
			this.weeklyMissionsLeft = data.getBytes(this.weeklyMissionsLeft, inOutIndex, F.sizeof(this.weeklyMissionsLeft), limit);
			
			D.h("levelRestriction");
			// The restriction is stored as its enum value and turned back into a
			// MissionObjectiveType here.
			this.levelRestriction = MissionObjectiveType.getFromData(data, inOutIndex, limit);
		}
		
		// Both counters are read in every mode, because they are the only part shared with the
		// key-value store.
		D.h("extraDailyMissionsGenerated");
		this.extraDailyMissionsGenerated = data.getBytes(this.extraDailyMissionsGenerated, inOutIndex, F.sizeof(this.extraDailyMissionsGenerated), limit);
		D.h("extraWeeklyMissionsGenerated");
		this.extraWeeklyMissionsGenerated = data.getBytes(this.extraWeeklyMissionsGenerated, inOutIndex, F.sizeof(this.extraWeeklyMissionsGenerated), limit);
		
		if (!forStore) {
			// The lists lie after the bounded block and replace the existing list objects, so any
			// outside reference to the old lists no longer sees the loaded missions.
			this.missionsActive = new NSMutableArray<Mission>(data, inOutIndex, new ExtendedRunnable<Mission>() {
				@Override
				public Mission callback(IntRef index) { return new Mission().initFromData(data, index); }
			});
			this.missionsCompleted = new NSMutableArray<Mission>(data, inOutIndex, new ExtendedRunnable<Mission>() {
				@Override
				public Mission callback(IntRef index) { return new Mission().initFromData(data, index); }					
			});
			this.rewardsActive = new NSMutableArray<MissionReward>(data, inOutIndex, new ExtendedRunnable<MissionReward>() {
				@Override
				public MissionReward callback(IntRef index) { return new MissionReward().initFromData(data, index); }					
			});
		}
	}
	
	/**
	 * Writes one size-prefixed block of scalar fields, then the three lists when forStore is
	 * false; the order must stay identical to loadFromData.
	 */
	public void saveToData(final NSMutableData data, final boolean forStore) {
		
		D.h("MissionManager");
		// Everything written inside this callback falls under one size prefix, which loadFromData
		// reads back as the limit.
		data.appendBytesWithSizePrefix(new Callback(){ @Override public void run() { 
			
			// note here the check against forStore only refers to fields which are not in the kvstore itself
			if (!forStore) {
				D.h("adHocMissionLevelsLeft");
				data.appendBytes(MissionManager.this.adHocMissionLevelsLeft, F.sizeof(MissionManager.this.adHocMissionLevelsLeft));
				D.h("lastDailyMissionGeneration");
				data.appendBytes(MissionManager.this.lastDailyMissionGeneration, F.sizeof(MissionManager.this.lastDailyMissionGeneration));
				D.h("dailyMissionsLeft");
				data.appendBytes(MissionManager.this.dailyMissionsLeft, F.sizeof(MissionManager.this.dailyMissionsLeft));
				D.h("lastWeeklyMissionGeneration");
				data.appendBytes(MissionManager.this.lastWeeklyMissionGeneration, F.sizeof(MissionManager.this.lastWeeklyMissionGeneration));
				D.h("weeklyMissionsLeft");
				data.appendBytes(MissionManager.this.weeklyMissionsLeft, F.sizeof(MissionManager.this.weeklyMissionsLeft));
				
				D.h("levelRestriction");				
				// Only the enum value is written, so loading depends on
				// MissionObjectiveType.getFromData reading the same number of bytes.
				data.appendBytes(MissionManager.this.levelRestriction.getValue(), F.sizeof(MissionManager.this.levelRestriction.getValue()));
			}
			
			D.h("extraDailyMissionsGenerated");
			data.appendBytes(MissionManager.this.extraDailyMissionsGenerated, F.sizeof(MissionManager.this.extraDailyMissionsGenerated));
			D.h("extraWeeklyMissionsGenerated");
			data.appendBytes(MissionManager.this.extraWeeklyMissionsGenerated, F.sizeof(MissionManager.this.extraWeeklyMissionsGenerated));
		}});
		
		// Missions and rewards are written only for local saves; the key-value store receives just
		// the two counters.
		if (!forStore) {
			D.h("missionsActive");
			MissionManager.this.missionsActive.saveToData(data, new ExtendedRunnable<Mission>() {
				@Override
				public void callback(Mission mission) { mission.saveToData(data); }
			});
			D.h("missionsCompleted");
			MissionManager.this.missionsCompleted.saveToData(data, new ExtendedRunnable<Mission>() {
				@Override
				public void callback(Mission mission) { mission.saveToData(data); }
			});
			D.h("rewardsActive");
			MissionManager.this.rewardsActive.saveToData(data, new ExtendedRunnable<MissionReward>() {
				@Override
				public void callback(MissionReward r) { r.saveToData(data); }
			});
		}
		
	}
    
}
