/*
 * Float-typed and double-typed wrappers over java.lang.Math plus a shared Random, using C-style
 * names such as sinf, fmodf and truncf; each method casts the Math result to its declared type.
 */
package com.evvitro.games.engine.core;

import java.util.Random;

public class M {
	public static final float M_PI = (float) Math.PI;
	public static final float M_PI_2 = (float) (Math.PI / 2);
	public static final float M_PI_4 = (float) (Math.PI / 4);
	public static final float M_PI_M_2 = (float) (Math.PI * 2);
	
	public static final float PI = (float) Math.PI;
	public static final float PI05 = PI / 2.0f;
	public static final float PI2 = PI * 2;
		
	/**
	 * Shared unseeded Random, so sequences differ between runs; G and P fill their tables from it.
	 */
	public static Random rnd = new Random();

	public static float sinf(float v) {
		return (float) Math.sin(v);
	}

	public static float sinf(double v) {
		return (float) Math.sin(v);
	}

	public static float cosf(float v) {
		return (float) Math.cos(v);
	}

	public static float cosf(double v) {
		return (float) Math.cos(v);
	}

	public static float fabsf(float v) {
		return Math.abs(v);
	}

	public static float fabsf(double v) {
		return (float) Math.abs(v);
	}

	public static double fabs(double v) {
		return Math.abs(v);
	}

	public static int abs(int v) {
		return Math.abs(v);
	}

	public static float sqrtf(float v) {
		return (float)Math.sqrt(v);
	}

	/**
	 * Math.round rounds halves up, so roundf(2.5f) is 3 and roundf(-2.5f) is -2; the int result is
	 * widened to float.
	 */
	public static float roundf(float v)
	{
		return Math.round(v);
	}

	public static float roundf(double v)
	{
		return Math.round(v);
	}
	/**
	 * Math.round(double) gives a long, so values beyond the long range clamp to Long.MIN_VALUE or
	 * Long.MAX_VALUE.
	 */
	public static double round(double v)
	{
		return Math.round(v);
	}
	
	public static float MIN(float f1, float f2)
	{
		return Math.min(f1, f2);
	}

	public static double MIN(double f1, double f2)
	{
		return Math.min(f1, f2);
	}

	public static float MAX(float f1, float f2)
	{
		return Math.max(f1, f2);
	}

	public static double MAX(double f1, double f2)
	{
		return Math.max(f1, f2);
	}

	public static int MIN(int f1, int f2)
	{
		return Math.min(f1, f2);
	}

	public static int MAX(int f1, int f2)
	{
		return Math.max(f1, f2);
	}

	public static long MIN(long f1, long f2)
	{
		return Math.min(f1, f2);
	}

	public static long MAX(long f1, long f2)
	{
		return Math.max(f1, f2);
	}

	/**
	 * Computes in double through Math.hypot, which avoids overflow in the squares; (3, 4) gives 5.
	 */
	public static float hypot(float f1, float f2)
	{
		return (float)Math.hypot(f1, f2);	
	}
	
	public static float hypotf(float f1, float f2)
	{
		return (float)Math.hypot(f1, f2);	
	}
	
	/**
	 * Java % keeps the sign of the dividend, so fmodf(-7, 3) is -1 and fmodf(7, -3) is 1.
	 */
	public static float fmodf(float f1, float f2)
	{
		return f1 % f2;	
	}

	public static float fmodf(double f1, double f2)
	{
		return (float)( f1 % f2);	
	}
	
	public static double fmod(double f1, double f2)
	{
		return f1 % f2;	
	}

	/**
	 * Casting to int truncates toward zero: truncf(-2.7f) is -2 where floorf gives -3; values past
	 * the int range saturate at Integer.MIN_VALUE or MAX_VALUE.
	 */
	public static float truncf(float f)
	{
		return (int)f;
	}

	public static float truncf(double f)
	{
		return (int)f;
	}
	public static int trunc(float f)
	{
		return (int)f;
	}

	public static int trunc(double f)
	{
		return (int)f;
	}
	
	public static float floorf(float f)
	{
		return (float) Math.floor(f);
	}
	
	public static double floor(double f)
	{
		return Math.floor(f);
	}
	
	public static float ceilf(float f)
	{
		return (float) Math.ceil(f);
	}

	public static double ceil(double f)
	{
		return Math.ceil(f);
	}

	/**
	 * NaN fails both comparisons, so it yields 0 like zero itself.
	 */
	public static int sign(float x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}

	public static long lroundf(float x) {
		return Math.round(x);
	}

	public static float tanf(float v) {
		return (float) Math.tan(v);
	}

	public static float atanf(float v) {
		return (float) Math.atan(v);
	}

	/**
	 * Arguments are y then x, and the result lies in -π to π.
	 */
	public static float atan2f(float y, float x) {
		return (float) Math.atan2(y, x);	
	}
	
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);	
	}

	public static float powf(float v, float e) {
		return (float) Math.pow(v, e);
	}

	public static float acosf(float v) {
		return (float) Math.acos(v);
	}

	public static float acosf(double v) {
		return (float) Math.acos(v);
	}

	public static int sign(int x) {
		return x > 0 ? 1: x < 0? -1: 0;
	}
	public static int signf(float x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}
	/**
	 * Unclamped: lerp(10, 20, 0.25f) is 12.5 and t = 2 extrapolates to 30.
	 */
	public static float lerp(float v0, float v1, float t) {
		return v0 + t * (v1 - v0);
	}

	public static float expf(float v) {
		return (float) Math.exp(v);
	}

	public static float expf(double v) {
		return (float) Math.exp(v);
	}
}
