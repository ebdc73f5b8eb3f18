package za.co.dorvilor.kbm.rest;

/**
 * One installed za.co bundle as the REST get answers it: symbolic name, version and UpdatePath
 * header.
 */
public class SimplifiedBundleBean {
    private final String name;
    private final String version;
    private final String updatePath;

    public SimplifiedBundleBean(String name, String version, String updatePath) {
        this.name = name;
        this.version = version;
        this.updatePath = updatePath;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUpdatePath() {
        return updatePath;
    }
}
