/*
 * Builds the game's scene contents from templates. sceneObjectWithTemplate picks a brick, overlay
 * or collectable class by the template name's prefix, and sceneObjectLinkWithTemplate does the
 * same for chain links. sceneWithIndex creates a level instance whose class is chosen by the game
 * mode. initWithViewController stores the view controller, view size and mode that sceneWithIndex
 * later forwards, together with ballCount and difficulty, which this class never assigns, so they
 * stay 0 unless callers set them. Unknown template names are logged and yield null.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.mitavan.grakk.breckbriekir.game.core.brick.BallContainerBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.BombBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CannonDownBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CannonLeftBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CannonRightBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CannonUpBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.ChainBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.ChainHorzLink;
import com.mitavan.grakk.breckbriekir.game.core.brick.ChainVertLink;
import com.mitavan.grakk.breckbriekir.game.core.brick.CrateBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CrystalHorzBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.CrystalVertBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.ForcePullBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.ForcePushBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.GlassBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.GoldBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.LavaBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.RelicBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Simple1HPBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Simple2HPBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Simple3HPBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Simple4HPBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.TeslaCoilBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.UnbreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.VeinBrick;
import com.mitavan.grakk.breckbriekir.game.core.collectable.CrystalCollectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.GoldCollectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.RelicCollectable;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.scene.SceneObjectLinkTemplate;
import com.evvitro.games.lib.scene.SceneObjectTemplate;

public class SceneFactory extends com.evvitro.games.lib.scene.SceneFactory {
    /**
     * Read only by sceneWithIndex, where its value indexes the level class table, so it must never
     * be null when a scene is requested.
     */
    public Core.GameMode gameMode;
    /**
     * Passed unchanged into every level instance; as an int field it starts at 0 until a caller
     * assigns it.
     */
    public int ballCount;
    /**
     * Forwarded to the level instance with ballCount; nothing here validates its range.
     */
    public int difficulty;
    public GLKViewController viewController;
    public CGSize viewSize;


    {
        // Gives every factory a mode from the start, so sceneWithIndex can pick a level class even
        // if initWithViewController was never called.
        this.gameMode = Core.GameMode.getItem(0);
    }

    /**
     * Returns this so construction and setup chain as new
     * SceneFactory().initWithViewController(...); the view controller and size are stored only for
     * forwarding to level instances.
     */
    public SceneFactory initWithViewController(GLKViewController aViewController, CGSize aViewSize, Core.GameMode aGameMode) {
        this.viewController = aViewController;
        this.viewSize = aViewSize;
        this.gameMode = aGameMode;
        return this;
    }

    /**
     * Reports a single frame group named "Effects".
     */
    public NSArray<String> getFrameGroupNames() {
        return new NSArray<>(new String[]{"Effects"});
    }

    /**
     * Reports a single emitter bundle, again named "Effects".
     */
    public NSArray<String> getEmitterBundleNames() {
        return new NSArray<>(new String[]{"Effects"});
    }

    @Override
    public SceneObject sceneObjectWithTemplate(SceneObjectTemplate objectTemplate, Scene scene) {
        SceneObject returnVal = null;
        // The tests run top to bottom and the first matching prefix wins, so "Brick-Cannon-R-3"
        // fails every earlier test and becomes a CannonRightBrick. The trailing hyphen means a
        // bare "Brick-Glass" matches nothing and falls to the error branch.
        if (objectTemplate.name.startsWith("Brick-Unbreakable-")) {
            returnVal = new UnbreakableBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Glass-")) {
            returnVal = new GlassBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Simple1HP-")) {
            returnVal = new Simple1HPBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Simple2HP-")) {
            returnVal = new Simple2HPBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Simple3HP-")) {
            returnVal = new Simple3HPBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Simple4HP-")) {
            returnVal = new Simple4HPBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-ForcePull-")) {
            returnVal = new ForcePullBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-ForcePush-")) {
            returnVal = new ForcePushBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-TeslaCoil-")) {
            returnVal = new TeslaCoilBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Cannon-L-")) {
            returnVal = new CannonLeftBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Cannon-T-")) {
            returnVal = new CannonUpBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Cannon-R-")) {
            returnVal = new CannonRightBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Cannon-B-")) {
            returnVal = new CannonDownBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Crystal-H-")) {
            returnVal = new CrystalHorzBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Crystal-V-")) {
            returnVal = new CrystalVertBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Bomb-")) {
            returnVal = new BombBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Lava-")) {
            returnVal = new LavaBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-BallContainer-")) {
            returnVal = new BallContainerBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Crate-")) {
            returnVal = new CrateBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Gold-")) {
            returnVal = new GoldBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Vein-")) {
            returnVal = new VeinBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Relic-")) {
            returnVal = new RelicBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Brick-Chain-")) {
            returnVal = new ChainBrick().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Overlay-")) {
            returnVal = new OverlayImage().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Collectable-Gold")) {
            returnVal = new GoldCollectable().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Collectable-Crystal")) {
            returnVal = new CrystalCollectable().initWithTemplate(objectTemplate, scene);
        } else
        if (objectTemplate.name.startsWith("Collectable-Relic")) {
            returnVal = new RelicCollectable().initWithTemplate(objectTemplate, scene);
        } else {
            // Logs the unmatched name through the format string and returns null instead of an
            // object, leaving the caller to handle the gap.
            D.e("Class not found for %s", new Object[]{objectTemplate.name});
            return null;
        }
        return returnVal;
    }

    @Override
    public SceneObjectLink sceneObjectLinkWithTemplate(SceneObjectLinkTemplate objectTemplateLink, Scene scene) {
        SceneObjectLink returnVal = null;
        // Links follow the same first-prefix-wins rule: LR gives the horizontal chain link and TB
        // the vertical one.
        if (objectTemplateLink.name.startsWith("Link-Chain-LR-")) {
            returnVal = new ChainHorzLink().initWithTemplate(objectTemplateLink, scene);
        } else
        if (objectTemplateLink.name.startsWith("Link-Chain-TB-")) {
            returnVal = new ChainVertLink().initWithTemplate(objectTemplateLink, scene);
        } else {
            // As with objects, an unknown link name is logged and null is returned.
            D.e("Class not found for %s", new Object[]{objectTemplateLink.name});
            return null;
        }
        return returnVal;
    }

    @Override
    public Scene sceneWithIndex(int aSceneIndex, SceneList scenes) {
        // Stays null when creation throws, and is returned that way if D.fatal returns normally.
        LevelInst sceneInst = null;
        try {
            // indexed by the game mode's value
            Class<? extends LevelInst>[] levelInstClasses = new Class[] {
                CampaignLevelInst.class,
                MineLevelInst.class
            };
            // gameMode.getValue() indexes the table by position: 0 gives CampaignLevelInst and 1
            // gives MineLevelInst. Any other value throws ArrayIndexOutOfBoundsException, which
            // the catch below handles, so a new mode needs its class added at the matching
            // position. newInstance requires each class to have an accessible no-argument
            // constructor, and the reflective exceptions it can raise are caught as well.
            sceneInst = levelInstClasses[gameMode.getValue()].newInstance().
                    initWithViewController(viewController, viewSize, gameMode,
                    difficulty, aSceneIndex, ballCount, scenes);
        } catch (Exception ex) {
            // Every failure lands here, whether a bad mode index, a reflection error or an
            // exception from the level's own initWithViewController.
            D.fatal(ex);
        }
        return sceneInst;
    }
}
