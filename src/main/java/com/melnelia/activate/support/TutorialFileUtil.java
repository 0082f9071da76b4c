/*
 * Builds the ordered list of tutorial steps from the raw resource R.raw.tutorial. Each line holds
 * five comma-separated fields, and double quotes let a field contain commas. readTutorialFile
 * splits every line with parseLine and keeps only lines that give exactly five fields. After
 * closing the reader it turns each kept record into a TutorialEntry, whose previous and next flags
 * come from its place in that filtered list.
 */
package com.melnelia.activate.support;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.melnelia.activate.R;
import com.melnelia.sharedlib.TutorialEntry;
import com.melnelia.sharedlib.support.Utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TutorialFileUtil {
    private static final String TAG = "TutorialFileUtil";
    /**
     * Maps a whole-number string to n/5 + 0.1, so "3" gives 0.7 and "0" gives 0.1; a non-number
     * throws NumberFormatException.
     */
    static private float tabRatio(String tabStr) {
        return ((float)Integer.valueOf(tabStr) / 5f + 0.1f);
    }
    static private void closeStream(Closeable stream) {
        try {
            if (null != stream) { stream.close(); }
        } catch (IOException e) { }
    }
    public static List<TutorialEntry> readTutorialFile(Activity activity) {
        BufferedReader reader = null;

        final int cntInRecord = 5;
        List<List<String>> aryRead = new ArrayList<>();
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.tutorial)));

            String line;
            while ((line = reader.readLine()) != null) {
                List<String> aryLine = parseLine(line);
                if (aryLine.size() == cntInRecord) {
                    aryRead.add(aryLine);
                }
            }
        } catch (IOException e) {
            // A read failure returns null rather than an empty list, so callers must check for
            // null; the finally block still closes the reader.
            return null;
        } finally {
            closeStream(reader);
        }
        int sizeEntry = aryRead.size();
        List<TutorialEntry> aryEntry = new ArrayList<>(sizeEntry);
        for (int i = 0; i < sizeEntry; i++) {
            List<String> aryString = aryRead.get(i);
            List<String> aryParts = new ArrayList<>();
            for (String str: aryString) {
                aryParts.add(str.trim());
            }

            TutorialEntry entry = new TutorialEntry();
            entry.messageIndex = Integer.valueOf(aryParts.get(0));
            // Field 1 is "tag" or "tag:n", so "12:3" gives tagValue 12 and arrowRatio 0.7, while
            // "12" alone gives 0.5; a bad number here throws out of the method uncaught.
            String[] positionParts = aryParts.get(1).split(":");
            entry.tagValue = Integer.valueOf(positionParts[0]);
            entry.arrowRatio = (positionParts.length > 1) ? tabRatio(positionParts[1]) : 0.5f;
            try {
                // The name must match an enum constant exactly, case included; anything else is
                // logged and becomes NONE.
                entry.arrowDirection = TutorialEntry.ArrowDirection.valueOf(aryParts.get(3));
            } catch (Exception e) {
                Log.e(TAG, "readTutorialFile: ", e);
                entry.arrowDirection = TutorialEntry.ArrowDirection.NONE;
            }
            // Field 4 is a key prefix, so "intro" looks up "intro_title" and "intro_message"; a
            // missing string is only logged and the entry is still kept.
            entry.title = Utils.getStringByString(String.format("%s_title", aryParts.get(4)));
            entry.message = Utils.getStringByString(String.format("%s_message", aryParts.get(4)));
            if (TextUtils.isEmpty(entry.title) || TextUtils.isEmpty(entry.message)) {
                Log.e(TAG, "readTutorialFile: entry"+entry.toString());
            }
            entry.hasPrevious = (i != 0);
            entry.hasNext = (i != sizeEntry - 1);
            entry.targetTagValues = new ArrayList<>();
            // Field 2 holds the target tags, so "3, 4" gives [3, 4]; because an unquoted comma
            // ends a field, a list of two or more tags must be quoted in the file.
            String[] tagValues = aryParts.get(2).replace(" ", "").split(",");
            for (String value: tagValues) {
                entry.targetTagValues.add(Integer.valueOf(value));
            }

            aryEntry.add(entry);
        }
        return aryEntry;
    }
    /**
     * Splits on commas outside quotes; a closing quote ends its field and skips the next character
     * as its separator. Because the last field is added at the final character, a trailing comma
     * adds no empty field and an empty line gives an empty list. For example, 1,5:2,"3,4",UP,intro
     * gives 1 / 5:2 / 3,4 / UP / intro.
     */
    private static List<String> parseLine(String line) {
        List<String> result = new ArrayList<>(5);

        boolean inQuote = false;
        int tokenStart = 0;

        int length = line.length();
        for (int i = 0; i < length; i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                if (!inQuote) {
                    tokenStart = i + 1;
                    inQuote = true;
                } else {
                    result.add(line.substring(tokenStart, i));
                    tokenStart = i + 2;
                    inQuote = false;
                    i++;
                }
            }
            else if (ch == ',' && !inQuote) {
                result.add(line.substring(tokenStart, i));

                tokenStart = i + 1;
            }
            else if (i == length - 1) {
                result.add(line.substring(tokenStart, i+1));
            }
        }

        return result;
    }
}
