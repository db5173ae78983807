package com.ai.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The library's settings, read once from config.properties on the class path.
 */
public class Config {
    private static final Log m_log = LogFactory.getLog(Config.class);
    private static final Config instance = new Config();
    private final Properties properties = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            m_log.error("Config() " + e.getLocalizedMessage());
        }
    }

    public static Config getInstance() {
        return instance;
    }

    /**
     * Seconds between two rounds of a diagnosis scenario.
     */
    public int getDefaultPollingFrequency() {
        return Integer.parseInt(properties.getProperty("defaultPollingFrequency").trim());
    }
}
