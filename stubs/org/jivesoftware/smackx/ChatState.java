/*
 * Stand-in for the chat-state enum of the app's own copy of Smack (no registry serves that copy):
 * smackx 3.2.1's org.jivesoftware.smackx.ChatState (XEP-0085) with the same constants in the
 * same order, plus the app's own "play" state (recording a voice note). It takes the place of the
 * jar's enum, so the jar's ChatStateManager and ChatStateExtension (with its provider, which
 * parses by element name) work with it unchanged.
 */
package org.jivesoftware.smackx;

public enum ChatState {
    active,
    composing,
    paused,
    inactive,
    gone,
    play
}
