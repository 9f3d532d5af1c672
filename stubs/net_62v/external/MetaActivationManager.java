package net_62v.external;

/**
 * Stand-in for the native engine's class of this name; the SDK uses only its class literal.
 */
public final class MetaActivationManager {
}
