/*
 * Maps the byte codes of four enums to constants and back. getValue gives a constant's code as a
 * byte, getItem finds the constant for an int code with a switch, and getFromData takes one byte
 * from the data at index and passes it to getItem. Each enum's switch cases and constructor codes
 * must stay in step.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

/**
 * The enums of an Emitter record. In data each is one byte; an unknown value reads as null.
 */
public class Particles {

    /**
     * ptFade changes only the fade, ptScale only the scale, ptFadeScale both.
     */
    public enum ParticleTransitionType
    {
        /**
         * Codes are set explicitly, so reordering the constants does not change the saved byte.
         */
        ptFade(0),
        ptScale(1),
        ptFadeScale(2);
        /**
         * The constructor casts the code to a byte; the codes here run 0 to 4, so none overflow.
         */
        private final byte value;        private ParticleTransitionType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }

        /**
         * Example: getItem(2) returns ptFadeScale, while getItem(3) or a negative code matches no
         * case and returns null.
         */
        public static ParticleTransitionType getItem(int v) {
            ParticleTransitionType result = null;
            switch (v) {
                case 0: result = ptFade; break;
                case 1: result = ptScale; break;
                case 2: result = ptFadeScale; break;
            }
            return result;
        }
        public static ParticleTransitionType getFromData(NSData data, IntRef index) {  return getItem(data.getByte(index)); }
    };

    /**
     * Codes 0 to 4 in declared order; getItem(4) returns atCircleArc and getItem(5) returns null.
     */
    public enum EmissionAreaType
    {
        atRectangle(0),
        atRectangleBorder(1),
        atEllipse(2),
        atEllipseBorder(3),
        atCircleArc(4);
        private final byte value;        private EmissionAreaType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }

        /**
         * A new area constant needs both a code in its declaration and a case here, or its saved
         * byte reads back as null.
         */
        public static EmissionAreaType getItem(int v) {
            EmissionAreaType result = null;
            switch (v) {
                case 0: result = atRectangle; break;
                case 1: result = atRectangleBorder; break;
                case 2: result = atEllipse; break;
                case 3: result = atEllipseBorder; break;
                case 4: result = atCircleArc; break;
            }
            return result;
        }
        /**
         * Passes the byte from getByte straight to getItem, so the stored code must equal the
         * constant's getValue.
         */
        public static EmissionAreaType getFromData(NSData data, IntRef index) {  return getItem(data.getByte(index)); }
    };

    /**
     * pmLinear moves under the force vector alone; pmBubble adds a sideways swing; pmImploding
     * pulls the particles back toward the emitter or their target.
     */
    public enum ParticleMovementType
    {
        pmLinear(0),
        pmBubble(1),
        pmImploding(2);
        private final byte value;        private ParticleMovementType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }

        /**
         * Example: a stored byte of 1 gives pmBubble; the switch lists codes 0 to 2 only.
         */
        public static ParticleMovementType getItem(int v) {
            ParticleMovementType result = null;
            switch (v) {
                case 0: result = pmLinear; break;
                case 1: result = pmBubble; break;
                case 2: result = pmImploding; break;
            }
            return result;
        }
        public static ParticleMovementType getFromData(NSData data, IntRef index) {  return getItem(data.getByte(index)); }
    };

    /**
     * prRandom starts each particle at a random angle.
     */
    public enum ParticleRotationType
    {
        prNone(0),
        prInDirection(1),
        prRandom(2);
        private final byte value;        private ParticleRotationType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }

        /**
         * Only codes 0, 1 and 2 match; 0 gives prNone.
         */
        public static ParticleRotationType getItem(int v) {
            ParticleRotationType result = null;
            switch (v) {
                case 0: result = prNone; break;
                case 1: result = prInDirection; break;
                case 2: result = prRandom; break;
            }
            return result;
        }
        public static ParticleRotationType getFromData(NSData data, IntRef index) {  return getItem(data.getByte(index)); }
    };
}
