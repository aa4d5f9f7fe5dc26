/*
 * Lazily builds one shared lookup over TGVRequestExcelCellCategory; fireRequestExcelCellEdit in
 * TGVRequest turns its int type code into a constant through get and throws
 * IllegalArgumentException when get returns null.
 */
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnumMap;

public final class TGVRequestExcelCellCategoryMap extends TGVEnumMap<TGVRequestExcelCellCategory>
{
	private static TGVRequestExcelCellCategoryMap instance = null;

	private TGVRequestExcelCellCategoryMap()
	{
		super( TGVRequestExcelCellCategory.class );
	}

	public static synchronized TGVRequestExcelCellCategoryMap getInstance()
	{
		if( instance == null )
		{
			instance = new TGVRequestExcelCellCategoryMap();
		}

		return instance;
	}
}
