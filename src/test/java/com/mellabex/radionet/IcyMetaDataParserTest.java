/*
 * Checks IcyMetaDataParser directly. decodeStreamBytes picks a code page from
 * AppHelper.currentStation, which each case sets beforehand, and cleanTitle strips the wrapper,
 * JSON and character references around a title. The assertions round-trip known text through a
 * charset, so they hold whatever the parser does inside.
 */
package com.mellabex.radionet;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.config.AppHelper;
import app.config.IcyMetaDataParser;
import app.config.Station;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the text of an ICY metadata block becomes the track title. */
@RunWith(RobolectricTestRunner.class)
public class IcyMetaDataParserTest {
	@Test
	public void bytesDecodeAsUtf8OrTheCitysCodePageUpToTheFirstSemicolon() {
		Context context = RuntimeEnvironment.getApplication();
		String russian = "Кино - Группа крови";
		AppHelper.currentStation = new Station(context, "1|Moscow FM|2||11|1||http://127.0.0.1:8765/m.mp3|0|0|0|0");
		// The cp1251 bytes are followed by ;rest, and only the part before the semicolon must come
		// back; the same title in UTF-8 must decode too.
		assertEquals(russian, IcyMetaDataParser.decodeStreamBytes((russian + ";rest").getBytes(Charset.forName("cp1251"))));
		assertEquals(russian, IcyMetaDataParser.decodeStreamBytes(russian.getBytes(StandardCharsets.UTF_8)));

		// a title whose only letter outside ASCII is its last
		assertEquals("Zveri - Я", IcyMetaDataParser.decodeStreamBytes("Zveri - Я".getBytes(Charset.forName("cp1251"))));

		// a Tel Aviv station (city 1) reads cp1255 and also Hebrew already in UTF-8
		AppHelper.currentStation = new Station(context, "9|Tel Aviv FM|1||1|1||http://127.0.0.1:8765/t.mp3|0|0|0|0");
		assertEquals("שלום - עולם", IcyMetaDataParser.decodeStreamBytes("שלום - עולם".getBytes(Charset.forName("cp1255"))));
		assertEquals("שלום - עולם", IcyMetaDataParser.decodeStreamBytes("שלום - עולם".getBytes(StandardCharsets.UTF_8)));
		// Without a current station the result is empty, even for plain ASCII text.
		AppHelper.currentStation = null;
		assertEquals("", IcyMetaDataParser.decodeStreamBytes("Artist - Title".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void titlesAreCleanedOfTheirWrapping() {
		// decodeStreamBytes has already cut the block at its first ';'
		assertEquals("Artist - Title", IcyMetaDataParser.cleanTitle("StreamTitle='Artist - Title'"));
		assertEquals("Artist - Title", IcyMetaDataParser.cleanTitle("StreamTitle='- Artist - Title -'"));
		assertEquals("", IcyMetaDataParser.cleanTitle("StreamTitle=''"));
		// A JSON object under the key title, or t as in the next line, gives its value as the
		// title.
		assertEquals("Heritage Blues - Evening", IcyMetaDataParser.cleanTitle("StreamTitle='{\"title\":\"Heritage Blues - Evening\"}'"));
		assertEquals("Major Lazer - Take You Down", IcyMetaDataParser.cleanTitle("{\"t\":\"Major Lazer - Take You Down\"}"));
		// Numeric character references are turned into their letters: 201 gives É and 233 gives é.
		assertEquals("Émile - Été", IcyMetaDataParser.cleanTitle("&#201;mile - &#201;t&#233;"));
		// entities keep the block whole, so an empty field may follow the title
		assertEquals("Émile", IcyMetaDataParser.cleanTitle("StreamTitle='&#201;mile';StreamUrl='';"));
	}
}
