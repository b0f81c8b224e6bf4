/*
 * Stores a live flag for each provider FQDN and a Timer that runs SSOLiveTask, which probes
 * providers again through SSOConf. The first run comes after 10 s, then every 60 s while the last
 * state set is live, or every 15 s after a provider goes down. Any FQDN that is not in the map
 * reads as not live.
 */
package nets.sso.agent.web.v9.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.util.StrUtil;

class SSOLive {
	private static volatile SSOLive instance = null;
	private Timer timer;
	private SSOLiveTask task;
	private Map<String, Boolean> mapLive;
	
	/**
	 * Built lazily. If building or init throws, the error is logged and null is returned.
	 */
	static SSOLive getInstance() {
		if(instance != null) {
			return instance;
		}
		
		synchronized (SSOLive.class) {
			try {
				if(instance == null) {
					synchronized (SSOLive.class) {
						SSOLive live = new SSOLive();
						live.init();
						instance = live;
					}
				}
				
			} catch(Throwable e) {
				instance = null;
				SSOLogger.log(SSOLogger.LogLevel.ERROR, e.getMessage(), null);
			}
		}
		
		return instance;
	}
	
	boolean isLive(String providerFqdn) {
		if(this.mapLive == null) {
			return false;
		}
		
		if(this.mapLive.containsKey(providerFqdn)) {
			return this.mapLive.get(providerFqdn);
		}
		
		return false;
	}
	
	void setMapLive(Map<String, Boolean> mapLive) {
		this.mapLive = mapLive;
	}
	
	/**
	 * A blank FQDN is ignored, and an unchanged state returns early, so the timer is not reset. A
	 * change replaces the timer, and the new interval follows only the provider just set.
	 */
	void setLive(String providerFqdn, boolean isLive) {
		if(StrUtil.isNullOrEmpty(providerFqdn)) {
			return;
		}
		
		if(this.mapLive == null) {
			this.mapLive = new HashMap<String, Boolean>();
		}
		
		if(this.mapLive.containsKey(providerFqdn) && this.mapLive.get(providerFqdn) == isLive) {
			return;
		}
		
		this.mapLive.put(providerFqdn, isLive);
		// A cancelled Timer, and a TimerTask that has already been scheduled, cannot be scheduled
		// again, so a new pair is created.
		this.timer.cancel();
		this.timer = null;
		this.task = null;
		this.timer = new Timer();
		this.task = new SSOLiveTask();
		if(isLive) {
			this.timer.schedule(this.task, 10000, 60 * 1000);
		} else {
			this.timer.schedule(this.task, 10000, 15 * 1000);
		}
	}
	
	private void init() {
		this.timer = new Timer();
		this.task = new SSOLiveTask();
		this.timer.schedule(this.task, 10000, 60 * 1000);
	}
}
