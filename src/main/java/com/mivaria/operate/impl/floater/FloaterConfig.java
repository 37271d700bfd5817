/*
 * Maps an engine name to an EngineType, ignoring case. A null or unmatched name gives UNKNOWN;
 * "unity" gives UNITY.
 */
package com.mivaria.operate.impl.floater;

/**
 * What the game tool knows of the game: its engine.
 */
public class FloaterConfig {

    public enum EngineType {
        UNKNOWN, UNITY, COCOS, UNREAL, LAYA, EGRET
    }

    private final EngineType engine;

    public FloaterConfig(String engine) {
        EngineType type = EngineType.UNKNOWN;
        // Scans every value; when none matches, type stays UNKNOWN.
        for (EngineType value : EngineType.values()) {
            if (value.name().equalsIgnoreCase(engine)) {
                type = value;
            }
        }
        this.engine = type;
    }

    public EngineType engineType() {
        return engine;
    }
}
