package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts old-format transaction tags. The old book kept the tag names in its root account's
 * parameters "tag.&lt;id&gt;" and each transaction listed its tags' ids, comma separated, in its
 * parameter "tagids". Afterwards each tag is a "tag" item (parameter "name") and each
 * transaction keeps the names of its tags, tab separated, in its parameter "tags".
 */
public class LegacyTxnTags {

	private final AccountBook book;

	public LegacyTxnTags(AccountBook book) {
		this.book = book;
	}

	public void upgradeFromLegacyData() {
		Account root = book.getRootAccount();
		for (PelnoviaSyncableItem txn : book.getItemsWithType("txn")) {
			String ids = txn.params.remove("tagids");
			if (ids == null) {
				continue;
			}
			List<String> names = new ArrayList<String>();
			for (String id : ids.split(",")) {
				String name = root.getParameter("tag." + id.trim());
				if (name != null) {
					names.add(name);
				}
			}
			if (!names.isEmpty()) {
				txn.params.put("tags", String.join("\t", names));
			}
			txn.syncItem();
		}
		boolean changed = false;
		for (String key : new ArrayList<String>(root.params.keySet())) {
			if (key.startsWith("tag.")) {
				TxnTag tag = new TxnTag(book);
				tag.setParameter("name", root.params.remove(key));
				tag.syncItem();
				changed = true;
			}
		}
		if (changed) {
			root.syncItem();
		}
	}
}
