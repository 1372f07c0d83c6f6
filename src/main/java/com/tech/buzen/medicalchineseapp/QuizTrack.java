package com.tech.buzen.medicalchineseapp;

import androidx.fragment.app.Fragment;

/**
 * The premium quiz page, opened from the drawer when subscribed.
 */
public class QuizTrack extends Fragment {

    public QuizTrack() {
    }
}
