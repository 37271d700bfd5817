package com.norsadex.gamesdk.core.handler;

/**
 * Stand-in for the NorsaDex host's handler: only the game config the channel module reads.
 */
public class NorsaDexHandler {

    private static final NorsaDexHandler INSTANCE = new NorsaDexHandler();

    private final GameConfig gameConfig = new GameConfig();

    public static NorsaDexHandler getInstance() {
        return INSTANCE;
    }

    public GameConfig getGameConfig() {
        return gameConfig;
    }

    public static class GameConfig {

        public boolean landscape = true;

        public boolean isLandscape() {
            return landscape;
        }
    }
}
