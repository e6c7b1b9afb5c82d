package com.pelnovia.apps.md.controller.time;

import java.util.Locale;

/**
 * The periods a date range can be split into; NONE keeps the range whole.
 */
public enum TimeInterval {
	NONE, WEEK, MONTH, QUARTER, YEAR;

	/** The name kept in stored settings, e.g. "month". */
	public String getConfigKey() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The interval with that config key, or null. */
	public static TimeInterval fromConfigKey(String configKey) {
		for (TimeInterval interval : values()) {
			if (interval.getConfigKey().equals(configKey)) {
				return interval;
			}
		}
		return null;
	}
}
