/*
 * Calls MatchAliasWord's static helpers directly: the character-by-character compare, the bubble
 * sort that moves two lists together, and the round trip of alias pairs through alias.txt. Because
 * the context and both lists are static and shared, each test first points context at the app and
 * empties the lists.
 */
package elija.android.hebrew.voice.call;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchAliasWordTest {

    @Before
    public void emptyLists() {
        MatchAliasWord.context = RuntimeEnvironment.getApplication();
        MatchAliasWord.contactListWord.clear();
        MatchAliasWord.voiceRecognitionMatch.clear();
    }

    @Test
    public void compareOrdersByCharactersWithAPrefixFirst() {
        // The first differing character decides, whatever the lengths: אבג against אד gives -1 at
        // ב versus ד, and a string that is a prefix of the other sorts first.
        assertEquals(0, MatchAliasWord.compare("דנה", "דנה"));
        assertEquals(-1, MatchAliasWord.compare("אב", "אבי"));
        assertEquals(1, MatchAliasWord.compare("אבי", "אב"));
        assertEquals(-1, MatchAliasWord.compare("אבג", "אד"));
        assertEquals(1, MatchAliasWord.compare("ב", "אבי"));
        assertEquals(-1, MatchAliasWord.compare("", "א"));
    }

    @Test
    public void sortKeepsEachPairTogether() {
        List<String> words = new ArrayList<>(Arrays.asList("רון", "אבי", "רו", "אבי"));
        List<String> matches = new ArrayList<>(Arrays.asList("1", "2", "3", "4"));
        // The two equal words keep their matches in the original order, 2 before 4.
        MatchAliasWord.super2FieldsBubbleSort(words, matches);

        assertEquals(Arrays.asList("אבי", "אבי", "רו", "רון"), words);
        assertEquals(Arrays.asList("2", "4", "3", "1"), matches);
    }

    @Test
    public void checkedPhrasesAreSavedAndLoadedBackSkippingMalformedLines() throws Exception {
        // Only checked phrases are saved, so דינה is dropped; the phrase and the source are both
        // trimmed.
        MatchAliasWord.updateAliasToFile(new ArrayList<>(Arrays.asList(" דנית ", "דינה", "דני")),
                new ArrayList<>(Arrays.asList(true, false, true)), " דנה ");
        MatchAliasWord.saveListsToFile();
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("alias.txt", Context.MODE_APPEND)) {
            // Appended lines with no '=' or with two are expected to be skipped on load, while
            // רון=רוני loads as a pair.
            out.write("בלי סימן\nא=ב=ג\nרון=רוני\n".getBytes(StandardCharsets.UTF_8));
        }
        MatchAliasWord.loadListsFromFile();

        assertEquals(Arrays.asList("דנה", "דנה", "רון"), MatchAliasWord.contactListWord);
        assertEquals(Arrays.asList("דנית", "דני", "רוני"), MatchAliasWord.voiceRecognitionMatch);
    }
}
