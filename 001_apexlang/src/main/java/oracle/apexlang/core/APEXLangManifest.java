/*
 * Holds the settings an install script needs: the APEX and API versions, application id, default
 * id offset, default owner and workspace id, plus the import and end statement text. Values are
 * set only through the full constructor and read back through the getters, with no setters.
 */
package oracle.apexlang.core;

/**
 * The application settings an install script needs, with the metadata's import statements.
 */
public class APEXLangManifest {

    private String apexVersion;
    private String apiVersion;
    private String appId;
    private String defaultIdOffset;
    private String defaultOwner;
    private String workspaceId;
    private String importStatement;
    private String endStatement;

    /**
     * The empty constructor leaves every field null.
     */
    public APEXLangManifest() {
    }

    /**
     * Each stored argument is kept as given, with no checks, so a null passes straight through to
     * its getter.
     */
    public APEXLangManifest(String apexVersion, String apiVersion, String appId, String defaultIdOffset, String defaultOwner, String workspaceId, String importStatement, String endStatement, String manifestFilename) {
        this.apexVersion = apexVersion;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.defaultIdOffset = defaultIdOffset;
        this.defaultOwner = defaultOwner;
        this.workspaceId = workspaceId;
        this.importStatement = importStatement;
        this.endStatement = endStatement;
    }

    public String getApexVersion() {
        return apexVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAppId() {
        return appId;
    }

    public String getDefaultIdOffset() {
        return defaultIdOffset;
    }

    public String getDefaultOwner() {
        return defaultOwner;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getImportStatement() {
        return importStatement;
    }

    public String getEndStatement() {
        return endStatement;
    }
}
