/*
 * Declares a public final class with no fields, methods or behaviour.
 */
package ai.lorlatro.voice;

public final class NativeCrashPolicy$$ExternalSyntheticBackport0 {}
