package com.evvitro.games.lib.interop;

/**
 * What PropertyListObject and NSDictionary share: a "Header:body" text form.
 */
public interface IPropertyListObject {
	String serialize();

	void deserialize(String s);

	String getHeader();

	String serializeWithHeader();

	IPropertyListObject deserializeWithHeader(String s);
}
