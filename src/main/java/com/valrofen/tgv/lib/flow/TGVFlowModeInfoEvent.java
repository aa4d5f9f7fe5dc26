package com.valrofen.tgv.lib.flow;

import java.util.EventObject;

/**
 * Event produced when flowing document mode information is announced.
 *
 * @see TGVFlowModeInfoListener
 */
public class TGVFlowModeInfoEvent extends EventObject {

	/**
	 * Both fields are final and set once, so the event cannot change after it is built.
	 */
	private final TGVFlowResult result;
	private final TGVFlowMode currentFlowMode;

	/**
	 * Construct a TGVFlowModeInfoEvent event object.
	 *
	 * @param source Object on which the event initially occurred (usually TGVFlow).
	 * @param result result of the flow mode command.
	 * @param flowMode current flow mode.
	 */
	TGVFlowModeInfoEvent ( Object source, TGVFlowResult result, TGVFlowMode flowMode ) {
		super( source );
		this.result = result;
		this.currentFlowMode = flowMode;
	}

	/**
	 * Return result code.
	 *
	 * @return result code.
	 */
	public TGVFlowResult getResult(){
		return result;
	}

	/**
	 * Return flowing document mode.
	 *
	 * @return TGVFlowMode current flowing document mode.
	 */
	public TGVFlowMode getCurrentFlowMode() {
		return currentFlowMode;
	}
}
