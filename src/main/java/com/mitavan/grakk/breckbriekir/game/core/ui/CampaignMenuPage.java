/*
 * Builds and runs one page of the campaign map, whose chambers form a tree rooted at the spine
 * chamber with the greatest y. postLoad collects the chambers, links them into a tree with
 * exploreChamber and numbers them with indexSpecialChamber and indexChamber. It then sorts them by
 * number and files them into groups, and later lookups rely on that sorted, contiguous numbering.
 * recalculateChambers fills per-difficulty progress counters, which drive isFinished and
 * chamberFinished; on a first finish of the page, chamberFinished marks the page 0 chamber
 * standing for this page. Drawing culls objects by y against the scroll offset, and touches are
 * scaled into page units before chambers are hit-tested.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameData;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.F.NSComparisonResult;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.UIView;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Iterator;

public class CampaignMenuPage extends Scene
{
	public GLUtil glUtil;
	public GameData gameData;
	public FinalTexture menuTexture;
	public Profile profile;
	public UIView view;
	public CGSize viewSize;
	public FloatColor globalTint = new FloatColor();
	public int pageIndex;

	public EmitterInst activityIndicatorEmitterInst1;
	public EmitterInst activityIndicatorEmitterInst2;
	public EmitterInst unlockEmitterInst1;
	public EmitterInst unlockEmitterInst2;
	public EmitterInst checkpointEmitterInst1;
	public EmitterInst checkpointEmitterInst2;

	public NSMutableArray<CampaignMenuChamber> chambers;
	public NSMutableArray<NSMutableArray<CampaignMenuChamber>> chamberGroups;
	/**
	 * Each counter has one slot per difficulty, indexed by campaignSelectedDifficulty, and the
	 * counters exist only on pages with pageIndex above 0.
	 */
	public int finishedNormalChamberCount[];
	public int finishedSpecialChamberCount[];
	public int unfinishedNormalChamberCount[];
	public int unfinishedSpecialChamberCount[];

	public CampaignMenuChamber touchedChamber;
	/**
	 * drawScale turns view units into page units, in which the page is 1080 wide. touchScale does
	 * the same for touch points.
	 */
	public float drawScale;
	public float touchScale;
	public GLKMatrix4 pageMatrix;
	public FrameGroup levelThumbnailsFrameGroup;

	public CampaignMenuPage initWithViewController(GLKViewController aViewController, CGSize aViewSize, int aPageIndex, SceneList scenes)
	{
		super.initWithScenes(scenes);
		glUtil = GLUtil.sharedUtil();
		gameData = GameData.sharedGameData();
		menuTexture = scenes.texture;
		profile = Profile.sharedProfile();
		view = aViewController.view;
		// For example, a view 360 wide gives drawScale 3 and a viewSize of 1080 by three times the
		// height.
		drawScale = 1080 / aViewSize.width;
		viewSize = CGSize.CGSizeMake(aViewSize.width * drawScale, aViewSize.height * drawScale);
		touchScale = viewSize.width / aViewController.view.bounds.size.width;
		pageIndex = aPageIndex;
		// Page 0 gets no counters or thumbnail frames; its chambers stand for the other pages.
		if(pageIndex > 0)
		{
			levelThumbnailsFrameGroup = menuTexture.frameGroups.get(2);
			finishedNormalChamberCount = new int[3];
			finishedSpecialChamberCount = new int[3];
			unfinishedNormalChamberCount = new int[3];
			unfinishedSpecialChamberCount = new int[3];
		}
		return this;
	}
	
	public void dealloc()
	{
		// Mirrors the allocation in initWithViewController.
		if(pageIndex > 0)
		{
			F.free(finishedNormalChamberCount);
			F.free(finishedSpecialChamberCount);
			F.free(unfinishedNormalChamberCount);
			F.free(unfinishedSpecialChamberCount);
		}
	}
    
	/**
	 * Depth-first walk over markedObjectNeighbours, where a null prevChamber marks an unvisited
	 * chamber. The caller must set the root's prevChamber before the first call, or the walk would
	 * come back into the root.
	 */
	public void exploreChamber(final CampaignMenuChamber chamber)
    {
        chamber.totalSubChamberCount = 0;
        for(Object _subChamber : chamber.markedObjectNeighbours)
        {
        	CampaignMenuChamber subChamber = (CampaignMenuChamber) _subChamber;
        	if(subChamber.prevChamber == null)
        	{
        		subChamber.prevChamber = chamber;
        		exploreChamber(subChamber);
        		chamber.subChambers.addObject(subChamber);
        		// Counts the child plus everything below it, so a leaf contributes 1 and a child
        		// with two leaves contributes 3.
        		chamber.totalSubChamberCount += subChamber.totalSubChamberCount + 1;
        	}
        }
        // Puts larger subtrees first: children with totals 0 and 3 end up ordered 3, then 0.
        chamber.subChambers.sortUsingComparator(new NSComparator<CampaignMenuChamber>()
		{
			public NSComparisonResult compare(CampaignMenuChamber chamber1, CampaignMenuChamber chamber2)
			{
				return (chamber1.totalSubChamberCount > chamber2.totalSubChamberCount) ? NSComparisonResult.NSOrderedAscending : (chamber1.totalSubChamberCount < chamber2.totalSubChamberCount) ? NSComparisonResult.NSOrderedDescending : NSComparisonResult.NSOrderedSame;
			}
		});
    }
	
	/**
	 * Leaves of the tree become the special chambers and take indices counting down from
	 * index.value, with subtrees visited largest first. With firstIndex 10 and five chambers,
	 * counting starts at 15. chambers.get(0), taken before the sort in postLoad, is not marked but
	 * still uses up a number.
	 */
	public void indexSpecialChamber(CampaignMenuChamber chamber, IntRef index)
    {
        if(chamber.subChambers.count() == 0)
        {
            if(chamber != chambers.get(0))
            {
            	chamber.setChamberIndex(index.value--);
                chamber.isSpecial = true;
            }
            else
            {
            	index.value--;
            }
        }
        else
		{
			for (Iterator<CampaignMenuChamber> iter = chamber.subChambers.iterator(); iter.hasNext(); )
			{
                indexSpecialChamber(iter.next(), index);
            }
        }
    }
	
	/**
	 * Numbers chambers counting up, each before its children. Chambers already numbered by
	 * indexSpecialChamber keep their index. Children are taken from the end of the list, so
	 * smaller subtrees are numbered before the largest one. Each list is emptied along the way,
	 * which leaves prevChamber as the only tree link after postLoad.
	 */
	public void indexChamber(CampaignMenuChamber chamber, IntRef index)
    {
        if (chamber.chamberIndex == -1)
        {
        	chamber.setChamberIndex(index.value++);
        }

        while(chamber.subChambers.count() != 0)
        {
			indexChamber(chamber.subChambers.lastObject(), index);
			chamber.subChambers.removeLastObject();
        }
    }
	
	public void postLoad()
	{
		// Scales page units back to view units and shifts the page so its bottom edge, y equal to
		// size.y, lands at viewSize.height.
		pageMatrix = GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4MakeScale(1f / drawScale, 1f / drawScale, 1f), 0, viewSize.height - size.y, 0);
		
        chambers = new NSMutableArray<CampaignMenuChamber>().initWithArray(objects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter()
		{
			public boolean check(Object obj, Object dict)
			{
				return obj instanceof CampaignMenuChamber;
			}

		})));
        
        // Starting point for the root search; the loop below replaces it with any spine chamber of
        // greater y.
        CampaignMenuChamber firstChamber = chambers.get(0);
        
		int firstIndex = 0;
		// Pages after the first continue numbering after the highest index of the previous page,
		// which is its last chamber once that page's postLoad has sorted it. Page 1 starts at 0.
		if(pageIndex > 1)
		{
			firstIndex = gameData.campaignMenuPages.get(pageIndex-1).chambers.lastObject().chamberIndex + 1;
		}
		IntRef index = new IntRef();
        
		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
	        CampaignMenuChamber chamber = iter.next();
	        // x 540 is the centre of the 1080-wide page, and the spine chamber with the greatest y
	        // becomes the root.
	        if(chamber.position.x == 540 && chamber.position.y > firstChamber.position.y)// On spine
	        {
	        	firstChamber = chamber;
	        }
        }
			
        // Marks the root as visited so exploreChamber does not walk back into it.
        firstChamber.prevChamber = firstChamber;
        exploreChamber(firstChamber);

		// Page 0 numbers all its chambers upward from 1 and has no special chambers. Other pages
		// first number their leaves from the top of their range, then the rest from firstIndex.
		if(pageIndex == 0)
		{
			index.value = 1;
		}
		else
		{
			index.value = firstIndex + chambers.count();
			indexSpecialChamber(firstChamber, index);
			index.value = firstIndex;
		}
        
        indexChamber(firstChamber, index);
        // After this sort, a chamber's place in chambers equals its index minus the first
        // chamber's index. isChamberSpecial, positionOfChamber and chamberFinished depend on that.
        chambers.sortUsingComparator(new NSComparator<CampaignMenuChamber>()
		{
			public NSComparisonResult compare(CampaignMenuChamber chamber1, CampaignMenuChamber chamber2)
			{
				return (chamber1.chamberIndex < chamber2.chamberIndex) ? NSComparisonResult.NSOrderedAscending : (chamber1.chamberIndex > chamber2.chamberIndex) ? NSComparisonResult.NSOrderedDescending : NSComparisonResult.NSOrderedSame;
			}
			
		});

        int maxChamberGroupIndex = 0;
		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
			CampaignMenuChamber chamber = iter.next();
			if(chamber.chamberGroupIndex != -1)
			{
				maxChamberGroupIndex = M.MAX(maxChamberGroupIndex, chamber.chamberGroupIndex);
			}
        }
		
		// Creates one list for every group number from 0 to the maximum, including numbers no
		// chamber uses. Chambers with group -1 are left out, and each list keeps index order.
		chamberGroups = new NSMutableArray<NSMutableArray<CampaignMenuChamber>>().initWithCapacity(maxChamberGroupIndex + 1);
		for (int i = 0; i <= maxChamberGroupIndex; i++)
		{
			chamberGroups.addObject(new NSMutableArray<CampaignMenuChamber>().init());
		}
		
		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
			CampaignMenuChamber chamber = iter.next();
			if(chamber.chamberGroupIndex != -1)
			{
				chamberGroups.get(chamber.chamberGroupIndex).addObject(chamber);
			}
        }
		
		super.postLoad();
	}
	
	/**
	 * Fraction finished for the selected difficulty: for example, 3 finished and 1 unfinished give
	 * 0.75. With no chambers of that kind it computes 0f/0f, which is NaN.
	 */
	public float progressOfSpecialChambers(boolean isSpecial)
	{
		return isSpecial ? (float)finishedSpecialChamberCount[gameData.campaignSelectedDifficulty] / (float)(finishedSpecialChamberCount[gameData.campaignSelectedDifficulty] + unfinishedSpecialChamberCount[gameData.campaignSelectedDifficulty]) : (float)finishedNormalChamberCount[gameData.campaignSelectedDifficulty] / (float)(finishedNormalChamberCount[gameData.campaignSelectedDifficulty] + unfinishedNormalChamberCount[gameData.campaignSelectedDifficulty]);
	}
	
	/**
	 * Returns 0 while normal chambers remain, 1 when only special ones remain and 2 when all are
	 * done. A negative difficulty counts as not finished.
	 */
	public int isFinished()
	{
		if (gameData.campaignSelectedDifficulty >= 0)
		{
			// Page 0 has no counters, so this builds a diagnostic string from the game state and
			// reports it through D.fatal. The string keeps whatever was gathered before any
			// exception.
			if(unfinishedNormalChamberCount == null || unfinishedSpecialChamberCount == null)
			{
				String aux = "";
				try
				{
					aux +="#control.name:" + (int)Game.game().tmpControl.name.value;
					aux +="#control.index:" + Game.game().tmpControl.index;
					aux +="#prevMainState.mainState:" + (int)Game.game().tmpPrevState.mainState.value;
					aux +="#prevMainState.subState:" + (int)Game.game().tmpPrevState.subState.value;
					aux +="#nextState.mainState:" + (int)Game.game().nextState.mainState.value;
					aux +="#nextState.subState:" + (int)Game.game().nextState.subState.value;
					aux +="#nextIndexInState:" + Game.game().nextIndexInState;
					aux +="#prevIndexInState:" + Game.game().prevIndexInState;
					aux +="#campaignLevelFinishedState:" + Game.game().campaignLevelFinishedState;
				}
				catch(Exception e)
				{}
				D.fatal("DEUBG:isFinished##difficulty:" + gameData.campaignSelectedDifficulty + "#pageindex:" + pageIndex + aux);
			}
			if(unfinishedNormalChamberCount[gameData.campaignSelectedDifficulty] > 0)
			{
				return 0; // Regular not finished
			}
            if(unfinishedSpecialChamberCount[gameData.campaignSelectedDifficulty] > 0)
			{
				return 1; // Bonus not finished
			}
            return 2; // Everything finished
        }
        return 0; // Assume not finished
    }
	
	public boolean isChamberSpecial(int chamberIndex)
	{
		// For example, a first index of 10 and chamberIndex 13 read place 3.
		return chambers.get(chamberIndex - chambers.get(0).chamberIndex).isSpecial;
	}

	public CGPoint positionOfChamber(int chamberIndex)
	{
		FloatPoint position = chambers.get(chamberIndex - chambers.get(0).chamberIndex).position;
		// Converts page units back to view units.
		return CGPoint.CGPointMake(position.x / drawScale, position.y / drawScale);
	}

	/**
	 * Picks the unfinished chamber with the greatest y. On page 0 that is one whose page is not
	 * finished, with the chamber's index used as the page number; elsewhere it is a highlighted
	 * chamber. Only a y above 0 can win.
	 */
	public int indexOfLowestChamber()
	{
		int chamberIndex = -1;
		float chamberPositionY = 0;
        if(pageIndex == 0)
        {
			for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
			{
				CampaignMenuChamber chamber = iter.next();
				if(gameData.campaignMenuPages.get(chamber.chamberIndex).isFinished() == 0 && chamber.position.y > chamberPositionY)
				{
					chamberIndex = chamber.chamberIndex;
					chamberPositionY = chamber.position.y;
				}
            }
        }
        else
		{
			for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
			{
	            CampaignMenuChamber chamber = iter.next();
				if(chamber.isHighlighted && chamber.position.y > chamberPositionY)
				{
					chamberIndex = chamber.chamberIndex;
					chamberPositionY = chamber.position.y;
				}
            }
        }
		
		// Falls back to the chamber with the smallest y, compared strictly against the first
		// chamber's y, so the result stays -1 when none lies above it.
		if(chamberIndex == -1)// No chambers unlocked?
		{
			chamberPositionY = chambers.get(0).position.y;
			for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
			{
				CampaignMenuChamber chamber = iter.next();
				if(chamber.position.y < chamberPositionY)
				{
					chamberIndex = chamber.chamberIndex;
					chamberPositionY = chamber.position.y;
				}
            }
		}

		return chamberIndex;
	}
	
	/**
	 * Marks the chamber finished. On a first finish it also unlocks newly unlocked children and
	 * writes the midpoint of their y span into scrollPosition, for example 400 and 700 give 550.
	 */
	public boolean chamberFinished(int chamberIndex, boolean firstTime, FloatRef scrollPosition)
	{
		// The index minus the first chamber's index gives the chamber's place in the sorted list.
		chambers.get(chamberIndex - chambers.get(0).chamberIndex).chamberFinishedFirstTime(firstTime, false);
		
		float position1 = chambers.get(chamberIndex - chambers.get(0).chamberIndex).position.y;
		float position2 = position1;
        
        if(firstTime)
        {
            // Only direct children of the finished chamber that are unlocked, were not unlocked
            // before and are highlighted get unlocked here, and only they widen the scroll span.
            for(Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext();)
            {
            	CampaignMenuChamber chamber = iter.next();
            	if(chamber.prevChamber != null && chamber.prevChamber.chamberIndex == chamberIndex)
            	{
            		if(chamber.isUnlocked && !chamber.wasUnlocked && chamber.isHighlighted)
            		{
                        chamber.chamberUnlockedFirstTime();
                        position1 = M.MIN(position1, chamber.position.y);
                        position2 = M.MAX(position2, chamber.position.y);
                    }
                } 
            }
        }
        scrollPosition.value = (position1 + position2) * 0.5f;

        // isFinished reads the counters as they stand; nothing in this method recounts them.
        int finished = isFinished();
        boolean useSpecial = chambers.get(chamberIndex - chambers.get(0).chamberIndex).isSpecial;

        // A normal chamber needs all normal chambers done (1 or more), while a special one needs
        // everything done (2). Page 0's chamber for this page sits at place pageIndex - 1,
        // matching page 0's numbering from 1.
        if(firstTime && finished >= (useSpecial ? 2 : 1))
        {
        	GameData.sharedGameData().campaignMenuPages.get(0).chambers.get(pageIndex - 1).chamberFinishedFirstTime(true, useSpecial);
            return true;
        }

        return false;
    }
	
	/**
	 * Recounts only the selected difficulty's slot. A chamber counts as finished once its campaign
	 * statistics show it played at least once. Needs the counters, so it only works on pages above
	 * 0.
	 */
	public void recalculateChambers()
    {
        int difficulty = gameData.campaignSelectedDifficulty;

        finishedNormalChamberCount[difficulty] = 0;
        finishedSpecialChamberCount[difficulty] = 0;
        unfinishedNormalChamberCount[difficulty] = 0;
        unfinishedSpecialChamberCount[difficulty] = 0;

		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
	        CampaignMenuChamber chamber = iter.next();
			if(profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, difficulty, chamber.chamberIndex).timesPlayed > 0)
			{
				if(chamber.isSpecial)
				{
					finishedSpecialChamberCount[difficulty] += 1;
				}
				else
				{
					finishedNormalChamberCount[difficulty] += 1;
				}
			}
			else
			{
				if(chamber.isSpecial)
				{
					unfinishedSpecialChamberCount[difficulty] += 1;
				}
				else
				{
					unfinishedNormalChamberCount[difficulty] += 1;
				}
			}
        }
    }
	
	/**
	 * Both this and unloadLevelThumbnails act through the first chamber's inner frame texture
	 * image.
	 */
	public void loadLevelThumbnails()
	{
		if(pageIndex > 0)
		{
			chambers.get(0).innerFrame.textureImage.prepareLoad();
		}
	}
	
	public void unloadLevelThumbnails()
	{
		if(pageIndex > 0)
		{
			chambers.get(0).innerFrame.textureImage.prepareUnload();
		}
	}
	
	public boolean iterateByDelta(float dt)
	{
		boolean changed = false;
		for(Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext();)
		{
			CampaignMenuChamber chamber = iter.next();
			// Uses |= rather than || so every chamber is advanced even after one reports a change.
			changed |= chamber.iterateByDelta(dt);
        }
		return changed;
	}
	
	private static GLKMatrix4 bindM = new GLKMatrix4();
	private static GLKMatrix4 opM = new GLKMatrix4();
	public void drawWithMatrix(GLKMatrix4 M, float offsetY)
	{
		// The scroll offset is applied in view units, then pageMatrix maps page units into them.
		M = GLKit.GLKMatrix4MultiplySelf(GLKit.GLKMatrix4Translate(opM, M, 0, offsetY, 0), pageMatrix);
		
		FloatPoint visibleRange = new FloatPoint();
        // The visible band is in page units: offsetY times drawScale converts the scroll, and 150
        // units of margin on each side keep objects at the edges drawn. For example, size.y 3000,
        // viewSize.height 1920 and offsetY 0 give 930 to 3150.
        visibleRange.x = size.y - viewSize.height - drawScale * offsetY - 150;
        visibleRange.y = size.y - drawScale * offsetY + 150;
        for(Iterator<SceneObject> iter = objects.iterator(); iter.hasNext();)
        {
        	SceneObject obj = iter.next();
        	// Every object that is not a chamber is cast to CampaignMenuElement.
        	if(Util.inRange(obj.position.y, visibleRange.x, visibleRange.y) && !(obj instanceof CampaignMenuChamber))
        	{
        		((CampaignMenuElement)obj).drawWithMatrix(M);
        	}
        }
        
        // Draws the same frame twice below the page's bottom edge, 135 units apart.
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, M, size.x * 0.5f, size.y + 67.5f, 0));
        menuTexture.frameGroups.get(1).frames.get(0).draw();
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, M, size.x * 0.5f, size.y + 202.5f, 0));
        menuTexture.frameGroups.get(1).frames.get(0).draw();
		
        // Chambers, and then their effects, use wider margins than plain elements.
        visibleRange.x = size.y - viewSize.height - drawScale * offsetY - 270;
        visibleRange.y = size.y - drawScale * offsetY + 225;
        for(Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext();)
        {
        	CampaignMenuChamber chamber = iter.next();
        	if(Util.inRange(chamber.position.y, visibleRange.x, visibleRange.y))
        	{
				chamber.drawWithMatrix(M);
			}
		}

        visibleRange.x = size.y - viewSize.height - drawScale * offsetY - 295;
        visibleRange.y = size.y - drawScale * offsetY + 250;
        // Effects are drawn additively, then the blend mode goes back to one-minus-source-alpha
        // for everything drawn afterwards.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
			CampaignMenuChamber chamber = iter.next();
			if(Util.inRange(chamber.position.y, visibleRange.x, visibleRange.y))
			{
				chamber.drawEffectsWithMatrix(M);
			}
		}
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        // Leaves the page's tint bound as the current color for later drawing.
        glUtil.bindFloatColor(this.globalTint);        
	}
	
	/**
	 * Scales the caller's point in place to page units, then returns the index of the first
	 * playable chamber, in index order, whose hit area contains it, or -1. The hit area is a
	 * 270-unit square centred on the chamber plus an 80-unit square at x offset -135 to -55 and y
	 * offset 95 to 175.
	 */
	public int handleTouch(CGPoint touchPosition)
	{
        touchPosition.x *= touchScale;
        touchPosition.y *= touchScale;

		for (Iterator<CampaignMenuChamber> iter = chambers.iterator(); iter.hasNext(); )
		{
            CampaignMenuChamber chamber = iter.next();
            if(chamber.isPlayable &&
				(   (Util.inRange(touchPosition.x - chamber.position.x, -135, 135) &&  Util.inRange(touchPosition.y - chamber.position.y, -135, 135)) ||
					(Util.inRange(touchPosition.x - chamber.position.x, -135, -55) && Util.inRange(touchPosition.y - chamber.position.y, 95, 175))))
            {
            	
            	// The chamber stays marked as touched until endTouch.
            	touchedChamber = chamber;
            	touchedChamber.isTouched = true;
                return touchedChamber.chamberIndex;
            }
        }
        return -1;
	}
	
	public void endTouch()
	{
        if (touchedChamber != null)
        {
        	touchedChamber.isTouched = false;
            touchedChamber = null;
        }
    }
	
    
}
