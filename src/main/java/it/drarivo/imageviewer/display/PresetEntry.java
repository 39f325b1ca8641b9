package it.drarivo.imageviewer.display;

/**
 * Named entry of a series selection; only stored and looked up by name there.
 */
public class PresetEntry {
}
