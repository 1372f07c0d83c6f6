package com.tech.buzen.medicalchineseapp;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that offers the licences.
 */
public class Subscriptions extends AppCompatActivity {
}
