/*
 * Builds, animates and draws one chamber tile of the campaign map. On the main page (pageIndex 0)
 * each chamber stands for a whole sub-page; on other pages it stands for a single level. postLoad
 * sorts the neighbouring scene objects into four directions and follows connector chains to the
 * chamber at the far end. rebuildFrames turns profile data into unlock, playable and highlight
 * flags and picks the frames to show. The FirstTime methods arm timers that iterateByDelta
 * advances each frame, and both draw methods read the resulting flags, frames and timers. postLoad
 * and rebuildFrames read chamberIndex, chamberGroupIndex and prevChamber, so these must be set
 * before either is called.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameData;
import com.mitavan.grakk.breckbriekir.game.core.LevelGroupProgress;
import com.mitavan.grakk.breckbriekir.game.core.LevelStatistics;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static com.evvitro.games.engine.core.M.MAX;
import static com.evvitro.games.engine.core.M.MIN;
import static com.evvitro.games.engine.core.M.PI;
import static com.evvitro.games.engine.core.M.PI05;
import static com.evvitro.games.engine.core.M.cosf;
import static com.evvitro.games.engine.core.M.fabsf;
import static com.evvitro.games.engine.core.M.sinf;
import static com.evvitro.games.lib.glutil.GLUtil.GLKMatrix4Scale2;
import static com.evvitro.games.lib.glutil.GLUtil.GLKMatrix4Translate2;
import static com.evvitro.games.lib.util.Util.FloatPointZero;

public class CampaignMenuChamber extends CampaignMenuElement {
    /**
     * Chamber whose completion unlocks this one; rebuildFrames reads it for every chamber except
     * the first of the page.
     */
    public CampaignMenuChamber prevChamber;
    public boolean isUnlocked;
    public boolean isPlayable;
    public boolean isHighlighted;
    public boolean isSpecial;
    public boolean wasUnlocked;
    public boolean isTouched;
    public int chamberIndex;
    public int chamberGroupIndex;
    public int totalSubChamberCount;
    public NSMutableArray<CampaignMenuChamber> subChambers;

    /**
     * The four arrays are indexed by direction: 0 lower x, 1 lower y, 2 higher x, 3 higher y.
     * neighbours holds the chamber index reached in that direction, or -1.
     */
    public int[] neighbours = new int[4];
    public boolean[] entrances = new boolean[4];
    public boolean[] checkpoints = new boolean[4];
    public boolean[] checkpointsActive = new boolean[4];

    public GLUtil glUtil;
    public FrameGroup frameGroup;
    public int frameOffset;

    public Frame innerFrame;
    public Frame prevInnerFrame;
    public Frame statusFrame;
    public Frame statusPanelFrame;
    public Frame ballFrame;
    public int ballCount;
    public Frame prevStatusFrame;
    public String statusText;
    /**
     * 0 when no finish animation has been armed, 1 after a repeat finish and 2 after a first
     * finish.
     */
    public int justFinished;
    /**
     * -1 hides the status panel while the unlock delay runs; after that it is a bit mask with bit
     * 1 for unlockEmitterInst1 and bit 2 for unlockEmitterInst2.
     */
    public int justUnlocked;
    /**
     * Negative while the delay counts up to zero, positive while the animation runs, and 0 when
     * idle.
     */
    public float chamberUnlockedIteration;
    public float chamberFinishedIteration;

    public EmitterInst chamberFinishedEmitterInst;


    @Override
    public CampaignMenuChamber initWithTemplate(SceneObjectTemplate objectTemplate, Scene scene) {
        super.initWithTemplate(objectTemplate, scene);
        this.glUtil = page().glUtil;
        subChambers = new NSMutableArray<CampaignMenuChamber>().initWithCapacity(2);
        // -1 marks the indices as unassigned until setChamberIndex runs.
        chamberIndex = -1;
        chamberGroupIndex = -1;
        return this;
    }

    @Override
    public void postLoad() {
        boolean isMainPage = page().pageIndex == 0;
        // Neighbour indices are kept on the main page, and on sub-pages only for the last chamber
        // of its group. In every other case neighbours stay -1, so no checkpoints are set.
        boolean keepsNeighbourIndices = isMainPage || (chamberGroupIndex != -1 && this == page().chamberGroups.get(chamberGroupIndex).lastObject());
        for (int i = 0; i < 4; i++) {
            neighbours[i] = -1;
            entrances[i] = false;
            checkpoints[i] = false;
        }
        for (SceneObject nb : allObjectNeighbours) {
            int entrance = -1;
            // A neighbour is sorted by its dominant axis. If |dx| equals |dy| none of the four
            // tests passes, so the object is skipped.
            if (nb.position.x < position.x && fabsf(nb.position.y - position.y) < fabsf(nb.position.x - position.x)) {
                entrance = 0;
            } else if (fabsf(nb.position.x - position.x) < fabsf(nb.position.y - position.y) && nb.position.y < position.y) {
                entrance = 1;
            } else if (nb.position.x > position.x && fabsf(nb.position.y - position.y) < fabsf(nb.position.x - position.x)) {
                entrance = 2;
            } else if (fabsf(nb.position.x - position.x) < fabsf(nb.position.y - position.y) && nb.position.y > position.y) {
                entrance = 3;
            }
            if (entrance == -1) continue;
            // Direction 3 of the page's first chamber never records an index.
            neighbours[entrance] = keepsNeighbourIndices && !(this == page().chambers.get(0) && entrance == 3) ? endChamberOfObject(nb, this).chamberIndex : -1;
            entrances[entrance] = true;
            // A checkpoint marks a path to a higher-numbered chamber. For example, chamber 4 with
            // chamber 5 to its right sets checkpoints[2]. A -1 neighbour never qualifies, because
            // chamberIndex is at least 0 once assigned.
            checkpoints[entrance] = neighbours[entrance] > chamberIndex;
        }
        frameGroup = objectTemplate.frameGroupBundle.frameGroups.get(0);
    }

    /**
     * Walks a chain of connector objects until it reaches a chamber. At each step it moves to the
     * first neighbour that is not the object it just came from, so the result is the chamber at
     * the far end of the path that leaves toward obj.
     */
    public CampaignMenuChamber endChamberOfObject(SceneObject obj, SceneObject prevObj) {
        SceneObject curObj = obj;
        SceneObject prevCurObj = prevObj;
        while (!(curObj instanceof CampaignMenuChamber)) {
            for (SceneObject nb : curObj.allObjectNeighbours) {
                if (nb != prevCurObj) {
                    prevCurObj = curObj;
                    curObj = nb;
                    break;
                }
            }
        }
        return (CampaignMenuChamber)curObj;
    }

    public void setChamberIndex(int aChamberIndex) {
        chamberIndex = aChamberIndex;
        // Sub-pages take the group from the level's statistics for the selected difficulty; the
        // main page has no groups.
        chamberGroupIndex = page().pageIndex > 0 ? page().profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberIndex).levelGroupIndex : -1;
    }

    public void rebuildFrames() {
        if (frameGroup == null) return;
        final int CHAMBER_FRAME_MAIN = 0;
        final int CHAMBER_FRAME_HIDDEN_MAIN = 5;
        final int CHAMBER_FRAME_IMAGE_PLACEHOLDER = 10;
        final int CHAMBER_FRAME_IMAGE_LOCKED = 11;
        final int CHAMBER_FRAME_STATUS_PANEL = 14;
        final int CHAMBER_FRAME_STATUS_CHAMBER_LOCKED = 15;
        final int CHAMBER_FRAME_BALL = 23;

        boolean isMainPage = page().pageIndex == 0;
        CampaignMenuPage subPage = isMainPage ? GameData.sharedGameData().campaignMenuPages.get(chamberIndex) : null;
        LevelStatistics statistics = !isMainPage ? page().profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberIndex) : null;
        LevelGroupProgress progress = chamberGroupIndex != -1 ? page().profile.levelGroupProgressOfGameModeWithGroupIndex(Core.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, chamberGroupIndex) : null;

        // levelIndex is this chamber's position inside its group. Special chambers and main-page
        // chambers use 0.
        int levelIndex = (isMainPage || isSpecial) ? 0 : page().chamberGroups.get(chamberGroupIndex).indexOfObject(this);
        // On sub-pages, state is 1 for a level that has been played and lies before the group's
        // current progress position, else 0. For example, with progress.levelIndex 2, a played
        // level at group position 1 gets 1 and the level at position 2 gets 0. On the main page it
        // is whatever the sub-page's isFinished returns.
        int state = isMainPage ? subPage.isFinished() : A.BtoI(statistics.timesPlayed > 0 && (isSpecial || levelIndex < progress.levelIndex));
        for (int i = 0; i < 4; i++) {
            // Checkpoint effects run only from chambers whose state is non-zero.
            checkpointsActive[i] = checkpoints[i] && state != 0;
        }
        // An unfinished special chamber uses the hidden frame set (5 to 9) instead of the normal
        // one (0 to 4).
        frameOffset = isSpecial && state == 0 ? CHAMBER_FRAME_HIDDEN_MAIN : CHAMBER_FRAME_MAIN;
        // The first chamber of a page is always unlocked. Other main-page chambers unlock when the
        // previous sub-page is finished. Other sub-page chambers unlock once the previous level
        // has been played and, for normal levels, this one is not past the group's progress.
        isUnlocked = this == page().chambers.get(0) || (isMainPage ? GameData.sharedGameData().campaignMenuPages.get(prevChamber.chamberIndex).isFinished() > 0 : (page().profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, prevChamber.chamberIndex).timesPlayed > 0 && (isSpecial || levelIndex <= progress.levelIndex)));
        // Covers a level whose predecessor has been played but which lies past its group's
        // progress. It is drawn greyed with its real thumbnail.
        wasUnlocked = !isMainPage && !isUnlocked && page().profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, page().gameData.campaignSelectedDifficulty, prevChamber.chamberIndex).timesPlayed > 0;
        // Special levels also need at least one key. A normal level is playable when it is the
        // group's current level, or when the group is complete (levelIndex equals levelCount),
        // which replays any unlocked level.
        isPlayable = (isUnlocked) && (isMainPage || ((isSpecial && (page().profile.currentKeyCount() > 0)) || (!isSpecial && (progress.levelIndex == progress.levelCount || levelIndex == progress.levelIndex))));
        isHighlighted = (isMainPage && state < 2) || (!isMainPage && state == 0 && isPlayable);

        if (isMainPage) {
            this.innerFrame = frameGroup.frames.get(CHAMBER_FRAME_IMAGE_PLACEHOLDER);
            this.statusPanelFrame = isUnlocked ? frameGroup.frames.get(CHAMBER_FRAME_STATUS_PANEL) : null;
            this.statusFrame = isUnlocked ? frameGroup.frames.get(CHAMBER_FRAME_STATUS_CHAMBER_LOCKED + state) : null;
            // Counts finished normal plus special chambers of the sub-page against its chamber
            // total. For example, 3 normal and 1 special out of 8 chambers gives "4/8".
            this.statusText = isUnlocked ? String.format(Locale.US, "%d/%d", subPage.finishedNormalChamberCount[page().gameData.campaignSelectedDifficulty] + subPage.finishedSpecialChamberCount[page().gameData.campaignSelectedDifficulty], subPage.chambers.count()) : null;
        } else {
            this.innerFrame = isUnlocked && (!isSpecial || state != 0) || wasUnlocked ? page().levelThumbnailsFrameGroup.frames.get(chamberIndex) : (!isSpecial ? frameGroup.frames.get(CHAMBER_FRAME_IMAGE_LOCKED) : null);
            this.statusPanelFrame = !isSpecial && isHighlighted ? frameGroup.frames.get(22) : null;
            // Offsets from frame 15: normal unfinished 0, normal finished 2 when playable and 3
            // otherwise, special not playable 4, special playable 5, special finished 6. For
            // example, a playable unfinished special chamber shows frame 20.
            this.statusFrame = isUnlocked ? frameGroup.frames.get((isSpecial ? (!isPlayable ? 4 : (state != 0 ? 6 : 5)) : (state != 0 ? (isPlayable ? 2 : 3) : 0)) + CHAMBER_FRAME_STATUS_CHAMBER_LOCKED) : null;
            this.ballFrame = !isSpecial && isHighlighted ? frameGroup.frames.get(CHAMBER_FRAME_BALL) : null;
            // Balls are shown only on the highlighted normal chamber, which is the level to play
            // next.
            this.ballCount = !isSpecial && isHighlighted ? progress.ballsLeft : 0;
        }
    }


    public void chamberUnlockedFirstTime() {
        final int CHAMBER_FRAME_IMAGE_LOCKED = 11;
        if (!isSpecial) {
            // Keeps the locked image so that drawWithMatrix can crossfade from it to the
            // thumbnail.
            prevInnerFrame = frameGroup.frames.get(CHAMBER_FRAME_IMAGE_LOCKED);
        } else {
            prevInnerFrame = null;
        }
        // -1 hides the status panel during the delay. The -1.35 counts up by dt in iterateByDelta
        // before the reveal happens.
        justUnlocked = -1;
        chamberUnlockedIteration = -1.35f;
    }

    public void chamberFinishedFirstTime(boolean isFirstTime, boolean wasSpecial) {
        final int CHAMBER_FRAME_STATUS_CHAMBER_LOCKED = 15;
        final int CHAMBER_FRAME_STATUS_SUB_LOCKED = 20;
        if (isFirstTime) {
            NSArray<Frame> frames = frameGroup.frames;
            // Keeps the old status frame on screen until iterateByDelta clears it at the moment of
            // the finish burst.
            prevStatusFrame = frames.get((page().pageIndex == 0) ? (CHAMBER_FRAME_STATUS_CHAMBER_LOCKED + (wasSpecial ? 1 : 0)) : (isSpecial ? CHAMBER_FRAME_STATUS_SUB_LOCKED : CHAMBER_FRAME_STATUS_CHAMBER_LOCKED));
        } else {
            prevStatusFrame = null;
        }
        // 2 selects the first-finish effects (checkpoint burst and the special-level flash), and 1
        // selects the plain button burst.
        justFinished = isFirstTime ? 2 : 1;
        chamberFinishedIteration = -0.35f;
    }


    public boolean iterateByDelta(float dt) {
        boolean result = false;
        if (chamberUnlockedIteration != 0) {
            if (chamberUnlockedIteration < 0) {
                chamberUnlockedIteration = MIN(chamberUnlockedIteration + dt, 0);
                // The iteration is moved to 0.001 because 0 means idle; this makes the next calls
                // run the positive phase.
                if (chamberUnlockedIteration == 0) {
                    chamberUnlockedIteration = 0.001f;
                    if (isSpecial) {
                        justUnlocked = 0;
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-RevealLevel-Special").setNeedsPlaying(true);
                    } else {
                        // Sets both bits so that drawWithMatrix draws both unlock emitters until
                        // each has finished.
                        justUnlocked = 1 + 2;
                        page().unlockEmitterInst1.setActive(true);
                        page().unlockEmitterInst2.setActive(true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-RevealLevel-Normal").setNeedsPlaying(true);
                    }
                }
            } else {
                final float middle = 0.35f;
                final float peak = middle + 0.35f;
                float prevIt = chamberUnlockedIteration;
                chamberUnlockedIteration = MIN(chamberUnlockedIteration + dt, peak);
                // At 0.35 the crossfade ends and the old image is dropped; at 0.70 the animation
                // stops. Because of the else, one dt that jumps from below 0.35 straight to 0.70
                // clears the image first and resets on the next call.
                if (prevIt < middle && chamberUnlockedIteration >= middle) {
                    prevInnerFrame = null;
                } else if (chamberUnlockedIteration == peak) {
                    chamberUnlockedIteration = 0;
                }
            }
        } else if (chamberFinishedIteration != 0) {
            if (chamberFinishedIteration < 0) {
                chamberFinishedIteration = MIN(chamberFinishedIteration + dt, 0);
                if (chamberFinishedIteration == 0) {
                    // A first finish of a special level waits for the positive phase and bursts at
                    // its end. A repeat finish bursts at once and stops here.
                    if (isSpecial) {
                        if (justFinished == 2) {
                            chamberFinishedIteration = 0.001f;
                        } else {
                            chamberFinishedEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(3), 0, FloatPointZero(), true, true);
                            page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        }
                    } else if (!isSpecial) {
                        prevStatusFrame = null;
                        chamberFinishedEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(3), 0, FloatPointZero(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                        // Only a first finish of a normal chamber with an outgoing checkpoint goes
                        // on to the checkpoint pulse; every other case ends with the iteration
                        // left at 0.
                        if (justFinished == 2) {
                            if (checkpoints[0] || checkpoints[1] || checkpoints[2] || checkpoints[3]) {
                                page().checkpointEmitterInst2.setActive(true);
                                chamberFinishedIteration = 0.001f;
                                page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Checkpoint").setNeedsPlaying(true);
                            }
                        }
                    }
                }
            } else {
                final float singlePart = 0.4f;
                final float peak = 1.0f;

                final float A = 0.5f;
                final float SQL = 5;
                final float A2 = 2;

                chamberFinishedIteration = MIN(chamberFinishedIteration + dt, peak);
                if (!isSpecial && justFinished == 2) {
                    // The pulse peaks when t is 0.4 (nb 1, area and emission 3, intensity 1.5) and
                    // fades to 1, 1, 1 at t 1.0, where the cosine argument is PI/2. At the start,
                    // t 0.001 gives nb about 0.5.
                    float nb = cosf((chamberFinishedIteration - singlePart) * PI * SQL / 6);
                    page().checkpointEmitterInst2.emissionAreaScale.set(A2 * nb + 1, 1);
                    page().checkpointEmitterInst2.setEmissionIntensity(A2 * nb + 1);
                    page().checkpointEmitterInst2.setIntensity(A * nb + 1);
                }
                if (chamberFinishedIteration == peak) {
                    if (isSpecial && justFinished == 2) {
                        prevStatusFrame = null;
                        chamberFinishedEmitterInst = ParticleSystem.sharedParticleSystem().addEmitterInstWithEmitter(page().menuTexture.emitters.get(3), 0, FloatPointZero(), true, true);
                        page().gameData.sounds.soundForKey("Menu-CampaignSub-CompleteLevel-Button").setNeedsPlaying(true);
                    }
                }
                if (chamberFinishedIteration == peak) {
                    chamberFinishedIteration = 0;
                }
            }
        }
        // result is never set, so the return is true exactly while an unlock or finish animation
        // is still running.
        return result || (chamberUnlockedIteration != 0 || chamberFinishedIteration != 0);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 aMatrix) {
        final int CHAMBER_FRAME_HIDDEN_MAIN = 5;
        final int CHAMBER_FRAME_CHECKPOINT_ACTIVE = 12;

        GLKMatrix4 M = glUtil.bind2DMatrix(GLKMatrix4Translate2(opM, aMatrix, position));

        // Flash curve for a special level's first finish. It is 1 at t 0 (and throughout the
        // delay, because t is clamped to 0), 2 at t 0.4 and 0 at t 1.0.
        float levelFinishedAlpha = (chamberFinishedIteration != 0 && isSpecial && justFinished == 2 ? 2 * sinf(((MAX(chamberFinishedIteration, 0) + 0.2f) / 1.2f) * PI) : 0);
        // During that flash the normal chamber is hidden until t passes 0.8, then fades back in.
        // For example, t 0.9 gives a flash of about 0.52 and a main alpha of about 0.48.
        float mainAlpha = (chamberFinishedIteration != 0 && isSpecial && justFinished == 2 ? (chamberFinishedIteration > 0.8f ? MAX(1 - levelFinishedAlpha, 0) : 0) : 1);

        if (mainAlpha > 0 && mainAlpha < 1) {
            glUtil.bindFloatColor(page().globalTint, mainAlpha);
        }
        if (mainAlpha > 0) {
            // frameOffset picks the normal or hidden set; each set has a body frame followed by
            // one entrance frame per direction.
            frameGroup.frames.get(frameOffset).draw();
            for (int i = 0; i < 4; i++) {
                if (entrances[i]) {
                    frameGroup.frames.get(frameOffset + i + 1).draw();
                }
            }
            if (isTouched) {
                glUtil.bindFloatColor(Util.FloatColorMulPool(Core.glowColor, page().globalTint, Util.ColorMixType.cmKeep));
                if (innerFrame != null) {
                    innerFrame.draw();
                }
                glUtil.bindFloatColor(page().globalTint);
            } else if (wasUnlocked) {
                // Greyed thumbnail for wasUnlocked chambers. The matrix is bound again after the
                // grayscale program is bound, and the texture program is restored afterwards.
                glUtil.bindProgram(Core.PROGRAM_TEXTURE_GRAYSCALE);
                glUtil.bind2DMatrix(M);
                glUtil.bindFloatColor(Util.FloatColorMulPool(page().globalTint, Util.FloatColorMakePool(1, 0.91f, 0.66f, 0.37f), Util.ColorMixType.cmKeep));
                innerFrame.draw();
                glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            } else if (prevInnerFrame != null) {
                // k rises from 0 to 1 over the first 0.35 of the unlock animation, fading the new
                // image in while the locked one fades out.
                float k = sinf(Util.normalizedInterval(chamberUnlockedIteration, 0, 0.35f) * PI05);
                glUtil.bindFloatColor(page().globalTint, k);
                innerFrame.draw();
                glUtil.bindFloatColor(page().globalTint, 1 - k);
                prevInnerFrame.draw();
                glUtil.bindFloatColor(page().globalTint);
            } else if (innerFrame != null) {
                innerFrame.draw();
            }
        }
        if (levelFinishedAlpha != 0) {
            glUtil.bindFloatColor(page().globalTint, chamberFinishedIteration < 0.5f ? 1 : MIN(levelFinishedAlpha, 1));
            frameGroup.frames.get(CHAMBER_FRAME_HIDDEN_MAIN).draw();
            // Draws the hidden frame a second time with additive blending for a glow, then returns
            // to premultiplied-alpha blending. At the flash peak (2) the glow alpha is 0.75.
            glBlendFunc(GL_ONE, GL_ONE);
            glUtil.bindFloatColor(page().globalTint, (levelFinishedAlpha - 1) * 0.75f);
            frameGroup.frames.get(CHAMBER_FRAME_HIDDEN_MAIN).draw();
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glUtil.bindFloatColor(page().globalTint, chamberFinishedIteration < 0.5f ? 1 : MIN(levelFinishedAlpha, 1));
            for (int i = 0; i < 4; i++) {
                if (entrances[i]) {
                    frameGroup.frames.get(CHAMBER_FRAME_HIDDEN_MAIN + i + 1).draw();
                }
            }
            glUtil.bindFloatColor(page().globalTint);
        }
        for (int i = 0; i < 4; i++) {
            if (checkpoints[i]) {
                glUtil.bind2DMatrix(GLKMatrix4Translate2(tmpBindM4, M, Core.campaignChamberCheckpointOffsets[i]));
                // Directions 0 and 2 share frame 12, and directions 1 and 3 share frame 13.
                frameGroup.frames.get(CHAMBER_FRAME_CHECKPOINT_ACTIVE + (i % 2)).draw();
            }
        }
        // The status panel and unlock emitters are not drawn while the unlock delay runs
        // (justUnlocked -1).
        if (statusFrame != null && justUnlocked >= 0) {
            GLKMatrix4 statusM;

            if ((justUnlocked & 1) != 0) {
                if (!page().unlockEmitterInst1.active && page().unlockEmitterInst1.particleCount() == 0) {
                    // Each unlock-emitter bit is cleared once that emitter is inactive and empty,
                    // so it stops being drawn from this chamber.
                    justUnlocked &= 2;
                } else {
                    page().unlockEmitterInst1.drawWithMatrix(M, page().globalTint);
                }
            }
            if ((justUnlocked & 2) != 0) {
                if (!page().unlockEmitterInst2.active && page().unlockEmitterInst2.particleCount() == 0) {
                    justUnlocked &= 1;
                } else {
                    page().unlockEmitterInst2.drawWithMatrix(M, page().globalTint);
                }
            }
            // DRAW STATUS PANEL

            statusM = GLKit.GLKMatrix4TranslateNew(M, -95, 139, 0);
            // The fade factor is 0 at unlock iteration 0.35 and 1 at 0.70, which brings the status
            // panel in during the second half of the unlock animation.
            FloatColor tint = this.chamberUnlockedIteration != 0 ? Util.FloatColorFade(P.FC.next(), page().globalTint, 1 - cosf(Util.normalizedInterval(this.chamberUnlockedIteration, 0.35f, 0.35f + 0.35f) * PI05)) : page().globalTint;

            if (statusPanelFrame != null) {
                if (ballFrame == null) {
                    glUtil.bindFloatColor(tint);
                    glUtil.bind2DMatrix(statusM);
                    statusPanelFrame.draw();
                    // Right-aligned "finished/total" text drawn in the panel's matrix.
                    page().menuTexture.fonts.get(0).drawText(this.statusText, Util.FloatPointMakePool(146, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0.0f, statusM);
                    if (isTouched) {
                        // Leaves the glow colour bound for the status frame drawn below.
                        glUtil.bindFloatColor(Util.FloatColorMulPool(tint, Core.glowColor, Util.ColorMixType.cmKeep));
                    }
                } else {
                    GLKMatrix4 ballM = GLKit.GLKMatrix4TranslateNew(M, 80, 139, 0);
                    glUtil.bindFloatColor(isTouched ? Util.FloatColorMulPool(tint, Core.glowColor, Util.ColorMixType.cmKeep) : tint);
                    // Only the panel is scaled by 0.6. The balls use the unscaled ballM at x =
                    // (i-1)*27, so three balls sit at -27, 0 and 27.
                    glUtil.bind2DMatrix(GLKMatrix4Scale2(tmpBindM4, ballM, 0.6f));
                    statusPanelFrame.draw();
                    for (int i = 0; i < ballCount; i++) {
                        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, ballM, (i - 1) * 27.0f, 0, 0));
                        ballFrame.draw();
                    }
                }
            } else {
                glUtil.bindFloatColor(tint);
            }
            glUtil.bind2DMatrix(statusM);
            // The previous status frame replaces the current one until the finish burst clears it.
            if (this.prevStatusFrame != null) {
                this.prevStatusFrame.draw();
            } else {
                this.statusFrame.draw();
            }
            glUtil.bindFloatColor(page().globalTint);
        }
    }

    /**
     * Scratch matrix shared by all chambers, used for each emitter draw in drawEffectsWithMatrix.
     */
    private static GLKMatrix4 opM2 = new GLKMatrix4();
    /**
     * Two emitter positions per checkpoint, relative to the checkpoint offset. Row 0 serves
     * directions 0 and 2, and row 1 serves directions 1 and 3.
     */
    static final FloatPoint checkpointEmitterOffsets[][] = {
            {new FloatPoint(0, -79), new FloatPoint(0, 27)},
            {new FloatPoint(-53, -26), new FloatPoint( 53, -26)}
    };



    public void drawEffectsWithMatrix(GLKMatrix4 aMatrix) {
        GLKMatrix4 M = GLKMatrix4Translate2(opM, aMatrix, position);
        // After a first finish the page's second checkpoint emitter, which iterateByDelta pulses,
        // replaces the first one.
        EmitterInst checkpointEmitterInst = justFinished == 2 ? page().checkpointEmitterInst2 : page().checkpointEmitterInst1;
        for (int i = 0; i < 4; i++) {
            if (checkpointsActive[i]) {
                for (int k = 0; k < 2; k++) {
                    checkpointEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(opM2, M, Core.campaignChamberCheckpointOffsets[i].x + checkpointEmitterOffsets[i % 2][k].x, Core.campaignChamberCheckpointOffsets[i].y + checkpointEmitterOffsets[i % 2][k].y, 0), page().globalTint);
                }
            }
        }
        if (statusFrame != null && justUnlocked >= 0) {
            // Activity indicators mark the chamber to play next: one at the status position and,
            // when balls are shown, one at the ball row.
            if (isHighlighted) {
                FloatColor tint = this.chamberUnlockedIteration != 0 ? Util.FloatColorFade(P.FC.next(), page().globalTint, 1 - cosf(Util.normalizedInterval(this.chamberUnlockedIteration, 0.35f, 0.35f + 0.35f) * PI05)) : page().globalTint;
                page().activityIndicatorEmitterInst1.drawWithMatrix(GLKit.GLKMatrix4Translate(opM2, M, -95, 139, 0), tint);
                if (ballFrame != null) {
                    page().activityIndicatorEmitterInst2.drawWithMatrix(GLKit.GLKMatrix4Translate(opM2, M, 80, 139, 0), tint);
                }
            }
            if (this.chamberFinishedEmitterInst != null) {
                // This chamber owns its finish emitter and removes it from the shared particle
                // system once it is inactive and has no particles left. This happens only while
                // the status panel is visible.
                if (!chamberFinishedEmitterInst.active && chamberFinishedEmitterInst.particleCount() == 0) {
                    ParticleSystem.sharedParticleSystem().removeEmitterInst(chamberFinishedEmitterInst);
                    chamberFinishedEmitterInst = null;
                } else {
                    this.chamberFinishedEmitterInst.drawWithMatrix(GLKit.GLKMatrix4Translate(opM2, M, -95, 139, 0), page().globalTint);
                }
            }
        }
    }


}
