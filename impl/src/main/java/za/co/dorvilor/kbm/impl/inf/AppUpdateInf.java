/*
 * Service contract that the activator registers with an UpdateWorker implementation, covering
 * version queries, a thin-client check, bulk update and bundle restart.
 */
package za.co.dorvilor.kbm.impl.inf;

import java.util.List;
import java.util.Map;

import za.co.dorvilor.kbm.impl.beans.TCVersion;
import za.co.dorvilor.kbm.impl.beans.Version;

public interface AppUpdateInf {
	Version getEasyFileAppVersion();
	Version getVersion();
	public TCVersion getThinClientVersion();
	public String checkEasyFileThinClientVersions(String currentVersion);
	public Map<String, List<Object>> updateAll();	
	public Object canUpdate();	
	public void restartBundles();	

}
