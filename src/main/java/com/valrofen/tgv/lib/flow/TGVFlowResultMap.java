/*
 * Lazily builds one shared lookup over TGVFlowResult; TGVFlow uses it to turn result codes into
 * constants and throws when get returns null.
 */
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnumMap;

public final class TGVFlowResultMap extends TGVEnumMap<TGVFlowResult>
{
	private static TGVFlowResultMap instance = null;

	private TGVFlowResultMap()
	{
		super( TGVFlowResult.class );
	}

	public static synchronized TGVFlowResultMap getInstance()
	{
		if( instance == null )
		{
			instance = new TGVFlowResultMap();
		}

		return instance;
	}
}
