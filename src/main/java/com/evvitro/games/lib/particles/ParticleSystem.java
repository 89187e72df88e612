/*
 * Runs a fixed-size pool of particles and the emitter instances that spawn them, with one shared
 * system held in a process-wide reference. Particles move between the free list particles and the
 * live list activeParticles: spawning takes from the end of the free list, and particles whose
 * time reaches exactly 1 are dropped from the live list. Call initWithMaxParticleCount first. Each
 * frame, iterateByDelta or iterateBetweenLayer advances particles, drops finished ones, asks the
 * active emitter instances how many to spawn, scales those requests down to the free pool, spawns,
 * and then prunes the emitter lists. The draw methods walk the live list by emitter instance or by
 * layer range.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class ParticleSystem {
    
    /**
     * Guards the one-time creation of particleSystemRef through F.dispatch_once.
     */
    static BooleanRef onceToken = new dispatch_once_t();
    private static ObjectRef<ParticleSystem> particleSystemRef = null;
    /**
     * Creates the holder on the first call only, so every caller shares the same ObjectRef and
     * sees whatever setSharedParticleSystem last stored in it.
     */
    public static ObjectRef<ParticleSystem> sharedParticleSystemRef(){
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                particleSystemRef = new ObjectRef<ParticleSystem>();
            }
        });
        return particleSystemRef;
    }
    public static ParticleSystem sharedParticleSystem(){
        return sharedParticleSystemRef().value;
    }
    /**
     * Returns its argument so a freshly initialized system can be stored and used in one
     * expression.
     */
    public static ParticleSystem setSharedParticleSystem(ParticleSystem particleSystem){
        sharedParticleSystemRef().value = particleSystem;
        return particleSystem;
    }

    /**
     * Every instance added through addEmitterInstWithEmitter, active or not; filterEmitters drops
     * those whose remainingTime has gone negative.
     */
    public NSMutableArray<EmitterInst> emitters;
    /**
     * The active subset, walked every frame; reset relies on setActive(false) taking an instance
     * out of this list.
     */
    public NSMutableArray<EmitterInst> activeEmitters;
    /**
     * Free particles waiting to be spawned; its count is the spawn budget that every emission path
     * clamps against.
     */
    public NSMutableArray<Particle> particles;
    /**
     * Live particles, in spawn order; updated, drawn and counted by scanning this list.
     */
    public NSMutableArray<Particle> activeParticles;
    /**
     * Pool size, used as the denominator when loadEmissionRateMultiplier is recomputed.
     */
    private int maxParticleCount;
    public float globalEmissionRateMultiplier;
    public float loadEmissionRateMultiplier;
    public VertexArray particlesVertexArray;
    
    /**
     * Fills the free list with aMaxParticleCount particles up front, so spawning later only moves
     * objects between lists; a maxVertexPerParticle of 0 skips the shared vertex buffer.
     */
    public ParticleSystem initWithMaxParticleCount(int aMaxParticleCount, int maxVertexPerParticle, float anEmissionRateMultiplier){
        emitters = new NSMutableArray<EmitterInst>(1);
        
        activeEmitters = new NSMutableArray<EmitterInst>(1);
        
        maxParticleCount = aMaxParticleCount;
        particles = new NSMutableArray<Particle>(maxParticleCount);
        activeParticles = new NSMutableArray<Particle>(maxParticleCount);
        for (int i=0;i<maxParticleCount;++i) {
            particles.addObject(new Particle());
        }
        
        if (maxVertexPerParticle!=0) {
            // For example, 100 particles with 4 vertices each give 100*7*8*4 = 22400 floats.
            int particlesVertexDataSize = maxParticleCount*(maxVertexPerParticle+3)*8*4;
            float[] particlesVertexData = new float[particlesVertexDataSize];
            particlesVertexArray = new VertexArray(particlesVertexData, particlesVertexDataSize, 3, GLUtil.texture2DColorVertexAttributes, false);
        }
        
        // Stored inverted: passing 2 gives 0.5, and passing 0 gives an infinite float rather than
        // an exception.
        globalEmissionRateMultiplier = 1/anEmissionRateMultiplier;
        loadEmissionRateMultiplier = 1.0f;
        return this;
    }
    
    public void dealloc(){
        if (particlesVertexArray!=null) {
            F.free(particlesVertexArray.vertexData);
        }
    }

    /**
     * Example: global 0.5 and load 0.6 give 0.3; pregenerateParticlesForEmitterInst divides by
     * this value.
     */
    public float emissionRateMultiplier(){
        return globalEmissionRateMultiplier * loadEmissionRateMultiplier;
    }

    public int activeParticleCount(){
        return activeParticles.count();
    }
    
    public NSArray<EmitterInst> allActiveEmitterInsts(){
        return new NSArray<EmitterInst>(activeEmitters);
    }

    /**
     * Counts by identity over the live list, so the cost grows with the number of live particles.
     */
    public int particleCountForEmitterInst(EmitterInst emitterInst){
        int result = 0;
        for (Particle particle : activeParticles) {
            if (particle.emitterInst==emitterInst) {
                ++result;
            }
        }
        return result;
    }

    public int particleCountBetweenLayer(int layer1, int layer2){
        int result = 0;
        for (Particle particle : activeParticles) {
            if (Util.inRange(particle.layer, layer1, layer2)) {
                ++result;
            }
        }
        return result;
    }

    public EmitterInst addEmitterInstWithEmitter(
                                                 Emitter emitter,
                                                 int particleLayerOffset,
                                                 FloatPoint position, boolean relativeParticlePosition, boolean active){
        
        return addEmitterInstWithEmitter(emitter, particleLayerOffset, position, relativeParticlePosition, Util.FloatRectZero(),active);
        
    }

    /**
     * A null emitter yields null and adds nothing. The instance is stored in emitters before
     * setActive, and particles are pregenerated only when it starts active and its emitter asks
     * for it.
     */
    public EmitterInst addEmitterInstWithEmitter( Emitter emitter,
                                                  int particleLayerOffset,
                                                  FloatPoint position, boolean relativeParticlePosition, FloatRect viewRect, boolean active){
        EmitterInst emitterInst;
        if (emitter==null) {
            emitterInst = null;
        } else {
            emitterInst = new EmitterInst().initFromEmitter(emitter, particleLayerOffset, position, relativeParticlePosition, viewRect, this);
            emitters.addObject(emitterInst);
            emitterInst.setActive(active);
            if (active && emitter.emitterPregeneratesParticles) {
                pregenerateParticlesForEmitterInst(emitterInst);
            }
        }
        return emitterInst;
    }

    /**
     * Null is ignored. The instance is deactivated and forgotten, and its live particles are
     * either dropped or left running.
     */
    public void removeEmitterInst(EmitterInst emitterInst){
        if (emitterInst!=null) {
            emitterInst.setActive(false);
            emitters.removeObject(emitterInst);
            if (emitterInst.emitter.emitterOwnsParticles) {
                // Keeps only live particles that belong to other instances.
                activeParticles.filterUsingPredicate(removeEmitterInst_Predicate.setParam(emitterInst), particles);
            } else {
                // Here the particles stay live and still reference this instance through
                // emitterInst.
                if (emitterInst.sourceObject!=null) {
                    // replace the source object with a fixed snapshot of its current position
                    emitterInst.sourceObject = new SimplePosition().initWithPosition(emitterInst.sourceObject.position(P.FP.next()));
                }
            }
        }
    }

    /**
     * Precondition: the free list must not be empty; every caller clamps its count to
     * particles.count() first.
     */
    public void addParticleForEmitterInst(EmitterInst emitterInst, float time){
        Particle particle = particles.lastObject();
        particle.initForEmitterInst(emitterInst, time);
        particles.removeLastObject();
        activeParticles.addObject(particle);
    }

    public void pregenerateParticlesForEmitterInst(EmitterInst emitterInst){
        float emissionRateMultiplier = emissionRateMultiplier();
        if (emissionRateMultiplier!=0) {
            // The mean lifetime divided by the scaled emission interval. Example: lifetime (1,3)
            // has a mean of 2; with emissionRate.x 0.1 and a multiplier of 1 this gives 20
            // particles.
            float totalParticles = 0.5f*(emitterInst.emitter.particleLifeTime.x+emitterInst.emitter.particleLifeTime.y)/(emitterInst.emissionRate.x*emissionRateMultiplier);
            int particleCount = (int)M.MIN(M.truncf(totalParticles), particles.count());
            for (int i=0;i<particleCount;++i) {
                // Particle i starts at normalized time i/total, so pregenerated particles are
                // spread across their life. Every particle except the first gets a random offset
                // scaled by half of emissionRate.y.
                addParticleForEmitterInst(emitterInst, (i+(i>0?0.5f*emitterInst.emissionRate.y*Util.randomSignedFloat():0))/totalParticles);
            }
            // Hands over the fraction not spawned. With a total of 20 but only 15 free particles,
            // this passes (20-15)*0.1 = 0.5.
            emitterInst.particlesPregeneratedWithTimeLeft((totalParticles-particleCount)*emitterInst.emissionRate.x);
        }
    }

    public void removeParticlesOfEmitterInst(EmitterInst emitterInst){
        activeParticles.filterUsingPredicate(removeParticlesOfEmitterInst_Predicate.setParam(emitterInst), particles);
    }
    
    public void removeActiveParticlesBetweenLayer(int layer1, int layer2){
        // Both bounds go to the shared static predicate through one static scratch array.
        removeActiveParticlesBetweenLayer_layers[0] = layer1;
        removeActiveParticlesBetweenLayer_layers[1] = layer2;
        activeParticles.filterUsingPredicate(removeActiveParticlesBetweenLayer_Predicate.setParam(removeActiveParticlesBetweenLayer_layers), particles);
    }
    
    /**
     * Deactivates every active instance, forgets all instances, and returns every live particle to
     * the free list.
     */
    public void reset(){
        // Ends only because setActive(false) removes the instance from activeEmitters.
        while (activeEmitters.count()!=0) {
            activeEmitters.lastObject().setActive(false);
        }
        emitters.removeAllObjects(); 
        particles.addObjectsFromArray(activeParticles);
        activeParticles.removeAllObjects();
    }
    
    public NSArray<Particle> particlesOfEmitterInst(EmitterInst emitterInst){
        return activeParticles.filteredArrayUsingPredicate(particlesOfEmitterInst_Predicate.setParam(emitterInst));
    }
    
    public void filterParticles(){
        // The delegate path exists so particlesDestroyed can be told how many particles each
        // emitter instance lost.
        if (delegate!=null && particlesDestroyedSelector.respondsOn(delegate)) {
            NSMutableArray<Particle> particlesToDestroy = new NSMutableArray<Particle>().initWithArray(activeParticles.filteredArrayUsingPredicate(new NSPredicate<Particle>(new PredicateFilter<Particle>() {
                        @Override
                        public boolean check(Particle particle, Object filterParam) {
                            // Only an exact time of 1.0 counts as finished.
                            return particle.time==1.0f;
                     }
            })));
            activeParticles.removeObjectsInArray(particlesToDestroy);
            particles.addObjectsFromArray(particlesToDestroy);
            // Groups the finished particles by instance. Example: finished particles A, A, B
            // produce particlesDestroyed(2, A) and then particlesDestroyed(1, B).
            while (particlesToDestroy.count()!=0) {
                Particle particle = particlesToDestroy.firstObject();
                EmitterInst emitterInst = particle.emitterInst;
                NSArray<Particle> particlesForEmitterInst = particlesToDestroy.filteredArrayUsingPredicate(filterParticles_Predicate2.setParam(emitterInst));
                particlesToDestroy.removeObjectsInArray(particlesForEmitterInst);
                particlesDestroyedSelector.performOn(delegate, particlesForEmitterInst.count(), emitterInst);
            }
        } else {
            // Without a delegate, finished particles are simply filtered out of the live list.
            activeParticles.filterUsingPredicate(filterParticles_Predicate, particles);
        }
    }
    
    public void filterEmitters(){
        // Instances leave emitters only once remainingTime is negative, so a remainingTime of 0 is
        // kept.
        emitters.filterUsingPredicate(filterEmitters_Predicate1);
        // Drops instances deactivated during this frame's iteration.
        activeEmitters.filterUsingPredicate(filterEmitters_Predicate2);
    }
    
    
    public int iterateEmitterInst(EmitterInst emitterInst, float delta){
        // Caches the request on the instance for emitParticlesForEmitterInst, which runs in a
        // second pass after all requests are summed.
        return emitterInst.newParticlesCount = emitterInst.emitAndIterateByDelta(delta);
    }
    
    public void emitParticlesForEmitterInst(EmitterInst emitterInst, float countMultiplier){
        // Rounded, scaled, and then capped by the free list as it stands after earlier instances
        // spawned.
        int particleCount = (int)M.MIN(M.roundf(emitterInst.newParticlesCount*countMultiplier), particles.count());
        if (particleCount!=0) {
            // The delegate is told the clamped count before the particles exist; new particles
            // start at time 0.
            if (delegate!=null && particlesCreatedSelector.respondsOn(delegate)) {
                particlesCreatedSelector.performOn(delegate, particleCount, emitterInst);
            }
            while (particleCount-- != 0) {
                addParticleForEmitterInst(emitterInst, 0.0f);
            }
        }
    }

    /**
     * Order matters: finished particles are recycled before the load multiplier and spawn budget
     * are measured, and emitter lists are pruned only after emission.
     */
    public void iterateByDelta(float delta){
        for (Particle particle : activeParticles) {
            particle.iterateByDelta(delta);
        }
        filterParticles();
        // Throttles emission once more than half the pool is live. Example: 30 free of 100 gives
        // 0.6, and 50 or more free gives 1.
        loadEmissionRateMultiplier = M.MIN(2*(particles.count()/(float)maxParticleCount), 1.0f);
        float newParticleCount = 0;
        for (EmitterInst emitterInst : activeEmitters) {
            newParticleCount += iterateEmitterInst(emitterInst, delta);
        }
        // Shares the free pool proportionally. Example: 40 free against requests of 60 and 20
        // gives 0.5, so they spawn 30 and 10. With no requests the quotient is infinite and the
        // cap makes it 1.
        newParticleCount = (float)particles.count()/newParticleCount;
        newParticleCount = M.MIN(newParticleCount,1.0f);
        for (EmitterInst emitterInst : activeEmitters) {
            emitParticlesForEmitterInst(emitterInst, newParticleCount);
        }
        filterEmitters();
    }

    /**
     * Same steps as iterateByDelta, limited to particles and instances whose layer is in range.
     */
    public void iterateBetweenLayer(int layer1, int layer2, float delta){
        for (Particle particle : activeParticles) {
            if (Util.inRange(particle.layer, layer1, layer2)) {
                particle.iterateByDelta(delta);
            }
        }
        // Finished particles are recycled across all layers, not only the given range.
        filterParticles();
        // The load is still measured against the whole pool.
        loadEmissionRateMultiplier = M.MIN(2*(particles.count()/(float)maxParticleCount), 1.0f);
        float newParticleCount = 0;
        for (EmitterInst emitterInst : activeEmitters) {
            if (Util.inRange(emitterInst.particleLayer, layer1, layer2)) {
                newParticleCount += iterateEmitterInst(emitterInst, delta);
            }
        }
        newParticleCount = (float)particles.count()/newParticleCount;
        newParticleCount = M.MIN(newParticleCount,1.0f);
        for (EmitterInst emitterInst : activeEmitters) {
            if (Util.inRange(emitterInst.particleLayer, layer1, layer2)) {
                emitParticlesForEmitterInst(emitterInst, newParticleCount);
            }
        }
        filterEmitters();
    }

    /**
     * A null instance draws nothing; particles are matched by identity.
     */
    public void drawForEmitterInst(EmitterInst emitterInst, GLKMatrix4 matrix){
        if (emitterInst!=null) {
            for (Particle particle : activeParticles) {
                if (particle.emitterInst==emitterInst) {
                    particle.drawWithMatrix(matrix);
                }
            }
        }
    }

    public void drawBetweenLayer(int layer1, int layer2,  GLKMatrix4 matrix){
        for (Particle particle : activeParticles) {
            if (Util.inRange(particle.layer, layer1, layer2)) {
                particle.drawWithMatrix(matrix);
            }
        }
    }
    
    /**
     * Same as the two-argument version, but it passes a tint to each particle.
     */
    public void drawForEmitterInst(EmitterInst emitterInst, GLKMatrix4 matrix, FloatColor tint){
        if (emitterInst!=null) {
            for (Particle particle : activeParticles) {
                if (particle.emitterInst==emitterInst) {
                    particle.drawWithMatrix(matrix, tint);
                }
            }
        }
    }
    
    public void drawBetweenLayer(int layer1, int layer2,  GLKMatrix4 matrix, FloatColor tint){
        for (Particle particle : activeParticles) {
            if (Util.inRange(particle.layer, layer1, layer2)) {
                particle.drawWithMatrix(matrix, tint);
            }
        }
    }

    /**
     * Optional; each callback is sent only if respondsOn confirms the delegate handles it.
     */
    public ParticleSystemDelegate delegate;
    
    /**
     * Keeps particles of other instances; setParam binds the instance to remove before each
     * filter.
     */
    static NSPredicate<Particle> removeEmitterInst_Predicate = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            return particle.emitterInst!=filterParam;
        }
    });
    static NSPredicate<Particle> removeParticlesOfEmitterInst_Predicate = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            return particle.emitterInst!=filterParam;
        }
    });
    static NSPredicate<Particle> removeActiveParticlesBetweenLayer_Predicate = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            int[] layers = (int[])filterParam;
            // Keeps particles outside the bounds, so those with a layer from layers[0] to
            // layers[1] inclusive are removed.
            return particle.layer < layers[0] || layers[1] < particle.layer;
        }
    });
    static int[] removeActiveParticlesBetweenLayer_layers = new int[2];
    static NSPredicate<Particle> particlesOfEmitterInst_Predicate = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            return particle.emitterInst==filterParam;
        }
    });
    static NSPredicate<Particle> filterParticles_Predicate = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            return particle.time != 1.0f;
        }
    });
    static NSPredicate<Particle> filterParticles_Predicate2 = new NSPredicate<Particle>(new PredicateFilter<Particle>(){
        @Override
        public boolean check(Particle particle, Object filterParam) {
            return particle.emitterInst==filterParam;
        }
    });
    /**
     * Called with a particle count and the emitter instance they came from.
     */
    static Selector particlesDestroyedSelector = new Selector("particlesDestroyed", int.class, EmitterInst.class);
    static NSPredicate<EmitterInst> filterEmitters_Predicate1 = new NSPredicate<EmitterInst>(new PredicateFilter<EmitterInst>(){
        @Override
        public boolean check(EmitterInst emitterInst, Object filterParam) {
            // A negative remainingTime marks an expired instance.
            return emitterInst.remainingTime >= 0;
        }
    });
    static NSPredicate<EmitterInst> filterEmitters_Predicate2 = new NSPredicate<EmitterInst>(new PredicateFilter<EmitterInst>(){
        @Override
        public boolean check(EmitterInst emitterInst, Object filterParam) {
            return emitterInst.active;
        }
    });
    /**
     * Called with the number of particles about to be spawned and the instance that spawns them.
     */
    static Selector particlesCreatedSelector = new Selector("particlesCreated", int.class, EmitterInst.class);
    

}
