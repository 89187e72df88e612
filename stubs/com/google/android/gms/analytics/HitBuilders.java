// Analytics stand-in: builders that put an event, timing or exception hit into a plain map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds hits as maps keyed by plain names such as category, unlike Google Analytics, whose keys
 * are protocol parameters such as &ec.
 */
public class HitBuilders {
	static class HitBuilder {
		final Map<String, String> map = new LinkedHashMap<String, String>();

		HitBuilder(String type) {
			map.put("type", type);
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("value", Long.toString(value));
			return this;
		}
	}

	public static class TimingBuilder extends HitBuilder {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			map.put("variable", variable);
			return this;
		}

		public TimingBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public TimingBuilder setValue(long value) {
			map.put("value", Long.toString(value));
			return this;
		}
	}

	public static class ExceptionBuilder extends HitBuilder {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			map.put("description", description);
			return this;
		}
	}
}
