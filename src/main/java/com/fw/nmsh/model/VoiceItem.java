/*
 * Holds one voice message's fields with no parsing: every getter returns what its setter stored,
 * so length and createTime stay strings in whatever form they were set, and path is a plain
 * string. outgoing and read start false until they are set.
 */
package com.fw.nmsh.model;

/**
 * A voice message between the app and a device.
 */
public class VoiceItem {
	private String voiceId;
	private String path;
	private String createTime;
	private String length;
	private boolean outgoing;
	private boolean read;

	public String getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public void setOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
