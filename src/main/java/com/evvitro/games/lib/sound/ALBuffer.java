/*
 * Describes a loaded sound: name, id, and duration in milliseconds.
 */
package com.evvitro.games.lib.sound;

public class ALBuffer {

    public String name;
    public int id;
    public int duration = 5000;//ms
}
