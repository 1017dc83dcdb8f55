package elija.android.hebrew.voice.call;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the different voice match for each contact in the alias.txt file, and updates the file.
 */
public class MatchAliasWord {

    static Context context;
    static ArrayList<String> contactListWord = new ArrayList<>();
    static ArrayList<String> voiceRecognitionMatch = new ArrayList<>();


    public static boolean saveListsToFile() {
        //save contactListWord and voiceRecognitionMatch pairs into a file for the app to use/reuse later
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("alias.txt", Context.MODE_PRIVATE));
            for (int i = 0; i < contactListWord.size(); i++) {
                // One "name=match" line per pair; the two lists must have the same size or get(i)
                // throws.
                outputStreamWriter.write(contactListWord.get(i) + "=" + voiceRecognitionMatch.get(i) + "\n");
            }
            outputStreamWriter.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void loadListsFromFile() {
        //get contacts label list and match voice list from a file

        contactListWord.clear();
        voiceRecognitionMatch.clear();
        try {
            InputStream inputStream = context.openFileInput("alias.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // A line with no "=" or with more than one "=" gives a length other than 2 and
                    // is skipped, so names may not contain "=".
                    String contact[] = receiveString.split("=");
                    if (contact.length == 2) { //to be sure the file is consistent.
                        contactListWord.add(contact[0]);
                        voiceRecognitionMatch.add(contact[1]);
                    }
                }
                inputStream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Only indexes where checkValid is true are added; matched must be at least as long as
     * checkValid.
     */
    public static void updateAliasToFile(ArrayList<String> matched, ArrayList<Boolean> checkValid, String matchTo) {
        //add one by one the matches to the lists
        for (int i = 0; i < checkValid.size(); i++) {
            if (checkValid.get(i)) {
                contactListWord.add(matchTo.trim());
                voiceRecognitionMatch.add(matched.get(i).trim());
            }
        }

        //sort both according to contactListWord one by one as a pair

        super2FieldsBubbleSort(contactListWord, voiceRecognitionMatch);

    }

    /**
     * Compares char by char; a strict prefix sorts first, so "ab" before "abc" gives -1 and equal
     * strings give 0.
     */
    public static int compare(String a, String b) {
        for (int i = 0; i < a.length(); i++) {
            // When b is a prefix of a and shorter, a sorts after b, which also keeps charAt in
            // range.
            if (i > b.length() - 1) return 1;
            if (a.charAt(i) > b.charAt(i)) return 1;
            if (a.charAt(i) < b.charAt(i)) return -1;
        }
        if (a.length() == b.length()) return 0;
        else return -1;
    }

    /**
     * Sorts both lists by input1 while swapping input2 at the same index, so each pair stays
     * aligned; both must have equal size.
     */
    public static void super2FieldsBubbleSort(List<String> input1, List<String> input2) {
        for (int i = 0; i < input1.size() - 1; i++)
            for (int j = 0; j < input1.size() - 1 - i; j++)
                if (compare(input1.get(j), input1.get(j + 1)) > 0) {
                    String temp = input1.get(j);
                    input1.set(j, input1.get(j + 1));
                    input1.set(j + 1, temp);

                    String temp2 = input2.get(j);
                    input2.set(j, input2.get(j + 1));
                    input2.set(j + 1, temp2);
                }
    }
}
