/*
 * Abstract ArrayAdapter over ContentValues rows whose constructors pass straight through to the
 * matching ArrayAdapter overloads. Subclasses supply only preprocessData.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class CustomAdapterBase extends ArrayAdapter<ContentValues> {

  /**
   * ArrayAdapter wraps an array in a fixed-size list, so add and remove throw
   * UnsupportedOperationException for adapters built from an array.
   */
  public CustomAdapterBase(Context pContext, int pishTextViewResourceId, ContentValues[] pObjects) {
    super(pContext, pishTextViewResourceId, pObjects);
  }

  public CustomAdapterBase(Context pContext, int pResource, int pishTextViewResourceId, ContentValues[] pObjects) {
    super(pContext, pResource, pishTextViewResourceId, pObjects);
  }

  public CustomAdapterBase(Context pContext, int pResource, int pishTextViewResourceId, List<ContentValues> pObjects) {
    super(pContext, pResource, pishTextViewResourceId, pObjects);
  }

  /**
   * Starts with an empty, growable list.
   */
  public CustomAdapterBase(Context pContext, int pResource, int pishTextViewResourceId) {
    super(pContext, pResource, pishTextViewResourceId);
  }

  public CustomAdapterBase(Context pContext, int pishTextViewResourceId, List<ContentValues> pObjects) {
    super(pContext, pishTextViewResourceId, pObjects);
  }

  public CustomAdapterBase(Context pContext, int pishTextViewResourceId) {
    super(pContext, pishTextViewResourceId);
  }
  
  /**
   * Takes no input and returns nothing, so any preprocessing works on the adapter's own items.
   */
  public abstract void preprocessData();

}
