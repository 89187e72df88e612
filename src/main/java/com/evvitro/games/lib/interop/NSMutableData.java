/*
 * A growable byte buffer for binary save data. Each append first makes room with
 * extendBufferIfNeeded, then writes at the current position in the buffer's byte order, so a
 * reader must request the same types in the same sequence. Strings are written as a one-byte
 * length followed by UTF-8 bytes. appendBytesWithSizePrefix reserves an int, runs a callback that
 * appends more data, then back-patches that int with the number of bytes written. The replaceBytes
 * methods write at an absolute index that the caller advances. Overloads taking a size argument
 * ignore it.
 */
package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.FloatPoint;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NSMutableData extends NSData implements Serializable{
    int virtualSize = -1;
    
    public NSMutableData init(){
        return this;
    }
    
    public void extendBufferIfNeeded(int bytes){
        // Grows when capacity is at most position + bytes, by at least 8192 bytes; e.g. capacity
        // 100, position 98, appending an int gives a new capacity of 100 + 8192 = 8292.
        if(_buffer.capacity() <= this.position() + bytes){
            int oldPos = this.position();
            int extendBy = M.MAX(bytes, 8192);
            
            ByteBuffer _data = ByteBuffer.allocate(_buffer.array().length + extendBy).order(_buffer.order());
            ((Buffer)_data).position(0);
            // Copies the whole old backing array, including bytes past the write point.
            _data.put(_buffer.array());
            ((Buffer)_buffer).clear();
            _buffer = _data;
            // The bulk put left the position at the end of the copied bytes, so the write point is
            // moved back to where appending stopped.
            this.position(oldPos);
        }
    }
    
    public void compactBufferToPosition(){
        // copy the buffer up to the current position
        ByteBuffer _data = ByteBuffer.allocate(this.position()).order(_buffer.order());
        ((Buffer)_data).position(0);
        _data.put(_buffer.array(),0,_data.array().length);
        ((Buffer)_buffer).clear();
        _buffer = _data;
    }

    public void appendBytes(char value){
        this.extendBufferIfNeeded(1);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Char: %d @%d", value, _buffer.position());
        _buffer.putChar(value);
    }
    
    public void appendBytes(byte value){
        this.extendBufferIfNeeded(1);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Byte: %d @%d", value, _buffer.position());
        _buffer.put(value);
    }
    
    public void appendBytes(boolean value){
        this.extendBufferIfNeeded(1);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Boolean: %s @%d", value ? "Y" : "N", _buffer.position());
        // Booleans are stored as a single byte, 1 for true and 0 for false.
        _buffer.put(value ? (byte)1 : (byte)0);
    }

    public void appendBytes(short value){
        this.extendBufferIfNeeded(2);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Short: %d @%d", value, _buffer.position());
        _buffer.putShort(value);
    }

    public void appendBytes(int value){
        this.extendBufferIfNeeded(4);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Int: %d @%d", value, _buffer.position());
        _buffer.putInt(value);
    }

    public void appendBytes(long value){
        this.extendBufferIfNeeded(8);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Long: %d @%d", value, _buffer.position());
        _buffer.putLong(value);
    }

    public void appendBytes(float value){
        this.extendBufferIfNeeded(4);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Float: %.3f @%d", value, _buffer.position());
        _buffer.putFloat(value);
    }
    
    public void appendBytes(double value){
        this.extendBufferIfNeeded(8);
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Double: %.5f @%d", value, _buffer.position());
        _buffer.putDouble(value);
    }
    
    public void appendString(String string){
        try {
            int start = _buffer.position();
            byte[] value = string.getBytes("UTF-8");
            // The length prefix is a single byte, so the encoded string must fit in the byte
            // range; e.g. "héllo" is 6 UTF-8 bytes and gets prefix 6.
            byte length = (byte)value.length;
            D.ef(D.NSDATA_TRACE_ENABLED,true, "String: %s @%d", string, start);
            D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
            this.appendBytes(length);
            this.appendBytes(value);
            D.popFlag(D.NSDATA_TRACE_ENABLED);
        } catch (Exception e) {
            D.error(e);
        }
    }
    
    public void appendBytes(char[] value){
        // char - 2 bytes
        this.extendBufferIfNeeded(value.length * 2); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Char[%d]: @%d", value.length, _buffer.position());
        // Room for the whole array is reserved once before the loop, then elements are written one
        // by one.
        for(char v : value){
            _buffer.putChar(v);
        }
    }

    public void appendBytes(byte[] value){
        this.extendBufferIfNeeded(value.length * 1); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Byte[%d]: @%d", value.length, _buffer.position());
        for(byte v : value){
            _buffer.put(v);
        }
    }
    
    public void appendBytes(boolean[] value){
        // bool - 1 byte
        this.extendBufferIfNeeded(value.length * 1); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Boolean[%d]: @%d", value.length, _buffer.position());
        for(boolean v : value){
            _buffer.put(v ? (byte)1 : (byte)0);
        }
    }

    public void appendBytes(short[] value){
        // short - 2 bytes
        this.extendBufferIfNeeded(value.length * 2); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Short[%d]: @%d", value.length, _buffer.position());
        for(short v : value){
            _buffer.putShort(v);
        }
    }

    public void appendBytes(int[] value){
        // int - 4 bytes
        this.extendBufferIfNeeded(value.length * 4); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Int[%d]: @%d", value.length, _buffer.position());
        for(int v : value){
            _buffer.putInt(v);
        }
    }

    public void appendBytes(long[] value){
        // long - 8 bytes
        this.extendBufferIfNeeded(value.length * 8); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Long[%d]: @%d", value.length, _buffer.position());
        for(long v : value){
            _buffer.putLong(v);
        }
    }

    public void appendBytes(float[] value){
        // float - 4 bytes
        this.extendBufferIfNeeded(value.length * 4); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Float[%d]: @%d", value.length, _buffer.position());
        for(float v : value){
            _buffer.putFloat(v);
        }
    }

    public void appendBytes(double[] value){
        // double - 8 bytes
        this.extendBufferIfNeeded(value.length * 8); 
        D.ef(D.NSDATA_TRACE_ENABLED,true, "Double[%d]: @%d", value.length, _buffer.position());
        for(double v : value){
            _buffer.putDouble(v);
        }
    }

    /**
     * Writes x and then y as two floats; sz is not used.
     */
    public void appendBytes(Vector2 position, int sz){
        D.ef(D.NSDATA_TRACE_ENABLED,false," <FP> ");
        D.forceAppend(",");
        appendBytes(position.x);
        appendBytes(position.y);
        D.dontForceAppend();
        D.ef(D.NSDATA_TRACE_ENABLED,true);
    }

    public void appendChar(char value){
        appendBytes(value);
    }

    public void appendByte(byte b){
        appendBytes(b);
    }
    
    public void appendBool(boolean b){
        appendBytes(b);
    }

    public void appendShort(short value){
        appendBytes(value);
    }

    public void appendInt(int value){
        appendBytes(value);
    }

    public void appendFloat(float value){
        appendBytes(value);
    }
    
    public void appendDouble(double value){
        appendBytes(value);
    }
    
    public void appendString(final Object str){
        // Writes the object's toString text, so a null argument throws a NullPointerException
        // before anything is appended.
        appendString(str.toString());
    }

    /**
     * The size argument is ignored here; the written width comes from the Java type of value.
     */
    public void appendBytes(boolean value, int size) {
        appendBytes(value);
    }

    public void appendBytes(byte value, int size) {
        appendBytes(value);
    }

    public void appendBytes(int value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(float value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(long value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(int[] value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(float[] value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(double value, int size) {
        appendBytes(value);
    }
    
    public void appendBytes(double[] value, int size) {
        appendBytes(value);
    }

    public void appendBytes(FloatPoint[] value, int sz) {
        // Each point is written through its own saveToData, because the overload reached ignores
        // the size computed for it.
        for(FloatPoint q : value){
            appendBytes(q, F.sizeof(q));
        }
    }

    public void appendBytes(FixedPoint[] value, int sz) {
        for(FixedPoint q : value){
            appendBytes(q, F.sizeof(q));
        }
    }

    public void appendBytes(NSEnum<?> value){
        // An enum is written as its one-byte ordinal.
        value.saveToData(this);
    }
    
    public void appendBytes(FloatPoint fp){
        fp.saveToData(this);
    }
    
    public void appendBytes(FixedPoint fp){
        fp.saveToData(this);
    }

    public void appendBytes(FixedPoint fp, int sz){
        fp.saveToData(this);
    }

    public void appendBytes(FloatPoint fp, int sz){
        fp.saveToData(this);
    }
    
    public void appendBytesWithSizePrefix(final com.evvitro.games.lib.interop.Callback func){
        // save the current position
        NSRange rg = new NSRange(this.position(), F.sizeof("int"));
        D.pushFlagAndOff(D.NSDATA_TRACE_ENABLED);
        // The zero placeholder advances the position past the slot and grows the buffer if needed;
        // it is overwritten once the real size is known.
        this.appendInt(0);
        D.popFlag(D.NSDATA_TRACE_ENABLED);
        
        D.h();
        D.indentRight();
        func.run();
        // Counts only bytes after the placeholder: if the slot starts at 40 and the callback
        // leaves the position at 100, the size is 100 - (40 + rg.length).
        IntRef size = new IntRef(this.position() - (rg.location + rg.length));
        D.h("Size");
        this.replaceBytesInRange(rg, size);
        D.indentLeft();
        D.h();
    }
    
    /**
     * Writes at absolute positions without growing the buffer or moving its position, so
     * index.value + sz must stay within capacity or ByteBuffer throws IndexOutOfBoundsException;
     * index advances past the written bytes.
     */
    public void replaceBytes(byte[] value, IntRef index, int sz){
        for(int i = 0; i < sz; i++){
            _buffer.put(index.value + i, value[i]);
        }
        index.value += sz;
    }
    
    public void replaceBytes(byte value, IntRef index){
        _buffer.put(index.value, value);
        index.value += 1;
    }                       
    
    public void replaceBytes(short value, IntRef index){
        _buffer.putShort(index.value, value);
        index.value += 2;
    }                       

    public void replaceBytes(int value, IntRef index){
        D.ef(D.NSDATA_TRACE_ENABLED,true, "RepInt %d @%d", value, index.value);
        _buffer.putInt(index.value, value);
        index.value += 4;
    }
    
    public void replaceBytes(long value, IntRef index){
        _buffer.putLong(index.value, value);
        index.value += 8;
    }
    
    public void replaceBytes(boolean value, IntRef index){
        _buffer.put(index.value, value ? (byte)1 : (byte)0);
        index.value += 1;
    }                       

    public void replaceBytes(float value, IntRef index){
        _buffer.putFloat(index.value, value);
        index.value += 4;
    }

    public void replaceBytes(double value, IntRef index){
        _buffer.putDouble(index.value, value);
        index.value += 8;
    }
    
    /**
     * Only range.location is used; newValue is written there as an int, and the append position is
     * restored afterwards.
     */
    private void replaceBytesInRange(final NSRange range, final IntRef newValue){
    	int lastPos = this.position();
    	
    	// set the new position and replace with whatever new value is
    	IntRef index = new IntRef(range.location);
    	this.replaceBytes(newValue.value, index);
    	
    	// position back to where we were before we replaced
    	this.position(lastPos);
    }
}
