/*
 * Common base for the events in the voice pipeline, such as audio and idle.
 */
package app.ui2;

public abstract class VoiceEvent {}
