/*
 * Mutable bean carrying application and build version strings, several other named version strings
 * and two flags; it has no logic beyond field access.
 */
package za.co.dorvilor.kbm.impl.beans;

public class AppConfig {
	/**
	 * Fields are package-private, so classes in this beans package can read or write them without
	 * the accessors; strings stay null until set.
	 */
	String appVersion;
	String buildVersion;
	String easyfileAppVersion;
	String easyfileBuildVersion;
	String easyfileSubmissionVersion;
	String fileQAVersion;
	String fileVersion;
	/**
	 * Both booleans default to false when a new instance is created and never set.
	 */
	boolean force;
	boolean updateAvailable;	
	
	public String getAppVersion() {
		return appVersion;
	}
	public String getBuildVersion() {
		return buildVersion;
	}
	public String getEasyfileAppVersion() {
		return easyfileAppVersion;
	}
	public String getEasyfileBuildVersion() {
		return easyfileBuildVersion;
	}
	public String getEasyfileSubmissionVersion() {
		return easyfileSubmissionVersion;
	}
	public String getFileQAVersion() {
		return fileQAVersion;
	}
	public String getFileVersion() {
		return fileVersion;
	}
	/**
	 * The is-prefixed getters follow the JavaBeans boolean convention, so introspection sees the
	 * properties as force and updateAvailable.
	 */
	public boolean isForce() {
		return force;
	}
	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
	public void setEasyfileAppVersion(String easyfileAppVersion) {
		this.easyfileAppVersion = easyfileAppVersion;
	}
	public void setEasyfileBuildVersion(String easyfileBuildVersion) {
		this.easyfileBuildVersion = easyfileBuildVersion;
	}
	public void setEasyfileSubmissionVersion(String easyfileSubmissionVersion) {
		this.easyfileSubmissionVersion = easyfileSubmissionVersion;
	}
	public void setFileQAVersion(String fileQAVersion) {
		this.fileQAVersion = fileQAVersion;
	}
	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}
	public void setForce(boolean force) {
		this.force = force;
	}
	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
	
}
