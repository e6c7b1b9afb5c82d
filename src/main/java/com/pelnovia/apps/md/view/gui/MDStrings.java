/*
 * Holds a fixed set of GUI texts as public final fields, each read once from the resources in the
 * constructor under a key spelled exactly like the field's name.
 */
package com.pelnovia.apps.md.view.gui;

/**
 * The texts the GUI reads by name, from the strings resource.
 */
public class MDStrings {

	public final String adjust_to_match;
	public final String adjustment_including_future_txns;
	public final String adjustment_target;
	public final String adjustment_amount;
	public final String as_of;
	public final String check_num_settings_title;
	public final String adjustment_win_title;
	public final String adjustment_save;

	/**
	 * Every text is fetched here once, so each new field needs its own assignment with the
	 * matching key; a final field left unassigned does not compile.
	 */
	MDStrings(MDResources r) {
		adjust_to_match = r.getString("adjust_to_match");
		adjustment_including_future_txns = r.getString("adjustment_including_future_txns");
		adjustment_target = r.getString("adjustment_target");
		adjustment_amount = r.getString("adjustment_amount");
		as_of = r.getString("as_of");
		check_num_settings_title = r.getString("check_num_settings_title");
		adjustment_win_title = r.getString("adjustment_win_title");
		adjustment_save = r.getString("adjustment_save");
	}
}
