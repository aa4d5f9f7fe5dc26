/*
 * Spinner adapter whose drop-down rows preview font sizes. getDropDownView lets ArrayAdapter build
 * the row, then, for five marker strings, replaces the text with a sample and applies a size from
 * StyleManager that ignores the user's preference. Other items keep the default row.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.spinnertextview.SpinnerItemTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

/**
 * Spinner adapter that shows the items below as a font-size preview in the drop down:
 * 
 * <ul>
 * <li>--^^xsmall^^--</li>
 * <li>--^^small^^--</li>
 * <li>--^^normal^^--</li>
 * <li>--^^big^^--</li>
 * <li>--^^xbig^^--</li>
 * </ul>
 * 
 * @see SpinnerItemTextView
 */
@SuppressWarnings("unchecked")
public class SelectBoxAdapter<T> extends ArrayAdapter<Object> implements SpinnerAdapter {

  public SelectBoxAdapter(Context pContext, int pishTextViewResourceId, T[] pObjects) {
    // An array-backed ArrayAdapter holds a fixed-size list, so items cannot be added or removed
    // later.
    super(pContext, pishTextViewResourceId, (T[]) pObjects);
  }

  @Override
  public View getDropDownView(int pPosition, View pConvertView, ViewGroup pParent) {
    try {
      // The row layout must yield a SpinnerItemTextView; otherwise the cast throws and the catch
      // below builds a plain row.
      SpinnerItemTextView view = (SpinnerItemTextView) super.getDropDownView(pPosition, pConvertView, pParent);
      // Items must be Strings; a non-String item also lands in the catch.
      String item = (String) getItem(pPosition);
      if (StringUtils.equals(item, "--^^xsmall^^--")) {
        view.setText("ABC abc");
        // Markers map to indexes 0 to 4 from xsmall to xbig, so --^^big^^-- is shown with the size
        // resolved for index 3.
        view.setTextSize(StyleManager.resolveFontSizeIgnoringUserPreference(0));
      } else if (StringUtils.equals(item, "--^^small^^--")) {
        view.setText("ABC abc");
        view.setTextSize(StyleManager.resolveFontSizeIgnoringUserPreference(1));

      } else if (StringUtils.equals(item, "--^^normal^^--")) {
        view.setText("ABC abc");
        view.setTextSize(StyleManager.resolveFontSizeIgnoringUserPreference(2));

      } else if (StringUtils.equals(item, "--^^big^^--")) {
        view.setText("ABC abc");
        view.setTextSize(StyleManager.resolveFontSizeIgnoringUserPreference(3));

      } else if (StringUtils.equals(item, "--^^xbig^^--")) {
        view.setText("ABC abc");
        view.setTextSize(StyleManager.resolveFontSizeIgnoringUserPreference(4));

      }
      return view;
    }
    catch (Exception pEx) {
      // Calls the superclass again, building a row that shows the item's toString text without a
      // preview.
      return super.getDropDownView(pPosition, pConvertView, pParent);
    }
  }

}
