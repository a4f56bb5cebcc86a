// Stand-in for Moonlight's net.mehvahdjukaar.moonlight.api.platform.configs.ConfigType: which config file.
package net.mehvahdjukaar.moonlight.api.platform.configs;

public enum ConfigType {
    COMMON,
    COMMON_SYNCED,
    CLIENT;

    public String fileSuffix() {
        return this == CLIENT ? "client" : "common";
    }
}
