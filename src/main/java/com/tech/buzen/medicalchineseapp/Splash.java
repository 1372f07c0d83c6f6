package com.tech.buzen.medicalchineseapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
    Thread timerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);


        // Waits about 1000 ms in 100 ms steps, then opens MainActivity. The finally block closes
        // the splash screen even if the wait is interrupted, but in that case MainActivity is not
        // started, as when the screen is destroyed during the wait.
        timerThread = new Thread(){
            public void run(){
                try{
                    int max = 1000;
                    int sleepStep = 100;
                    int currentIn = 0;
                    while (currentIn < max) {
                        sleep(sleepStep);
                        currentIn += sleepStep;
                    }
                    Intent intent = new Intent(Splash.this, MainActivity.class);
                    startActivity(intent);
                }catch (InterruptedException e){
                    e.printStackTrace();

                }
                finally {
                    finish();
                }
            }
        };
        timerThread.start();


    }

    @Override
    protected void onDestroy() {
        timerThread.interrupt();
        super.onDestroy();
    }


}
