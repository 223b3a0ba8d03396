/*
 * Holds two interfaces with no methods, so implementing them only marks a type.
 */
package com.renratia.newsongssinhala;

/**
 * The roles of a screen with audio controls: it follows the playback state, and the play modes
 * (repeat, shuffle) that its buttons set.
 */
public class AudioControls {
	public interface StateListener {
	}

	public interface ModeListener {
	}
}
