package eu.pridevik.client;

/**
 * Written by hand: the build has one flavour, prideVik.
 */
public final class BuildConfig {
    public static final String FLAVOR = "prideVik";
}
