package com.ai.util.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * What one test session hands to its tests and repair actions: an ID and named attributes.
 */
public class TestSessionContext {
    private final Long id;
    private final Map<String, Object> attributes = new HashMap<>();

    public TestSessionContext(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public synchronized void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * The attribute's value, or defaultValue when it was never set.
     */
    public synchronized Object getAttribute(String key, Object defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }
}
