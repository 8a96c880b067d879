package com.mivorio.dev391844.app447748;

/**
 * How the screens ask the player service to play. STREAM comes first, so its ordinal is the 0 that
 * the screens send as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
