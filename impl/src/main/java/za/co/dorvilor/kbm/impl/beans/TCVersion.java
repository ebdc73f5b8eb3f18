/*
 * Bean for thin-client version data: application and minimum required versions, installer, an
 * error text and a force flag.
 */
package za.co.dorvilor.kbm.impl.beans;

public class TCVersion {
	String applicationVersion;
	String minReqAppVersion;
	String installer;
	String error;
	/**
	 * Fields are package-private; force is false until set.
	 */
	boolean force;
	public String getApplicationVersion() {
		return applicationVersion;
	}
	public String getMinReqAppVersion() {
		return minReqAppVersion;
	}
	public String getInstaller() {
		return installer;
	}
	public String getError() {
		return error;
	}
	public boolean isForce() {
		return force;
	}
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
	public void setMinReqAppVersion(String minReqAppVersion) {
		this.minReqAppVersion = minReqAppVersion;
	}
	public void setInstaller(String installer) {
		this.installer = installer;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setForce(boolean force) {
		this.force = force;
	}
	
	
}
