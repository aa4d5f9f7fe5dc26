/*
 * Lazily builds one shared lookup over TGVFlowModeTextSize on the first synchronized getInstance
 * call and reuses it after that; the private constructor keeps it to one.
 */
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnumMap;

public final class TGVFlowModeTextSizeMap extends TGVEnumMap<TGVFlowModeTextSize>
{
	private static TGVFlowModeTextSizeMap instance = null;

	private TGVFlowModeTextSizeMap()
	{
		super( TGVFlowModeTextSize.class );
	}

	public static synchronized TGVFlowModeTextSizeMap getInstance()
	{
		if( instance == null )
		{
			instance = new TGVFlowModeTextSizeMap();
		}

		return instance;
	}
}
