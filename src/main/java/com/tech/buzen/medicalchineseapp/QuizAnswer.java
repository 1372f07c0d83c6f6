package com.tech.buzen.medicalchineseapp;

/**
 * One option of a quiz question: its letter, subtext, answer text and audio address.
 */
public class QuizAnswer {
    private String objective, subtext, answer, audio;

    public QuizAnswer(String objective, String subtext, String answer, String audio) {
        this.objective = objective;
        this.subtext = subtext;
        this.answer = answer;
        this.audio = audio;
    }

    public String getObjective() {
        return objective;
    }

    public String getSubtext() {
        return subtext;
    }

    public String getAnswer() {
        return answer;
    }

    public String getAudio() {
        return audio;
    }
}
