/*
 * Holds the game-wide shared state. A single instance, reached through a once-only reference, owns
 * the view, the sound list, campaign progress, and the textures and fonts for the menu, shop,
 * tablet and in-game screens. initWithViewController must run first so that sharedGameData returns
 * the instance. loadMenuTexture parses the campaign pages and then runs
 * recalculateDifficultiesAndChambers, which fills the per-difficulty progress and the
 * played-chamber lists that the level queries read. Each texture has a load and unload pair that
 * does nothing when the texture is already in that state, and baseFont and bonusFont are shared
 * between the menu and in-game textures.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuChamber;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPage;
import com.mitavan.grakk.breckbriekir.game.core.ui.CampaignMenuPageFactory;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.sound.SoundList;
import com.evvitro.games.lib.texture.TextureFont;
import com.evvitro.games.lib.texture.TextureImage;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class GameData {
    /**
     * Created empty once by sharedGameDataRef; its value is only filled in by
     * initWithViewController.
     */
    static ObjectRef<GameData> gameDataRef = null;
    static dispatch_once_t onceToken = new dispatch_once_t();
    public static ObjectRef<GameData> sharedGameDataRef() {
        // dispatch_once runs the callback a single time per onceToken, so every caller gets the
        // same reference object.
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                class RefInitializer {
                    private void init() {
                        gameDataRef = new ObjectRef<GameData>();
                    }

                }
                RefInitializer refInitializer = new RefInitializer();
                refInitializer.init();


            }
        });
        return gameDataRef;
    }
    /**
     * Returns whatever initWithViewController last stored; before that call it is the reference's
     * initial value.
     */
    public static GameData sharedGameData() {
        ObjectRef<GameData> ref = sharedGameDataRef();
        return ref.value;
    }
    /**
     * The next three name tables are indexed by the matching enum's value, so their order must
     * follow the enum order; they build image names such as "LevelObjects-Ball-Fiery".
     */
    public static final String[] paddleTypeTextureNames = {
            "Normal",
    };
    public static final String[] paddleShapeTextureNames = {
            "HalfArc",
            "FullArc",
    };
    public static final String[] ballTypeTextureNames = {
            "Ancient",
            "Plain",
            "Fiery",
            "Icy",
            "Lightning",
            "Overload",
            "Split",
            "Persistent",
    };
    public GLKViewController viewController;
    public CGSize viewSize;
    /**
     * One entry per difficulty (three): x counts finished chambers at that difficulty and y the
     * total chamber count, both set by recalculateDifficultiesAndChambers.
     */
    public FixedPoint[] campaignDifficultyProgresses;
    public int campaignSelectedDifficulty;
    /**
     * Highest difficulty reached: the first one that still has unfinished normal chambers, or 2 if
     * none do.
     */
    public int campaignMaxDifficulty;
    public NSMutableArray<CampaignMenuChamber> playedNormalChambers;
    public NSMutableArray<CampaignMenuChamber> playedSpecialChambers;
    public SceneList campaignMenuPageList;
    public NSArray<CampaignMenuPage> campaignMenuPages;
    public FinalTexture menuTexture;
    public TextureFont baseFont;
    public TextureFont bonusFont;
    public FinalTexture shopTexture;
    public FinalTexture tabletTexture;
    public FinalTexture inGameTexture;
    public SoundList sounds;
    public GameData() { }
    public GameData initWithViewController(GLKViewController aViewController, CGSize aViewSize) {
        ObjectRef<GameData> sharedGameDataRef = GameData.sharedGameDataRef();
        // Registers this object as the shared instance before anything else reads it.
        sharedGameDataRef.value = this;
        viewController = aViewController;
        viewSize = aViewSize;
        campaignDifficultyProgresses = U.createFixedPointArray(3, true);
        sounds = new SoundList().initFromFile(new NSString(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/AllSounds.snd", G.resourceFolder), null)));
        sounds.loadSounds();
        return this;
    }
    public void dealloc() {
        F.free(campaignDifficultyProgresses);
        this.unloadMenuTexture();
        this.unloadShopTexture();
        this.unloadTabletTexture();
        this.unloadInGameTexture();
    }
    /**
     * Only pages from 1 on are searched; an index that falls inside no page's range from its first
     * to its last chamber's index yields page 0.
     */
    public int pageOfChamberIndex(int index) {
        for(int i = 1; i < campaignMenuPages.count(); ++i) {
            if(Util.inRange(index, campaignMenuPages.get(i).chambers.get(0).chamberIndex, campaignMenuPages.get(i).chambers.lastObject().chamberIndex)) {
                return i;
            }
        }
        return 0;
    }
    public boolean anyPlayedSpecialLevels() {
        return playedSpecialChambers.count() != 0;
    }
    /**
     * Uses the unfinished counts from the pages' last recalculateChambers, at the selected
     * difficulty only.
     */
    public boolean areAllNormalLevelsFinished() {
        for(int i = 1; i < campaignMenuPages.count(); ++i) {
            if(campaignMenuPages.get(i).unfinishedNormalChamberCount[campaignSelectedDifficulty] > 0) return false;
        }
        return true;
    }
    /**
     * Reads the list built by recalculatePlayedChambers; anyPlayedSpecialLevels lets callers check
     * the special list before drawing from it.
     */
    public int randomPlayedNormalLevel() {
        return playedNormalChambers.randomObject().chamberIndex;
    }
    public int randomPlayedSpecialLevel() {
        return playedSpecialChambers.randomObject().chamberIndex;
    }
    /**
     * Pages from 1 on rebuild their chamber frames and then recalculate, while page 0 only
     * rebuilds its frames.
     */
    public void rebuildChamberFrames() {
        for(int i = 1; i < campaignMenuPages.count(); ++i) {
            for(CampaignMenuChamber chamber:campaignMenuPages.get(i).chambers) {
                chamber.rebuildFrames();
            }
            campaignMenuPages.get(i).recalculateChambers();
        }
        for(CampaignMenuChamber chamber:campaignMenuPages.get(0).chambers) {
                    chamber.rebuildFrames();
        }
    }
    public void recalculatePlayedChambers() {
        playedNormalChambers = new NSMutableArray<CampaignMenuChamber>();
        playedSpecialChambers = new NSMutableArray<CampaignMenuChamber>();
        for(int i = 1; i < campaignMenuPages.count(); ++i) {
            for(CampaignMenuChamber chamber:campaignMenuPages.get(i).chambers) {
                // A chamber counts as played when it is special or playable and the profile
                // records at least one play in campaign mode at the selected difficulty; special
                // chambers go to their own list.
                if(chamber.isSpecial || chamber.isPlayable) {
                    if(Profile.sharedProfile().levelStatisticsOfGameMode(Core.GameMode.gmCampaign, campaignSelectedDifficulty, chamber.chamberIndex).timesPlayed != 0) {
                        if(chamber.isSpecial) {
                            playedSpecialChambers.addObject(chamber);
                        } else {
                            playedNormalChambers.addObject(chamber);
                        }
                    }
                }
            }
        }
    }
    public void recalculateDifficultiesAndChambers() {
        // campaignSelectedDifficulty serves as the loop counter below and is restored afterwards,
        // so the saved value must be put back before recalculatePlayedChambers runs.
        int prevCampaignSelectedDifficulty = campaignSelectedDifficulty;
        int totalUnfinished;
        campaignSelectedDifficulty = 0;
        for(int i = 0; i < 3; ++i) {
            campaignDifficultyProgresses[i].x = 0;
            campaignDifficultyProgresses[i].y = 0;
        }
        // Walks the difficulties from 0 up, adding finished counts into that difficulty's progress
        // x, and stops at the first one with unfinished normal chambers or at 2. For example, if
        // all normal chambers are finished at 0 but some are not at 1, it stops with 1, and
        // progress[2].x stays 0.
        for(;;) {
            totalUnfinished = 0;
            for(int i = 1; i < campaignMenuPages.count(); ++i) {
                campaignMenuPages.get(i).recalculateChambers();
                campaignDifficultyProgresses[campaignSelectedDifficulty].x += campaignMenuPages.get(i).finishedNormalChamberCount[campaignSelectedDifficulty]+campaignMenuPages.get(i).finishedSpecialChamberCount[campaignSelectedDifficulty];
                totalUnfinished += campaignMenuPages.get(i).unfinishedNormalChamberCount[campaignSelectedDifficulty];
            }
            if(totalUnfinished != 0 || campaignSelectedDifficulty >= 2) break;
            ++campaignSelectedDifficulty;
        }
        campaignMaxDifficulty = campaignSelectedDifficulty;
        campaignSelectedDifficulty = prevCampaignSelectedDifficulty;
        // The total chamber count over pages from 1 on goes into progress[0].y and is then copied
        // to the other two difficulties.
        for(int i = 1; i < campaignMenuPages.count(); ++i) {
            campaignDifficultyProgresses[0].y += campaignMenuPages.get(i).chambers.count();
            for(CampaignMenuChamber chamber:campaignMenuPages.get(i).chambers) {
                chamber.rebuildFrames();
            }
        }
        for(int i = 1; i < 3; ++i) campaignDifficultyProgresses[i].y = campaignDifficultyProgresses[0].y;
        for(CampaignMenuChamber chamber:campaignMenuPages.get(0).chambers) {
            chamber.rebuildFrames();
        }
        this.recalculatePlayedChambers();
    }
    public void loadMenuTexture() {
        // Does nothing while the menu texture is already loaded.
        if(menuTexture == null) {
            campaignMenuPageList = new SceneList().initFromData(new NSData(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/Menu-Campaign.sc", Util.resourceFolder), null)), (new CampaignMenuPageFactory()).initWithViewController(viewController, viewSize), false);
            campaignMenuPages = campaignMenuPageList.allUnloadedScenes();
            // Pages from 1 on are post-loaded first and page 0 last, and the difficulty
            // recalculation needs all of them post-loaded.
            for(int i = 1; i < campaignMenuPages.count(); ++i) {
                campaignMenuPages.get(i).postLoad();
            }
            campaignMenuPages.get(0).postLoad();
            this.recalculateDifficultiesAndChambers();
            menuTexture = campaignMenuPageList.texture;
            // The fonts come from the menu texture's first two fonts;
            // loadInGameTextureForPaddleType overwrites the same two fields.
            baseFont = menuTexture.fonts.get(0);
            baseFont.paragraphSpace = -2;
            bonusFont = menuTexture.fonts.get(1);
            bonusFont.paragraphSpace = -2;
            for(TextureImage textureImage:menuTexture.texture.textureImages) {
                // Backgrounds, page thumbnails and LaunchBonus-Elements are not prepared here;
                // every other image in the menu texture is.
                if(!textureImage.name.startsWith("Background-") && !textureImage.name.startsWith("Menu-CampaignPageThumbnails-") && !textureImage.name.equals("LaunchBonus-Elements")) {
                    textureImage.prepareLoad();
                }
            }
        }
    }
    /**
     * Also clears the shared fonts, whichever texture set them, and the page and played-chamber
     * lists, so the campaign queries need loadMenuTexture again before use.
     */
    public void unloadMenuTexture() {
        if(menuTexture != null) {
            menuTexture.texture.prepareUnloadTextureImages();
            menuTexture = null;
            baseFont = null;
            bonusFont = null;
            playedNormalChambers = null;
            playedSpecialChambers = null;
            campaignMenuPages = null;
            campaignMenuPageList = null;
        }
    }
    public void loadShopTexture() {
        if(shopTexture == null) {
            // Loads the whole shop texture; a second call does nothing until unloadShopTexture
            // clears the field.
            shopTexture = new FinalTexture().initWithFileName("ShopTextures.tx", new NSArray<String>(new String[]{"Shop-Elements"}), null, null, null, null);
            shopTexture.texture.prepareLoadTextureImages();
        }
    }
    public void unloadShopTexture() {
        if(shopTexture != null) {
            shopTexture.texture.prepareUnloadTextureImages();
            shopTexture = null;
        }
    }
    public void loadTabletTexture() {
        if(tabletTexture == null) {
            tabletTexture = new FinalTexture().initWithFileName("TabletTextures.tx", new NSArray<String>(new String[]{"Tablets"}), null, null, null, null);
            tabletTexture.texture.prepareLoadTextureImages();
        }
    }
    public void unloadTabletTexture() {
        if(tabletTexture != null) {
            tabletTexture.texture.prepareUnloadTextureImages();
            tabletTexture = null;
        }
    }
    public void loadInGameTextureForPaddleType(Core.PaddleType paddleType, Core.PaddleShape paddleShape, Core.BallType ballType) {
        if(inGameTexture == null) {
            // Builds the in-game texture from MainTextures.tx using several image-name lists and
            // two font parameter sets, and its fonts then replace the shared baseFont and
            // bonusFont.
            inGameTexture = new FinalTexture().initWithFileName("MainTextures.tx", new NSArray<String>(new String[]{"Effects", "LevelObjects-Ball-Samples", "LevelObjects-Key", "LevelObjects-PowerUps", "LevelObjects-Tablet", "Menu-Elements", "UI-Elements"}), new NSArray<String>(new String[]{"LevelObjects-Ball-BaseType-Ancient", "LevelObjects-Ball-BaseType-Fiery", "LevelObjects-Ball-BaseType-Icy", "LevelObjects-Ball-BaseType-Lightning", "LevelObjects-Ball-BaseType-Overload", "LevelObjects-Ball-BaseType-Persistent", "LevelObjects-Ball-BaseType-Plain", "LevelObjects-Ball-BaseType-Split", "LevelObjects-Ball-DestructionEffect-Fiery", "LevelObjects-Ball-DestructionEffect-Icy", "LevelObjects-Ball-DestructionEffect-Lightning", "LevelObjects-Ball-DestructionEffect-Massive", "LevelObjects-Ball-DestructionEffect-Overload", "LevelObjects-Paddle-HalfArc", "LevelObjects-Paddle-FullArc"}), new NSArray<String>(new String[]{"Ball-Effect-Collision", "Ball-Effect-Regain-Arrive", "Ball-Effect-Regain-Trail", "Collectable-Key-Acquire", "Collectable-Tablet-Acquire", "General-Accomplishment-Independent", "GoldMultiplier-Acquire1", "GoldMultiplier-Acquire2", "Missions-RewardActivation", "UI-ActivityIndicator", "UI-LevelGroupFinished", "UI-MissionCriteriaMet"}), new NSArray<String>(new String[]{"Ball-Effect-ExtraGold", "Ball-Effect-Fiery", "Ball-Effect-Icy", "Ball-Effect-Lightning", "Ball-Effect-Massive", "Ball-Effect-Overload", "Ball-Sample", "Collectable-Key", "Collectable-PowerUp", "Collectable-Tablet", "Paddle-HalfArc", "Paddle-FullArc"}), new NSArray<TextureFontParameters>(new TextureFontParameters[]{(new TextureFontParameters()).initWithFrameGroupName("UI-FontBase", 32, 2, 2), (new TextureFontParameters()).initWithFrameGroupName("UI-FontBonus", 32, 6, 6)}));
            baseFont = inGameTexture.fonts.get(0);
            baseFont.paragraphSpace = -2;
            bonusFont = inGameTexture.fonts.get(1);
            bonusFont.paragraphSpace = -2;
            // Prepares every image that is not a paddle or ball image, plus the single paddle and
            // ball images that match the arguments. For example, paddle type value 0, shape value
            // 1 and ball value 2 prepare "LevelObjects-Paddle-Normal-FullArc" and
            // "LevelObjects-Ball-Fiery".
            for(TextureImage textureImage:inGameTexture.texture.textureImages) {
                if((!textureImage.name.startsWith("LevelObjects-Paddle-") && !textureImage.name.startsWith("LevelObjects-Ball-")) || textureImage.name.equals(String.format("LevelObjects-Paddle-%s-%s", paddleTypeTextureNames[paddleType.getValue()], paddleShapeTextureNames[paddleShape.getValue()])) || textureImage.name.equals(String.format("LevelObjects-Ball-%s", ballTypeTextureNames[ballType.getValue()]))) textureImage.prepareLoad();
            }
        }
    }
    /**
     * Requires inGameTexture to be loaded. It swaps one ball image for another by name; for
     * example, old value 1 and new value 3 release "LevelObjects-Ball-Plain" and prepare
     * "LevelObjects-Ball-Icy".
     */
    public void replaceInGameBallTypeTexture(Core.BallType newBallType, Core.BallType oldBallType) {
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Ball-%s", ballTypeTextureNames[oldBallType.value])).prepareUnload();
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Ball-%s", ballTypeTextureNames[newBallType.value])).prepareLoad();
    }
    public void loadInGameBallSamplesTexture() {
        inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").prepareLoad();
    }
    /**
     * When forced, the samples image is unloaded at once with unload; otherwise it goes through
     * prepareUnload like the other releases.
     */
    public void unloadInGameBallSamplesTextureForce(boolean isForced) {
        if(isForced) inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").unload();
        else inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").prepareUnload();
    }
    public void unloadInGameTexture() {
        if(inGameTexture != null) {
            inGameTexture.texture.prepareUnloadTextureImages();
            inGameTexture = null;
            baseFont = null;
            bonusFont = null;
        }
    }
}
