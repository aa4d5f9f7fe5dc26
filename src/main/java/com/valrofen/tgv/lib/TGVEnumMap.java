/*
 * Builds a read-only lookup from each constant's toInt code to the constant, filled once in the
 * constructor through super.put because the overridden mutators all throw.
 */
package com.valrofen.tgv.lib;

import java.util.HashMap;
import java.util.Map;

public class TGVEnumMap<V extends Enum> extends HashMap<Integer, V> {
  public TGVEnumMap(final Class<? extends TGVEnum> tgvEnumClass) {
    final TGVEnum[] tgvEnumValues = tgvEnumClass.getEnumConstants();

    // getEnumConstants returns null for a non-enum class, reported here as ClassCastException.
    if (null == tgvEnumValues) {
      throw new ClassCastException("The given class is not an Enum");
    }

    // Constants sharing a code leave the later one in declaration order.
    for (final TGVEnum currentTgvEnum : tgvEnumValues) {
      super.put(Integer.valueOf(currentTgvEnum.toInt()),
                (V) (Enum) currentTgvEnum);
    }
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * An unknown code returns null.
   */
  public V get(final int key) {
    return get(Integer.valueOf(key));
  }

  @Override
  public V put(final Integer key,
               final V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(final Map<? extends Integer, ? extends V> map) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(final Object object) {
    throw new UnsupportedOperationException();
  }
}
