/*
 * Holds application and build versions, force and update-available flags, module versions and
 * error messages, and renders the header and the errors as separate JSON strings.
 */
package za.co.dorvilor.kbm.impl.beans;

import java.util.ArrayList;
import java.util.List;

import za.co.dorvilor.sars.easyfile.util.JSONUtil;

public class Version
{
	String appVersion;
	String buildVersion;
	private boolean force;
	private boolean isUpdateAvailable;
	List<ModuleVersion> moduleVersions;
	List<String> errors;
	
	/**
	 * Lazily creates the list, so callers can add errors without a null check; getModuleVersions
	 * has no such default and returns null until set.
	 */
	public List<String> getErrors()
	{
		if(errors==null)
			errors = new ArrayList<String>();
		return errors;
	}

	public String getVersionHeaderJSON()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		JSONUtil.addNotExist(sb, appVersion, "appVersion");
		JSONUtil.addNotExist(sb, buildVersion, "buildVersion");
		// The JSON key isUpdateAvailable matches the field name, not the accessor's property name.
		JSONUtil.addNotExist(sb, force, "force");
		JSONUtil.addNotExist(sb, isUpdateAvailable, "isUpdateAvailable");
		sb.append("}");
		return sb.toString();
	}
	public String getErrorsJSON()
	{
		// A null or empty list returns an empty string rather than an object with an empty array.
		if(errors!=null&&!errors.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("{\n");
			sb.append("\t\"errors\" : \n");
			sb.append("\t[");
			int errorsSize = errors.size();
			for(int i = 0; i < errorsSize; i++)
			{
				String error = errors.get(i);
				sb.append("\n\t\t");
				sb.append("\t\t\t\"").append(error).append("\"");
				// Only the last entry gets no comma: with two errors, i is 0 then 1, and the comma
				// is added only when i is 0.
				if(i<errorsSize-1)
					sb.append(",");
			}
			sb.append("\n\t]");
			sb.append("\n}");
			return sb.toString();
		}
		 return "";
	}
	public String getAppVersion()
	{
		return appVersion;
	}
	public String getBuildVersion()
	{
		return buildVersion;
	}
	public boolean isForce()
	{
		return force;
	}
	public boolean isUpdateAvailable()
	{
		return isUpdateAvailable;
	}
	public List<ModuleVersion> getModuleVersions()
	{
		return moduleVersions;
	}
	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}
	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}
	public void setForce(boolean force)
	{
		this.force = force;
	}
	public void setUpdateAvailable(boolean isUpdateAvailable)
	{
		this.isUpdateAvailable = isUpdateAvailable;
	}
	public void setModuleVersions(List<ModuleVersion> moduleVersions)
	{
		this.moduleVersions = moduleVersions;
	}
	/**
	 * Replaces the list reference outright; an earlier list obtained from getErrors is no longer
	 * the one rendered.
	 */
	public void setErrors(List<String> errors)
	{
		this.errors = errors;
	}
	
}
