/*
 * A plain bean mirroring the application settings of config.json. The snake_case field and
 * accessor names match the JSON keys, so Jackson binds each key to its setter, and keys the class
 * does not know are skipped instead of failing the read.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The application settings of config.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APEXLangManifestObject {

    private String apex_version;
    private String api_version;
    private String app_id;
    private String default_id_offset;
    private String default_owner;
    private String workspace_id;

    /**
     * Jackson needs this no-argument constructor to create the object before calling the setters;
     * any key absent from the JSON leaves its field null.
     */
    public APEXLangManifestObject() {
    }

    public String getApex_version() {
        return apex_version;
    }

    public void setApex_version(String apex_version) {
        this.apex_version = apex_version;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getDefault_id_offset() {
        return default_id_offset;
    }

    public void setDefault_id_offset(String default_id_offset) {
        this.default_id_offset = default_id_offset;
    }

    public String getDefault_owner() {
        return default_owner;
    }

    public void setDefault_owner(String default_owner) {
        this.default_owner = default_owner;
    }

    public String getWorkspace_id() {
        return workspace_id;
    }

    public void setWorkspace_id(String workspace_id) {
        this.workspace_id = workspace_id;
    }
}
