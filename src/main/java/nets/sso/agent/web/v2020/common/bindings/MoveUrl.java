/*
 * Keeps a duplicate-free list of Url entries and converts it to and from a '|'-joined string of
 * hex-encoded items. getUrl and toString first sort the stored list so non-https entries come
 * before https ones. The sort is stable, so entries with the same scheme keep their insertion
 * order.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.StrUtil;

public class MoveUrl {

	private List<Url> urlList;

	public MoveUrl() {
		urlList = new ArrayList<Url>();
	}

	/**
	 * Throws AgentException if any item fails to decode.
	 */
	public MoveUrl(String encoded) throws AgentException {
		this();

		for (String item : StrUtil.splitToList(encoded, "|")) {
			addUrl(new Url(item));
		}
	}

	public List<Url> getUrlList() {
		return urlList;
	}

	/**
	 * After sorting, the first match wins, so a non-https URL of the type is preferred over an
	 * https one; returns null if none matches.
	 */
	public Url getUrl(Url.UrlType urlType) {
		Collections.sort(urlList);
		for (Url url : urlList) {
			if (url.getUrlType() == urlType) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Entries equal in url, ssoSite and type count as duplicates and are ignored.
	 */
	public void addUrl(Url item) {
		for (Url url : urlList) {
			if (url.equals(item)) {
				return;
			}
		}
		urlList.add(item);
	}

	public void addUrl(String url, String ssoSite, Url.UrlType urlType) {
		Url item = new Url(url, ssoSite, urlType);
		addUrl(item);
	}

	@Override
	public String toString() {
		Collections.sort(urlList);
		StringBuffer sb = new StringBuffer();
		for (Url url : urlList) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append(url.encode());
		}
		return sb.toString();
	}

	public boolean isExistUrl(Url.UrlType urlType) {
		for (Url url : urlList) {
			if (url.getUrlType() == urlType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first equal entry; does nothing if none matches.
	 */
	public void remove(Url del) {
		int index = -1;
		for (int i = 0; i < urlList.size(); i++) {
			Url item = urlList.get(i);
			if (item.equals(del)) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			urlList.remove(index);
		}
	}

}
