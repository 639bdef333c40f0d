/*
 * Declares an empty placeholder class with no members.
 */
package tv.galvora.player;

public final class ChannelAdapterBackport {}
