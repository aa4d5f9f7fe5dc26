/*
 * Lazily builds one shared lookup over TGVFlowMode; TGVFlow calls its get to turn int mode codes
 * into constants, and treats a null result as an unknown code.
 */
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnumMap;

public final class TGVFlowModeMap extends TGVEnumMap<TGVFlowMode>
{
	private static TGVFlowModeMap instance = null;

	private TGVFlowModeMap()
	{
		super( TGVFlowMode.class );
	}

	public static synchronized TGVFlowModeMap getInstance()
	{
		if( instance == null )
		{
			instance = new TGVFlowModeMap();
		}

		return instance;
	}
}
