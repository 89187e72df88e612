/*
 * Chooses and spawns pickups at a given point. A weighted random draw picks an event code: codes
 * 100 to 114 become gold, crystal, crystal-fragment or relic pickups that are thrown outward with
 * physics impulses, and codes 200 to 214 each become one power-up. initWithMainProbabilities must
 * run before createRandomPickableObjectsAt, because it builds the three generators the draw uses.
 * Two timers, shared by the spawn method and iterateByDelta, shape the draw: an extra-gold timer
 * that forces one chosen collectable, and a power-up cooldown that turns power-up draws into
 * collectables. saveToData and loadFromData carry only the flag and the two timers.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.CrystalCollectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.GoldCollectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.RelicCollectable;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallExtraGold;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallFiery;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallIcy;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallLightning;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallMassive;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallOverload;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallSpeed;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpBallSplit;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpLevelMineSpeed;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleCannon;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleExpand;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleLock;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleMagnetic;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleShrink;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUpPaddleSlow;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class PickableObjectFactory {
    /**
     * When true, every power-up draw is replaced by a collectable draw. reset leaves this flag
     * unchanged, and it is saved and loaded together with the timers.
     */
    public boolean powerUpGenerationDisabled;
    /**
     * Cooldown measured in the units of iterateByDelta's delta. Exactly zero means a power-up may
     * drop, and each power-up that drops sets it to 0.5.
     */
    public float nextPowerUpTimeLeft;
    /**
     * Remaining time of the extra-gold effect; any nonzero value makes eligible drops use
     * mostValuableCollectableEvent.
     */
    public float extraGoldEffectTimeLeft;
    
    /**
     * Gold pieces per collectable event, indexed by event minus 100: event 100 gives 1, 105 gives
     * 6 and 107 gives 4. The three tables are read together, so event 107 yields 4 gold plus 1
     * crystal from crystalCounts.
     */
    static final int[] goldCounts = new int[]{1,2,3,4,5,6,0,4,0,0,0,0,0,0,0};
    /**
     * Crystals per event under the same index: events 106 and 107 give 1 and event 108 gives 2.
     */
    static final int[] crystalCounts = new int[]{0,0,0,0,0,0,1,1,2,0,0,0,0,0,0};
    /**
     * Crystal fragments per event: events 109 to 113 give 1 to 5. Entry 14 (event 114) is zero in
     * all three tables because that event has its own relic case.
     */
    static final int[] crystalFragmentCounts = new int[]{0,0,0,0,0,0,0,0,0,1,2,3,4,5,0};
    
    public RandomEventGenerator mainEventGenerator;
    public RandomEventGenerator collectableEventGenerator;
    public RandomEventGenerator powerUpEventGenerator;
    /**
     * Event code forced while the extra-gold effect runs; -1 turns the forcing off.
     */
    public int mostValuableCollectableEvent;
    
    /**
     * Each probability array pairs by position with the event codes built below: main 0 to 2,
     * collectables 100 to 114, power-ups 200 to 214.
     */
    public PickableObjectFactory initWithMainProbabilities(
            float[] mainProbabilities,
            float[] collectableProbabilities,
            int aMostValuableCollectableEvent,
            float[] powerUpProbabilities
        )
    {
        int[] events=new int[3];
        for(int i=0;i<3;i++)
        {
            events[i]=i+0;
        }
        int[] collectableEvents=new int[15];
        for(int i=0;i<15;i++)
        {
            collectableEvents[i]=i+100;
        }
        int[] powerUpEvents=new int[15];
        for(int i=0;i<15;i++)
        {
            powerUpEvents[i]=i+200;
        }
        mainEventGenerator=new RandomEventGenerator(3, events,mainProbabilities,false);
        collectableEventGenerator=new RandomEventGenerator(15, collectableEvents,collectableProbabilities,false);
        powerUpEventGenerator=new RandomEventGenerator(15, powerUpEvents,powerUpProbabilities,false);
        mostValuableCollectableEvent=aMostValuableCollectableEvent;
        
        // Main event 0 is linked to the collectable generator and main event 1 to the power-up
        // generator. The spawn switch handles only the 100s and 200s codes, so a draw that comes
        // back as a bare main code such as 2 matches no case and spawns nothing.
        mainEventGenerator.setSubEvents(collectableEventGenerator, 0);
        mainEventGenerator.setSubEvents(powerUpEventGenerator, 1);
        
        return this;
    }
    
    /**
     * Takes the larger of the current and new time, so a shorter grant never cuts a longer one
     * short: with 3 left, applying 2 keeps 3 and applying 5 gives 5.
     */
    public void applyExtraGoldEffectForTime(float time)
    {
        extraGoldEffectTimeLeft=M.MAX(extraGoldEffectTimeLeft, time);
    }
    
    /**
     * Spawns one drop's worth of pickups into levelInst.createdGameObjects. The object only
     * supplies the scene, which must be a LevelInst or the cast throws. Every collectable starts
     * at 0.5% of the given velocity.
     */
    public void createRandomPickableObjectsAt(       
        FloatPoint position,
        FloatPoint velocity,
        SceneObject object,
        String specialBrickTypeStr,
        boolean canApplyExtraGoldEffect
        )
    {
        LevelInst levelInst=(LevelInst)object.scene;
        int event;
        // The forced event skips the generators entirely.
        if (canApplyExtraGoldEffect && extraGoldEffectTimeLeft!=0 && mostValuableCollectableEvent!=-1) 
        {
            event=mostValuableCollectableEvent;
        } 
        else
        {
            event=mainEventGenerator.randomEvent();
        }

		//Бонусы выпадают не чаще заданного интервала, иначе генерируем коллекционный предмет
        if(event/100==2)
        {
            // event/100 is 2 for any code from 200 to 299.
            if(powerUpGenerationDisabled || nextPowerUpTimeLeft!=0)
            {
                // The replacement draw goes straight to the collectable generator, whose codes are
                // 100 to 114, so it cannot yield another power-up.
                event=collectableEventGenerator.randomEvent();
            }
            else
            {
                // Starts the cooldown; iterateByDelta must count it back to exactly zero before
                // the next power-up can drop.
                nextPowerUpTimeLeft=0.5f;
            }
        }
        
        switch (event)
        {
            // Events 100 to 113 share one ring-spawning routine driven by the three count tables.
            // The same randomAngle and collectableVelocity serve gold, crystals and fragments
            // alike.
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            { 
                Collectable newObject;
                Vector2 impulse;
                float angle;
                float cos;
                float sin;
                float radius;
                float count;
                float k;
                float randomAngle=Util.randomFloat();
                Vector2 collectableVelocity=P.V2.next(velocity.x*0.005f,velocity.y*0.005f);
                

                // count is a float, so i/count below is real division. For count 4 the pieces sit
                // a quarter turn apart (0, 0.25, 0.5 and 0.75 of a turn), all shifted by
                // randomAngle.
                count=PickableObjectFactory.goldCounts[event-100];
                radius=5;
                // The impulse direction already carries k, so the outward impulse magnitude is
                // 0.0625 times k.
                float spreadFactor=0.0625f;
                for(int i=0;i<count;i++)
                {
                    // k scales both the spawn offset and the impulse, so a piece placed nearer the
                    // centre also flies out more slowly. If randomFloat returns 0 to 1, k lies
                    // between 0.25 and 1, and a gold piece lands 1.25 to 5 units from position.
                    k=0.25f+Util.randomFloat()*0.75f;
                    // 2π turns a fraction of a turn into radians.
                    angle=(i/count+randomAngle)*M.PI2;
                    cos=k*M.cosf(angle);
                    sin=k*M.sinf(angle);
                    newObject=new GoldCollectable().initOnTheFlyAt(
                        Util.FloatPointMakePool(
                            position.x+radius*cos,
                            position.y+radius*sin
                            ),
                        levelInst.scenes.objectTemplates.get("Collectable-Gold"),
                        levelInst
                        );
                    // Velocity is set first and the impulse added after it; in Box2D, setting the
                    // linear velocity after the impulse would overwrite the outward push.
                    newObject.body.setLinearVelocity(collectableVelocity);
                    impulse=P.V2.next(spreadFactor*cos,spreadFactor*sin);
                    newObject.body.applyLinearImpulse(impulse, newObject.body.getPosition(),true);
                    // Pieces are queued on createdGameObjects rather than returned.
                    levelInst.createdGameObjects.addObject(newObject);
                }

                // The same event can also carry crystals; for gold-only events this count is zero
                // and the loop is skipped.
                count=PickableObjectFactory.crystalCounts[event-100];

                // Two or more crystals use the wider radius 10; a single crystal uses radius 5.
                if(count>1)
                {
                    radius=10;
                }
                else
                {
                    radius=5;
                }

                for (int i=0;i<count;i++)
                {
                    k=0.25f+Util.randomFloat()*0.75f;
                    angle=(i/count+randomAngle)*M.PI2;
                    cos=k*M.cosf(angle);
                    sin=k*M.sinf(angle);
                    newObject=new CrystalCollectable().initOnTheFlyAt(
                        Util.FloatPointMakePool(
                            position.x+radius*cos,
                            position.y+radius*sin
                            ),
                        levelInst.scenes.objectTemplates.get("Collectable-Crystal"),
                        levelInst
                        );
                    newObject.body.setLinearVelocity(collectableVelocity);
                    impulse=P.V2.next(spreadFactor*cos,spreadFactor*sin);
                    newObject.body.applyLinearImpulse(impulse, newObject.body.getPosition(),true);
                    levelInst.createdGameObjects.addObject(newObject);
                }

                // Fragments use radius 8 when there are several and radius 5 for one.
                count=PickableObjectFactory.crystalFragmentCounts[event-100];
                if(count>1)
                {
                    radius=8;
                }
                else
                {
                    radius=5;
                }

                if(count!=0)
                {
                    SceneObjectTemplate crystalFragmentObjectTemplate;
                    // A type-specific template is only tried when A.StoB accepts the type string.
                    // The lookup uses the exact key Collectable-Crystal- followed by that string.
                    if (A.StoB(specialBrickTypeStr))
                    {
                        //Если нужно, пытаемся сгенерировать осколок специального типа
                        crystalFragmentObjectTemplate=levelInst.scenes.objectTemplates.get(
                            String.format(Locale.US,"Collectable-Crystal-%s",specialBrickTypeStr)
                            );
                    } 
                    else 
                    {
                        crystalFragmentObjectTemplate=null;
                    }

                    NSArray collectableTemplates; 
				    //Если шаблона не найдено, ищем среди всех осколков
                    if (crystalFragmentObjectTemplate!=null)
                    {
                        // With one matching template, every fragment of this drop has the same
                        // type.
                        collectableTemplates=new NSArray(crystalFragmentObjectTemplate);
                    } 
                    else
                    {
                        // The fallback matches only names with the trailing dash, so the plain
                        // Collectable-Crystal template used above is excluded. Each fragment then
                        // picks its own random template, so one drop may mix types.
                        collectableTemplates=levelInst.scenes.objectTemplates.allValues().
                            filteredArrayUsingPredicate(
                                NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectTemplate>() { 
		                    @Override
		                    public boolean check(SceneObjectTemplate object2,Object params)
						    {
			                    return object2.name.startsWith("Collectable-Crystal-");
						    }
						    })
                                );
                    }

                    for(int i=0;i<count;i++)
                    {
                        k=0.25f+Util.randomFloat()*0.75f;
                        angle=(i/count+randomAngle)*M.PI2;
                        cos=k*M.cosf(angle);
                        sin=k*M.sinf(angle);
                    
                        newObject=new CrystalCollectable().initOnTheFlyAt(
                            Util.FloatPointMakePool(
                                position.x+radius*cos,
                                position.y+radius*sin
                                ),
                            (SceneObjectTemplate)collectableTemplates.randomObject(),
                            levelInst
                            );
                        newObject.body.setLinearVelocity(collectableVelocity);
                        impulse=P.V2.next(spreadFactor*cos,spreadFactor*sin);
                        newObject.body.applyLinearImpulse(impulse,newObject.body.getPosition(),true);
                        levelInst.createdGameObjects.addObject(newObject);
                    }
            
                }

                break;
            }

            // The relic event spawns exactly one relic at position itself, with no ring offset.
            // Its angle is a fresh random draw, and k only sets the impulse strength.
            case 114:
            {
                SceneObjectTemplate relicTemplate;
		        //Ищем шаблон реликвии заданного типа
                if (A.StoB(specialBrickTypeStr))
                {
                    relicTemplate=levelInst.scenes.objectTemplates.get(
                        String.format(Locale.US,"Collectable-Relic-%s",specialBrickTypeStr)
                        );
                } 
                else 
                {
                    relicTemplate=null;
                }
                
                NSArray collectableTemplates; 
			    //Если шаблона не найдено, ищем среди всех реликвий
                if (relicTemplate!=null)
                {
                    collectableTemplates=new NSArray(relicTemplate);
                }
                else
                {
                    collectableTemplates=levelInst.scenes.objectTemplates.allValues().
                            filteredArrayUsingPredicate(
                            NSPredicate.predicateWithFormat(new PredicateFilter<SceneObjectTemplate>() {
	                    @Override
	                    public boolean check(SceneObjectTemplate object2,Object params)
					    {
		                    return object2.name.startsWith("Collectable-Relic-");
					    }
						})
                        );
                }

                Collectable newObject;
                Vector2 impulse2;
                Vector2 collectableVelocity=P.V2.next(velocity.x*0.005f,velocity.y*0.005f);

                float k=0.25f+Util.randomFloat()*0.75f;
                float angle=Util.randomFloat()*M.PI2;
                float cos=k*M.cosf(angle);
                float sin=k*M.sinf(angle);
            
                newObject=new RelicCollectable().initOnTheFlyAt(
                    position,
                    (SceneObjectTemplate)collectableTemplates.randomObject(),
                    levelInst
                    );
                newObject.body.setLinearVelocity(collectableVelocity);
                impulse2=P.V2.next(0.0625f*cos,0.0625f*sin);
                newObject.body.applyLinearImpulse(impulse2, newObject.body.getPosition(),true);
                levelInst.createdGameObjects.addObject(newObject);

                break;
            }

            // Each power-up code from 200 to 214 creates one power-up at position with no velocity
            // or impulse. The cases are not in numeric order, but all fifteen codes are covered.
            case 208:
            {
                levelInst.createdGameObjects.addObject(new PowerUpLevelMineSpeed().initAt(position,levelInst));
                break;
            }

            case 200:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallExtraGold().initAt(position, levelInst));
                break;
            }
    
			//Ракетка
            case 214:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleSlow().initAt(position,levelInst));
                break;
            }
            case 212:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleMagnetic().initAt(position,levelInst));
                break;
            }
            case 211:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleLock().initAt(position,levelInst));
                break;
            }
            case 210:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleExpand().initAt(position,levelInst));
                break;
            }

            case 213:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleShrink().initAt(position,levelInst));
                break;
            }
            case 209:
            {
                levelInst.createdGameObjects.addObject(new PowerUpPaddleCannon().initAt(position,levelInst));
                break;
            }

			//Мяч
            case 206:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallSpeed().initAt(position,levelInst));
                break;
            }
            case 201:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallFiery().initAt(position,levelInst));
                break;
            }
            case 202:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallIcy().initAt(position,levelInst));
                break;
            }
            case 203:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallLightning().initAt(position,levelInst));
                break;
            }
            case 204:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallMassive().initAt(position,levelInst));
                break;
            }
            case 205:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallOverload().initAt(position,levelInst));
                break;
            }
            case 207:
            {
                levelInst.createdGameObjects.addObject(new PowerUpBallSplit().initAt(position,levelInst));
                break;
            }
        }
    }
    
    /**
     * Clears both timers, so the next drop may be a power-up and no forced gold is active.
     * powerUpGenerationDisabled and the generators are kept.
     */
    public void reset()
    {
        nextPowerUpTimeLeft=0;
        extraGoldEffectTimeLeft=0;
    }
    
    /**
     * Clamping at zero matters because the rest of the class tests for exactly zero. From 0.5 with
     * deltas of 0.3, the cooldown goes to 0.2 and then to 0; without the clamp it would reach
     * -0.1, stay nonzero and block power-ups.
     */
    public void iterateByDelta(float delta)
    {
        if(nextPowerUpTimeLeft!=0)
        {
            nextPowerUpTimeLeft=M.MAX(nextPowerUpTimeLeft-delta,0);
        }
        if(extraGoldEffectTimeLeft!=0)
        {
            extraGoldEffectTimeLeft=M.MAX(extraGoldEffectTimeLeft-delta,0);
        }
    }
    
    /**
     * Reads the three fields from data starting at index, in the same order and sizes that
     * saveToData writes them. The generators and mostValuableCollectableEvent are not stored, so
     * initWithMainProbabilities must still set them.
     */
    public void loadFromData(NSData data,IntRef index)
    {
        D.ef(D.NSDATA_TRACE_ENABLED, true,"PickableObjectFactory");D.indentRight();
        D.h("powerUpGenerationDisabled");
        powerUpGenerationDisabled=data.getBytes(powerUpGenerationDisabled,index,F.sizeof(powerUpGenerationDisabled));
        D.h("nextPowerUpTimeLeft");
        nextPowerUpTimeLeft=data.getBytes(nextPowerUpTimeLeft,index,F.sizeof(nextPowerUpTimeLeft));
        D.h("extraGoldEffectTimeLeft");
        extraGoldEffectTimeLeft=data.getBytes(extraGoldEffectTimeLeft,index,F.sizeof(extraGoldEffectTimeLeft));
        D.indentLeft();
    }

    /**
     * Appends the flag and both timers; any change here must be mirrored in loadFromData, which
     * reads them back in this order.
     */
    public void saveToData(NSMutableData data)
    {
        D.ef(D.NSDATA_TRACE_ENABLED, true,"PickableObjectFactory");D.indentRight();
        D.h("powerUpGenerationDisabled");
        data.appendBytes(powerUpGenerationDisabled,F.sizeof(powerUpGenerationDisabled));
        D.h("nextPowerUpTimeLeft");
        data.appendBytes(nextPowerUpTimeLeft,F.sizeof(nextPowerUpTimeLeft));
        D.h("extraGoldEffectTimeLeft");
        data.appendBytes(extraGoldEffectTimeLeft,F.sizeof(extraGoldEffectTimeLeft));
        D.indentLeft();
    } 

}
