/*
 * Declares an empty final class with no members in the game package.
 */
package com.alnenia.game;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {}
