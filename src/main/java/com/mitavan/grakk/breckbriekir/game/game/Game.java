/*
 * Top-level controller that the view controller builds once. It becomes the shared instance, loads
 * the profile and menu, and then receives per-frame iterateByDelta and draw calls plus touch and
 * tap callbacks. A two-part GameState (main state, sub state) decides which controls are drawn and
 * hit-tested, which screen is drawn and whether the level iterates; state is replaced only in
 * setState. Starting a level swaps the menu texture and page emitters for the in-game texture, and
 * leaveLevel swaps them back. Store, Game Center and mission events arrive through the delegate
 * interfaces and update gold, shop status or the message queue.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.game.core.BallSelector;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameData;
import com.mitavan.grakk.breckbriekir.game.core.Gift;
import com.mitavan.grakk.breckbriekir.game.core.LevelGroupProgress;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.LevelStatistics;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.core.ProfileDelegate;
import com.mitavan.grakk.breckbriekir.game.core.RectangleActivityIndicatorEmitterUpdater;
import com.mitavan.grakk.breckbriekir.game.core.Upgrades;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionManager;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionManagerDelegate;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionReward;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.core.ui.CircleActivityIndicatorEmitterUpdater;
import com.mitavan.grakk.breckbriekir.interop.GameViewController;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.gchandler.GCHandler;
import com.evvitro.games.lib.gchandler.GCHandlerDelegate;
import com.evvitro.games.lib.gchandler.GKLocalPlayer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.iap.Purchase;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GKAchievement;
import com.evvitro.games.lib.interop.GKAchievementDescription;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UIScrollViewDelegate;
import com.evvitro.games.lib.interop.UITapGestureRecognizer;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.skhandler.SKHandler;
import com.evvitro.games.lib.skhandler.SKHandlerDelegate;
import com.evvitro.games.lib.skhandler.SKProductInfo;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.uiutil.GLScrollView;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

/**
 * The game's hub: owns GameData, the Profile, the menu and the level being played, and routes
 * frames, drawing and touches between them.
 */
public class Game implements ProfileDelegate, MissionManagerDelegate, SKHandlerDelegate, GCHandlerDelegate
{
	/**
	 * Byte values equal the ordinals, so getItem(v) maps a value back by indexing values(); a v
	 * outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public static enum GameMainState {
		gsNone              ((byte) 0),
		gsCampaign          ((byte) 1),
		gsLevel             ((byte) 2);

		private GameMainState(byte newValue) {
			this.value = newValue;
		}

		public final byte value;

		public byte getValue() {
			return value;
		}

		public static GameMainState getItem(int v) {
			return (GameMainState.values()[v]);
		}
	};

	/**
	 * A control whose sub state is gssNone is drawn under every sub state of its main state (see
	 * draw). Any other value puts a panel or screen over the map or the level.
	 */
	public static enum GameSubState {
		gssNone             ((byte) 0),
		gssSettings         ((byte) 1),
		gssPause            ((byte) 2),
		gssLevelFinished    ((byte) 3),
		gssLevelFailed      ((byte) 4),
		gssUpgrades         ((byte) 5),
		gssShop             ((byte) 6),
		gssMissions         ((byte) 7),
		gssTablets          ((byte) 8),
		gssCollection       ((byte) 9),
		gssGift             ((byte) 10),
		gssLaunchBonus      ((byte) 11);

		private GameSubState(byte newValue) {
			this.value = newValue;
		}

		public final byte value;

		public byte getValue() {
			return value;
		}

		public static GameSubState getItem(int v) {
			return (GameSubState.values()[v]);
		}
	};

	/**
	 * activateControl switches on this. Controls that share a name (cnOk, cnQuit, cnClose, the buy
	 * rows) are told apart by the current state or by their index in the matching array.
	 */
	public static enum ControlName {
		cnNone              ((byte) 0),
		cnBack              ((byte) 1),
		cnSettings          ((byte) 2),
		cnSound             ((byte) 3),
		cnMusic             ((byte) 4),
		cnPaddleSpeed       ((byte) 5),
		cnDifficulty        ((byte) 6),
		cnRandom            ((byte) 7),
		cnMine              ((byte) 8),
		cnContinue          ((byte) 9),
		cnRestart           ((byte) 10),
		cnQuit              ((byte) 11),
		cnRevive            ((byte) 12),
		cnOk                ((byte) 13),
		cnUpgrades          ((byte) 14),
		cnShop              ((byte) 15),
		cnGift              ((byte) 16),
		cnMineGold          ((byte) 17),
		cnMissions          ((byte) 18),
		cnCollection        ((byte) 19),
		cnTablets           ((byte) 20),
		cnUpgradeBuy        ((byte) 21),
		cnShopBuy           ((byte) 22),
		cnMissionAction     ((byte) 23),
		cnBallType          ((byte) 24),
		cnPaddleShape       ((byte) 25),
		cnClose             ((byte) 26);

		private ControlName(byte newValue) {
			this.value = newValue;
		}

		public final byte value;

		public byte getValue() {
			return value;
		}

		public static ControlName getItem(int v) {
			return (ControlName.values()[v]);
		}
	};

	/**
	 * Source of one entry in levelGoldMultipliers. On the finished panel, only
	 * lgmCampaignDifficulty entries print their own object as the label; every other type prints
	 * "mission".
	 */
	public static enum LevelGoldMultiplierType {
		lgmCampaignDifficulty   ((byte) 0),
		lgmMission              ((byte) 1),
		lgmGift                 ((byte) 2);

		private LevelGoldMultiplierType(byte newValue) {
			this.value = newValue;
		}

		public final byte value;

		public byte getValue() {
			return value;
		}

		public static LevelGoldMultiplierType getItem(int v) {
			return (LevelGoldMultiplierType.values()[v]);
		}
	};

	/**
	 * Set by the constructor and returned by game(); each new Game replaces it.
	 */
	private static Game sharedGame = null;

	/**
	 * Sound and music are stored as negated flags, so a stored false leaves them on.
	 */
	static final String keySoundOff = "Settings-SoundOff";
	static final String keyMusicOff = "Settings-MusicOff";
	/**
	 * Holds an index into paddleSpeeds. It is read back and written modulo the array length, so a
	 * value past the end wraps around.
	 */
	static final String keyPaddleSpeed = "Settings-PaddleSpeed";
	/**
	 * Paddle speed coefficients in the order the settings button cycles them, starting at the
	 * stored index 0.
	 */
	static final float[] paddleSpeeds = {0.5f, 1.0f, 0.0f};
	/**
	 * Paired with paddleSpeeds by index: 0.5 shows as Normal, 1.0 as Fast and 0.0 as Slow.
	 */
	static final String[] paddleSpeedNames = {"Normal", "Fast", "Slow"};
	/**
	 * Lives for chambers without a group (special ones), for random replays and for the mine.
	 */
	static final int specialLevelBallCount = 1;
	/**
	 * Random replays get this many balls regardless of the group's own ballsLeft.
	 */
	static final int randomLevelBallCount = 3;
	static final int mineBallCount = 1;
	/**
	 * Product ids: the 14-character prefix is what SKHandler cuts off for its analytics label.
	 */
	static final String goldProductPrefix = "gold.purchase.";
	/**
	 * Leaderboards, resolved by STMainActivity.getResourceByName.
	 */
	static final String leaderboardGoldEarned = "leaderboard_gold_earned";
	/**
	 * Reported with bestMineDepth from the all-modes statistics (gmCount, -1, -1).
	 */
	static final String leaderboardMineDepth = "leaderboard_mine_depth";
	/**
	 * Screen colours: highlightColor for titles and affordable or current items, dimColor for
	 * inactive text, and backdropColor for the background stretched behind every screen.
	 */
	static final FloatColor highlightColor = new FloatColor(1.0f, 1.0f, 0.85f, 0.2f);
	static final FloatColor dimColor = new FloatColor(1.0f, 0.6f, 0.6f, 0.6f);
	static final FloatColor backdropColor = new FloatColor(1.0f, 0.35f, 0.35f, 0.45f);
	/**
	 * Scratch matrix shared by draw and drawFrame. Each call overwrites it just before binding, so
	 * its contents are valid only until the next write.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();

	public GameViewController viewController;
	public CGSize viewSize;
	/**
	 * Raises the particle budget from 100 to 300 and is passed on to Profile.
	 */
	public boolean isHighDefinition;
	public GameData gameData;
	public Profile profile;
	public LevelInst levelInst;
	/**
	 * Registered as the shared particle system right after creation, so emitters created later
	 * (page emitters, level emitters) land in it.
	 */
	public ParticleSystem particleSystem;
	/**
	 * Refers to the menu texture's element group on the map (set by loadMenu) and to the in-game
	 * texture's group during a level (set by levelStarted). Icons drawn through it therefore
	 * always come from the texture that is loaded.
	 */
	public FrameGroup menuElementsFrameGroup;
	public GLUtil glUtil;
	/**
	 * Ortho in view points with y growing downward (bottom argument = view height, top = 0); used
	 * for the level and for the map page and background.
	 */
	public GLKMatrix4 projectionMatrix;
	/**
	 * Maps design units (1080 wide) to view points; menus, controls and texts are laid out in
	 * design units.
	 */
	public GLKMatrix4 menuMatrix;
	/**
	 * Design units per view point, 1080 / view width: a 360-point-wide view gives 3. Multiplying a
	 * view point by it gives design units; dividing maps back.
	 */
	public float drawScale;
	/**
	 * Always 1080 wide, and as tall as the view times drawScale: a 360×640 view gives 1080×1920.
	 */
	public CGSize designSize;
	public FloatColor menuTint = new FloatColor(1, 1, 1, 1);
	/**
	 * Used by setGlow when mode is 2; every other mode uses menuTint.
	 */
	public FloatColor panelTint = new FloatColor(1, 0.85f, 0.85f, 0.85f);

	/**
	 * All controls in creation order. controlAtPoint returns the first one that accepts a touch,
	 * so earlier controls win where rectangles overlap.
	 */
	public NSMutableArray<Control> controls = new NSMutableArray<Control>();
	/**
	 * The control the current touch began on. touchesBegan sets it; setState, touchesCancelled and
	 * touchActivated clear it.
	 */
	public Control touchedControl;
	public Control backControl, randomControl, soundControl, musicControl;
	public Control reviveControl;
	public Control[] difficultyControls = new Control[Core.campaignDifficultyCount];
	public Control upgradesControl, giftControl, mineGoldControl, missionsControl, tabletsControl;
	public Control[] upgradeControls, shopControls, missionControls, ballTypeControls, paddleShapeControls;

	public GameState state = new GameState(GameMainState.gsCampaign, GameSubState.gssNone);
	/**
	 * Snapshots written by setState: the state before and after the last switch.
	 */
	public GameState tmpPrevState = new GameState(), nextState = new GameState();
	/**
	 * Name and index in controls of the last activated control.
	 */
	public SpecificControl tmpControl = new SpecificControl();
	/**
	 * Page indices before and after the last showPage.
	 */
	public int nextIndexInState, prevIndexInState;
	/**
	 * 0 while nothing is pending; 1 while the map plays the animation of a chamber just finished,
	 * set when a won campaign level returns to the map.
	 */
	public int campaignLevelFinishedState;

	/**
	 * 0 is the overview page. On it a chamber index is also a page index, because chamberSelected
	 * opens page chamberIndex from there.
	 */
	public int pageIndex;
	/**
	 * Supplies only the scroll offset of the map page. setState hides it whenever a panel, a
	 * screen or a level is up.
	 */
	public GLScrollView scrollView;
	public UITapGestureRecognizer tapGestureRecognizer;
	/**
	 * -1 while no chamber is under the current touch.
	 */
	public int touchedChamberIndex = -1;
	/**
	 * In view points; touchesMoved measures the 20-point scroll threshold from it.
	 */
	public CGPoint touchBeganPosition;
	public boolean touchOnPauseButton;
	/**
	 * Every emitter instance made for campaign pages, so they can all be taken out of the particle
	 * system at once when a level replaces the menu texture.
	 */
	public NSMutableArray<EmitterInst> pageEmitterInsts = new NSMutableArray<EmitterInst>();

	public boolean isMusicOn;
	SoundInst musicInst;
	public int paddleSpeedIndex;

	/**
	 * Floating texts; each one is removed once its iterateByDelta returns true.
	 */
	public NSMutableArray<BonusIndicator> bonusIndicators = new NSMutableArray<BonusIndicator>();
	public NSMutableArray<LevelGoldMultiplier> levelGoldMultipliers = new NSMutableArray<LevelGoldMultiplier>();
	/**
	 * Result of the last banked level, shown on the level finished panel.
	 */
	public int levelGold, levelGoldMultiplier, levelGroupRewardGold;
	/**
	 * levelFirstTime is true only for a win on a chamber whose statistics showed no earlier play.
	 */
	public boolean levelWon, levelFirstTime;

	/**
	 * Completed missions first, then active ones; entry i is paired with missionControls[i].
	 */
	public NSMutableArray<MissionContainer> missionContainers = new NSMutableArray<MissionContainer>();
	/**
	 * FIFO of toast messages. Only the first is drawn, and it is dropped after 2.5 seconds of
	 * frames.
	 */
	public NSMutableArray<Message> messages = new NSMutableArray<Message>();
	public float messageIteration;
	/**
	 * Streak day of the launch bonus to show, or -1.
	 */
	public int launchBonusDay = -1;
	/**
	 * Text of the last collected gift, drawn on the gift screen.
	 */
	public String lastGiftText;
	/**
	 * (amount index, variation) of the one-time discount, or (-1, -1).
	 */
	public FixedPoint goldDiscount = new FixedPoint(-1, -1);
	/**
	 * Stays null until products arrive, and is null again when a retrieval returns none.
	 */
	public NSMutableArray<SKProductInfo> shopProducts;
	/**
	 * Line shown on the shop screen; null shows nothing.
	 */
	public String shopStatus;
	/**
	 * Product being bought and not yet resolved. While it is non-null, checkPendingPurchase
	 * watches the transaction queue each frame.
	 */
	String pendingProductId;
	IAPTransaction pendingTransaction;
	/**
	 * Copy of IAPManager.transactions taken when buying, so an older transaction for the same
	 * product is not mistaken for the new one.
	 */
	NSMutableArray<IAPTransaction> transactionsBeforePurchase = new NSMutableArray<IAPTransaction>();
	/**
	 * Set by purchaseSucceeded; checkPendingPurchase reads it once the matched transaction
	 * finishes.
	 */
	boolean pendingPurchaseSucceeded;

	/**
	 * Returns null until the first Game is constructed.
	 */
	public static Game game()
	{
		return sharedGame;
	}

	/**
	 * The order of steps matters. GameData and Profile exist before loadMenu and createControls
	 * read textures and designSize. The map is shown before a saved level, if any, replaces it.
	 * updateControls runs last so it sees the final state.
	 */
	public Game(GameViewController vc, float aViewScale, boolean anIsHighDefinition)
	{
		sharedGame = this;
		viewController = vc;
		isHighDefinition = anIsHighDefinition;
		// Copied out of the view's bounds, so later view resizes do not change it.
		viewSize = CGSize.CGSizeMake(vc.view.bounds.size.width, vc.view.bounds.size.height);
		glUtil = GLUtil.sharedUtil();
		projectionMatrix = GLKit.GLKMatrix4MakeOrtho(0, viewSize.width, viewSize.height, 0, -1, 1);
		// Example: a 360-point-wide view gives drawScale 3, so design x 540 lands at view x 180.
		drawScale = 1080.0f / viewSize.width;
		designSize = CGSize.CGSizeMake(1080.0f, viewSize.height * drawScale);
		// The same ortho projection followed by a scale of 1 / drawScale, so design coordinates
		// map onto the view: design x 1080 reaches its right edge.
		menuMatrix = GLKit.GLKMatrix4MultiplySelf(GLKit.GLKMatrix4MakeOrtho(0, viewSize.width, viewSize.height, 0, -1, 1), GLKit.GLKMatrix4MakeScale(1.0f / drawScale, 1.0f / drawScale, 1.0f));

		gameData = new GameData().initWithViewController(vc, viewSize);
		profile = new Profile().initWithViewController(vc, viewSize, isHighDefinition);
		// Both delegates are set before loadFromDefaults, so any callback made while loading
		// reaches this Game.
		profile.delegate = this;
		profile.missionManager.delegate = this;
		profile.loadFromDefaults();

		// High definition allows 300 particles and passes 1.0 as the last argument; otherwise 100
		// and 0.666.
		particleSystem = new ParticleSystem().initWithMaxParticleCount(isHighDefinition ? 300 : 100, 0, isHighDefinition ? 1.0f : 0.666f);
		ParticleSystem.setSharedParticleSystem(particleSystem);

		loadMenu();
		createControls();

		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		SoundController.sharedSoundController().setIsSoundOn(!defaults.boolForKey(keySoundOff));
		isMusicOn = !defaults.boolForKey(keyMusicOff);
		AVSoundController.sharedSoundController().setIsMusicOn(isMusicOn);
		// The modulo wraps a stored index past the end: 4 % 3 gives 1.
		paddleSpeedIndex = defaults.integerForKey(keyPaddleSpeed) % paddleSpeeds.length;

		scrollView = new GLScrollView().initWithFrame(new CGRect(0, 0, viewSize.width, viewSize.height));
		scrollView.parentViewController = vc;
		// An empty delegate; the scroll view's offset is read directly by pageOffset.
		scrollView.delegate = new UIScrollViewDelegate() {};
		vc.view.addSubview(scrollView);
		// Quick taps call handleTapGesture by selector, with the recognizer as its argument.
		tapGestureRecognizer = (UITapGestureRecognizer) new UITapGestureRecognizer().initWithTarget(this, new Selector("handleTapGesture", UITapGestureRecognizer.class));
		vc.view.addGestureRecognizer(tapGestureRecognizer);

		GCHandler.sharedHandler().delegate = this;
		GCHandler.sharedHandler().authenticationChanged();
		SKHandler.sharedHandler().delegate = this;
		// Products are requested at startup, so the shop can show prices before it is opened;
		// openScreen asks again.
		SKHandler.sharedHandler().requestProductsData(allGoldProductIds());
		// A store copy (restored by the backup agent) is merged into the local profile.
		if (profile.loadFromKVStore(NSUbiquitousKeyValueStore.defaultStore()))
		{
			// Runs only when the store copy was merged, because the reachable difficulties and
			// chambers derive from profile progress.
			gameData.recalculateDifficultiesAndChambers();
		}
		// A non-negative day makes iterateByDelta open the launch bonus screen once the bare map
		// is showing.
		launchBonusDay = profile.appLaunched();
		profile.missionManager.tryToGeneratePeriodicMissions();
		profile.missionManager.removeExpiredMissions();

		showPage(0, true);
		playMusic("Music-Menu");

		// A level interrupted by the OS comes back paused.
		if (profile.savedLevelInst != null)
		{
			// Same swap as startLevel: the menu texture and page emitters go before the in-game
			// texture for the profile's paddle type, shape and ball is loaded.
			gameData.unloadMenuTexture();
			removePageEmitterInsts();
			gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
			profile.loadSavedLevelInst();
			// Restored, so the level keeps its saved pause and opens on the pause panel.
			levelStarted(true);
		}
		updateControls();
	}

	// M E N U   -------------------------------------------------

	/**
	 * Loads the campaign pages and gives every page its emitter instances and tint.
	 */
	void loadMenu()
	{
		// Every page gets six emitter instances. The two activity indicators get shape updaters (a
		// 190×60 rectangle and a radius-45 circle). Both indicators and the first checkpoint start
		// active; the unlock emitters and the second checkpoint start inactive.
		gameData.loadMenuTexture();
		for (CampaignMenuPage page : gameData.campaignMenuPages)
		{
			page.globalTint = menuTint;
			page.activityIndicatorEmitterInst1 = addPageEmitterInst(Core.menuEmitterGeneralActivityIndicator, true);
			page.activityIndicatorEmitterInst1.delegate = new RectangleActivityIndicatorEmitterUpdater().initWithSize(new FloatSize(190, 60), 2.0f);
			page.activityIndicatorEmitterInst2 = addPageEmitterInst(Core.menuEmitterGeneralActivityIndicator, true);
			page.activityIndicatorEmitterInst2.delegate = new CircleActivityIndicatorEmitterUpdater().initWithRadius(45, 1.5f);
			page.unlockEmitterInst1 = addPageEmitterInst(Core.menuEmitterCampaignChamberUnlock1, false);
			page.unlockEmitterInst2 = addPageEmitterInst(Core.menuEmitterCampaignChamberUnlock2, false);
			page.checkpointEmitterInst1 = addPageEmitterInst(Core.menuEmitterCampaignActiveCheckpoint, true);
			page.checkpointEmitterInst2 = addPageEmitterInst(Core.menuEmitterCampaignActiveCheckpoint, false);
		}
		// Points the shared element group back at the menu texture, undoing what levelStarted set.
		menuElementsFrameGroup = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupMenuElements);
	}

	EmitterInst addPageEmitterInst(int emitterIndex, boolean active)
	{
		// Created at the zero point with the given active flag and recorded in pageEmitterInsts,
		// so removePageEmitterInsts can find it.
		EmitterInst emitterInst = particleSystem.addEmitterInstWithEmitter(gameData.menuTexture.emitters.get(emitterIndex), 0, Util.FloatPointZero(), true, active);
		pageEmitterInsts.addObject(emitterInst);
		return emitterInst;
	}

	void removePageEmitterInsts()
	{
		// Each instance is removed from the particle system before the list is emptied. Otherwise
		// the system would keep iterating emitters of a texture that is unloaded.
		for (EmitterInst emitterInst : pageEmitterInsts)
		{
			particleSystem.removeEmitterInst(emitterInst);
		}
		pageEmitterInsts.removeAllObjects();
	}

	Control addControl(ControlName name, GameMainState mainState, GameSubState subState, float x, float y, float width, float height, int baseFrameIndex, int overlayFrameIndex)
	{
		// The control keeps the state it belongs to; draw and handleTouch compare that state with
		// the current one.
		Control control = new Control().initWithName(name, new GameState(mainState, subState), new CGRect(x, y, width, height), baseFrameIndex, overlayFrameIndex, false);
		controls.addObject(control);
		return control;
	}

	void createControls()
	{
		// Rows at the bottom are placed from h, so they follow the design height of the device.
		float h = designSize.height;
		backControl = addControl(ControlName.cnBack, GameMainState.gsCampaign, GameSubState.gssNone, 90, 90, 140, 140, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconBack);
		addControl(ControlName.cnSettings, GameMainState.gsCampaign, GameSubState.gssNone, 990, 90, 140, 140, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconSettings);
		for (int d = 0; d < Core.campaignDifficultyCount; d++)
		{
			// One row, 240 units apart from x 300: difficulty 0 at 300, 1 at 540, 2 at 780. There
			// is no overlay icon (-1).
			difficultyControls[d] = addControl(ControlName.cnDifficulty, GameMainState.gsCampaign, GameSubState.gssNone, 300 + d * 240, 90, 220, 110, Core.menuFrameMenuElementsButtonMediumNormalInactive, -1);
		}
		randomControl = addControl(ControlName.cnRandom, GameMainState.gsCampaign, GameSubState.gssNone, 990, h - 90, 140, 140, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconRandom);
		addControl(ControlName.cnMine, GameMainState.gsCampaign, GameSubState.gssNone, 90, h - 90, 140, 140, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconMine);

		// The settings panel row sits at mid height, with sound, music and paddle speed at x 340,
		// 540 and 740; its Ok button is 260 units below.
		soundControl = addControl(ControlName.cnSound, GameMainState.gsCampaign, GameSubState.gssSettings, 340, h * 0.5f, 160, 160, Core.menuFrameMenuElementsButtonSmallNormalInactive, Core.menuFrameMenuElementsButtonIconSound);
		musicControl = addControl(ControlName.cnMusic, GameMainState.gsCampaign, GameSubState.gssSettings, 540, h * 0.5f, 160, 160, Core.menuFrameMenuElementsButtonSmallNormalInactive, Core.menuFrameMenuElementsButtonIconMusic);
		addControl(ControlName.cnPaddleSpeed, GameMainState.gsCampaign, GameSubState.gssSettings, 740, h * 0.5f, 160, 160, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconPaddleSpeed);
		addControl(ControlName.cnOk, GameMainState.gsCampaign, GameSubState.gssSettings, 540, h * 0.5f + 260, 160, 160, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconOk);

		// The pause panel row: continue, restart and quit, 220 units apart around the centre.
		addControl(ControlName.cnContinue, GameMainState.gsLevel, GameSubState.gssPause, 320, h * 0.5f, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconContinue);
		addControl(ControlName.cnRestart, GameMainState.gsLevel, GameSubState.gssPause, 540, h * 0.5f, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconRestart);
		addControl(ControlName.cnQuit, GameMainState.gsLevel, GameSubState.gssPause, 760, h * 0.5f, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconCampaign);

		// The failed panel offers revive and quit. Quit shows the cancel icon and goes through the
		// cnQuit branch, which banks the failure first.
		reviveControl = addControl(ControlName.cnRevive, GameMainState.gsLevel, GameSubState.gssLevelFailed, 390, h * 0.5f + 120, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconContinue);
		addControl(ControlName.cnQuit, GameMainState.gsLevel, GameSubState.gssLevelFailed, 690, h * 0.5f + 120, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconCancel);

		addControl(ControlName.cnOk, GameMainState.gsLevel, GameSubState.gssLevelFinished, 540, h * 0.5f + 260, 180, 180, Core.menuFrameMenuElementsButtonSmallNormalActive, Core.menuFrameMenuElementsButtonIconOk);

		// The map's column of screens on the left edge, each screen's back button at its bottom left.
		float w = designSize.width;
		int small = Core.menuFrameMenuElementsButtonSmallNormalActive;
		// The map's left column, starting at a quarter of the height with steps of 170: upgrades,
		// shop, gift, mine gold, missions, collection.
		upgradesControl = addControl(ControlName.cnUpgrades, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f, 140, 140, small, Core.menuFrameMenuElementsButtonIconUpgrades);
		addControl(ControlName.cnShop, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f + 170, 140, 140, small, Core.menuFrameMenuElementsImageShop);
		giftControl = addControl(ControlName.cnGift, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f + 340, 140, 140, small, Core.menuFrameMenuElementsButtonIconGift);
		mineGoldControl = addControl(ControlName.cnMineGold, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f + 510, 140, 140, small, Core.menuFrameMenuElementsImageMineWagon);
		missionsControl = addControl(ControlName.cnMissions, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f + 680, 140, 140, small, Core.menuFrameMenuElementsButtonIconMissions);
		addControl(ControlName.cnCollection, GameMainState.gsCampaign, GameSubState.gssNone, 90, h * 0.25f + 850, 140, 140, small, Core.menuFrameMenuElementsButtonIconCollection);
		GameSubState[] screens = {GameSubState.gssUpgrades, GameSubState.gssShop, GameSubState.gssMissions, GameSubState.gssTablets, GameSubState.gssCollection};
		// Each screen gets its own close button at the same spot; only one matches the current sub
		// state at a time.
		for (GameSubState screen : screens)
		{
			addControl(ControlName.cnClose, GameMainState.gsCampaign, screen, 110, h - 110, 140, 140, small, Core.menuFrameMenuElementsButtonIconBack);
		}
		// The gift and launch bonus screens close through a centred Ok-icon button.
		// activateControl claims the launch bonus before closing.
		addControl(ControlName.cnClose, GameMainState.gsCampaign, GameSubState.gssGift, w * 0.5f, h * 0.7f, 140, 140, small, Core.menuFrameMenuElementsButtonIconOk);
		addControl(ControlName.cnClose, GameMainState.gsCampaign, GameSubState.gssLaunchBonus, w * 0.5f, h * 0.8f, 140, 140, small, Core.menuFrameMenuElementsButtonIconOk);
		// Lives in the collection screen and opens the tablets screen; closing that screen returns
		// to the collection.
		tabletsControl = addControl(ControlName.cnTablets, GameMainState.gsCampaign, GameSubState.gssCollection, w - 110, h - 110, 140, 140, small, -1);
		upgradeControls = new Control[Core.UpgradeType.utCount.value];
		for (int i = 0; i < upgradeControls.length; i++)
		{
			// Indexed by UpgradeType value, so activateControl maps a press back to its type by
			// position. Rows are 110 apart from y 260.
			upgradeControls[i] = addControl(ControlName.cnUpgradeBuy, GameMainState.gsCampaign, GameSubState.gssUpgrades, w - 80, 260 + i * 110, 100, 100, small, Core.menuFrameMenuElementsButtonIconAdd);
		}
		shopControls = new Control[Core.purchasableGoldCount];
		for (int i = 0; i < shopControls.length; i++)
		{
			// One row per purchasable amount, 200 apart from y 320.
			shopControls[i] = addControl(ControlName.cnShopBuy, GameMainState.gsCampaign, GameSubState.gssShop, w - 110, 320 + i * 200, 150, 150, Core.menuFrameMenuElementsButtonMediumNormalActive, -1);
		}
		// Eight fixed slots; rebuildMissionContainers shows only as many as there are missions.
		missionControls = new Control[8];
		for (int i = 0; i < missionControls.length; i++)
		{
			missionControls[i] = addControl(ControlName.cnMissionAction, GameMainState.gsCampaign, GameSubState.gssMissions, w - 90, 300 + i * 170, 120, 120, small, Core.menuFrameMenuElementsButtonIconOk);
		}
		ballTypeControls = new Control[Core.BallType.btCount.value];
		// Indexed by BallType value; slots below btPlain.value stay null, and drawCollection's
		// loop starts at the same value. x moves 130 per type, offset by (bt - 1) from the centre
		// minus 390. Types from btFiery on take consecutive icons starting at
		// menuFrameMenuElementsUpgradeIconBallType; earlier ones have none.
		for (int bt = Core.BallType.btPlain.value; bt < ballTypeControls.length; bt++)
		{
			ballTypeControls[bt] = addControl(ControlName.cnBallType, GameMainState.gsCampaign, GameSubState.gssCollection, w * 0.5f - 390 + (bt - 1) * 130, 420, 120, 120, small, bt >= Core.BallType.btFiery.value ? Core.menuFrameMenuElementsUpgradeIconBallType + bt - Core.BallType.btFiery.value : -1);
		}
		paddleShapeControls = new Control[Core.PaddleShape.psCount.value];
		for (int ps = 0; ps < paddleShapeControls.length; ps++)
		{
			// Shapes 160 apart from the centre minus 80: with w 1080, shape 0 is at 460 and shape
			// 1 at 620.
			paddleShapeControls[ps] = addControl(ControlName.cnPaddleShape, GameMainState.gsCampaign, GameSubState.gssCollection, w * 0.5f - 80 + ps * 160, 760, 140, 140, small, Core.menuFrameMenuElementsPaddleShapeIcon + ps);
		}
	}

	/**
	 * Refreshes what the controls show from the profile, the settings and the map.
	 */
	public void updateControls()
	{
		// Back is shown only on group pages; the overview has nothing to go back to.
		backControl.visible = pageIndex > 0;
		for (int d = 0; d < Core.campaignDifficultyCount; d++)
		{
			difficultyControls[d].enabled = d <= gameData.campaignMaxDifficulty;
			// Frame offset 2 marks the selected difficulty, 1 a reachable one and 0 a locked one.
			// With max 1 and selection 0 this gives 2, 1, 0.
			difficultyControls[d].baseFrameOffset = d == gameData.campaignSelectedDifficulty ? 2 : d <= gameData.campaignMaxDifficulty ? 1 : 0;
		}
		// Before the pages exist, randomControl keeps its last enabled value.
		if (gameData.campaignMenuPages != null)
		{
			randomControl.enabled = gameData.playedNormalChambers.count() != 0 || gameData.anyPlayedSpecialLevels();
		}
		soundControl.baseFrameOffset = SoundController.sharedSoundController().isSoundOn ? 1 : 0;
		musicControl.baseFrameOffset = isMusicOn ? 1 : 0;
		// Revive is offered only while a level exists and Profile allows a revive.
		reviveControl.enabled = levelInst != null && profile.isRevivePossible();
	}

	public CampaignMenuPage currentPage()
	{
		return gameData.campaignMenuPages.get(pageIndex);
	}

	/**
	 * Page height in view points above the view's own height; the scroll range of the page.
	 */
	float maxPageOffset()
	{
		// Example: a page 3000 design units tall, a design height of 1920 and drawScale 3 give
		// (3000 - 1920) / 3 = 360 points. A page shorter than the view gives 0, so it does not
		// scroll.
		return M.MAX((currentPage().size.y - designSize.height) / drawScale, 0);
	}

	/**
	 * Offset passed to CampaignMenuPage.drawWithMatrix: 0 shows the page's bottom, maxPageOffset
	 * its top.
	 */
	public float pageOffset()
	{
		// The scroll view counts its offset down from the top, so subtracting it from the maximum
		// turns content offset maxPageOffset into 0.
		return maxPageOffset() - scrollView.contentOffset.y;
	}

	public void showPage(int aPageIndex, boolean scrollToLowestChamber)
	{
		// Only a page that is being left drops its thumbnails; reshowing the same page skips the
		// unload.
		if (pageIndex != aPageIndex)
		{
			currentPage().unloadLevelThumbnails();
		}
		// Records the page change in prevIndexInState and nextIndexInState.
		prevIndexInState = pageIndex;
		nextIndexInState = aPageIndex;
		pageIndex = aPageIndex;
		currentPage().loadLevelThumbnails();
		// Ends any touch on the page and forgets the touched chamber, so a touch begun on the old
		// page cannot select a chamber on the new one.
		currentPage().endTouch();
		touchedChamberIndex = -1;
		// The content is exactly maxPageOffset taller than the view, which makes the scroll range
		// equal the page's extra height.
		scrollView.setContentSize(new CGSize(viewSize.width, viewSize.height + maxPageOffset()));
		// Starts at the largest content offset, which pageOffset turns into 0, the page's bottom.
		scrollView.setContentOffset(0, maxPageOffset());
		if (scrollToLowestChamber)
		{
			int chamberIndex = currentPage().indexOfLowestChamber();
			if (chamberIndex != -1)
			{
				// The chamber's y is scaled by drawScale before being passed, since
				// scrollToPagePosition takes design units.
				scrollToPagePosition(currentPage().positionOfChamber(chamberIndex).y * drawScale);
			}
		}
		updateControls();
	}

	/**
	 * Centres the view on a page y in design units, within the page's scroll range.
	 */
	public void scrollToPagePosition(float y)
	{
		// (y + design height - page height) / drawScale is the view y of that page point while the
		// page's bottom sits at the view's bottom. Half the view height minus it is the page
		// offset that brings it to mid-view, clamped to 0..maxPageOffset. Example: view 640,
		// drawScale 3, page 3000, y 1500 gives 140, offset 320 - 140 = 180, content offset 360 -
		// 180 = 180.
		float offset = Util.ensureRange(viewSize.height * 0.5f - (y + designSize.height - currentPage().size.y) / drawScale, 0, maxPageOffset());
		scrollView.setContentOffset(0, maxPageOffset() - offset);
	}

	/**
	 * Refuses a difficulty not reached yet.
	 */
	public boolean selectDifficulty(int difficulty)
	{
		// Negative values are refused too, so the difficulty arrays are never indexed out of
		// range.
		if (difficulty < 0 || difficulty > gameData.campaignMaxDifficulty)
		{
			return false;
		}
		gameData.campaignSelectedDifficulty = difficulty;
		// Chamber frames and the played chambers depend on the difficulty, and startRandomLevel
		// draws from the played lists, so both are rebuilt.
		gameData.rebuildChamberFrames();
		gameData.recalculatePlayedChambers();
		updateControls();
		return true;
	}

	public void setState(GameMainState mainState, GameSubState subState)
	{
		// The old and new states are saved in tmpPrevState and nextState.
		tmpPrevState = state.cpy();
		nextState = new GameState(mainState, subState);
		state = nextState.cpy();
		// Releasing the touched control keeps its highlight from staying on. It also leaves
		// touchActivated nothing to activate in the new state.
		if (touchedControl != null)
		{
			touchedControl.endTouch();
			touchedControl = null;
		}
		// The map scrolls only on the bare campaign state.
		scrollView.hidden = mainState != GameMainState.gsCampaign || subState != GameSubState.gssNone;
		updateControls();
	}

	// S E T T I N G S   -------------------------------------------------

	public void setSoundOn(boolean on)
	{
		SoundController.sharedSoundController().setIsSoundOn(on);
		// Written at once with synchronize, so the setting survives the app being killed.
		NSUserDefaults.standardUserDefaults().setBool(!on, keySoundOff);
		NSUserDefaults.standardUserDefaults().synchronize();
		updateControls();
	}

	/**
	 * Music is a background-playback sound of the sound list; AVSoundController plays it in a loop
	 * and keeps it while the same one is asked for again.
	 */
	void playMusic(String key)
	{
		Sound music = gameData.sounds.soundForKey(key);
		// Compared by Sound object, so asking again for the music already playing (for example on
		// a restart) leaves the track running.
		if (musicInst == null || musicInst.sound != music)
		{
			musicInst = music.newInstanceWithPlayType(Sound.SoundPlayType.ptContinuous, 1, 1);
			musicInst.playSound();
		}
	}

	public void setMusicOn(boolean on)
	{
		isMusicOn = on;
		AVSoundController.sharedSoundController().setIsMusicOn(on);
		NSUserDefaults.standardUserDefaults().setBool(!on, keyMusicOff);
		NSUserDefaults.standardUserDefaults().synchronize();
		updateControls();
	}

	public void setPaddleSpeedIndex(int index)
	{
		// The settings button passes index + 1, so this modulo cycles it: 2 + 1 = 3 wraps to 0.
		paddleSpeedIndex = index % paddleSpeeds.length;
		NSUserDefaults.standardUserDefaults().setInteger(paddleSpeedIndex, keyPaddleSpeed);
		NSUserDefaults.standardUserDefaults().synchronize();
	}

	// L E V E L   -------------------------------------------------

	/**
	 * Starts a campaign chamber of the selected difficulty (keys are spent for a special one), a
	 * random replay of a played chamber, or the mine.
	 */
	public void startLevel(Core.GameMode gameMode, int chamberIndex, boolean randomStarted)
	{
		// Only the campaign has difficulties; the mine always starts with 0.
		int difficulty = gameMode == Core.GameMode.gmCampaign ? gameData.campaignSelectedDifficulty : 0;
		int ballCount = mineBallCount;
		if (gameMode == Core.GameMode.gmCampaign)
		{
			// Specialness is looked up on the page that holds the chamber.
			boolean isSpecial = gameData.campaignMenuPages.get(gameData.pageOfChamberIndex(chamberIndex)).isChamberSpecial(chamberIndex);
			LevelGroupProgress progress = profile.levelGroupProgressOfGameModeWithIndex(gameMode, difficulty, chamberIndex);
			// Random replays get 3 balls; otherwise the group's ballsLeft is used, and 1 when the
			// chamber has no group (a special one).
			ballCount = randomStarted ? randomLevelBallCount : progress != null ? progress.ballsLeft : specialLevelBallCount;
			if (isSpecial && !randomStarted)
			{
				// A key is spent only when a special chamber is entered directly; random replays
				// of it are free.
				profile.keysSpent(1, Core.CurrencyTarget.ctCampaignLevel);
			}
		}
		// An ad-hoc mission, when one is generated, is added before the level is built, so the
		// level runs under it.
		Mission mission = profile.missionManager.tryToGenerateAdHocMissionForGameMode(gameMode, difficulty);
		if (mission != null)
		{
			profile.missionManager.addMission(mission);
		}
		// Thumbnails go first, while the page is still valid; then the menu texture and its
		// emitters, and only then the in-game texture is loaded.
		currentPage().unloadLevelThumbnails();
		gameData.unloadMenuTexture();
		removePageEmitterInsts();
		gameData.loadInGameTextureForPaddleType(profile.paddleType, profile.paddleShape, profile.ballType);
		profile.setLevelInstWithGameMode(gameMode, difficulty, chamberIndex, ballCount);
		// If the level could not be built, leaveLevel reloads the menu, so the player ends up on
		// the map rather than in an empty level state.
		if (profile.levelInst == null)
		{
			D.error("Level could not be built: " + gameMode + " " + chamberIndex);
			leaveLevel();
			return;
		}
		// Set before levelStarted; levelEnded reads it to leave group progress alone.
		profile.levelInst.randomStarted = randomStarted;
		levelStarted(false);
	}

	/**
	 * Common to a new, restarted and restored level: the paddle gets its speed and the clock
	 * starts. A restored level keeps the pause it was saved with and opens on the pause panel.
	 */
	void levelStarted(boolean restored)
	{
		// Game keeps its own reference to the profile's level; leaveLevel clears both.
		levelInst = profile.levelInst;
		levelInst.globalTint = menuTint;
		if (!restored)
		{
			// New and restarted levels start their clock. A restored level is left as it was
			// saved, paused.
			levelInst.resumeIterationMain(true);
		}
		// The speed is applied on every start because the setting belongs to Game, not to the
		// saved level.
		levelInst.setPaddleSpeed(paddleSpeeds[paddleSpeedIndex]);
		menuElementsFrameGroup = gameData.inGameTexture.frameGroups.get(Core.mainFrameGroupMenuElements);
		touchOnPauseButton = false;
		TextureController.sharedTextureController().exchangeTextureImages();
		// A restored level opens on the pause panel; a fresh one goes straight to play.
		setState(GameMainState.gsLevel, restored ? GameSubState.gssPause : GameSubState.gssNone);
		playMusic(levelInst.gameMode == Core.GameMode.gmMine ? "Music-Mine" : "Music-Level");
	}

	public void pauseLevel()
	{
		// Acts only on running play, so pausing during a panel or on the map, or pausing twice,
		// does nothing.
		if (state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssNone)
		{
			levelInst.pauseIterationMain(true);
			levelInst.pauseSoundsOfPlayType(Sound.SoundPlayType.ptAll, false);
			setState(GameMainState.gsLevel, GameSubState.gssPause);
		}
	}

	public void resumeLevel()
	{
		// Acts only from the pause panel; timers and every sound play type resume together.
		if (state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssPause)
		{
			levelInst.resumeIterationMain(true);
			levelInst.resumeSoundsOfPlayType(Sound.SoundPlayType.ptAll);
			setState(GameMainState.gsLevel, GameSubState.gssNone);
		}
	}

	public void restartLevel()
	{
		// The level and profile reset first, then levelStarted resumes the clock and reapplies the
		// paddle speed.
		levelInst.restart();
		profile.levelRestarted();
		levelStarted(false);
	}

	/**
	 * Pays the revive in gold; refused when Profile does not allow it.
	 */
	public boolean reviveLevel()
	{
		if (levelInst == null || !profile.isRevivePossible())
		{
			return false;
		}
		// The cost is taken before reviveCount and revivesBoughtForGold are increased.
		profile.goldSpent(profile.costOfRevive(), Core.CurrencyTarget.ctLevelRevive);
		levelInst.reviveCount++;
		profile.revivesBoughtForGold++;
		levelInst.revive();
		// Closes the failed panel; the level iterates again.
		setState(GameMainState.gsLevel, GameSubState.gssNone);
		return true;
	}

	/**
	 * The gold multipliers of the level just played: the campaign difficulty, the active mission
	 * rewards and a label for each active gift.
	 */
	void collectLevelGoldMultipliers()
	{
		levelGoldMultipliers.removeAllObjects();
		// The difficulty multiplier applies only to campaign levels.
		if (levelInst.gameMode == Core.GameMode.gmCampaign)
		{
			levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(LevelGoldMultiplierType.lgmCampaignDifficulty, levelInst));
		}
		for (MissionReward reward : profile.missionManager.rewardsActive)
		{
			// Only gold-multiplier rewards with duration left count, whether they are level-based
			// or time-based.
			if ((reward.type == Core.MissionRewardType.mrtGoldMultiplierLevelBased || reward.type == Core.MissionRewardType.mrtGoldMultiplierTimeBased) && reward.durationLeft > 0)
			{
				levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(LevelGoldMultiplierType.lgmMission, reward));
			}
		}
		// Every active gift adds an entry.
		for (Gift gift : profile.giftManager.giftsActive)
		{
			levelGoldMultipliers.addObject(new LevelGoldMultiplier().initWithType(LevelGoldMultiplierType.lgmGift, gift));
		}
		levelGoldMultiplier = 1;
		for (LevelGoldMultiplier multiplier : levelGoldMultipliers)
		{
			// Values of 0 or less are skipped, so they neither zero nor flip the product. Entries
			// 2, 3 and 0 give 2 × 3 = 6.
			if (multiplier.value > 0)
			{
				levelGoldMultiplier *= multiplier.value;
			}
		}
	}

	/**
	 * Banks the result of the level while it is still the profile's level: statistics, group
	 * progress, missions, gifts, gold, key, tablet, and saves.
	 */
	public void levelEnded(boolean won)
	{
		Core.GameMode gameMode = levelInst.gameMode;
		Core.CurrencySource source = gameMode == Core.GameMode.gmMine ? Core.CurrencySource.csMineLevel : Core.CurrencySource.csCampaignLevel;
		levelWon = won;
		// Multipliers are collected before the mission and gift managers consume durations and
		// remove exhausted rewards below, so a reward used up by this very level still counts.
		collectLevelGoldMultipliers();
		levelInst.finish();
		profile.levelFinished(won);

		LevelStatistics statistics = profile.levelStatisticsOfGameMode(gameMode, levelInst.difficulty, levelInst.levelIndex);
		// Read before statistics.levelFinished updates the record, so it reflects the plays before
		// this one.
		levelFirstTime = won && statistics.timesPlayed == 0;
		statistics.levelFinished(won, levelGoldMultiplier);
		// (-1, -1) is the total for the mode, and gmCount the total over all modes; every level
		// adds to both.
		profile.levelStatisticsOfGameMode(gameMode, -1, -1).levelFinished(won, levelGoldMultiplier);
		profile.levelStatisticsOfGameMode(Core.GameMode.gmCount, -1, -1).levelFinished(won, levelGoldMultiplier);

		levelGroupRewardGold = 0;
		// Random replays and non-campaign modes have no group progress to advance.
		LevelGroupProgress progress = gameMode == Core.GameMode.gmCampaign && !levelInst.randomStarted ? profile.levelGroupProgressOfGameModeWithIndex(gameMode, levelInst.difficulty, levelInst.levelIndex) : null;
		if (progress != null)
		{
			// Reward gold is paid only when this level completes the group. With 5 levels and
			// levelIndex 4, a win that moves it to 5 pays; replaying a complete group pays
			// nothing.
			boolean wasComplete = progress.levelIndex == progress.levelCount;
			progress.levelFinished(won);
			if (!wasComplete && progress.levelIndex == progress.levelCount)
			{
				levelGroupRewardGold = progress.rewardGoldAmount;
			}
		}

		profile.missionManager.levelFinished(won);
		profile.missionManager.removeExhaustedRewards();
		profile.giftManager.levelFinished(won);
		profile.giftManager.removeExhaustedGifts();

		// Example: 40 gold earned with a multiplier of 6 banks 240. The group reward below is not
		// multiplied.
		levelGold = levelInst.goldEarned * levelGoldMultiplier;
		profile.goldEarned(levelGold, source);
		profile.goldEarned(levelGroupRewardGold, source);
		// The gold banked rises over the result panel.
		bonusIndicators.addObject(new BonusIndicator().initAt(Util.FloatPointMakePool(540, designSize.height * 0.5f - 160), String.format(Locale.US, "+%d\u007f", levelGold + levelGroupRewardGold), 0.5f));
		// Keys and tablets count only for a won level.
		if (won && levelInst.keyPickedUp)
		{
			profile.keysEarned(1, source);
		}
		if (won && levelInst.tabletPickedUp)
		{
			profile.upgrades.acquireRandomTablet();
		}
		profile.saveToKVStoreAsWell(true);
	}

	/**
	 * Drops the level and returns to the map, where a chamber won for the first time plays its
	 * finish and unlock animations.
	 */
	public void leaveLevel()
	{
		// Captured before the level is dropped; gmCount and -1 stand for "no level".
		Core.GameMode gameMode = levelInst != null ? levelInst.gameMode : Core.GameMode.gmCount;
		int chamberIndex = levelInst != null ? levelInst.levelIndex : -1;
		// Only a level that was banked and won plays the chamber-finished animation.
		boolean finished = levelInst != null && profile.isLevelInstFinished && levelWon;
		// A level quit before banking has no result.
		if (levelInst != null && !profile.isLevelInstFinished)
		{
			// A quit level counts neither way, but its ad-hoc mission ends with it.
			profile.missionManager.cancelAdHocMissions();
		}
		LevelInst oldLevelInst = profile.levelInst;
		// gmCount with -1 indices clears the profile's level.
		profile.setLevelInstWithGameMode(Core.GameMode.gmCount, -1, -1, 0);
		if (oldLevelInst != null)
		{
			// The old level is released only after the profile no longer refers to it.
			oldLevelInst.dealloc();
		}
		levelInst = null;
		// The in-game texture is unloaded before loadMenu reloads the menu texture and creates
		// fresh page emitters.
		gameData.unloadInGameTexture();
		loadMenu();
		TextureController.sharedTextureController().exchangeTextureImages();
		setState(GameMainState.gsCampaign, GameSubState.gssNone);
		playMusic("Music-Menu");
		// After a campaign chamber, the map opens on that chamber's page.
		if (gameMode == Core.GameMode.gmCampaign && chamberIndex >= 0)
		{
			showPage(gameData.pageOfChamberIndex(chamberIndex), false);
			if (finished)
			{
				FloatRef position = new FloatRef(0);
				// chamberFinished fills position with the page y to scroll to.
				currentPage().chamberFinished(chamberIndex, levelFirstTime, position);
				scrollToPagePosition(position.value);
				// Reset to 0 by iterateByDelta once no page animates.
				campaignLevelFinishedState = 1;
			}
			else
			{
				// The chamber's page y is scaled by drawScale, as scrollToPagePosition takes
				// design units.
				scrollToPagePosition(currentPage().positionOfChamber(chamberIndex).y * drawScale);
			}
		}
		else
		{
			// After the mine or a failed start, the current page is kept if it still exists;
			// otherwise the overview is shown.
			showPage(pageIndex < gameData.campaignMenuPages.count() ? pageIndex : 0, false);
		}
		profile.saveToKVStoreAsWell(false);
		// Leaderboards get the new gold and depth totals after every level.
		reportScores();
	}

	/**
	 * Handles the end of the level: a failure first offers a revive, anything else is banked at
	 * once. The level's own result tells a failure (the mine reports every end as 1), and
	 * isFinished whether it was won (in the mine: the goal depth reached).
	 */
	public void levelResultReached()
	{
		// A negative result keeps the level alive on the failed panel, so a revive can resume it;
		// nothing is banked yet.
		if (levelInst.levelResult() < 0)
		{
			// Only continuous sounds are paused here, unlike pauseLevel, which pauses all play
			// types.
			levelInst.pauseSoundsOfPlayType(Sound.SoundPlayType.ptContinuous, false);
			setState(GameMainState.gsLevel, GameSubState.gssLevelFailed);
		}
		else
		{
			// A finished result is banked at once, and the finished panel shows what levelEnded
			// recorded.
			levelEnded(levelInst.isFinished());
			setState(GameMainState.gsLevel, GameSubState.gssLevelFinished);
		}
	}

	// C O N T R O L S   -------------------------------------------------

	void activateControl(Control control)
	{
		// The name and index of the activated control are recorded in tmpControl.
		tmpControl = new SpecificControl(control.name, controls.indexOfObject(control));
		switch (control.name)
		{
			case cnBack:
				navigateBack();
				break;
			case cnSettings:
				setState(GameMainState.gsCampaign, GameSubState.gssSettings);
				break;
			case cnDifficulty:
				// The control's index in difficultyControls is the difficulty.
				selectDifficulty(indexOfControl(difficultyControls, control));
				break;
			case cnRandom:
				startRandomLevel();
				break;
			case cnMine:
				startLevel(Core.GameMode.gmMine, 0, false);
				break;
			case cnSound:
				setSoundOn(!SoundController.sharedSoundController().isSoundOn);
				break;
			case cnMusic:
				setMusicOn(!isMusicOn);
				break;
			case cnPaddleSpeed:
				setPaddleSpeedIndex(paddleSpeedIndex + 1);
				break;
			case cnOk:
				// In a level, Ok belongs to the finished panel, whose result is already banked, so
				// the level is simply left. On the map it closes the settings panel.
				if (state.mainState == GameMainState.gsLevel)
				{
					leaveLevel();
				}
				else
				{
					setState(GameMainState.gsCampaign, GameSubState.gssNone);
				}
				break;
			case cnContinue:
				resumeLevel();
				break;
			case cnRestart:
				restartLevel();
				break;
			case cnQuit:
				// A failure is banked only when quitting from the failed panel, since
				// levelResultReached skipped levelEnded for it. Quitting from pause banks nothing,
				// and leaveLevel cancels the ad-hoc missions.
				if (state.subState == GameSubState.gssLevelFailed)
				{
					levelEnded(levelInst.isFinished());
				}
				leaveLevel();
				break;
			case cnRevive:
				reviveLevel();
				break;
			case cnUpgrades:
				openScreen(GameSubState.gssUpgrades);
				break;
			case cnShop:
				openScreen(GameSubState.gssShop);
				break;
			case cnMissions:
				openScreen(GameSubState.gssMissions);
				break;
			case cnCollection:
				openScreen(GameSubState.gssCollection);
				break;
			case cnTablets:
				openScreen(GameSubState.gssTablets);
				break;
			case cnClose:
				// The launch bonus is claimed only through its close button; closeScreen then sets
				// launchBonusDay to -1 so the screen does not reopen.
				if (state.subState == GameSubState.gssLaunchBonus)
				{
					claimLaunchBonus();
				}
				closeScreen();
				break;
			case cnGift:
				collectGift();
				break;
			case cnMineGold:
				collectMineGold();
				break;
			case cnUpgradeBuy:
				// Each buy-row index is mapped back through the array to the upgrade type, amount,
				// mission, ball type or paddle shape it stands for.
				buyUpgrade(Core.UpgradeType.getItem(indexOfControl(upgradeControls, control)));
				break;
			case cnShopBuy:
				buyGold(indexOfControl(shopControls, control));
				break;
			case cnMissionAction:
				missionAction(indexOfControl(missionControls, control));
				break;
			case cnBallType:
				chooseBallType(Core.BallType.getItem(indexOfControl(ballTypeControls, control)));
				break;
			case cnPaddleShape:
				choosePaddleShape(Core.PaddleShape.getItem(indexOfControl(paddleShapeControls, control)));
				break;
			default:
				break;
		}
	}

	/**
	 * Replays a random played chamber of the selected difficulty; special ones only once every
	 * normal chamber is finished.
	 */
	public void startRandomLevel()
	{
		// A special chamber is chosen when there are played specials and either no normal chamber
		// has been played, or all normal ones are finished and a random bit is 0. Otherwise a
		// played normal chamber is chosen.
		boolean special = gameData.anyPlayedSpecialLevels() && (gameData.playedNormalChambers.count() == 0 || (gameData.areAllNormalLevelsFinished() && F.arc4random() % 2 == 0));
		// Nothing starts when no chamber of either kind has been played.
		if (special || gameData.playedNormalChambers.count() != 0)
		{
			startLevel(Core.GameMode.gmCampaign, special ? gameData.randomPlayedSpecialLevel() : gameData.randomPlayedNormalLevel(), true);
		}
	}

	/**
	 * A tap on a chamber: on the overview it opens the group's page, on a group page it starts
	 * the level.
	 */
	public void chamberSelected(int chamberIndex)
	{
		// Overview chambers lead to pages, and the map scrolls to that page's lowest chamber.
		if (pageIndex == 0)
		{
			showPage(chamberIndex, true);
		}
		else
		{
			startLevel(Core.GameMode.gmCampaign, chamberIndex, false);
		}
	}

	public void setGlow(int touched, float alpha, int mode)
	{
		// Mode 2 uses panelTint, any other mode menuTint; a non-zero touched value multiplies the
		// tint by the glow colour.
		FloatColor tint = mode == 2 ? panelTint : menuTint;
		glUtil.bindFloatColor(touched != 0 ? Util.FloatColorMulPool(Core.glowColor, tint, Util.ColorMixType.cmKeep) : tint, alpha);
	}

	// F R A M E   -------------------------------------------------

	public void iterateByDelta(float delta)
	{
		// Particles iterate every frame, on the map, in a level and under panels.
		particleSystem.iterateByDelta(delta);
		if (state.mainState == GameMainState.gsCampaign && gameData.campaignMenuPages != null)
		{
			// On a group page the overview page animates too. Only when neither page reports
			// animation is campaignLevelFinishedState cleared.
			boolean animating = currentPage().iterateByDelta(delta);
			if (pageIndex > 0)
			{
				animating |= gameData.campaignMenuPages.get(0).iterateByDelta(delta);
			}
			if (!animating)
			{
				campaignLevelFinishedState = 0;
			}
		}
		else if (state.mainState == GameMainState.gsLevel && levelInst != null && state.subState == GameSubState.gssNone)
		{
			// The level iterates only without a panel, so pause and result panels freeze it. A
			// non-zero return means a result was reached.
			if (levelInst.iterateByDelta(delta) != 0)
			{
				levelResultReached();
			}
		}
		// Iterates backwards so removing an indicator does not skip the next one.
		for (int i = bonusIndicators.count() - 1; i >= 0; i--)
		{
			if (bonusIndicators.get(i).iterateByDelta(delta))
			{
				bonusIndicators.removeObjectAtIndex(i);
			}
		}
		// The launch bonus waits for the bare map, so it never covers a level or another screen.
		if (launchBonusDay >= 0 && state.mainState == GameMainState.gsCampaign && state.subState == GameSubState.gssNone)
		{
			setState(GameMainState.gsCampaign, GameSubState.gssLaunchBonus);
		}
		// The gift button is enabled only when the gift timer reads exactly 0.
		giftControl.enabled = profile.giftTimeLeft() == 0;
		for (MissionContainer container : missionContainers)
		{
			container.iterateByDelta(delta);
		}
		// Time accumulates only while a message is queued; each one stays 2.5 seconds, then the
		// next starts from 0.
		if (messages.count() != 0 && (messageIteration += delta) >= 2.5f)
		{
			messageIteration = 0;
			messages.removeObjectAtIndex(0);
		}
		// Purchases are resolved by polling the transaction queue every frame.
		checkPendingPurchase();
		gameData.sounds.playSounds();
		TextureController.sharedTextureController().exchangeTextureImages();
	}

	public void draw()
	{
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		glUtil.bindFloatColor(menuTint);
		// A level draws itself with the view projection. Otherwise the first background frame is
		// stretched to the view and the current page is drawn at the scroll offset.
		if (state.mainState == GameMainState.gsLevel && levelInst != null)
		{
			levelInst.drawWithMatrix(projectionMatrix);
		}
		else if (gameData.menuTexture != null)
		{
			Frame background = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupBackgrounds).frames.get(0);
			// The background is scaled separately on each axis to fill the view: a 540-wide frame
			// on a 360-wide view scales by 0.667.
			glUtil.bind2DMatrix(GLKit.GLKMatrix4Multiply(bindM, projectionMatrix, GLKit.GLKMatrix4MakeScale(viewSize.width / background.rect.size.width, viewSize.height / background.rect.size.height, 1)));
			background.draw();
			currentPage().drawWithMatrix(projectionMatrix, pageOffset());
		}
		// The texture program is bound again, because level or page drawing may have left another
		// bound.
		glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
		for (Control control : controls)
		{
			// A control is drawn when its main state matches (or is gsNone) and its sub state
			// matches (or is gssNone).
			if ((control.state.mainState == state.mainState || control.state.mainState == GameMainState.gsNone) && (control.state.subState == state.subState || control.state.subState == GameSubState.gssNone))
			{
				control.drawWithMatrix(menuMatrix);
			}
		}
		// Screens draw last, so their backdrop covers the map and texts; drawScreens draws the
		// screen's own controls again on top.
		drawTexts();
		for (BonusIndicator bonusIndicator : bonusIndicators)
		{
			bonusIndicator.drawWithMatrix(menuMatrix, menuTint);
		}
		drawScreens();
	}

	void drawText(String text, float x, float y, float scale, Util.HorzAlignment alignment, FloatColor color)
	{
		// Binds the colour before drawing; text is centred vertically on y, in design units.
		glUtil.bindFloatColor(color);
		gameData.baseFont.drawText(text, Util.FloatPointMakePool(x, y), scale, alignment, Util.VertAlignment.vaCenter, 0.0f, menuMatrix);
	}

	void drawTexts()
	{
		// Without a font there is no text at all.
		if (gameData.baseFont == null)
		{
			return;
		}
		float h = designSize.height;
		if (state.mainState == GameMainState.gsCampaign)
		{
			// The gold and key counts show on the map and on every panel over it.
			drawText(String.format(Locale.US, "%d\u007f   %d keys", profile.currentGoldAmount(), profile.currentKeyCount()), 540, 210, 0.8f, Util.HorzAlignment.haCenter, menuTint);
			for (int d = 0; d < Core.campaignDifficultyCount; d++)
			{
				drawText(Core.campaignDifficultyNames[d], difficultyControls[d].drawPosition.x, difficultyControls[d].drawPosition.y, 0.6f, Util.HorzAlignment.haCenter, menuTint);
			}
			if (state.subState == GameSubState.gssSettings)
			{
				drawText("Settings", 540, h * 0.5f - 220, 1.0f, Util.HorzAlignment.haCenter, menuTint);
				drawText(SoundController.sharedSoundController().isSoundOn ? "Sound on" : "Sound off", 340, h * 0.5f + 120, 0.6f, Util.HorzAlignment.haCenter, menuTint);
				drawText(isMusicOn ? "Music on" : "Music off", 540, h * 0.5f + 120, 0.6f, Util.HorzAlignment.haCenter, menuTint);
				drawText("Paddle " + paddleSpeedNames[paddleSpeedIndex], 740, h * 0.5f + 120, 0.6f, Util.HorzAlignment.haCenter, menuTint);
			}
		}
		else if (state.subState == GameSubState.gssPause)
		{
			drawText("Paused", 540, h * 0.5f - 220, 1.0f, Util.HorzAlignment.haCenter, menuTint);
		}
		else if (state.subState == GameSubState.gssLevelFailed && levelInst != null)
		{
			// A failed mine run reports isFinished, so the failed panel reads "Depth reached"
			// instead of "Level failed".
			drawText(levelInst.isFinished() ? "Depth reached" : "Level failed", 540, h * 0.5f - 220, 1.0f, Util.HorzAlignment.haCenter, menuTint);
			drawText(profile.isRevivePossible() ? String.format(Locale.US, "Revive for %d\u007f", profile.costOfRevive()) : "Not enough gold to revive", 540, h * 0.5f - 80, 0.7f, Util.HorzAlignment.haCenter, menuTint);
		}
		else if (state.subState == GameSubState.gssLevelFinished && levelInst != null)
		{
			drawText(levelWon ? "Level finished" : "Level over", 540, h * 0.5f - 300, 1.0f, Util.HorzAlignment.haCenter, menuTint);
			// Shows the banked arithmetic, e.g. 40 x 6 = 240, each multiplier on its own line
			// below.
			drawText(String.format(Locale.US, "%d\u007f x %d = %d\u007f", levelInst.goldEarned, levelGoldMultiplier, levelGold), 540, h * 0.5f - 160, 0.8f, Util.HorzAlignment.haCenter, menuTint);
			float y = h * 0.5f - 60;
			for (LevelGoldMultiplier multiplier : levelGoldMultipliers)
			{
				if (multiplier.value > 0)
				{
					// Lines are 60 units apart, and only multipliers with a positive value are
					// listed, matching collectLevelGoldMultipliers.
					drawText(String.format(Locale.US, "x%d %s", multiplier.value, multiplier.type == LevelGoldMultiplierType.lgmCampaignDifficulty ? multiplier.object : "mission"), 540, y, 0.6f, Util.HorzAlignment.haCenter, menuTint);
					y += 60;
				}
			}
			if (levelGroupRewardGold > 0)
			{
				drawText(String.format(Locale.US, "Group finished: +%d\u007f", levelGroupRewardGold), 540, y, 0.6f, Util.HorzAlignment.haCenter, menuTint);
				y += 60;
			}
			if (levelWon && levelInst.keyPickedUp)
			{
				drawText("Key found", 540, y, 0.6f, Util.HorzAlignment.haCenter, menuTint);
				y += 60;
			}
			if (levelWon && levelInst.tabletPickedUp)
			{
				drawText("Tablet found", 540, y, 0.6f, Util.HorzAlignment.haCenter, menuTint);
			}
		}
	}

	// T O U C H E S   -------------------------------------------------

	CGPoint designPoint(CGPoint point)
	{
		// Example: with drawScale 3, view point (100, 200) becomes design (300, 600).
		return new CGPoint(point.x * drawScale, point.y * drawScale);
	}

	/**
	 * The HUD pause button, drawn by LevelInst 48 level units in from the bottom right corner.
	 */
	boolean isOnPauseButton(CGPoint point)
	{
		// Measured in level units: the touch is scaled by the level's drawScale and must fall
		// within 60 units of the button centre on both axes, a 120-unit square.
		float x = levelInst.viewSize.width - 48, y = levelInst.viewSize.height - 48;
		return M.fabsf(point.x * levelInst.drawScale - x) < 60 && M.fabsf(point.y * levelInst.drawScale - y) < 60;
	}

	Control controlAtPoint(CGPoint point)
	{
		// Controls compare design units. handleTouch is given the current state, so controls of
		// other states decline the touch.
		CGPoint design = designPoint(point);
		for (Control control : controls)
		{
			if (control.handleTouch(design, state))
			{
				return control;
			}
		}
		return null;
	}

	public void touchesBegan(NSSet<UITouch> touches, UIEvent event)
	{
		// Only one touch is followed; any of the set stands for all.
		CGPoint point = touches.anyObject().locationInView(viewController.view);
		touchBeganPosition = point;
		touchedControl = controlAtPoint(point);
		touchOnPauseButton = false;
		if (touchedControl != null)
		{
			return;
		}
		if (state.mainState == GameMainState.gsCampaign && state.subState == GameSubState.gssNone && gameData.campaignMenuPages != null)
		{
			// The touch is shifted into page coordinates: the scroll offset and the page's extra
			// height over the view, in points, are subtracted from y.
			touchedChamberIndex = currentPage().handleTouch(new CGPoint(point.x, point.y - pageOffset() - (designSize.height - currentPage().size.y) / drawScale));
		}
		else if (state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssNone && levelInst != null)
		{
			// A touch on the pause button is kept from the level, so it does not move the paddle.
			touchOnPauseButton = isOnPauseButton(point);
			if (!touchOnPauseButton)
			{
				levelInst.touchBegan(point);
			}
		}
	}

	public void touchesMoved(NSSet<UITouch> touches, UIEvent event)
	{
		CGPoint point = touches.anyObject().locationInView(viewController.view);
		if (touchedControl != null)
		{
			// The control keeps receiving the touch, so it can show whether the finger is still
			// inside.
			touchedControl.handleTouch(designPoint(point), state);
		}
		else if (touchedChamberIndex != -1 && M.hypot(point.x - touchBeganPosition.x, point.y - touchBeganPosition.y) >= 20)
		{
			// The map is being scrolled, not tapped.
			currentPage().endTouch();
			touchedChamberIndex = -1;
		}
		else if (state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssNone && levelInst != null && !touchOnPauseButton)
		{
			levelInst.touchMoved(point);
		}
	}

	public void touchesEnded(NSSet<UITouch> touches, UIEvent event)
	{
		CGPoint point = touches.anyObject().locationInView(viewController.view);
		// The level receives the end only for touches it received the start of.
		if (state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssNone && levelInst != null && touchedControl == null && !touchOnPauseButton)
		{
			levelInst.touchEnded(point);
		}
		// Controls, chambers and the pause button are activated on release.
		touchActivated(point);
	}

	/**
	 * Only clears what the touch highlighted; a quick tap has already been handled by
	 * handleTapGesture.
	 */
	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event)
	{
		if (touchedControl != null)
		{
			touchedControl.endTouch();
			touchedControl = null;
		}
		// The page highlight is cleared only if a chamber was touched and pages exist.
		if (touchedChamberIndex != -1 && gameData.campaignMenuPages != null)
		{
			currentPage().endTouch();
		}
		touchedChamberIndex = -1;
		touchOnPauseButton = false;
	}

	/**
	 * A quick tap arrives here before its touch is cancelled.
	 */
	public void handleTapGesture(UITapGestureRecognizer recognizer)
	{
		CGPoint point = recognizer.locationInView(viewController.view);
		// The level gets the tap only when no control, chamber or pause button took the touch,
		// during running play.
		if (touchedControl == null && touchedChamberIndex == -1 && !touchOnPauseButton && state.mainState == GameMainState.gsLevel && state.subState == GameSubState.gssNone && levelInst != null)
		{
			levelInst.handleTap(point);
		}
		// touchesEnded may call touchActivated for the same touch; whichever runs first clears the
		// tracking, so the second call finds nothing.
		touchActivated(point);
	}

	/**
	 * Activates the control or chamber under the touch where it began and still is.
	 */
	void touchActivated(CGPoint point)
	{
		if (touchedControl != null)
		{
			// Tracking is cleared before activation, so a second touchActivated call for the same
			// touch does nothing.
			Control control = touchedControl;
			touchedControl = null;
			// The release point must still be inside the control; dragging off cancels the press.
			boolean inside = control.handleTouch(designPoint(point), state);
			control.endTouch();
			if (inside)
			{
				activateControl(control);
			}
		}
		else if (touchedChamberIndex != -1)
		{
			int chamberIndex = touchedChamberIndex;
			// A chamber that survived the 20-point scroll check is selected on release.
			touchedChamberIndex = -1;
			currentPage().endTouch();
			chamberSelected(chamberIndex);
		}
		else if (touchOnPauseButton)
		{
			touchOnPauseButton = false;
			// Pauses only if the release point is still on the button.
			if (levelInst != null && isOnPauseButton(point))
			{
				pauseLevel();
			}
		}
	}

	// S Y S T E M   -------------------------------------------------

	public void navigateBack()
	{
		// Back closes an open screen first. In a level it pauses, resumes or leaves the finished
		// panel. On the map it closes a panel such as settings, and on a group page it returns to
		// the overview. The failed panel ignores it, so the revive choice must be made.
		if (isScreenState())
		{
			closeScreen();
		}
		else if (state.mainState == GameMainState.gsLevel)
		{
			switch (state.subState)
			{
				case gssNone: pauseLevel(); break;
				case gssPause: resumeLevel(); break;
				case gssLevelFinished: leaveLevel(); break;
				default: break;
			}
		}
		else if (state.subState != GameSubState.gssNone)
		{
			setState(GameMainState.gsCampaign, GameSubState.gssNone);
		}
		else if (pageIndex > 0)
		{
			showPage(0, false);
		}
	}

	/**
	 * The level pauses and the profile, with the level in progress, is saved.
	 */
	public void pauseByOS(boolean byApplication)
	{
		// pauseLevel acts only on running play, so calling this on the map or twice is harmless.
		pauseIfInGame();
		if (!profile.paused)
		{
			profile.pause();
		}
	}

	public void resumeByOS(boolean byApplication)
	{
		// The level stays paused; the player resumes it from the pause panel.
		if (profile.paused)
		{
			profile.resume();
		}
		// A new day may have started while the app was away.
		launchBonusDay = profile.appLaunched();
	}

	public void pauseIfInGame()
	{
		pauseLevel();
	}

	// S C R E E N S   -------------------------------------------------

	/**
	 * The screens opened over the map, settings aside.
	 */
	boolean isScreenState()
	{
		switch (state.subState)
		{
			case gssUpgrades: case gssShop: case gssMissions: case gssTablets: case gssCollection: case gssGift: case gssLaunchBonus:
				// The sub states count as screens only over the campaign; in a level they cannot
				// occur.
				return state.mainState == GameMainState.gsCampaign;
			default:
				return false;
		}
	}

	void openScreen(GameSubState screen)
	{
		// The state switches first, so the screen is already current while its data is prepared.
		setState(GameMainState.gsCampaign, screen);
		switch (screen)
		{
			case gssUpgrades:
				profile.upgrades.calculateSummariesAndResetNew(true);
				break;
			case gssShop:
				gameData.loadShopTexture();
				// A null status clears the message left from an earlier visit when payments are
				// possible.
				shopStatus = SKHandler.sharedHandler().canMakePayments() ? null : "Purchases are not available";
				// A discount is drawn once and kept until a discounted product is bought.
				if (goldDiscount.x == -1)
				{
					goldDiscount = profile.generateGoldDiscount();
				}
				// Products are requested again on every visit, so prices and availability are
				// current.
				SKHandler.sharedHandler().requestProductsData(allGoldProductIds());
				break;
			case gssMissions:
				profile.missionManager.tryToGeneratePeriodicMissions();
				profile.missionManager.removeExpiredMissions();
				// The missions list is refreshed after periodic missions are added and expired
				// ones removed.
				rebuildMissionContainers();
				break;
			case gssTablets:
				gameData.loadTabletTexture();
				break;
			default:
				break;
		}
	}

	/**
	 * The tablets go back to the collection, any other screen to the map.
	 */
	void closeScreen()
	{
		// Each texture loaded by openScreen is unloaded on leaving the screen that loaded it.
		if (state.subState == GameSubState.gssShop)
		{
			gameData.unloadShopTexture();
		}
		else if (state.subState == GameSubState.gssTablets)
		{
			gameData.unloadTabletTexture();
		}
		else if (state.subState == GameSubState.gssLaunchBonus)
		{
			launchBonusDay = -1;
		}
		// The tablets screen returns to the collection; every other screen returns to the bare
		// map.
		setState(GameMainState.gsCampaign, state.subState == GameSubState.gssTablets ? GameSubState.gssCollection : GameSubState.gssNone);
	}

	static int indexOfControl(Control[] controls, Control control)
	{
		// Matched by identity; -1 when the control is not in the array.
		for (int i = 0; i < controls.length; i++)
		{
			if (controls[i] == control)
			{
				return i;
			}
		}
		return -1;
	}

	void showMessage(int iconIndex, String text)
	{
		// Every message is logged; it is queued for display only once a font exists.
		D.i("Game: %s", text);
		if (gameData.baseFont != null)
		{
			messages.addObject(new Message().initWithIconIndex(iconIndex, text));
		}
	}

	// U P G R A D E S   -------------------------------------------------

	static String upgradeName(Core.UpgradeType type)
	{
		// utGeneralPaddleCollectableMagnet gives "Paddle Collectable Magnet".
		String name = type.name().replaceFirst("^ut(General)?", "");
		// A second example: utBallTypeFiery becomes "Ball Type Fiery".
		return name.replaceAll("([a-z])([A-Z])", "$1 $2");
	}

	/**
	 * Refused at the highest level or without enough gold.
	 */
	public boolean buyUpgrade(Core.UpgradeType type)
	{
		Upgrades upgrades = profile.upgrades;
		int cost = upgrades.nextCostOfUpgrade(type);
		// At the highest level the purchase is refused with a message, before gold is checked.
		if (upgrades.currentLevelOfUpgrade(type) >= upgrades.maxLevelOfUpgrade(type))
		{
			showMessage(Core.menuFrameMenuElementsButtonIconUpgrades, String.format(Locale.US, "%s is at its highest level", upgradeName(type)));
			return false;
		}
		if (profile.currentGoldAmount() < cost)
		{
			showMessage(Core.menuFrameMenuElementsButtonIconUpgrades, String.format(Locale.US, "Not enough gold: %d needed", cost));
			return false;
		}
		// The capacity is recorded before the upgrade, so a wagon capacity upgrade can raise the
		// stored mine gold capacity by the difference.
		int capacity = upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralWagonGoldCapacity);
		profile.goldSpent(cost, Core.CurrencyTarget.ctUpgrade);
		upgrades.incrementLevelOfUpgrade(type);
		wagonCapacityMayHaveChanged(capacity);
		showMessage(Core.menuFrameMenuElementsButtonIconUpgrades, String.format(Locale.US, "%s: level %d", upgradeName(type), upgrades.currentLevelOfUpgrade(type)));
		profile.saveToKVStoreAsWell(true);
		return true;
	}

	void wagonCapacityMayHaveChanged(int oldCapacity)
	{
		// Example: capacity going from 100 to 150 adds 50; an unchanged or lower value does
		// nothing.
		int incr = profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralWagonGoldCapacity) - oldCapacity;
		if (incr > 0)
		{
			profile.mineGoldCapacityIncreasedBy(incr);
		}
	}

	// S H O P   -------------------------------------------------

	/**
	 * Variation 0 is the amount's own product; the others are the discounted ones.
	 */
	static String goldProductId(int amountIndex, int variation)
	{
		// The id is the prefix plus the amount, or for a discount also ".discount" plus
		// purchasableGoldDiscounts[amountIndex][variation][1]. An amount A with tag D gives
		// "gold.purchase.A.discountD".
		return variation == 0 ? String.format(Locale.US, "%s%d", goldProductPrefix, Core.purchasableGoldAmounts[amountIndex])
				: String.format(Locale.US, "%s%d.discount%d", goldProductPrefix, Core.purchasableGoldAmounts[amountIndex], Core.purchasableGoldDiscounts[amountIndex][variation][1]);
	}

	static NSSet<String> allGoldProductIds()
	{
		NSSet<String> ids = new NSSet<String>();
		for (int i = 0; i < Core.purchasableGoldCount; i++)
		{
			// The bound is inclusive: an amount with V discount variations yields V + 1 ids,
			// counting the plain one.
			for (int j = 0; j <= Core.purchasableGoldDiscountVariations[i]; j++)
			{
				ids.add(goldProductId(i, j));
			}
		}
		return ids;
	}

	int shopVariation(int amountIndex)
	{
		// Only the amount chosen for the discount uses a discounted variation.
		return goldDiscount.x == amountIndex ? goldDiscount.y : 0;
	}

	public void buyGold(int amountIndex)
	{
		String productId = goldProductId(amountIndex, shopVariation(amountIndex));
		// The purchase is refused when billing is unavailable or the product's info has not
		// arrived.
		if (!SKHandler.sharedHandler().canMakePayments() || SKHandler.sharedHandler().productForKey(productId) == null)
		{
			shopStatus = "Purchases are not available";
			return;
		}
		shopStatus = "Purchasing...";
		pendingProductId = productId;
		pendingTransaction = null;
		pendingPurchaseSucceeded = false;
		// The snapshot is taken before purchaseProduct, so any transaction not in it belongs to
		// this purchase.
		transactionsBeforePurchase.removeAllObjects();
		for (int i = 0; i < IAPManager.transactions.size(); i++)
		{
			transactionsBeforePurchase.addObject(IAPManager.transactions.get(i));
		}
		SKHandler.sharedHandler().purchaseProduct(productId);
	}

	/**
	 * SKHandler tells only a success; a purchase transaction that finishes without one
	 * ended unpaid.
	 */
	void checkPendingPurchase()
	{
		if (pendingProductId == null)
		{
			return;
		}
		// By index: the UI thread appends to the queue.
		for (int i = 0; pendingTransaction == null && i < IAPManager.transactions.size(); i++)
		{
			IAPTransaction transaction = IAPManager.transactions.get(i);
			// A transaction matches by its name and by not being in the snapshot.
			if (transaction.name.equals("Purchase Item " + pendingProductId) && !transactionsBeforePurchase.containsObject(transaction))
			{
				pendingTransaction = transaction;
			}
		}
		// The result is read only when the transaction finishes. Without a success reported by
		// purchaseSucceeded by then, the purchase counts as not completed.
		if (pendingTransaction != null && pendingTransaction.finished)
		{
			if (!pendingPurchaseSucceeded)
			{
				shopStatus = "The purchase was not completed";
				showMessage(Core.menuFrameMenuElementsImageShop, shopStatus);
			}
			// Cleared either way, which stops polling until the next purchase.
			pendingProductId = null;
			pendingTransaction = null;
		}
	}

	public void productsRetrieved(NSMutableArray<SKProductInfo> products)
	{
		shopProducts = products;
		// A null list means the store could not be reached; drawShop then shows the connection
		// image.
		if (products == null)
		{
			shopStatus = "No connection to the store";
		}
		D.i("Game: the shop lists %d products", products != null ? products.count() : 0);
	}

	public void purchaseSucceeded(Purchase purchase, boolean onStartup)
	{
		// The SKU is lowercased and compared against every known id, discounted ones included.
		String productId = purchase.getSku().toLowerCase(Locale.US);
		for (int i = 0; i < Core.purchasableGoldCount; i++)
		{
			for (int j = 0; j <= Core.purchasableGoldDiscountVariations[i]; j++)
			{
				if (goldProductId(i, j).equals(productId))
				{
					profile.goldEarned(Core.purchasableGoldAmounts[i], Core.CurrencySource.csPurchase);
					// Buying the discounted product uses up the one-time discount.
					if (j != 0)
					{
						goldDiscount = new FixedPoint(-1, -1);
					}
					// Marks the pending purchase as paid, so checkPendingPurchase does not report
					// a failure.
					pendingPurchaseSucceeded = true;
					shopStatus = String.format(Locale.US, "%d gold purchased", Core.purchasableGoldAmounts[i]);
					showMessage(Core.menuFrameMenuElementsImageShop, shopStatus);
					profile.saveToKVStoreAsWell(true);
					return;
				}
			}
		}
		// An unknown SKU credits nothing.
		D.error("Unknown product %s", productId);
	}

	// G I F T S   -------------------------------------------------

	public void collectGift()
	{
		// A gift can be collected only when its timer reads exactly 0, the same test that enables
		// the button.
		if (profile.giftTimeLeft() != 0)
		{
			return;
		}
		// The capacity is recorded before the gift, as a gift can raise the wagon capacity
		// upgrade.
		int capacity = profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralWagonGoldCapacity);
		profile.collectGift();
		Gift gift = profile.giftManager.generateGift();
		wagonCapacityMayHaveChanged(capacity);
		// Gold shows its amount, an upgrade its new level, and timed gifts their duration text.
		switch (gift.type)
		{
			case gtGoldAmount:
				lastGiftText = String.format(Locale.US, "%d gold", gift.amount);
				break;
			case gtUpgradeLevel:
				lastGiftText = String.format(Locale.US, "%s upgraded to level %d", upgradeName(Core.UpgradeType.getItem(gift.amount)), profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem(gift.amount)));
				break;
			default:
				lastGiftText = gift.fullTextOfDurationLeft();
				break;
		}
		setState(GameMainState.gsCampaign, GameSubState.gssGift);
		D.i("Game: gift %s", lastGiftText);
		profile.saveToKVStoreAsWell(true);
	}

	public void claimLaunchBonus()
	{
		// The day is logged 1-based; launchBonusDay itself is 0-based.
		D.i("Game: daily bonus, day %d", launchBonusDay + 1);
		profile.claimLaunchBonus();
		// Chamber frames are rebuilt after the bonus, since it changes the profile state they are
		// drawn from.
		gameData.rebuildChamberFrames();
		profile.saveToKVStoreAsWell(true);
	}

	public void collectMineGold()
	{
		int amount = profile.currentMineGoldAmount();
		// An empty wagon (0 or less) shows a message and collects nothing.
		if (amount <= 0)
		{
			showMessage(Core.menuFrameMenuElementsImageMineWagon, "The wagon is empty");
			return;
		}
		profile.collectMineGold();
		showMessage(Core.menuFrameMenuElementsImageMineWagon, String.format(Locale.US, "%d gold collected", amount));
		profile.saveToKVStoreAsWell(true);
	}

	// M I S S I O N S   -------------------------------------------------

	void rebuildMissionContainers()
	{
		missionContainers.removeAllObjects();
		for (Mission mission : profile.missionManager.missionsCompleted)
		{
			missionContainers.addObject(new MissionContainer().initWithMission(mission, mission.type));
		}
		for (Mission mission : profile.missionManager.missionsActive)
		{
			missionContainers.addObject(new MissionContainer().initWithMission(mission, mission.type));
		}
		// At most eight missions get a button; containers beyond that are neither drawn nor
		// selectable.
		for (int i = 0; i < missionControls.length; i++)
		{
			missionControls[i].visible = i < missionContainers.count();
			if (missionControls[i].visible)
			{
				// A completed mission shows Ok to claim its reward; an active one shows cancel.
				missionControls[i].overlayFrameIndex = missionContainers.get(i).isCompleted ? Core.menuFrameMenuElementsButtonIconOk : Core.menuFrameMenuElementsButtonIconCancel;
			}
		}
	}

	/**
	 * A completed mission's reward is activated; an active mission is cancelled.
	 */
	public void missionAction(int index)
	{
		// The index comes from missionControls, which rebuildMissionContainers keeps in step with
		// missionContainers.
		MissionContainer container = missionContainers.get(index);
		if (container.isCompleted)
		{
			MissionReward reward = profile.missionManager.activateMissionReward(container.mission);
			showMessage(Core.menuFrameMenuElementsImageMissionRewardCurrency, reward.fullText);
			// Chamber frames are rebuilt after a reward, since a reward can change profile state
			// they are drawn from.
			gameData.rebuildChamberFrames();
		}
		else
		{
			profile.missionManager.cancelMission(container.mission);
		}
		profile.saveToKVStoreAsWell(true);
		// The list is rebuilt, because the mission moved out of the completed or active list.
		rebuildMissionContainers();
	}

	public void missionsGenerated(NSArray<Mission> missions)
	{
		for (Mission mission : missions)
		{
			showMessage(Core.menuFrameMenuElementsButtonIconMissions, "New mission: " + mission.objectiveText);
		}
		// The list is rebuilt only while the missions screen is open; otherwise it is built when
		// the screen opens.
		if (state.subState == GameSubState.gssMissions)
		{
			rebuildMissionContainers();
		}
	}

	public void missionsProgressed(NSArray<Mission> missions)
	{
		for (Mission mission : missions)
		{
			// Shows progress as done/total, e.g. "3/10".
			showMessage(Core.menuFrameMenuElementsButtonIconMissions, String.format(Locale.US, "%s: %d/%d", mission.objectiveText, mission.objectiveAmountDone, mission.objectiveAmount));
		}
	}

	public void missionsCancelled(NSArray<Mission> missions)
	{
		for (Mission mission : missions)
		{
			showMessage(Core.menuFrameMenuElementsButtonIconCancel, "Mission over: " + mission.objectiveText);
		}
	}

	public void missionsCompleted(NSArray<Mission> missions)
	{
		for (Mission mission : missions)
		{
			showMessage(Core.menuFrameMenuElementsButtonIconMissions, "Mission completed: " + mission.objectiveText);
		}
	}

	// C O L L E C T I O N   -------------------------------------------------

	/**
	 * Chosen on the map; the next level loads its texture.
	 */
	public void chooseBallType(Core.BallType ballType)
	{
		// Locked types and the type already chosen are ignored.
		if (!BallSelector.isBallTypeUnlocked(profile.upgrades, ballType) || ballType == profile.ballType)
		{
			return;
		}
		profile.ballType = ballType;
		D.i("Game: ball %s", ballType);
		profile.saveToKVStoreAsWell(true);
	}

	public void choosePaddleShape(Core.PaddleShape paddleShape)
	{
		// Shapes are not checked for being unlocked; every shape control is enabled.
		profile.paddleShape = paddleShape;
		D.i("Game: paddle %s", paddleShape);
		profile.saveToKVStoreAsWell(true);
	}

	// A C H I E V E M E N T S   -------------------------------------------------

	/**
	 * Profile reports a fraction that may pass 1; GCHandler takes percent.
	 */
	public void reportAchievement(String identifier, float percent)
	{
		// Example: a fraction of 1.3 is reported as 100 percent, 0.25 as 25.
		GCHandler.sharedHandler().reportAchievement(identifier, M.MIN(percent, 1.0f) * 100.0f);
	}

	void reportScores()
	{
		GCHandler gcHandler = GCHandler.sharedHandler();
		// Both leaderboard reports are bracketed by beginReporting and endReporting.
		gcHandler.beginReporting();
		gcHandler.reportToLeaderboard(leaderboardGoldEarned, profile.goldEarned);
		gcHandler.reportToLeaderboard(leaderboardMineDepth, profile.levelStatisticsOfGameMode(Core.GameMode.gmCount, -1, -1).bestMineDepth);
		gcHandler.endReporting();
	}

	public void localPlayerDidAuthenticate(GKLocalPlayer localPlayer)
	{
		// Achievements load and scores go out only once the player is authenticated.
		if (GCHandler.sharedHandler().localPlayerAuthenticated)
		{
			GCHandler.sharedHandler().loadAchievements();
			reportScores();
		}
	}

	public void achievementsDidLoad(NSArray<GKAchievement> achievements)
	{
		D.i("Game: %d achievements reported so far", achievements.count());
	}

	public void achievementDescriptionsDidLoad(NSArray<GKAchievementDescription> achievementDescriptions)
	{
	}

	// S C R E E N   D R A W I N G   -------------------------------------------------

	void drawFrame(FrameGroup frameGroup, int index, float x, float y, float scale, FloatColor color)
	{
		// The menu matrix is translated to (x, y) in design units and then scaled, so scale
		// resizes the frame around its position.
		glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(bindM, menuMatrix, x, y), scale));
		glUtil.bindFloatColor(color);
		frameGroup.frames.get(index).draw();
	}

	/**
	 * The map's badges, or the open screen over a backdrop; then the message on show.
	 */
	void drawScreens()
	{
		if (gameData.baseFont == null)
		{
			return;
		}
		float w = designSize.width, h = designSize.height;
		if (isScreenState())
		{
			FrameGroup backgrounds = gameData.menuTexture.frameGroups.get(Core.menuFrameGroupBackgrounds);
			// The larger of the two ratios is used, so the backdrop covers the whole screen: a
			// 1080×1920 frame on 1080×2340 scales by 1.22.
			drawFrame(backgrounds, 0, w * 0.5f, h * 0.5f, M.MAX(w / backgrounds.frames.get(0).rect.size.width, h / backgrounds.frames.get(0).rect.size.height), backdropColor);
			drawText(String.format(Locale.US, "%d\u007f   %d keys", profile.currentGoldAmount(), profile.currentKeyCount()), w * 0.5f, 70, 1.0f, Util.HorzAlignment.haCenter, highlightColor);
			// The backdrop covers what draw() showed below; the screen's controls come again.
			for (Control control : controls)
			{
				// Only exact state matches are redrawn, so map controls with gssNone stay under
				// the backdrop.
				if (control.state.mainState == state.mainState && control.state.subState == state.subState)
				{
					control.drawWithMatrix(menuMatrix);
				}
			}
		}
		if (state.mainState == GameMainState.gsCampaign)
		{
			switch (state.subState)
			{
				case gssNone:
					drawMapBadges();
					break;
				case gssUpgrades:
					drawUpgrades();
					break;
				case gssShop:
					drawShop();
					break;
				case gssMissions:
					drawMissions();
					break;
				case gssTablets:
					drawTablets();
					break;
				case gssCollection:
					drawCollection();
					break;
				case gssGift:
					drawText("Gift", w * 0.5f, h * 0.3f, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
					drawText(lastGiftText, w * 0.5f, h * 0.45f, 1.0f, Util.HorzAlignment.haCenter, menuTint);
					break;
				case gssLaunchBonus:
					drawText(String.format(Locale.US, "Daily bonus, day %d", launchBonusDay + 1), w * 0.5f, h * 0.15f, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
					// All seven days are listed, with today's highlighted.
					for (int day = 0; day < 7; day++)
					{
						drawText(String.format(Locale.US, "Day %d: %d gold, %d keys", day + 1, Core.launchRewardAmounts[day][0], Core.launchRewardAmounts[day][1]), w * 0.5f, h * 0.25f + day * 100, 1.0f, Util.HorzAlignment.haCenter, day == launchBonusDay ? highlightColor : dimColor);
					}
					break;
				default:
					break;
			}
		}
		if (messages.count() != 0)
		{
			Message message = messages.get(0);
			// The icon sits 60 units left of the centred text's left edge, half its width from the
			// centre.
			drawFrame(menuElementsFrameGroup, message.iconIndex, w * 0.5f - message.textWidth * 0.5f - 60, 300, 0.5f, menuTint);
			drawText(message.text, w * 0.5f, 300, 1.0f, Util.HorzAlignment.haCenter, highlightColor);
		}
	}

	void drawMapBadges()
	{
		double giftTimeLeft = profile.giftTimeLeft();
		// A negative time left shows nothing, 0 shows "Gift ready", and a positive time counts
		// down.
		drawText(giftTimeLeft == 0 ? "Gift ready" : giftTimeLeft > 0 ? Util.timeToStr((int)giftTimeLeft) : "", giftControl.drawPosition.x + 90, giftControl.drawPosition.y, 0.8f, Util.HorzAlignment.haLeft, menuTint);
		drawText(String.format(Locale.US, "%d/%d", profile.currentMineGoldAmount(), profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralWagonGoldCapacity)), mineGoldControl.drawPosition.x + 90, mineGoldControl.drawPosition.y - 20, 0.8f, Util.HorzAlignment.haLeft, menuTint);
		// The fill time shows only while the wagon is filling.
		if (profile.fullMineGoldTimeLeft() > 0)
		{
			drawText("full in " + Util.timeToStr((int)profile.fullMineGoldTimeLeft()), mineGoldControl.drawPosition.x + 90, mineGoldControl.drawPosition.y + 25, 0.8f, Util.HorzAlignment.haLeft, dimColor);
		}
		// Alert badges mark new upgrades and missions waiting to be claimed.
		if (profile.upgrades.newAvailableUpgrades)
		{
			drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsImageAlert, upgradesControl.drawPosition.x + 55, upgradesControl.drawPosition.y - 55, 0.5f, menuTint);
		}
		if (profile.missionManager.missionsCompleted.count() != 0)
		{
			drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsImageAlert, missionsControl.drawPosition.x + 55, missionsControl.drawPosition.y - 55, 0.5f, menuTint);
		}
	}

	void drawUpgrades()
	{
		Upgrades upgrades = profile.upgrades;
		drawText("Upgrades", designSize.width * 0.5f, 150, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
		for (int i = 0; i < upgradeControls.length; i++)
		{
			Core.UpgradeType type = Core.UpgradeType.getItem(i);
			boolean max = upgrades.currentLevelOfUpgrade(type) >= upgrades.maxLevelOfUpgrade(type);
			// Enabled state is refreshed on every draw, so a maxed upgrade's button turns off at
			// once.
			upgradeControls[i].enabled = !max;
			float y = upgradeControls[i].drawPosition.y;
			// Upgrades before utBallTypeFiery use the general icons, the rest the ball-type icons
			// counted from utBallTypeFiery.
			drawFrame(menuElementsFrameGroup, i < Core.UpgradeType.utBallTypeFiery.value ? Core.menuFrameMenuElementsUpgradeIconGeneral + i : Core.menuFrameMenuElementsUpgradeIconBallType + i - Core.UpgradeType.utBallTypeFiery.value, 60, y, 0.5f, menuTint);
			drawText(String.format(Locale.US, "%s  %d/%d", upgradeName(type), upgrades.currentLevelOfUpgrade(type), upgrades.maxLevelOfUpgrade(type)), 120, y - 22, 0.8f, Util.HorzAlignment.haLeft, menuTint);
			// The value line is highlighted only when the next level exists and is affordable.
			drawText(max ? String.format(Locale.US, "value %d (max)", upgrades.currentValueOfUpgrade(type))
					: String.format(Locale.US, "value %d > %d   cost %d", upgrades.currentValueOfUpgrade(type), upgrades.nextValueOfUpgrade(type), upgrades.nextCostOfUpgrade(type)),
					120, y + 22, 0.8f, Util.HorzAlignment.haLeft, !max && profile.currentGoldAmount() >= upgrades.nextCostOfUpgrade(type) ? highlightColor : dimColor);
		}
	}

	void drawShop()
	{
		float w = designSize.width;
		drawText("Gold shop", w * 0.5f, 150, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
		FrameGroup shopElements = gameData.shopTexture.frameGroups.get(Core.shopFrameGroupShopElements);
		for (int i = 0; i < shopControls.length; i++)
		{
			int variation = shopVariation(i);
			SKProductInfo product = SKHandler.sharedHandler().productForKey(goldProductId(i, variation));
			float y = shopControls[i].drawPosition.y;
			// Buy buttons are enabled only once the store returned info for that product.
			shopControls[i].enabled = product != null;
			drawFrame(shopElements, Core.shopFrameShopElementsButtonIconBuyGold, shopControls[i].drawPosition.x, y, 1.0f, menuTint);
			if (variation != 0)
			{
				drawFrame(shopElements, Core.shopFrameShopElementsImageDiscountOneTime, 80, y, 1.0f, menuTint);
			}
			drawText(String.format(Locale.US, "%d gold", Core.purchasableGoldAmounts[i]), 160, y - 25, 1.0f, Util.HorzAlignment.haLeft, menuTint);
			// Entry 0 of the discount row is the bonus percent shown; it is shown only when above
			// 0.
			int bonus = Core.purchasableGoldDiscounts[i][variation][0];
			drawText((product != null ? product.price + " " + product.currency : "-") + (bonus > 0 ? String.format(Locale.US, "   +%d%%", bonus) : ""), 160, y + 30, 0.8f, Util.HorzAlignment.haLeft, variation != 0 ? highlightColor : dimColor);
		}
		// A null product list shows the connection image.
		if (shopProducts == null)
		{
			drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsImageConnection, w * 0.5f, designSize.height - 330, 1.0f, menuTint);
		}
		if (shopStatus != null)
		{
			drawText(shopStatus, w * 0.5f, designSize.height - 240, 1.0f, Util.HorzAlignment.haCenter, highlightColor);
		}
	}

	void drawMissions()
	{
		float w = designSize.width;
		MissionManager missionManager = profile.missionManager;
		drawText("Missions", w * 0.5f, 150, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
		for (int i = 0; i < missionControls.length && i < missionContainers.count(); i++)
		{
			MissionContainer container = missionContainers.get(i);
			float y = missionControls[i].drawPosition.y;
			drawText(container.mission.objectiveTextWithTypeSuffix(), 40, y - 45, 0.8f, Util.HorzAlignment.haLeft, container.isCompleted ? highlightColor : menuTint);
			// An iteration ratio of 0 is passed as 1, so the amount text shows complete rather
			// than empty.
			drawText(String.format(Locale.US, "%d/%d  %s", container.mission.objectiveAmountDone, container.mission.objectiveAmount, container.mission.objectiveAmountTextWithIterationRatio(container.objectiveIteration != 0 ? container.objectiveIteration : 1.0f)), 40, y, 0.8f, Util.HorzAlignment.haLeft, menuTint);
			drawText(container.mission.reward.fullText, 40, y + 45, 0.8f, Util.HorzAlignment.haLeft, dimColor);
		}
		// Active rewards are listed below the eight slots, 100 units apart.
		float y = 300 + missionControls.length * 170;
		for (MissionReward reward : missionManager.rewardsActive)
		{
			drawText(reward.fullTextOfDurationLeft(), w * 0.5f, y, 0.8f, Util.HorzAlignment.haCenter, highlightColor);
			y += 100;
		}
		// The time to the next missions is shown once at least one mission has ever been
		// completed.
		if (profile.missionsCompletedInTotal > 0)
		{
			drawText(String.format(Locale.US, "%d new missions in %s", missionManager.numberOfNewPeriodicMissionsTomorrow(), Util.timeToStr((int)missionManager.nextDailyMissionTimeLeft())), w * 0.5f, designSize.height - 110, 0.8f, Util.HorzAlignment.haCenter, dimColor);
		}
	}

	void drawTablets()
	{
		Upgrades upgrades = profile.upgrades;
		drawText(String.format(Locale.US, "Tablets %d/%d", upgrades.acquiredTabletCount, Core.TabletType.ttCount.value), designSize.width * 0.5f, 150, 1.5f, Util.HorzAlignment.haCenter, highlightColor);
		FrameGroup tablets = gameData.tabletTexture.frameGroups.get(Core.tabletFrameGroupTablets);
		for (int t = 0; t < Core.TabletType.ttCount.value; t++)
		{
			// Rows are 150 apart from y 280; a tablet not yet found shows the unknown image and
			// text.
			float y = 280 + t * 150;
			boolean acquired = upgrades.isTabletAcquired(Core.TabletType.getItem(t));
			if (acquired)
			{
				drawFrame(tablets, t, 90, y, 0.5f, menuTint);
			}
			else
			{
				drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsImageUnknown, 90, y, 0.5f, dimColor);
			}
			drawText(acquired ? Core.tabletDescriptions[t] : "Not found yet", 180, y, 0.8f, Util.HorzAlignment.haLeft, acquired ? menuTint : dimColor);
		}
	}

	void drawCollection()
	{
		float w = designSize.width;
		drawText("Ball", w * 0.5f, 300, 1.2f, Util.HorzAlignment.haCenter, highlightColor);
		for (int bt = Core.BallType.btPlain.value; bt < ballTypeControls.length; bt++)
		{
			Control control = ballTypeControls[bt];
			// Enabled state follows the unlock rule on every draw; locked types get a lock icon.
			control.enabled = BallSelector.isBallTypeUnlocked(profile.upgrades, Core.BallType.getItem(bt));
			if (bt == Core.BallType.btPlain.value)
			{
				drawText("Plain", control.drawPosition.x, control.drawPosition.y, 0.7f, Util.HorzAlignment.haCenter, menuTint);
			}
			if (!control.enabled)
			{
				drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsButtonIconLocked, control.drawPosition.x, control.drawPosition.y, 0.6f, menuTint);
			}
			if (bt == profile.ballType.value)
			{
				drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsSelectionIndicator, control.drawPosition.x, control.drawPosition.y + 80, 0.5f, highlightColor);
			}
		}
		drawText("Paddle", w * 0.5f, 640, 1.2f, Util.HorzAlignment.haCenter, highlightColor);
		// The chosen paddle shape is marked 90 units below its button; ball types are marked 80
		// below theirs.
		Control selected = paddleShapeControls[profile.paddleShape.value];
		drawFrame(menuElementsFrameGroup, Core.menuFrameMenuElementsSelectionIndicator, selected.drawPosition.x, selected.drawPosition.y + 90, 0.5f, highlightColor);
		drawText("Tablets", tabletsControl.drawPosition.x, tabletsControl.drawPosition.y, 0.7f, Util.HorzAlignment.haCenter, menuTint);
	}
}
