package com.evvitro.games.lib.sound;

/**
 * The OpenAL context handle. All sources play on the one SoundPool of AL, so it carries no state.
 */
public class ALCcontext {
}
