/* Stand-in for the MyID3 tag library (not served by any registry): only the members the app calls. */
package org.cmc.music.metadata;

/** The tags read from a file; this stand-in reads none, it only marks a readable file. */
public class MusicMetadataSet {
}
