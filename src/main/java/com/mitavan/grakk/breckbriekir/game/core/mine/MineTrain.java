/*
 * Runs a row of MineWagon objects as one train that crosses the mine level once. initAt builds the
 * wagons beyond the screen edge opposite the travel direction, registers them with the level, and
 * picks a random start height and a speed. iterateByDelta waits until balls are reactive and in
 * play and the tracked y has reached that height plus the level offset, then starts every wagon
 * and the moving sound and advances its own x at the wagons' speed. Wagons call back through
 * damageWithImpulse and wagonDestroyed, which keep wagonsLeft and the sound end point current.
 * Saving writes the scalar state in saveToData and the wagon indices in postSaveToData, and
 * loading must read them in the same order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mine;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.RandomEventGeneratorDelegate;
import com.evvitro.games.lib.util.Util;

import java.util.Arrays;
import java.util.List;

public class MineTrain extends VirtualGameObject implements RandomEventGeneratorDelegate
{
    /**
     * wagonSpeed is in layout units per second, endPositionX is where the tracked x must reach for
     * the whole train to have left, and soundEndPositionX is where the moving sound starts to
     * fade.
     */
    public float wagonSpeed, startPositionY, endPositionX, soundEndPositionX;
    public Vector2 position;
    /**
     * direction is +1 for rightward and -1 for leftward travel; wagonsLeft counts the wagons whose
     * destroying is still below 2.
     */
    public int direction, wagonsLeft;
    public boolean isMoving;
    public NSMutableArray<MineWagon> wagons;
    public SoundInst soundInst;
    public RandomEventGenerator crystalFragmentSuffixGenerator;
    protected List<String> unimplemented = Arrays.asList(new String[0]);

    public MineTrain()
    {
        this.position = new Vector2();
    }

    public MineTrain initAt(FloatPoint aPosition, int wagonCount, RandomEventGenerator aCrystalFragmentSuffixGenerator, LevelInst aLevelInst)
    {
        super.initAt(aPosition, aLevelInst);
        crystalFragmentSuffixGenerator = aCrystalFragmentSuffixGenerator;
        crystalFragmentSuffixGenerator.delegate = this;
        int i;

        // A negative start x puts the train left of the field, so it travels right (+1); any other
        // x makes it travel left (-1).
        direction = aPosition.x < 0.0f ? 1 : -1;
        wagons = new NSMutableArray<MineWagon>().initWithCapacity(wagonCount);
        for(i=0; i<wagonCount; i++)
        {
            // Wagons are spaced 150 apart beyond the far side of the view, with wagon 0 closest to
            // the field; e.g. direction -1, a view width of 1080 and i = 0 give 540 + 540 + 1080 +
            // 75 = 2235. Only wagon 0 gets lights.
            wagons.addObject(new MineWagon().initAt(Util.FloatPointMakePool(540.0f - direction*(levelInst.viewSize.width*0.5f + 1080.0f + (0.5f + i)*150.0f), aPosition.y), levelInst.scenes.objectTemplates.get("Special-Wagon"), this, i == 0));
        }
        levelInst.createdGameObjects.addObjectsFromArray(wagons);

        // The start height is 495 plus up to 180 times the random value, so each train appears at
        // a slightly different scroll point.
        startPositionY = 495.0f + Util.randomFloat()*180.0f;
        // E.g. three wagons moving left give -(2.5)*150 = -375, and moving right give 1080 + 375 =
        // 1455, which is the far edge plus the train's length.
        endPositionX = direction == -1 ? -(wagonCount - 0.5f)*150.0f : 1080.0f + (wagonCount - 0.5f)*150.0f;
        // The decreased-speed tablet lowers the speed from 320 to 288.
        wagonSpeed = (levelInst.profile.upgrades.isTabletAcquired(Core.TabletType.ttDecreasedWagonSpeed) ? 0.9f : 1.0f)*320.0f;
        // The lead wagon's body position is in world units; scaling by 200 puts it in the layout
        // units the constants above use, the same conversion MineWagon applies.
        position = wagons.get(0).worldPosition(this.position);
        position.scl(200.0f);
        wagonsLeft = wagonCount;
        // Must run after wagons is filled, because it scans them.
        calculateSoundEndPosition();

        return this;
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // The train also owns the moving sound, so it is stopped with the train.
        soundInst.stopSound();
    }

    public void damageWithImpulse(Vector2 impulse, MineWagon wagon)
    {
        // Starts at the wagon behind the hit one; each following wagon gets a delay 0.2 longer
        // than the one before (0.2, 0.4, 0.6 ...), and the chain stops at the first wagon that is
        // already destroying, so a second hit does not reschedule it.
        int indexOf = wagons.indexOfObject(wagon)+1;
        int times = 1;
        while(indexOf < wagons.count() && wagons.get(indexOf).destroying == 0)
        {
            wagons.get(indexOf).destroyWithImpulse(impulse, times*0.2f);
            indexOf++;
            times++;
        }
    }

    public void calculateSoundEndPosition()
    {
        int i;
        soundEndPositionX = 0.0f;
        // Scans from the last wagon backward for the highest-index wagon not yet finished; e.g.
        // moving left with wagon 2 the last one alive gives -(2.5)*150 = -375. If none is alive
        // the value stays 0.
        for(i = wagons.count()-1; i>=0; i--)
        {
            if(wagons.get(i).destroying < 2)
            {
                soundEndPositionX = (direction == -1 ? -(0.5f + i)*150.0f : 1080.0f + (0.5f + i)*150.0f);
                break;
            }
        }
    }

    public void wagonDestroyed()
    {
        // Called by a wagon when it finishes, whether it was destroyed or left the field.
        wagonsLeft--;
        calculateSoundEndPosition();
    }

    // Virtual Game Object
    @Override
    public boolean iterateByDelta(float delta)
    {
        // The start test runs only while stopped; position.y does not change here, so the train
        // starts once startPositionY plus the level offset is at or below it.
        if(!isMoving && levelInst.areBallsReactive() && (levelInst.numberOfBallsInState(Core.BallState.bsInPlay, true, false) > 0) && position.y >= startPositionY + levelInst.levelOffset)
        {
            isMoving = true;
            for(MineWagon wagon : wagons)
            {
                wagon.beginMoving();
            }
            soundInst = levelInst.soundInstHandler.newInstanceOfSound(levelInst.gameData.sounds.soundForKey("MineTrain-Moving"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
            soundInst.playSound();
        }
        else if(isMoving)
        {
            // Advances the tracked x at the same speed the wagons' bodies were given, so it stays
            // level with the lead wagon.
            position.x += direction*wagonSpeed*delta;
            // With no wagons left the sound stops at once; otherwise it fades over 2 seconds once
            // the train has passed the last live wagon's end point.
            if(wagonsLeft == 0)
            {
                soundInst.stopSound();
            }
            else if((direction == -1 && position.x <= soundEndPositionX) || (direction == 1 && position.x >= soundEndPositionX))
            {
                soundInst.fadeOutOver(2.0f, 0.0f, false);
            }

            // Reports true when every wagon is gone or the train has passed endPositionX, and
            // false otherwise.
            if(wagonsLeft == 0 || (direction == -1 && position.x <= endPositionX) || (direction == 1 && position.x >= endPositionX))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
    }

    // Save / Load

    @Override
    public Object loadEventObjectFromData(NSData data, IntRef index)
    {
        // Events of the crystal fragment generator are suffix strings, so they are read and
        // written as strings.
        return data.getStringAtIndex(index);
    }

    @Override
    public void saveEventObject(Object eventObject, NSMutableData data)
    {
        data.appendString((String)eventObject);
    }

    @Override
    public void loadFromData(NSData data, IntRef index)
    {
        // Fields are read in exactly the order saveToData writes them; wagons and wagonsLeft are
        // restored later in postLoadFromData.
        crystalFragmentSuffixGenerator = new RandomEventGenerator(data, index, this);
        direction = data.getBytes(direction, index, F.sizeof(direction));
        startPositionY = data.getBytes(startPositionY, index, F.sizeof(startPositionY));
        endPositionX = data.getBytes(endPositionX, index, F.sizeof(endPositionX));
        wagonSpeed = data.getBytes(wagonSpeed, index, F.sizeof(wagonSpeed));
        position = data.getBytes(position, index, F.sizeof(position));
        isMoving = data.getBytes(isMoving, index, F.sizeof(isMoving));
        // A train saved while moving restarts its moving sound from the beginning on load.
        if(isMoving)
        {
            soundInst = levelInst.soundInstHandler.newInstanceOfSound(levelInst.gameData.sounds.soundForKey("MineTrain-Moving"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
            soundInst.playSound();
        }
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        crystalFragmentSuffixGenerator.saveToData(data);
        data.appendBytes(direction, F.sizeof(direction));
        data.appendBytes(startPositionY, F.sizeof(startPositionY));
        data.appendBytes(endPositionX, F.sizeof(endPositionX));
        data.appendBytes(wagonSpeed, F.sizeof(wagonSpeed));
        data.appendBytes(position, F.sizeof(position));
        data.appendBytes(isMoving, F.sizeof(isMoving));
    }

    @Override
    public void postLoadFromData(NSData data, IntRef index)
    {
        // Wagons are restored as indices into the level's game objects, so this needs those
        // objects loaded first.
        wagons = new NSMutableArray<MineWagon>().initFromData(data, index, levelInst.gameObjects);
        wagonsLeft = 0;

        // Recounts the wagons whose destroying is below 2, because wagonsLeft itself is not saved.
        for(MineWagon wagon : wagons)
        {
            if(wagon.destroying < 2)
            {
                wagonsLeft++;
            }
        }
        calculateSoundEndPosition();
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {
        // Writes each wagon's index in the level's game objects, matching the read in
        // postLoadFromData.
        wagons.saveIndicesInArray(levelInst.gameObjects, data);
    }

}
