package oracle.dbtools.extension.apex.core.apexlang;

/**
 * Install-time overrides for an import; none can be set yet, so an import uses the values of the
 * application's config.json.
 */
public class APEXApplicationInstallOverrides {

    /**
     * The builder holds no settings yet, so build always gives an object that overrides nothing.
     */
    private APEXApplicationInstallOverrides(Builder builder) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public APEXApplicationInstallOverrides build() {
            return new APEXApplicationInstallOverrides(this);
        }
    }
}
