package com.tech.buzen.medicalchineseapp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A row of the quiz list. The items are held in one static array shared by every row.
 */
public class QuizDataMode {
    private static ArrayList<HashMap<String, Object>> array;

    public QuizDataMode() {
    }

    public static void setArray(ArrayList<HashMap<String, Object>> items) {
        array = items;
    }

    public static ArrayList<HashMap<String, Object>> getArray() {
        return array;
    }
}
