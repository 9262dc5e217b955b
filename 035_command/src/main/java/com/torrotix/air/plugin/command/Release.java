package com.torrotix.air.plugin.command;

/**
 * A release of the repository: its id, tag, name and the URLs of its source archives and assets.
 */
public class Release {
	private String id;
	private String tagName;
	private String versionName;
	private String tarballUrl;
	private String zipballUrl;
	private String[] assetsUrls;

	public void setId(String id) {
		this.id = id;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getTarballUrl() {
		return tarballUrl;
	}

	public void setTarballUrl(String tarballUrl) {
		this.tarballUrl = tarballUrl;
	}

	public String getZipballUrl() {
		return zipballUrl;
	}

	public void setZipballUrl(String zipballUrl) {
		this.zipballUrl = zipballUrl;
	}

	public String[] getAssetsUrls() {
		return assetsUrls;
	}

	public void setAssetsUrls(String[] assetsUrls) {
		this.assetsUrls = assetsUrls;
	}
}
