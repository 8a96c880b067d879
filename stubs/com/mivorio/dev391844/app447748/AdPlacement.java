package com.mivorio.dev391844.app447748;

/** Stand-in for the ad service's placements (see AdLoader): nothing is shown for any of them. */
public class AdPlacement {
    public enum Type { DEFAULT }
}
