/*
 * Bean describing one module's minimum and current version, type and bundle, able to render itself
 * as a JSON object.
 */
package za.co.dorvilor.kbm.impl.beans;

import za.co.dorvilor.sars.easyfile.util.JSONUtil;

public class ModuleVersion
{
	private String min;		
	private String current;
	private String type;
	private String bundle;

	/**
	 * Wraps four JSONUtil.addNotExist calls in braces in a fixed order; current and min are
	 * emitted under the keys currentVersion and minimumVersion.
	 */
	public String getModelVersionJSON()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("{");
		JSONUtil.addNotExist(ret, bundle, "bundle");
		JSONUtil.addNotExist(ret, type, "type");
		JSONUtil.addNotExist(ret, current, "currentVersion");
		JSONUtil.addNotExist(ret, min, "minimumVersion");
		ret.append("}");
		return ret.toString();
	}
	
	public String getMin()
	{
		return min;
	}

	public String getCurrent()
	{
		return current;
	}

	public String getType()
	{
		return type;
	}


	public String getBundle()
	{
		return bundle;
	}

	public void setMin(String min)
	{
		this.min = min;
	}

	public void setCurrent(String current)
	{
		this.current = current;
	}

	public void setType(String type)
	{
		this.type = type;
	}


	public void setBundle(String bundle)
	{
		this.bundle = bundle;
	}
	
	
	
}
