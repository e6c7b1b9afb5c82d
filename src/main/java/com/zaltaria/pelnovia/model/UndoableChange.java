package com.zaltaria.pelnovia.model;

import java.util.HashMap;
import java.util.Map;

/*
 * Record that a change has been made in a model object.
 */
public class UndoableChange
{
  /** 
   * A map of UUID String -> Change.
   */
  private final Map<String, Change> changeMap = new HashMap<>();
  
  public int getChangeCount() {
    return changeMap.size();
  }
  
  public static enum ChangeType {
    /** The change represents the creation of an item(s) */
    CREATION,
    
    /** The changes in this set represent modifications of items */
    MODIFICATION,
    
    /** The change represents the deletion of an item(s) */
    DELETION,
    
    /** The change represents different types of changes. */
    MIXED;
  }
  
  /**
   * Returns null for an empty set, the common type if all changes share one, and MIXED otherwise.
   */
  public ChangeType getChangeType() {
    ChangeType changeType = null;
    for (Change change : changeMap.values()) {
      if (changeType == null) {
        changeType = change.getChangeType();
      }
      else if (changeType != change.getChangeType()) {
        // different change types make the whole set mixed
        changeType = ChangeType.MIXED;
      }
    }
    return changeType;
  }

  public boolean canRedo() {
    return true;
  }
  
  public void redo() {
    if (changeMap.size() <= 0) {
      return;
    }
    // Uses the book of whichever change the map yields first.
    AccountBook book = changeMap.values().stream().findFirst().get().getBook();

    // Balance recalculation is off while items are logged again, and the old setting is restored
    // even if logging fails.
    boolean recalcBalances = book.getRecalcBalances();
    try {
      book.setRecalcBalances(false);
      for (Change change : changeMap.values()) {
        change.logChange();
      }
    } finally {
      book.setRecalcBalances(recalcBalances);
      System.gc(); // the recorded item copies can be bulky
    }
  }
  
  public void undo() {
    if (changeMap.size() <= 0) {
      return;
    }
    AccountBook book = changeMap.values().stream().findFirst().get().getBook();
    boolean recalcBalances = book.getRecalcBalances();
    try {
      book.setRecalcBalances(false);
      // The HashMap gives no order, so changes are undone in no particular sequence.
      for (Change change : changeMap.values()) {
        change.undoChange();
      }
    } finally {
      book.setRecalcBalances(recalcBalances);
      System.gc(); // the recorded item copies can be bulky
    }
  }

  /**
   * Begin logging a change to the specified item.  A copy of the item's
   * group object is recorded as its state before the change; if the item
   * hasn't been synced yet, the change is recorded as a creation.
   * 
   * @param preModificationItem item that will be modified
   */
  public void beginModification(PelnoviaSyncableItem preModificationItem) {
    internalBeginModification(preModificationItem);
  }
  
  private Change internalBeginModification(PelnoviaSyncableItem preModificationItem) {
    // Changes are keyed by the group object, so parts of a group item are tracked under the group
    // item's UUID.
    preModificationItem = preModificationItem.getGroupObject();
    String itemID = preModificationItem.getUUID();
    Change change = changeMap.get(itemID);
    // Only the first begin for an item takes a snapshot, so undo returns to the earliest state.
    if (change == null) {
      change = new Change(preModificationItem);
      // An item never synced is recorded as a creation, and undoing it removes the item.
      if (!preModificationItem.hasBeenSynced()) {
        change.setCreation();
      }
      changeMap.put(itemID, change);
    }
    return change;
  }

  /**
   * Finish recording a change.  modifiedItem reflects the state of the item after
   * the record is changed.
   */
  public UndoableChange finishModification(PelnoviaSyncableItem modifiedItem) {
    modifiedItem = modifiedItem.getGroupObject();
    
    String itemID = modifiedItem.getUUID();
    Change change = changeMap.get(itemID);

    // Without a matching begin, the item's original is used as its before state. A warning prints
    // only for synced items.
    if (change == null) {
      if (modifiedItem.hasBeenSynced()) {
        System.err.println("Unbalanced call to UndoableChange.finishModification for item "+modifiedItem);
      }
      change = internalBeginModification(modifiedItem.getOriginalItem());
    }
    
    change.setModification(modifiedItem);
    return this;
  }
  
  public UndoableChange finishDeletion(PelnoviaSyncableItem itemToDelete) {
    // first, clean up any grouped objects
    PelnoviaSyncableItem groupObject = itemToDelete.getGroupObject();
    if (groupObject!=itemToDelete) {
      if (itemToDelete instanceof SplitTxn) {
        SplitTxn stxn = (SplitTxn)itemToDelete;
        ParentTxn ptxn = stxn.getParentTxn();
        // Deleting the last remaining split deletes the whole parent transaction instead.
        if (ptxn.getSplitCount()<=1) {
          // when we're down to a single split, we delete the entire
          // parent txn
          finishDeletion(ptxn);
        }
        else {
          ptxn.removeSplit(stxn);
          finishModification(ptxn);
        }
      }
      else {
        System.err.println("Warning: attempt to record deletion of one part of a group item ("+itemToDelete+"). Should instead record modification of the group item ("+groupObject+").");
        Thread.dumpStack();
        finishModification(groupObject);
      }
    }
    else {
      // An unsynced item has nothing to undo in the book, so no change is recorded.
      if (!groupObject.hasBeenSynced()) {
        // item hasn't been synced, we can simply discard
        // the change, nothing to do here
        System.err.println("Warning: attempt to delete an item that hasn't been synced ("+groupObject+"). Ignoring");
        return this;
      }
      Change change = internalBeginModification(groupObject);
      change.setDeletion();
    }
    return this;
  }

  private static class Change
  {
    /** 
     * Original item, record as it looked before any changes were made.  This
     * will be null if no such original existed (i.e., this represents a new
     * item).
     */
    private PelnoviaSyncableItem originalItem;
    
    /** 
     * The item, as it may have changed over time.  Null if the item was deleted.
     */
    private PelnoviaSyncableItem changedItem;
    
    /**
     * Both sides start as separate duplicates, so later edits to the live item do not alter the
     * snapshot.
     */
    Change(PelnoviaSyncableItem item) {
      originalItem = item.duplicate();
      changedItem = item.duplicate();
    }
    
    /**
     * A creation has no original; undoChange then removes the item.
     */
    void setCreation() {
      if (changedItem==null) {
        changedItem = originalItem;
      }
      originalItem = null;
    }
    
    /**
     * A deletion keeps the original so undo can restore it. For an item created within this same
     * change, the created copy becomes the original.
     */
    void setDeletion() {
      if (originalItem == null) {
        originalItem = changedItem;
      }
      changedItem = null;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("----Change----\n from: ");
      sb.append(originalItem == null ? "<none>" : originalItem.info.toMultilineHumanReadableString());
      sb.append("\n to: ");
      sb.append(changedItem == null ? "<deleted>" : changedItem.info.toMultilineHumanReadableString());
      sb.append("\n-----end change----");
      return sb.toString();
    }
    
    void setModification(PelnoviaSyncableItem changedItem) {
      this.changedItem = changedItem.getGroupObject().duplicate();
    }
    
    void logChange() {
      if (changedItem==null) {
        originalItem.getBook().logRemovedItem(originalItem);
      }
      else {
        // A fresh duplicate is logged each time, so the stored copy is never handed to the book
        // and redo can repeat.
        changedItem.getBook().logModifiedItem(changedItem.duplicate());
      }
    }
    
    void undoChange() {
      if (originalItem==null) {
        changedItem.getBook().logRemovedItem(changedItem);
      }
      else {
        // A fresh duplicate is logged, keeping the stored original reusable for repeated undo.
        originalItem.getBook().logModifiedItem(originalItem.duplicate());
      }
    }
    
    
    public AccountBook getBook() {
      return originalItem!=null ? originalItem.getBook() : changedItem.getBook();
    }
    
    public ChangeType getChangeType() {
      if (originalItem == null) {
        return ChangeType.CREATION;
      }
      else if (changedItem == null) {
        return ChangeType.DELETION;
      }
      else {
        return ChangeType.MODIFICATION;
      }
    }
  }
  
}
