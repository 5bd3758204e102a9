// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): one ABNP campaign as parsed by ABNP.
package com.privevan.ad;

class ABNPInfo {
	int campaignId;
	int executionType;
	int displayStyle;
	int bannerDuration;
	String imgURL;
	String tapThroughLink;
	String alertMsg;
	String alertMsgLanguage;
	boolean isRepeat;
}
