/*
 * Bundles one frame's LdwResults, FcwResults and AdasConfig so AdasController can pass them to
 * SVDraw as a single message object; SVDraw's drawing rewrites the config and car rects in place.
 */
package com.car.control.adas;

import com.adas.lib.AdasConfig;
import com.adas.lib.FcwResults;
import com.adas.lib.LdwResults;

public class AdasResults {
	
	private LdwResults ldwResults;
	private FcwResults fcwResults;
    private AdasConfig config;
	
	public LdwResults getLdwResults() {
		return ldwResults;
	}

	public void setLdwResults(LdwResults ldwResults) {
		this.ldwResults = ldwResults;
	}

	public FcwResults getFcwResults() {
		return fcwResults;
	}

	public void setFcwResults(FcwResults fcwResults) {
		this.fcwResults = fcwResults;
	}

	public AdasConfig getConfig() {
		return config;
	}

	public void setConfig(AdasConfig config) {
		this.config = config;
	}
}
