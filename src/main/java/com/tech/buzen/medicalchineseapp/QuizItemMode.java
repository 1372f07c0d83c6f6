package com.tech.buzen.medicalchineseapp;

/**
 * An item of a quiz list row.
 */
public class QuizItemMode {
}
