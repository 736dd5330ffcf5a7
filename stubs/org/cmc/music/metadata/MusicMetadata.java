/* Stand-in for the MyID3 tag library (not served by any registry): only the members the app calls. */
package org.cmc.music.metadata;

/** The text tags to write: song title, artist, album and genre. */
public class MusicMetadata {
    final String name;
    public String songTitle, artist, album, genre;

    public MusicMetadata(String name) {
        this.name = name;
    }

    public void setSongTitle(String value) {
        songTitle = value;
    }

    public void setArtist(String value) {
        artist = value;
    }

    public void setAlbum(String value) {
        album = value;
    }

    public void setGenre(String value) {
        genre = value;
    }
}
