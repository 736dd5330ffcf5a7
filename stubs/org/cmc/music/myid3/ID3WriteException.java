/* Stand-in for the MyID3 tag library (not served by any registry): only the members the app calls. */
package org.cmc.music.myid3;

public class ID3WriteException extends Exception {
    public ID3WriteException(String message) {
        super(message);
    }
}
