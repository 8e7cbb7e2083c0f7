// Stand-in for the bdp services' AccumuloConfigs: a Connector on Accumulo's in-memory MockInstance named by config[key].instance.
package bdp.services.config.loader;

import java.util.Map;

import org.apache.accumulo.core.client.AccumuloException;
import org.apache.accumulo.core.client.AccumuloSecurityException;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.mock.MockInstance;
import org.apache.accumulo.core.client.security.tokens.PasswordToken;

public class AccumuloConfigs {
    public static Connector getConnector(String key, Map config) throws AccumuloException, AccumuloSecurityException {
        if (!(config.get(key) instanceof Map)) {
            throw new RuntimeException("Missing Accumulo settings: " + key);
        }
        Map settings = (Map) config.get(key);
        return new MockInstance(setting(settings, key, "instance"))
                .getConnector(setting(settings, key, "user"), new PasswordToken(setting(settings, key, "password")));
    }

    private static String setting(Map settings, String key, String name) {
        if (settings.get(name) == null) {
            throw new RuntimeException("Missing Accumulo setting: " + key + "." + name);
        }
        return settings.get(name).toString();
    }
}
