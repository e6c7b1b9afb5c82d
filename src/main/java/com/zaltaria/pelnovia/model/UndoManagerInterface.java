package com.zaltaria.pelnovia.model;

import java.util.List;

/**
 * Interface for an object that keeps a history of changes, for an undo/redo
 * capability.
 */
public interface UndoManagerInterface
{

  /**
   * Takes a whole UndoableChange at once; the item-list methods below are deprecated.
   */
  public void recordChange(UndoableChange change);
  
  @Deprecated
  public List<PelnoviaSyncableItem> addItems(List<PelnoviaSyncableItem> addItems);
  
  
  @Deprecated
  public void deleteItems(List<PelnoviaSyncableItem> deleteItems);
  
  @Deprecated
  public void modifyItems(List<PelnoviaSyncableItem> originalItems,
                          List<PelnoviaSyncableItem> postModItems);
}
