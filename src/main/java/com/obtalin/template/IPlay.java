/*
 * Declares a single query for whether something is currently playing.
 */
package com.obtalin.template;

public interface IPlay {

	boolean isPlaying();

}
