// Stand-in for the document engine's enum contract: each code enum gives its engine value.
package com.valrofen.tgv.lib;

public interface TGVEnum {
    int toInt();
}
