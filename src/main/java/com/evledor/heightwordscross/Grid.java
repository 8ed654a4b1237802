/*
 * Builds a crossword puzzle of eight words from level JSON and tracks the state of every cell. The
 * constructor parses each word's text, start cell, direction and found flag, then calls
 * initLetters. initLetters lays the words onto a row-major list of cells, links each cell to the
 * words that cross it, and reveals the letters the level gives away: first letters in word order,
 * then pseudo-random ones. Word holds a word's cells and the letter pool offered for input. Letter
 * holds one cell's character, status and the player's choice.
 */
package com.evledor.heightwordscross;

import android.util.Log;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grid implements Serializable {
    /**
     * Fixed at eight slots; the found-flag export, the first-letter reveal and the random-letter
     * reveal all count to eight, and each word's index is its position in the JSON array.
     */
    public Word[] words = new Word[8];
    /**
     * One Letter per cell in row-major order, so cell (x, y) sits at y * mWidth + x. The list
     * stays empty until initLetters fills it, and a non-empty list makes initLetters return at
     * once.
     */
    public ArrayList<Letter> mLetters = new ArrayList<Letter>();
    public int mWidth;
    public int mHeight;
    public Word selectedWord;

    public Grid(JSONObject gridJson, Boolean[] foundWords, int firstLetterCount, int randomLetterCount) {
        try {
            mWidth = gridJson.getInt("width");
            mHeight = gridJson.getInt("height");

            // Each entry is an array [text, y, x, direction], with the row before the column;
            // foundWords is read at the same index, so it must have at least as many entries as
            // this array.
            JSONArray words_from_levels_json = gridJson.getJSONArray("words");
            for (int i = 0; i < words_from_levels_json.length(); ++i) {
                JSONArray arr = words_from_levels_json.getJSONArray(i);
                words[i] = new Word();
                words[i].setWordStr(arr.getString(0));
                words[i].y = arr.getInt(1);
                words[i].x = arr.getInt(2);
                words[i].direction = arr.getInt(3);
                words[i].found = foundWords[i];
                words[i].index = i;
            }
        } catch (JSONException je) {
            // A parse error is only logged; words parsed before it are kept and construction goes
            // on.
            Log.e("Grid", je.toString());
        }
        this.selectedWord = words[0];
        initLetters(firstLetterCount, randomLetterCount);
    }

    public void initLetters(int firstLetterCount, int randomLetterCount)
    {
        // To rebuild, a caller must clear mLetters first, as the replay path in LevelsFragment
        // does.
        if (mLetters.size() > 0) return;

        for (int i = 0; i < size(); ++i) {
            mLetters.add(new Letter(null, Letter.Status.VOID, i));
        }

        // Walks each word from its start cell one step per letter; a cell shared by two words gets
        // both in its words list, which is how crossings are detected later.
        for (Word w: words) {
            int x = w.x;
            int y = w.y;
            int dx = w.dirX();
            int dy = w.dirY();

            // Words longer than 12 letters are treated as already found
            if (w.str.length() > 12) w.found = true;

            for (int i = 0; i < w.str.length(); ++ i) {
                Letter l = getLetter(mLetters, x, y);
                l.c = w.str.charAt(i);
                l.words.add(w);

                // FOUND is never downgraded: a cell of an unfound word stays FOUND when a crossing
                // found word set it earlier.
                if (w.found) {
                    l.status = Letter.Status.FOUND;
                    l.userChoice = l.c;
                } else {
                    if (l.status != Letter.Status.FOUND) {
                        l.status = Letter.Status.HIDDEN_UNSELECTED;
                    }

                }
                // Stops the same cells from being appended twice when the word's list already
                // holds them, so a rebuild must also clear Word.letters.
                if (w.letters.size() < w.str.length()) {
                    w.letters.add(l);
                }
                x += dx;
                y += dy;
            }
        }

        // Reveal the first letter of the first words
        int index = 0;

        // Reveals the first cell of words 0, 1, 2 and so on in order; for example,
        // firstLetterCount 2 reveals the starts of words[0] and words[1], and at most eight are
        // revealed.
        while (firstLetterCount > 0 && index < 8) {
            Word word = words[index];
            Letter l = word.letters.get(0);
            firstLetterCount--;
            l.status = Letter.Status.FOUND;
            l.userChoice = l.c;
            index++;
        }

        // Reveal random letters, cycling through the words with a bounded number of attempts
        index = 0;
        // index % 8 cycles through the words, so with randomLetterCount 3 and every word able to
        // give a letter, words 0, 1 and 2 each get one. The 800-attempt cap ends the loop when no
        // word has candidates left.
        while (randomLetterCount > 0 && index < 800) {
            if (tryGiveRandomLetter(words[index % 8])) {
                randomLetterCount--;
            }
            index++;
        }
    }

    private ArrayList<Letter> getWordIntersections(Word word) {
        ArrayList<Letter> possibilities = new ArrayList<Letter>();
        for (Letter l : word.letters) {
            if (l.words.size() > 1 && l.status != Letter.Status.FOUND)
                possibilities.add(l);
        }
        return possibilities;
    }

    private ArrayList<Letter> getJokerPossibilities(Word word) {
        ArrayList<Letter> possibilities = new ArrayList<Letter>();
        for (Letter l : word.letters) {
            if (l.words.size() == 1 && l.status != Letter.Status.FOUND)
                possibilities.add(l);
        }
        return possibilities;
    }

    private boolean tryGiveRandomLetter(Word word) {
        return tryGiveGetRandomLetter(word) != null;
    }

    private Letter giveLetter(Letter l) {
        l.status = Letter.Status.FOUND;
        l.userChoice = l.c;
        return l;
    }

    /**
     * Prefers cells unique to the word and uses crossing cells only when fewer than two unique
     * ones remain. A word with at most one candidate of each kind gives nothing and returns null.
     * Seeding from the first word's text means the same grid with the same candidate count always
     * picks the same index.
     */
    public Letter tryGiveGetRandomLetter(Word word) {
        List<Letter> possibilities = getWordIntersections(word);
        List<Letter> jokerPossibilities = getJokerPossibilities(word);

        Random rnd = new Random(words[0].str.hashCode());
        if (jokerPossibilities.size() > 1) {
            return giveLetter(jokerPossibilities.get(rnd.nextInt(jokerPossibilities.size())));
        } else if (possibilities.size() > 1) {
           return giveLetter(possibilities.get(rnd.nextInt(possibilities.size())));
        }
        return null;
    }

    /**
     * Row-major lookup with no bounds check beyond the list's own.
     */
    public Letter getLetter(ArrayList<Letter> grid, int x, int y) { return grid.get(y * mWidth + x); }
    public boolean[] getFoundWordsAsBoolArray()
    {
        boolean[] ret = new boolean[8];

        for(int i = 0; i < 8; ++i)
            ret[i] = words[i].found;
        return ret;
    }
    public int size()
    {
        return mWidth * mHeight;
    }

    /**
     * Picks uniformly among the eight words and retries whenever it hits a found one.
     */
    public Word getRandomUnfoundWord() {
        int rand = new Random().nextInt(8);

        if (words[rand].found) return getRandomUnfoundWord();

        return words[rand];
    }

    // classes inside
    public static class Word implements Serializable {
        public String str;
        public int x;
        public int y;
        public int direction;
        public boolean found = false;
        public int index;

        public ArrayList<Character> inputLetters = new ArrayList<Character>();
        public ArrayList<Letter> letters = new ArrayList<Letter>();


        /**
         * direction 1 moves down (dx 0, dy 1); any other value moves right.
         */
        public int dirX() {
            return direction == 1 ? 0 : 1;
        }

        public int dirY() {
            return direction == 1 ? 1 : 0;
        }


        public ArrayList<Character> getChars() {
            ArrayList<Character> ret = new ArrayList<Character>();
            for(Letter l: letters)
                ret.add(l.c);
            return ret;
        }

        /**
         * Builds the twelve-letter pool offered for input: the word's own letters plus random A–Z
         * filler, then shuffled. For example, a 5-letter word gets 7 fillers, and a word of 12 or
         * more letters gets none.
         */
        public void setWordStr(String str) {

            this.str = str;

            for(int i = 0; i < str.length(); ++i)
                inputLetters.add(str.charAt(i));
            for(int j = inputLetters.size(); j < 12; ++j)
                inputLetters.add("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(new Random().nextInt(26)));

            Collections.shuffle(inputLetters);
        }

        public boolean hasStartedWriting() {
            for(Letter l: letters)
                if (l.status == Letter.Status.INPUT_SELECTED)
                    return true;
            return false;
        }


    }


    /**
     * A grid cell; VOID cells belong to no word and keep c at 0.
     */
    public static class Letter implements Serializable {
        Character userChoice;
        View userChoiceView;
        /**
         * Position of this cell in Grid.mLetters.
         */
        int idx;

        public boolean visible() {
            return status == Status.INPUT_SELECTED || status == Status.FOUND || status == Status.FOUND;
        }

        /**
         * More than one entry marks a crossing cell.
         */
        ArrayList<Word> words = new ArrayList<Word>();
        Status status;
        char c = 0;

        private Letter(Word word, Status status, int idx) {
            if(word != null)
                words.add(word);
            this.status = status;
            this.idx = idx;
        }

        public enum Status {
            HIDDEN_UNSELECTED,
            HIDDEN_SELECTED,
            HIDDEN_SELECTED_FIRST,
            INPUT_SELECTED,
            FOUND,
            VOID,
        }

    }
}
