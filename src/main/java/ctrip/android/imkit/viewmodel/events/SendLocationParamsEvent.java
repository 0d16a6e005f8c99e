/*
 * Event object that wraps the location parameters to be sent.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.IMLocationParams;

public class SendLocationParamsEvent {

	public IMLocationParams params;
	
	public SendLocationParamsEvent(IMLocationParams params){
		this.params = params;
	}
}
