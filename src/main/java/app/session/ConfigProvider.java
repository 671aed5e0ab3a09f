/*
 * Lazily creates the one shared AppConfig on first request. A second null check under this
 * provider's lock stops a waiting thread from replacing an instance created in the meantime.
 */
package app.session;

public final class ConfigProvider {

    public final AppConfig getConfig() {
        AppConfig config;
        if (AppConfig.instance == null) {
            synchronized(this) {
                if (AppConfig.instance == null) {
                    AppConfig.instance = config = new AppConfig();
                } else {
                    config = AppConfig.instance;
                }
            }
        } else {
            config = AppConfig.instance;
        }

        return config;
    }
}
