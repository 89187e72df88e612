package com.evvitro.games.lib.sound;

/**
 * Receiver of AVAudioPlayer events; AVAudioPlayer reports none, so it declares no callbacks.
 */
public class AVAudioPlayerDelegate {
}
