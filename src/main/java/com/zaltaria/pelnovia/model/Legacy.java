package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts the data an old-format book kept in its root account's parameters into items of the
 * book. A list is kept as parameters "&lt;prefix&gt;.&lt;n&gt;.&lt;key&gt;": each n becomes one
 * item whose parameters are the keys.
 */
public class Legacy {

	/** Memorized reports: "report.&lt;n&gt;.*" become "rptspec" items */
	public static void updateLegacyReports(AccountBook book) {
		migrateGroups(book, "report", "rptspec");
	}

	/** Budgets: "budget.&lt;n&gt;.*" become "budget" items */
	public static void updateLegacyBudgets(AccountBook book) {
		migrateGroups(book, "budget", "budget");
	}

	/** Makes an item of itemType from each group of root parameters under prefix, then removes those parameters */
	static void migrateGroups(AccountBook book, String prefix, String itemType) {
		Account root = book.getRootAccount();
		Map<String, PelnoviaSyncableItem> items = new TreeMap<String, PelnoviaSyncableItem>();
		for (String key : new ArrayList<String>(root.params.keySet())) {
			int dot = key.indexOf('.', prefix.length() + 1);
			if (key.startsWith(prefix + ".") && dot > 0) {
				items.computeIfAbsent(key.substring(0, dot), n -> book.newItem(itemType))
					.setParameter(key.substring(dot + 1), root.params.remove(key));
			}
		}
		for (PelnoviaSyncableItem item : items.values()) {
			item.syncItem();
		}
		if (!items.isEmpty()) {
			root.syncItem();
		}
	}
}
