/*
 * Snapshot of a running level that can be written out and restored: a few fields copied from
 * LevelInst, plus the level's own serialized bytes, stamped with the app version.
 * initFromLevelInst captures a level, and saveToData writes the version, the fields and the level
 * bytes in that order. initFromData reads them back and refuses a snapshot from a different
 * version.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.VersionController;

public class LevelInstContainer {

    public String version;
    public Core.GameMode gameMode = Core.GameMode.getItem(0);
    public int difficulty;
    public int levelIndex;
	public Core.PaddleType paddleType = Core.PaddleType.getItem(0);
	public Core.PaddleShape paddleShape = Core.PaddleShape.getItem(0);
	public Core.BallType ballType = Core.BallType.getItem(0);
    public int ballCount;
    public boolean randomStarted;
    public NSData levelData;

    public LevelInstContainer initFromLevelInst(LevelInst levelInst)
    {
        // The version stamped here is what initFromData compares against.
        version = VersionController.currentVersion().version;
        gameMode = levelInst.gameMode;
        difficulty = levelInst.difficulty;
        levelIndex = levelInst.levelIndex;
        paddleType = levelInst.paddleType;
        paddleShape = levelInst.paddleShape;
        ballType = levelInst.ballType;
        ballCount = levelInst.ballCount;
        randomStarted = levelInst.randomStarted;
        levelData = new NSMutableData();

        // The level serializes itself into a fresh buffer. Compacting trims it to the written
        // position, because saveToData appends the backing array whole.
        levelInst.saveToData((NSMutableData) levelData);

        ((NSMutableData)levelData).compactBufferToPosition();

        return this;
    }

    /**
     * Returns null when the stored version differs, with index already past the version string.
     * size must count every byte after that string: the metadata and the level data together.
     */
    public LevelInstContainer initFromData(NSData data, IntRef index, int size)
    {
        final LevelInstContainer levelInstContainer = this;
        String nsVersion = data.getStringAtIndex(index);
        if (!nsVersion.equals(VersionController.currentVersion().version))
        {
            return null;
        }

        {
            final int metadataIndex = index.value;
            D.ef(D.NSDATA_TRACE_ENABLED, true, "LevelInstContainer");
            D.h("version");
            levelInstContainer.version = nsVersion;
            D.h("gameMode");
            levelInstContainer.gameMode = Core.GameMode.getFromData(data, index);
            D.h("difficulty");
            levelInstContainer.difficulty = data.getBytes(levelInstContainer.difficulty, index, F.sizeof(levelInstContainer.difficulty));
            D.h("levelIndex");
            levelInstContainer.levelIndex = data.getBytes(levelInstContainer.levelIndex, index, F.sizeof(levelInstContainer.levelIndex));
            D.h("paddleType");
            levelInstContainer.paddleType = Core.PaddleType.getFromData(data, index);
            D.h("paddleShape");
            levelInstContainer.paddleShape = Core.PaddleShape.getFromData(data, index);
            D.h("ballType");
            levelInstContainer.ballType = Core.BallType.getFromData(data, index);
            D.h("ballCount");
            levelInstContainer.ballCount = data.getBytes(levelInstContainer.ballCount, index, F.sizeof(levelInstContainer.ballCount));
			D.h("randomStarted");
			levelInstContainer.randomStarted = data.getBytes(levelInstContainer.randomStarted, index, F.sizeof(levelInstContainer.randomStarted));

			// The level data is what size leaves after the metadata read since metadataIndex, so
			// size 120 with 30 metadata bytes gives 90.
			int subDataSize = size - (index.value - metadataIndex);
			byte[] subData = new byte[subDataSize];
            D.h("subData");
			data.getBytes(subData, index, subDataSize);
            levelInstContainer.levelData = new NSData(subData, subDataSize);
			F.free(subData);
        }
        return this;
    }

    /**
     * Writes no length for the level bytes, so the reader must get the record size elsewhere and
     * pass it to initFromData. The field order must match initFromData.
     */
    public void saveToData(final NSMutableData data) {
        final LevelInstContainer levelInstContainer = this;

        D.ef(D.NSDATA_TRACE_ENABLED, true, "LevelInstContainer");
        D.indentRight();
        D.h("version");
        data.appendString(levelInstContainer.version);
        D.h("gameMode");
        data.appendBytes(levelInstContainer.gameMode.getValue());
        D.h("difficulty");
        data.appendBytes(levelInstContainer.difficulty, F.sizeof(levelInstContainer.difficulty));
        D.h("levelIndex");
        data.appendBytes(levelInstContainer.levelIndex, F.sizeof(levelInstContainer.levelIndex));
        D.h("paddleType");
        data.appendBytes(levelInstContainer.paddleType.getValue());
		D.h("paddleShape");
		data.appendBytes(levelInstContainer.paddleShape.getValue());
        D.h("ballType");
        data.appendBytes(levelInstContainer.ballType.getValue());
        D.h("ballCount");
        data.appendBytes(levelInstContainer.ballCount, F.sizeof(levelInstContainer.ballCount));
		D.h("randomStarted");
		data.appendBytes(levelInstContainer.randomStarted, F.sizeof(levelInstContainer.randomStarted));
		D.h("levelData");
		data.appendBytes(levelInstContainer.levelData._buffer.array());
        D.indentLeft();
    }
}
