/*
 * Holds a byte block in a ByteBuffer set to native byte order and reads typed values from it, so
 * multi-byte values decode in the device's byte order. The block comes from an empty or
 * zero-filled array, a copied byte array, a string's bytes, an app asset, an existing buffer, or
 * Base64 text. Every reader takes an IntRef cursor: it seeks the shared buffer to idx.value,
 * reads, then writes the new position back. getBytes overloads choose the reader by the static
 * type of their first argument. Forms taking amt also spend from a byte budget, and skip ahead
 * when it is too small.
 */
package com.evvitro.games.lib.interop;

import android.content.res.AssetManager;
import android.util.Base64;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NSData extends PropertyListObject
{
	/**
	 * The position here is shared by all readers, but each reader re-seeks from its idx first, so
	 * several cursors over one NSData do not disturb each other.
	 */
	public ByteBuffer _buffer;

	/**
	 * Goes through the asset-loading constructor, so a failed load leaves _buffer null rather than
	 * throwing.
	 */
	public static NSData initWithContentsOfFile(String fileName)
	{
		return new NSData(fileName);
	}

	public NSData()
	{
		byte []data = new byte[0];
		// put leaves the position at the end of the copied bytes, so each constructor resets it to
		// 0 before any read.
		_buffer = ByteBuffer.allocate(data.length).order(ByteOrder.nativeOrder()).put(data);
		_buffer.position(0);
	}

	/**
	 * Yields len zero bytes; a negative len throws NegativeArraySizeException.
	 */
	public NSData(int len)
	{
		byte []data = new byte[len];
		_buffer = ByteBuffer.allocate(data.length).order(ByteOrder.nativeOrder()).put(data);
		_buffer.position(0);
	}

	public NSData(byte []data)
	{
		// allocate plus put copies the bytes, so later changes to data are not seen here.
		_buffer = ByteBuffer.allocate(data.length).order(ByteOrder.nativeOrder()).put(data);
		_buffer.position(0);
	}

	/**
	 * len is ignored; the whole array is copied.
	 */
	public NSData(byte []data, int len)
	{
		this(data);
	}

	/**
	 * Bytes come from the platform default charset, and len is ignored.
	 */
	public NSData(String data, int len)
	{
		byte []bytes = data.getBytes();
		_buffer = ByteBuffer.allocate(bytes.length).order(ByteOrder.nativeOrder()).put(bytes);
		_buffer.position(0);
	}

	/**
	 * Reads an app asset; a name already containing G.resourceFolder is opened as given, otherwise
	 * it is opened as G.resourceFolder + "/" + fileName. Any exception is logged and leaves
	 * _buffer null, so later reads on this object throw NullPointerException.
	 */
	public NSData(String fileName)
	{
		InputStream is = null;
		try
		{
			AssetManager assetManager = STApplication.context.getAssets();
			if (fileName.contains(G.resourceFolder))
			{
				is = assetManager.open(fileName);
			}
			else
			{
				is = assetManager.open(G.resourceFolder + "/" + fileName);
			}
			// The array is sized from available(); readFully then throws EOFException if the
			// stream ends before filling it.
			byte []data = new byte[is.available()];

			DataInputStream dis = new DataInputStream( is );
			dis.readFully(data);

			_buffer = ByteBuffer.allocate(data.length).order(ByteOrder.nativeOrder()).put(data);
			_buffer.position(0);
		}
		catch(Exception e)
		{
			D.error(e);
		}
		finally
		{
			// Closing runs whether or not the read succeeded; a failure to close is only logged.
			if (is != null)
			{
				try { is.close(); } catch (Exception e) { D.error(e); }
			}
		}
	}

	/**
	 * Wraps bb itself rather than a copy, keeps its byte order, and moves its position to 0.
	 */
	public NSData(ByteBuffer bb)
	{
		_buffer = bb;
		_buffer.position(0);
	}

	// <editor-fold desc="Primitive Data Reading">
	public boolean getBoolean(IntRef idx)
	{
		// Reads one byte, and any nonzero value counts as true; the cursor advances by 1. The
		// trace logs idx.value before it is updated, so it shows the start offset.
		_buffer.position(idx.value);
		byte b = _buffer.get();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Bool: %s @%d", (b != 0) ? "Y" : "N", idx.value);
		idx.value = _buffer.position();
		return b != 0;
	}
	public char getChar(IntRef idx)
	{
		_buffer.position(idx.value);
		// A char takes 2 bytes in buffer order, so the cursor advances by 2.
		char c = _buffer.getChar();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Char: %d @%d", c, idx.value);
		idx.value = _buffer.position();
		return c;
	}
	public byte getByte(IntRef idx)
	{
		_buffer.position(idx.value);
		byte v = _buffer.get();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Byte: %d @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}
	public short getShort(IntRef idx)
	{
		_buffer.position(idx.value);
		short v = _buffer.getShort();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Short: %d @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}
	public int getInt(IntRef idx)
	{
		_buffer.position(idx.value);
		// Four bytes; for example idx 10 reads bytes 10 to 13 and leaves idx at 14. Short, long,
		// float and double likewise advance by 2, 8, 4 and 8.
		int v = _buffer.getInt();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Int: %d @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}
	public long getLong(IntRef idx)
	{
		_buffer.position(idx.value);
		long v = _buffer.getLong();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Long: %d @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}
	public float getFloat(IntRef idx)
	{
		_buffer.position(idx.value);
		float v = _buffer.getFloat();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Float: %.2f @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}
	public double getDouble(IntRef idx)
	{
		_buffer.position(idx.value);
		double v = _buffer.getDouble();
		D.ef(D.NSDATA_TRACE_ENABLED, true, "Double: %.5f @%d", v, idx.value);
		idx.value = _buffer.position();
		return v;
	}

	public boolean getBoolAtIndex(IntRef idx) { return getBoolean(idx); }
	public char getCharAtIndex(IntRef idx) { return getChar(idx); }
	public byte getByteAtIndex(IntRef idx) { return getByte(idx); }
	public short getShortAtIndex(IntRef idx) { return getShort(idx); }
	public int getIntAtIndex(IntRef idx) { return getInt(idx); }
	public long getLongAtIndex(IntRef idx) { return getLong(idx); }
	public float getFloatAtIndex(IntRef idx) { return getFloat(idx); }
	public double getDoubleAtIndex(IntRef idx) { return getDouble(idx); }
	/**
	 * Reads an int and discards it, so this only moves the cursor forward 4 bytes.
	 */
	public void getIndexAtIndex(IntRef idx) { getIntAtIndex(idx); }

	/**
	 * Decodes a length-prefixed UTF-8 string: one signed length byte, then that many bytes. For
	 * example, 03 61 62 63 at idx 0 gives "abc" with idx 4. Length bytes above 127 read as
	 * negative and throw NegativeArraySizeException, so lengths run from 0 to 127.
	 */
	public String getStringAtIndex(IntRef idx)
	{
		// Tracing is muted around the length and byte reads so only the decoded string is logged.
		D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
		position(idx.value);
		String s = null;
		byte len = getByte(idx);
		byte []bytes = new byte[len];
		getBytes(bytes, idx);
		D.popFlag(D.NSDATA_TRACE_ENABLED);
		try
		{
			s = new String(bytes, "UTF-8");
			D.ef(D.NSDATA_TRACE_ENABLED, true, "String: %s @%d", s, idx.value);
		}
		catch(Exception e)
		{
			D.error(e);
		}

		idx.value = position();
		return s;
	}

	/**
	 * Reads 2-byte chars until one equals c; the terminator is consumed but not added. If c never
	 * appears, reading runs off the end and throws BufferUnderflowException.
	 */
	public String getStringTillChar(char c, IntRef idx)
	{
		NSMutableString sb = new NSMutableString();
		char ar = getChar(idx);
		while(ar != c)
		{
			sb.append(ar);
			ar = getChar(idx);
		}
		return sb.toString();
	}

	/**
	 * The d argument only selects the overload and is never read. Here the short and long forms
	 * read 4 bytes as an int, while the sz forms below read 2 and 8.
	 */
	public boolean getBytes(boolean d, IntRef idx) { return getBoolAtIndex(idx); }
	public char getBytes(char d, IntRef idx) { return getChar(idx); }
	public byte getBytes(byte d, IntRef idx) { return getByte(idx); }
	public int getBytes(short d, IntRef idx) { return getIntAtIndex(idx); }
	public int getBytes(int d, IntRef idx) { return getIntAtIndex(idx); }
	public int getBytes(long d, IntRef idx) { return getIntAtIndex(idx); }
	public float getBytes(float d, IntRef idx) { return getFloatAtIndex(idx); }
	public double getBytes(double d, IntRef idx) { return getDoubleAtIndex(idx); }

	/**
	 * Each slot is filled by getBytes(FloatPoint), which updates a non-null element through set or
	 * stores a new object when the slot is null. Per-element tracing is muted so the array logs as
	 * one line.
	 */
	public void getBytes(FloatPoint []d, IntRef idx)
	{
		D.ef(D.NSDATA_TRACE_ENABLED, false, "FP[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
			d[i] = getBytes(d[i], idx);
			D.popFlag(D.NSDATA_TRACE_ENABLED);
			D.ef(D.NSDATA_TRACE_ENABLED, false, " [%.2f, %.2f]%s", d[i].x, d[i].y, (i == d.length - 1) ? "" : ",");
		}
		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
	}
	/**
	 * Same element-by-element pattern as the FloatPoint array, using FixedPoint.fromData.
	 */
	public void getBytes(FixedPoint []d, IntRef idx)
	{
		D.ef(D.NSDATA_TRACE_ENABLED, false, "FP[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
			d[i] = getBytes(d[i], idx);
			D.popFlag(D.NSDATA_TRACE_ENABLED);
			D.ef(D.NSDATA_TRACE_ENABLED, false, " [%d, %d]%s", d[i].x, d[i].y, (i == d.length - 1) ? "" : ",");
		}
		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
	}

	/**
	 * The array's length sets how many values are read, here one byte each. The array is filled in
	 * place and idx ends just past the last value.
	 */
	public void getBytes(boolean []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Bool[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.get() != 0;
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %s%s", d[i] ? "Y" : "N", (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(char []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Char[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getChar();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %d%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(byte []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Byte[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.get();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %d%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(short []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Short[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getShort();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %d%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(int []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Int[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getInt();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %d%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(long []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Long[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getLong();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %d%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(float []d, IntRef idx)
	{
		_buffer.position(idx.value);

		D.ef(D.NSDATA_TRACE_ENABLED, false, "Float[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getFloat();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %.2f%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}
	public void getBytes(double []d, IntRef idx)
	{
		_buffer.position(idx.value);
		D.ef(D.NSDATA_TRACE_ENABLED, false, "Double[%d] @%d {", d.length, idx.value);
		for(int i = 0; i < d.length; i++)
		{
			d[i] = _buffer.getDouble();
			D.ef(D.NSDATA_TRACE_ENABLED, false, " %.5f%s", d[i], (i == d.length - 1) ? "" : ",");
		}

		D.ef(D.NSDATA_TRACE_ENABLED, true, " }");
		idx.value = _buffer.position();
	}

	/**
	 * A non-null d is filled through set and that result is returned; a null d yields the object
	 * that fromData builds.
	 */
	public FixedPoint getBytes(FixedPoint d, IntRef idx) { return (d != null) ? d.set(FixedPoint.fromData(this, idx)) : FixedPoint.fromData(this, idx); }
	public FloatPoint getBytes(FloatPoint d, IntRef idx) { return (d != null) ? d.set(FloatPoint.fromData(this, idx)) : FloatPoint.fromData(this, idx); }
	public FloatColor getBytes(FloatColor d, IntRef idx) { return (d != null) ? d.set(FloatColor.fromData(this, idx)) : FloatColor.fromData(this, idx); }
	public IntRef getBytes(IntRef d, IntRef idx) { return (d != null) ? d.set(IntRef.fromData(this, idx)) : IntRef.fromData(this, idx); }
	/**
	 * Reads two floats, x first, then y, 8 bytes in all.
	 */
	public Vector2 getBytes(Vector2 d, IntRef idx)
	{
		D.ef(D.NSDATA_TRACE_ENABLED, false, " <V2> ");
		D.forceAppend(",");
		if (d != null) {
			// Order is critical here
			d.set(getFloatAtIndex(idx), getFloatAtIndex(idx));
		} else {
			// Java evaluates arguments left to right, so the first float read becomes x here too.
			d = new Vector2(getFloatAtIndex(idx), getFloatAtIndex(idx));
		}
		D.dontForceAppend();
		D.ef(D.NSDATA_TRACE_ENABLED, true);
		return d;
	}
	// </editor-fold>

	// <editor-fold desc="Primitive Array Data Reading">
	public void getBytes(boolean []d, IntRef idx, int sz) { getBytes(d, idx); }
	/**
	 * sz is ignored; the array length alone decides how much is read.
	 */
	public void getBytes(byte []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(char []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(short []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(int []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(long []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(float []d, IntRef idx, int sz) { getBytes(d, idx); }
	public void getBytes(double []d, IntRef idx, int sz) { getBytes(d, idx); }

	/**
	 * Unlike the two-argument forms above, the short and long versions here read 2 and 8 bytes.
	 */
	public boolean getBytes(boolean d, IntRef idx, int sz) { return getBoolAtIndex(idx); }
	public char getBytes(char d, IntRef idx, int sz) { return getChar(idx); }
	public byte getBytes(byte d, IntRef idx, int sz) { return getByte(idx); }
	public short getBytes(short d, IntRef idx, int sz) { return getShortAtIndex(idx); }
	public int getBytes(int d, IntRef idx, int sz) { return getIntAtIndex(idx); }
	public long getBytes(long d, IntRef idx, int sz) { return getLongAtIndex(idx); }
	public float getBytes(float d, IntRef idx, int sz) { return getFloatAtIndex(idx); }
	public double getBytes(double d, IntRef idx, int sz) { return getDoubleAtIndex(idx); }

	public FixedPoint getBytes(FixedPoint d, IntRef idx, int sz) { return getBytes(d, idx); }
	public FloatPoint getBytes(FloatPoint d, IntRef idx, int sz) { return getBytes(d, idx); }
	public FloatColor getBytes(FloatColor d, IntRef idx, int sz) { return getBytes(d, idx); }
	public IntRef getBytes(IntRef d, IntRef idx, int sz) { return getBytes(d, idx); }
	public Vector2 getBytes(Vector2 d, IntRef idx, int sz) { return getBytes(d, idx); }
	// </editor-fold>

	// <editor-fold desc="Primitive Data Reading With Bound Check">
	public boolean getBoolAtIndex(IntRef idx, IntRef amt)
	{
		boolean val = false;
		if (F.sizeof(val) <= amt.value) { val = getBoolAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public char getCharAtIndex(IntRef idx, IntRef amt)
	{
		char val = 0;
		if (F.sizeof(val) <= amt.value) { val = getCharAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public byte getByteAtIndex(IntRef idx, IntRef amt)
	{
		byte val = 0;
		if (F.sizeof(val) <= amt.value) { val = getByteAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public short getShortAtIndex(IntRef idx, IntRef amt)
	{
		short val = 0;
		if (F.sizeof(val) <= amt.value) { val = getShortAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public int getIntAtIndex(IntRef idx, IntRef amt)
	{
		int val = 0;
		if (F.sizeof(val) <= amt.value) { val = getIntAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public long getLongAtIndex(IntRef idx, IntRef amt)
	{
		long val = 0;
		if (F.sizeof(val) <= amt.value) { val = getLongAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public float getFloatAtIndex(IntRef idx, IntRef amt)
	{
		float val = 0;
		if (F.sizeof(val) <= amt.value) { val = getFloatAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}
	public double getDoubleAtIndex(IntRef idx, IntRef amt)
	{
		double val = 0;
		if (F.sizeof(val) <= amt.value) { val = getDoubleAtIndex(idx); amt.value -= F.sizeof(val); }
		else { idx.value += amt.value; amt.value = 0; }
		return val;
	}

	/**
	 * sz is ignored for single values; only amt limits the read.
	 */
	public boolean getBytes(boolean d, IntRef idx, int sz, IntRef amt) { return getBoolAtIndex(idx, amt); }
	public char getBytes(char d, IntRef idx, int sz, IntRef amt) { return getCharAtIndex(idx, amt); }
	public byte getBytes(byte d, IntRef idx, int sz, IntRef amt) { return getByteAtIndex(idx, amt); }
	public short getBytes(short d, IntRef idx, int sz, IntRef amt) { return getShortAtIndex(idx, amt); }
	public int getBytes(int d, IntRef idx, int sz, IntRef amt) { return getIntAtIndex(idx, amt); }
	public long getBytes(long d, IntRef idx, int sz, IntRef amt) { return getLongAtIndex(idx, amt); }
	public float getBytes(float d, IntRef idx, int sz, IntRef amt) { return getFloatAtIndex(idx, amt); }
	public double getBytes(double d, IntRef idx, int sz, IntRef amt) { return getDoubleAtIndex(idx, amt); }

	public IntRef getBytes(IntRef d, IntRef idx, int sz, IntRef amt) { return (d != null) ? d.set(IntRef.fromData(this, idx, amt)) : IntRef.fromData(this, idx, amt); }

	/**
	 * sz is checked against amt and subtracted, while the read count is still d.length, so callers
	 * must pass sz equal to the array's byte size. For example, an int[3] with sz 12 and amt 20
	 * reads 12 bytes and leaves amt 8. With amt 8 instead, idx moves on by 8, amt becomes 0 and
	 * the array is left unchanged.
	 */
	public void getBytes(boolean []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(char []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(byte []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(int []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(long []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(float []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(double []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	public void getBytes(FixedPoint []d, IntRef idx, int sz, IntRef amt) {
		if (sz <= amt.value) { getBytes(d, idx); amt.value -= sz; }
		else { idx.value += amt.value; amt.value = 0; }
	}
	// </editor-fold>

	public int position() {
		return _buffer.position();
	}

	/**
	 * Counts the whole backing array, whatever the current position or limit.
	 */
	public int length() {
		return _buffer.array().length;
	}

	public void position(int p) {
		_buffer.position(p);
	}

	/**
	 * Returns the live buffer, so moving its position or writing through it changes this object.
	 */
	public ByteBuffer getBuffer() {
		return _buffer;
	}

	@Override
	public String getHeader() { return "NSData"; }

	@Override
	public String serialize() {
		// Encodes the whole backing array, whatever the position; Android's DEFAULT flag inserts
		// line breaks in the output.
		return Base64.encodeToString(_buffer.array(), Base64.DEFAULT);
	}

	@Override
	public void deserialize(String data) {
		byte []bytes = new byte[0];
		// Null or empty text gives an empty buffer; malformed Base64 makes Base64.decode throw
		// IllegalArgumentException. A new buffer replaces the old one, so earlier getBuffer
		// results no longer track this object.
		if (data != null && data.length() != 0) bytes = Base64.decode(data, Base64.DEFAULT);
		_buffer = ByteBuffer.allocate(bytes.length).order(ByteOrder.nativeOrder()).put(bytes);
		_buffer.position(0);
	}
}
