/*
 * Abstract base for the game application, kept as a static singleton that the constructor
 * registers before running __init. The renderer drives it through the double-underscore methods:
 * __loadResources when the GL surface is ready, __surfaceChanged on resize, and __update and
 * __draw each frame. These keep the paused and initialized flags and then call the abstract hooks
 * a subclass implements. ResolveStringId maps names to small sequential integers.
 */
package com.evvitro.games.engine.app;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.mitavan.grakk.breckbriekir.MainActivity;
import com.mitavan.grakk.breckbriekir.User;
import com.evvitro.games.engine.core.STIntervalManager;
import com.evvitro.games.engine.user.STUserDataManager;

import java.util.HashMap;
import java.util.Map;

import org.codechimp.apprater.AppRater;

public abstract class STApplication {
    
    public static GLES20 gl;
    public static AndroidGL20 mGlEs20;
    public static Context context;
    public static STApplication instance;

    public STApplicationRenderer renderer;

    public String name;
    public static boolean gameCenterAvailable = false;
    public static boolean readyToSignIn = false;

    public boolean performanceCheckRequired = false;

    public STApplication(String name, Context context) {
        STApplication.instance = this;
        __init();
    }

    public boolean paused = false;
    public void __onPause() {
        paused = true;
        onPause();
    }
    /**
     * onResume runs while paused is still true, so the hook sees the paused state; __update and
     * __draw stop returning early only after it finishes.
     */
    public void __onResume() {
        onResume();
        paused = false;
    }

    public boolean initialized = false;
    public void __loadResources() {
        Log.i("SNT", "Application SoundManager Init");
        
        reloadResources();
        
        // initialized is set only here, after reloadResources, and the renderer skips every frame
        // until it is true; __onResume then clears paused.
        initialized = true;
        __onResume();
    }
    public void __init() {
        if (!initialized) {
            Log.i("SNT", "Application is already initialized");

            User.touch();
            STUserDataManager.loadAll();

            AppRater.context = STMainActivity.instance;
            init();
        }
    }
    public void __freeResources() {

    }
    public void __surfaceChanged(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        STApplicationRenderer.setNewScreenSize(w, h);
        surfaceChanged(w, h);
    }
    public void __update(float dt) {
        // Game logic and interval timers freeze while paused or while adBeingDisplayed is set.
        // Drawing stops only on pause.
        if (paused || MainActivity.getInstance().adBeingDisplayed) return;
        STIntervalManager.update(dt);
        update(dt);
    }
    public void __draw() {
        if (paused) return;
        draw();
    }
    public abstract void init();
    public abstract void update(float dt);
    public abstract void draw();

    public abstract void reloadResources();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void surfaceChanged(int w, int h);

    private static int nextId = 0;
    private static Map<String, Integer> stringIds = new HashMap<String, Integer>();
    /**
     * A repeated name gets the same id and a new name gets the next unused one. The first name
     * seen gets 0, a second distinct name gets 1, and asking for the first again returns 0.
     */
    public static int ResolveStringId(String name) {
        int result;
        if (stringIds.containsKey(name)) {
            result = stringIds.get(name);
        } else {
            result = nextId;
            nextId++;
            stringIds.put(name, result);
        }
        return result;
    }
}
