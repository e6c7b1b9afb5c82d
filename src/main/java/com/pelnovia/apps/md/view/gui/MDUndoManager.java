package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.UndoManagerInterface;
import com.zaltaria.pelnovia.model.UndoableChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies changes to the book and keeps them, so that they can be undone and redone in order.
 */
public class MDUndoManager implements UndoManagerInterface {

	private final List<UndoableChange> changes = new ArrayList<>();
	/** The changes before this index are applied; those from it on have been undone. */
	private int position = 0;

	/** Applies the change (as redo does) and keeps it; changes undone before are dropped. */
	public synchronized void recordChange(UndoableChange change) {
		change.redo();
		changes.subList(position, changes.size()).clear();
		changes.add(change);
		position = changes.size();
	}

	@Deprecated
	public List<PelnoviaSyncableItem> addItems(List<PelnoviaSyncableItem> addItems) {
		UndoableChange change = new UndoableChange();
		for (PelnoviaSyncableItem item : addItems) {
			change.beginModification(item);
			change.finishModification(item);
		}
		recordChange(change);
		return addItems;
	}

	@Deprecated
	public void deleteItems(List<PelnoviaSyncableItem> deleteItems) {
		UndoableChange change = new UndoableChange();
		for (PelnoviaSyncableItem item : deleteItems) {
			change.finishDeletion(item);
		}
		recordChange(change);
	}

	@Deprecated
	public void modifyItems(List<PelnoviaSyncableItem> originalItems, List<PelnoviaSyncableItem> postModItems) {
		UndoableChange change = new UndoableChange();
		for (int i = 0; i < originalItems.size(); i++) {
			change.beginModification(originalItems.get(i));
			change.finishModification(postModItems.get(i));
		}
		recordChange(change);
	}

	public synchronized void undo() {
		if (position > 0) {
			changes.get(--position).undo();
		}
	}

	public synchronized void redo() {
		if (position < changes.size()) {
			changes.get(position++).redo();
		}
	}
}
