package ch.so.agi.hop.vector.core;

/** Marker for the options of one vector format. */
public interface FormatOptions {}
