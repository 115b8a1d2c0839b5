package com.valnofen.virtualpay.connector;

/**
 * Every setter marks the state dirty. clean() is the only way to reset the flag, and it starts out
 * dirty.
 */
public class CardState {
	public enum Status {
		ABSENT, INSERTED, ACTIVE, SELECTED, SYNC, REMOVED, RESYNC, ERROR
	};
	
	private boolean dirty = true;
	
	/**
	 * A new state starts as INSERTED, and all card fields stay null until they are read from the
	 * card.
	 */
	private Status status = Status.INSERTED;
	private byte[] atr;
	private byte[] historicalBytes;
	private String productStr;
	private Integer buildNbr;
	private Integer memoryAvailable;
	private byte[] jcsystemVersion;
	private Integer scriptSize;
	private Integer scriptLen;
	private Integer scriptChecksum;
	private Integer logSize;
	private Integer logLen;
	private String label;
	private Integer selectCntr;
	private byte[] script;
	private byte[] log;

	public CardState() {}	
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void clean() {
		dirty = false;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		dirty = true;
		this.status = status;
	}
	
	public byte[] getAtr() {
		return atr;
	}
	
	public void setAtr(byte[] atr) {
		dirty = true;
		this.atr = atr;
	}	
	
	public byte[] getHistoricalBytes() {
		return historicalBytes;
	}
	
	public void setHistoricalBytes(byte[] historicalBytes) {
		dirty = true;
		this.historicalBytes = historicalBytes;
	}
	
	public String getProductStr() {
		return productStr;
	}
	
	public void setProductStr(String productStr) {
		dirty = true;
		this.productStr = productStr;
	}
	
	public Integer getBuildNbr() {
		return buildNbr;
	}
	
	public void setBuildNbr(Integer buildNbr) {
		dirty = true;
		this.buildNbr = buildNbr;
	}
	
	public Integer getMemoryAvailable() {
		return memoryAvailable;
	}
	
	public void setMemoryAvailable(Integer memoryAvailable) {
		dirty = true;
		this.memoryAvailable = memoryAvailable;
	}
	
	public byte[] getJcsystemVersion() {
		return jcsystemVersion;
	}
	
	public void setJcsystemVersion(byte[] jcsystemVersion) {
		dirty = true;
		this.jcsystemVersion = jcsystemVersion;
	}
	
	public Integer getScriptSize() {
		return scriptSize;
	}
	
	public void setScriptSize(Integer scriptSize) {
		dirty = true;
		this.scriptSize = scriptSize;
	}
	
	public Integer getScriptLen() {
		return scriptLen;
	}
	
	public void setScriptLen(Integer scriptLen) {
		dirty = true;
		this.scriptLen = scriptLen;
	}
	
	public Integer getScriptChecksum() {
		return scriptChecksum;
	}
	
	public void setScriptChecksum(Integer scriptChecksum) {
		dirty = true;
		this.scriptChecksum = scriptChecksum;
	}
	
	public Integer getLogSize() {
		return logSize;
	}
	
	public void setLogSize(Integer logSize) {
		dirty = true;
		this.logSize = logSize;
	}
	
	public Integer getLogLen() {
		return logLen;
	}
	
	public void setLogLen(Integer logLen) {
		dirty = true;
		this.logLen = logLen;
	}
	
	public Integer getSelectCntr() {
		return selectCntr;
	}
	
	public void setSelectCntr(Integer selectCntr) {
		dirty = true;
		this.selectCntr = selectCntr;
	}	
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		dirty = true;
		this.label = label;
	}
	
	public byte[] getScript() {
		return script;
	}
	
	public void setScript(byte[] script) {
		dirty = true;
		this.script = script;
	}
	
	public byte[] getLog() {
		return log;
	}
	
	public void setLog(byte[] log) {
		dirty = true;
		this.log = log;
	}
	
}
