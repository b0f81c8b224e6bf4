/*
 * Runs on the timer, gets or loads SSOConf, and has it check provider liveness. An SSOException is
 * logged rather than thrown.
 */
package nets.sso.agent.web.v9.core;

import java.util.TimerTask;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.exception.SSOException;

public class SSOLiveTask extends TimerTask{
	public SSOLiveTask() {}
	
	@Override
	public void run() {
		try {
			SSOConf.getInstance().checkLive();
		} catch(SSOException e) {
			SSOLogger.log(SSOLogger.LogLevel.ERROR, e.getMessage(), null);
		}
	}
}
