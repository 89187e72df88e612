/*
 * Base for values that serialize to text of the form "Type:body". Subclasses supply the header and
 * the body, and serializeWithHeader and deserializeWithHeader wrap them with addHeader and
 * removeHeader. The static helpers dispatch on the header, either to rebuild the matching object
 * or to produce a tagged string. Plain Java strings are stored as "String:" plus the Base64 of
 * their bytes.
 */
package com.evvitro.games.lib.interop;

import android.util.Base64;

abstract public class PropertyListObject implements IPropertyListObject {

	@Override
	public abstract String serialize();

	@Override
	public abstract void deserialize(String str);

	@Override
	public abstract String getHeader(); 

	@Override
	public String serializeWithHeader() {
		return addHeader(getHeader(), serialize());
	}
	
	@Override
	public IPropertyListObject deserializeWithHeader(String str) {
		deserialize(removeHeader(str));
		return this;
	}
	
	/**
	 * Compares only the text before the first colon, so "NSData:abc" matches "NSData" but not
	 * "NS".
	 */
	static public boolean instanceOf(String str, String objectType){
		String[] chunks = str.split(":");
		String header = chunks[0];
		return header.equals(objectType);
	}
	
	static public String addHeader(String header, String body){
		return header + ":" + body;
	}
	
	/**
	 * Returns the second colon-separated chunk: "String:abc" gives "abc", while "String:" splits
	 * to one chunk and gives null, as does text with no colon.
	 */
	static public String removeHeader(String header){
		String result = null;
		if(header.indexOf(":") != -1){
			String[] chunks = header.split(":");
			if(chunks.length >= 2){
				result = chunks[1];
			}
		}
		return result;
	}
	
	/**
	 * Each branch builds an empty instance and lets it parse the full tagged string; any
	 * unrecognized header throws UnsupportedOperationException.
	 */
	static public Object createFromString(String serializedString){
		Object result = null;
		if(instanceOf(serializedString, "String")){
			String body = removeHeader(serializedString);
			// A header with no body decodes to the empty string instead of null.
			result = body == null ? "" : new String(Base64.decode(body.getBytes(), Base64.DEFAULT));
		} else if(instanceOf(serializedString, "NSData")){
			result = new NSData().deserializeWithHeader(serializedString);
		} else if(instanceOf(serializedString, "NSString")){
			result = new NSString("").deserializeWithHeader(serializedString);
		} else if(instanceOf(serializedString, "NSNumber")){
			result = new NSData().deserializeWithHeader(serializedString);
		} else if(instanceOf(serializedString, "NSArray")){
			result = new NSArray<IPropertyListObject>().deserializeWithHeader(serializedString);
		} else if(instanceOf(serializedString, "NSDictionary")){
			result = new NSDictionary().deserializeWithHeader(serializedString);
		} else{
			throw new UnsupportedOperationException("Object is not PropertyListObject");
		}
		return result;
	}
	
	static public String createSerializedString(Object obj){
		String result = null;
		if(obj instanceof String){
			result = "String:" + Base64.encodeToString(((String)obj).getBytes(), Base64.DEFAULT);
		} else if(obj instanceof IPropertyListObject){
			result = ((IPropertyListObject)obj).serializeWithHeader();
		} else{
			throw new UnsupportedOperationException("Object is not PropertyListObject");
		}
		return result;
	}

}
