/*
 * Gathers the app's helpers: calls to the web API, dialogs and intents for rating, survey, sharing
 * and feedback, and formatting of dates, times, titles and scores. Each API method builds a
 * ContentValues map that carries the app version under the key request. It appends an endpoint
 * name to the base address from MedicalVariables, passes both to MedicalConnection, and returns
 * the raw reply or null. The survey dialogs form a chain: the first question leads to the rating
 * dialog or the feedback dialog, and their buttons update MainActivity's rating and survey flags.
 * The date, time and file-name helpers catch their own errors and fall back to the input instead
 * of throwing.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MedicalFunctions {
    /**
     * Source of the base address, app version, formats, folder name and record keys read below.
     */
    private MedicalVariables variables;
    /**
     * Shared by all API methods, so every request made through this instance goes through one
     * MedicalConnection and its fields.
     */
    private MedicalConnection connection;

    /**
     * Endpoint names appended to variables.domGet. Each API method shares its name with the field
     * it appends, which Java allows because methods and fields live in separate namespaces.
     */
    private static String categories = "api-categories", dictionary_quizzes = "api-dictionary-quiz", all_quizzes = "api-all-quiz.php", category_quizzes = "api-category-quiz",
        dictionary = "api-dictionary", searchDictionary = "api-search";

    public MedicalFunctions(){
        variables = new MedicalVariables();
        connection = new MedicalConnection();
    }

    /**
     * Builds a new formatter on each call and uses the device's default time zone and locale.
     */
    public String Now(){
        return new SimpleDateFormat(variables.dateTimeFormat).format(new Date());
    }

    /**
     * Same as Now but with a fixed year-month-day pattern; month and day are zero-padded to two
     * digits.
     */
    public static String today(){
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Joins the external storage root, the folder name from MedicalVariables and a trailing slash,
     * so callers can append a file name directly.
     */
    public String getAppFolder(){

        //returns the app folder
        return Environment.getExternalStorageDirectory() + File.separator + variables.appFolder + "/";
    }

    /**
     * Returns the raw reply, the server's error text on a non-200 status, or null when the request
     * fails.
     */
    public String categories(String no){
        //gets the category details

        //initializes the contentValue to put the request params
        ContentValues params = new ContentValues();
        params.put("request", variables.appVersion);
        params.put("no", no);

        //returns the result from the API side
        return connection.GetHTTPData(variables.domGet + categories, params);
    }

    /**
     * Same request shape as categories plus the dictionary id; a null argument reaches the server
     * as an empty value, because MedicalConnection turns null into an empty string.
     */
    public String dictionary_quizzes(String dictionary, String no){

        ContentValues params = new ContentValues();
        params.put("dictionary", dictionary);
        params.put("request", variables.appVersion);
        params.put("no", no);

        return connection.GetHTTPData(variables.domGet + dictionary_quizzes, params);
    }

    public String category_quizzes(String category, String no){

        ContentValues params = new ContentValues();
        params.put("category", category);
        params.put("request", variables.appVersion);
        params.put("no", no);

        return connection.GetHTTPData(variables.domGet + category_quizzes, params);
    }

    /**
     * Sends the same keys as category_quizzes; only the endpoint differs.
     */
    public String all_quizzes(String category, String no){

        ContentValues params = new ContentValues();
        params.put("category", category);
        params.put("request", variables.appVersion);
        params.put("no", no);

        return connection.GetHTTPData(variables.domGet + all_quizzes, params);
    }


    /**
     * Takes no first and category second, the reverse of the quiz methods' argument order.
     */
    public String dictionary(String no, String category){

        ContentValues params = new ContentValues();
        params.put("request", variables.appVersion);
        params.put("no", no);

        // A null category leaves the key out entirely, whereas in the quiz methods a null would be
        // sent as an empty value.
        if(category != null) params.put("category", category);

        return connection.GetHTTPData(variables.domGet + dictionary, params);
    }

    /**
     * Sends only key and request; no no value is included.
     */
    public String searchDictionary(String key){

        ContentValues params = new ContentValues();
        params.put("key", key);
        params.put("request", variables.appVersion);

        return connection.GetHTTPData(variables.domGet + searchDictionary, params);
    }

    public void shareText(String title, Context context){

        String shareMessage = title +
                "\n" +
                "https://play.google.com/store/apps/details?id=com.tech.buzen.medicalchineseapp";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/*");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        context.startActivity(Intent.createChooser(sendIntent, "Share using ... "));
    }

    /**
     * Shows a custom dialog that cannot be cancelled, so back or outside taps cannot close it and
     * the user must pick rate, no or later. Rate and no clear the rating state, and later sets it
     * to true.
     */
    void rateScrollDialog(final Context context){

        final Dialog rateDialog = new Dialog(context);

        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        rateDialog.setCancelable(false);

        rateDialog.setContentView(R.layout.rate_scroll_dialog);

        // Any failure while clearing the window background is ignored, and the dialog still shows.
        try {
            rateDialog.getWindow().setBackgroundDrawable(null);
        }catch(Exception e){
        }

        final TextView rate = (TextView) rateDialog.findViewById(R.id.rate);
        TextView no = (TextView) rateDialog.findViewById(R.id.no);
        TextView later = (TextView) rateDialog.findViewById(R.id.later);

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the dialog so that rateInStore can dismiss it after clearing the rating
                // state.
                rateInStore(context, rateDialog);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.setRatingState(false);

                rateDialog.dismiss();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.setRatingState(true);

                rateDialog.dismiss();
            }
        });


        rateDialog.show();
    }

    /**
     * Clears the rating state and closes the given dialog, if there is one, before leaving for the
     * store; enjoying passes null because it uses a plain alert.
     */
    public void rateInStore(Context context, Dialog dialogState){

        String appPackageName = context.getPackageName();

        MainActivity.setRatingState(false);

        if(dialogState != null) dialogState.dismiss();

        Uri uri = Uri.parse("market://details?id=" + appPackageName);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // No history keeps the store page out of this app's back stack, and new document with
        // multiple task opens it as a separate task.
        int marketFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(marketFlags);

        // If no app handles the market scheme, startActivity throws and the web listing is opened
        // in a browser instead.
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Posts its work to the UI thread, so it may be called from a background thread; the activity
     * supplies that thread and the context builds the dialog.
     */
    public void inAppSurvey(final Context context, final Activity activity){

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Feedback");
                    // Cannot be cancelled, so one of the two buttons must be pressed: Yes leads to
                    // enjoying and Not really leads to feedbackRequest.
                    builder.setMessage("Enjoying Medical Chinese app?").setCancelable(
                            false).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    enjoying(context, activity);
                                }
                            }).setNegativeButton("Not really",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    feedbackRequest(context, activity);
                                }
                            });
                    AlertDialog alert = builder.create();

                    // Any exception from show is swallowed, so in that case the dialog simply does
                    // not appear.
                    try{alert.show();}catch(Exception e){}
                }
            });

    }

    /**
     * Second step after Not really. Both answers clear the survey flag, and only Ok Sure opens the
     * email chooser first.
     */
    public void feedbackRequest(final Context context, final Activity activity){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Not really!");
                builder.setMessage("Would you mind giving us some feedback?").setCancelable(
                        false).setPositiveButton("Ok Sure",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                feedback(activity);
                                MainActivity.setSurvey(false);
                            }
                        }).setNegativeButton("No thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                MainActivity.setSurvey(false);
                            }
                        });
                AlertDialog alert = builder.create();

                try{alert.show();}catch(Exception e){}
            }
        });
    }

    /**
     * Second step after Yes. Ok Sure opens the store and clears both the survey flag and the
     * rating state; No thanks clears only the survey flag.
     */
    public void enjoying(final Context context, final Activity activity){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Enjoying!");
                builder.setMessage("How about rating us on the play store, then?").setCancelable(
                        false).setPositiveButton("Ok Sure",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                rateInStore(context, null);
                                MainActivity.setSurvey(false);
                                MainActivity.setRatingState(false);
                            }
                        }).setNegativeButton("No thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                MainActivity.setSurvey(false);
                            }
                        });
                AlertDialog alert = builder.create();

                try{alert.show();}catch(Exception e){}
            }
        });
    }

    /**
     * Opens an email chooser with a fixed recipient and subject and an empty body; EXTRA_EMAIL
     * takes an array of recipients.
     */
    public void feedback(Activity activity){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "MEDICAL CHINESE APP");
        activity.startActivity( Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Turns a URL or path into a file name. Encoded spaces become underscores and encoded slashes
     * become real slashes, then the last segment is taken and any query is cut off, so
     * a/b/my%20file.mp3?v=2 gives my_file.mp3. No other escapes are decoded. A null path throws
     * inside the try and is returned as null.
     */
    public String getFileNameFromURL(String path){
        try {
            path = path.replace("%20", "_");
            // Decoding %2F before taking the last segment means an encoded slash also splits
            // segments, so x%2Fy.png gives y.png.
            path = path.replace("%2F", "/");
            // Remove the path upto the last slash.
            path = path.substring(path.lastIndexOf('/') + 1, path.length());
            // Drop the query string, if any.
            if (path.contains("?")) {
                return path.split("\\?")[0];
            } else {
                return path;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Picks a display title from the dictionary record. For entries whose type matches
     * variables.phrase, ignoring case, the phrase wins over the English text; for all other
     * entries English wins over the phrase. Values that isNull counts as empty, including n/a, are
     * skipped, and N/A is returned when both are empty.
     */
    public String getDictionaryTitle(String id, MedicalDB db){

        HashMap<String, Object> result = db.getDictionaryById(id);

        String english = (String) result.get(variables.d_english);
        String phrase = (String) result.get(variables.d_ephrase);
        String type = (String) result.get(variables.d_type);

        if(!isNull(type) && type.toLowerCase().contentEquals(variables.phrase.toLowerCase())){
            if(!isNull(phrase))
                return phrase;
            else if(isNull(english))
                return "N/A";
            else
                return english;
        }else{
            if(isNull(english)){
                if(!isNull(phrase))
                    return phrase;
                else
                    return "N/A";
            }else{
                return english;
            }
        }
    }


    /**
     * Returns, as a whole percent, the share of the category's question-bearing dictionaries whose
     * recorded mark is exactly 100. Entries without questions count toward neither number. With 8
     * entries that have questions and 3 of them at 100, the result is 37.5 rounded to 38; a
     * category with no questions at all gives 0.
     */
    public int categoryQuizPercent(String id, MedicalDB db) {
        int result = 0;
        int overall = 0;
        int total = 0;

        ArrayList<HashMap<String, Object>> dictionaries = db.getCategoryDictionaryIDs(id);

        for(int i = 0; i < dictionaries.size(); i++){
            String dictionaryId = (String) dictionaries.get(i).get(variables.d_id);

            if (db.dictionaryHasQuestion(dictionaryId)) {
                ++overall;

                String scored = db.getQuestionMarksByDictionaryId(dictionaryId);

                // Only the exact text 100 counts, so marks such as 100.0 or 99 do not.
                if (scored != null && scored.toLowerCase().contentEquals("100")) {
                    ++total;
                }
            }

        }

        if(overall > 0){
            try{
                // Multiplying by 100.0 first forces floating division; with integers, 3 * 100 / 8
                // would floor to 37 instead of rounding to 38.
                result = (int) Math.round(((total * 100.0) / overall));
            }catch (Exception e){
                return 0;
            }
        }

        return result;
    }

    /**
     * With precision fixed at 1, this rounds to the nearest whole number with halves going up: 2.5
     * gives 3.0, -2.5 gives -2.0 and 2.4 gives 2.0. A null input makes the multiplication throw,
     * and the empty catch then returns null unchanged.
     */
    public Double roundDouble(Double value){
        Double rounded = value;
        int precision = 1;
        try{
            long factor = Math.round(precision * value);
            rounded = ((double) factor) / precision;
        }catch (Exception e){
        }
        return rounded;
    }

    /**
     * Makes the same choice as getDictionaryTitle with the Chinese phrase in place of the English
     * phrase: phrase-type entries prefer Chinese, other entries prefer English, and N/A is
     * returned when both are empty.
     */
    public String getDictionaryTitleByType(String id, String type, MedicalDB db){

        HashMap<String, Object> result = db.getDictionaryById(id);

        String english = (String) result.get(variables.d_english);
        String chinese = (String) result.get(variables.d_cphrase);
        String wordType = (String) result.get(variables.d_type);

        if(!isNull(wordType) && wordType.toLowerCase().contentEquals(variables.phrase.toLowerCase())){
            if(!isNull(chinese))
                return chinese;
            else if(isNull(english))
                return "N/A";
            else
                return english;
        }else{
            if(isNull(english)){
                if(!isNull(chinese))
                    return chinese;
                else
                    return "N/A";
            }else{
                return english;
            }

        }

    }

    /**
     * Treats null, the empty string, and n/a or na in any letter case as empty. Whitespace is not
     * trimmed, so a single space counts as a value.
     */
    public boolean isNull(String variable){
        if(variable == null){
            return true;
        }else{
            try{
                if(variable.length() < 1){
                    return true;
                }else{
                    if(variable.toLowerCase().contentEquals("n/a") || variable.toLowerCase().contentEquals("na")){
                        return true;
                    }else{
                        return false;
                    }
                }
            }catch (Exception e){
                return true;
            }
        }
    }

    /**
     * Turns a date, or a date and a time separated by a space, into readable text: month name, day
     * with an ordinal suffix, year and, for the time form, a 12-hour clock. Day 22, month 3, hour
     * 14 and minute 5 give March 22nd, the year, then 2:05 PM.
     */
    public String dateTime(String dateTime){

        String result = "";

        try {

            // Only the first two space-separated parts are read. The time must have hours, minutes
            // and seconds, or parts[2] throws and the input comes back unchanged; seconds are
            // never shown.
            if (dateTime.contains(" ")) {

                String[] parts = dateTime.split(" ");
                String date = parts[0];
                String time = parts[1];

                parts = date.split("-");
                String y = parts[0];
                String m = parts[1];
                String d = parts[2];


                parts = time.split(":");
                String h = parts[0];
                String i = parts[1];
                String s = parts[2];

                // Non-numeric parts make parseInt throw, and the input is then returned unchanged.
                int year = Integer.parseInt(y);
                int month = Integer.parseInt(m);
                int day = Integer.parseInt(d);
                int hour = Integer.parseInt(h);
                int minute = Integer.parseInt(i);

                // The starting value is always replaced: months 1 to 12 get their name, and any
                // other number, such as 13, is shown as that number.
                String months = "April";

                if (month == 1) {
                    months = "January";
                } else if (month == 2) {
                    months = "February";
                } else if (month == 3) {
                    months = "March";
                } else if (month == 4) {
                    months = "April";
                } else if (month == 5) {
                    months = "May";
                } else if (month == 6) {
                    months = "June";
                } else if (month == 7) {
                    months = "July";
                } else if (month == 8) {
                    months = "August";
                } else if (month == 9) {
                    months = "September";
                } else if (month == 10) {
                    months = "October";
                } else if (month == 11) {
                    months = "November";
                } else if (month == 12) {
                    months = "December";
                } else {
                    months = "" + month;
                }

                String days = "";

                try {

                    // 11, 12 and 13 take th before the last-digit rule applies, so 11 gives 11th
                    // while 21 gives 21st, 22 gives 22nd and 23 gives 23rd.
                    if (String.valueOf(day).contentEquals("11") || String.valueOf(day).contentEquals("12") || String.valueOf(day).contentEquals("13")) {

                        days = day + "th";

                    } else {

                        if (String.valueOf(day).endsWith("1")) {
                            days = day + "st";
                        } else if (String.valueOf(day).endsWith("2")) {
                            days = day + "nd";
                        } else if (String.valueOf(day).endsWith("3")) {
                            days = day + "rd";
                        } else {
                            days = day + "th";
                        }

                    }

                } catch (Exception e) {
                    days = day + "th";
                }

                String hours = "";
                String mins = "";

                String timeD = "";

                try {

                    if (hour == 0) {
                        hours = "0" + hour;
                    } else {
                        hours = "" + hour;
                    }

                    // Minutes are padded to two digits, so 5 becomes 05; hours are not padded.
                    if (minute < 10) {
                        mins = "0" + minute;
                    } else {
                        mins = "" + minute;
                    }


                } catch (Exception e) {
                }

                // Hours 13 to 23 drop by 12 and read PM, so 14 shows as 2. Hour 0 shows as 12 AM,
                // and hours 1 to 11 read AM.
                if (hour > 12) {

                    hour = hour - 12;

                    try {
                        if (hour == 0) {
                            hours = "0" + hour;
                        } else {
                            hours = "" + hour;
                        }
                    } catch (Exception e) {
                    }

                    timeD = hours + ":" + mins + " PM";

                } else {
                    if (hour == 0) {
                        timeD = "12:" + mins + " AM";
                    } else {
                        // 12 is noon, so it reads PM.
                        timeD = hours + ":" + mins + (hour == 12 ? " PM" : " AM");
                    }


                }

                result = months + " " + days + ", " + year + " " + timeD;

            } else {

                // The date-only form needs three dash-separated numbers; the same month and suffix
                // rules apply and no time is added.
                String[] parts = dateTime.split("-");
                String y = parts[0];
                String m = parts[1];
                String d = parts[2];

                int year = Integer.parseInt(y);
                int month = Integer.parseInt(m);
                int day = Integer.parseInt(d);

                String months = "April";

                if (month == 1) {
                    months = "January";
                } else if (month == 2) {
                    months = "February";
                } else if (month == 3) {
                    months = "March";
                } else if (month == 4) {
                    months = "April";
                } else if (month == 5) {
                    months = "May";
                } else if (month == 6) {
                    months = "June";
                } else if (month == 7) {
                    months = "July";
                } else if (month == 8) {
                    months = "August";
                } else if (month == 9) {
                    months = "September";
                } else if (month == 10) {
                    months = "October";
                } else if (month == 11) {
                    months = "November";
                } else if (month == 12) {
                    months = "December";
                } else {
                    months = "" + month;
                }

                String days = "";

                try {

                    if (String.valueOf(day).contentEquals("11") || String.valueOf(day).contentEquals("12") || String.valueOf(day).contentEquals("13")) {

                        days = day + "th";

                    } else {

                        if (String.valueOf(day).endsWith("1")) {
                            days = day + "st";
                        } else if (String.valueOf(day).endsWith("2")) {
                            days = day + "nd";
                        } else if (String.valueOf(day).endsWith("3")) {
                            days = day + "rd";
                        } else {
                            days = day + "th";
                        }

                    }


                } catch (Exception e) {
                    days = day + "th";
                }


                result = months + " " + days + ", " + year;
            }


        }catch (Exception e){
            // unparseable input is returned unchanged; a null input gives ""
            if (dateTime == null) return result;
            return dateTime;
        }

        return result;
    }

    /**
     * Produces the same text as the date-only path of dateTime but splits on dashes directly. Any
     * text after the day, such as a time, makes parseInt throw, and the input comes back
     * unchanged; a null input comes back as null.
     */
    public String date(String date){

        try{

            String[] parts = date.split("-");
            String y = parts[0];
            String m = parts[1];
            String d = parts[2];

            int year = Integer.parseInt(y);
            int month = Integer.parseInt(m);
            int day = Integer.parseInt(d);

            String months = "April";

            if(month == 1){
                months = "January";
            }else if(month == 2){
                months = "February";
            }else if(month == 3){
                months = "March";
            }else if(month == 4){
                months = "April";
            }else if(month == 5){
                months = "May";
            }else if(month == 6){
                months = "June";
            }else if(month == 7){
                months = "July";
            }else if(month == 8){
                months = "August";
            }else if(month == 9){
                months = "September";
            }else if(month == 10){
                months = "October";
            }else if(month == 11){
                months = "November";
            }else if(month == 12){
                months = "December";
            }else{
                months = "" + month;
            }

            String days = "";

            try{

                if(String.valueOf(day).contentEquals("11") || String.valueOf(day).contentEquals("12") || String.valueOf(day).contentEquals("13")){
                    days = day + "th";
                }else if(String.valueOf(day).endsWith("1")){
                    days = day + "st";
                }else if(String.valueOf(day).endsWith("2")){
                    days = day + "nd";
                }else if(String.valueOf(day).endsWith("3")){
                    days = day + "rd";
                }else{
                    days = day + "th";
                }

            }catch (Exception e){
                days = day + "th";
            }

            return months + " " + days + ", " + year;

        }catch (Exception e){
        }

        return date;
    }

    /**
     * Converts a 24-hour HH:mm string to 12-hour text. The first two characters are read as digits
     * by subtracting '0', so 09:05 gives 9:05 AM, 14:30 gives 2:30 PM and 00:15 gives 12:15 AM;
     * the hour is never zero-padded. A null input is returned as null.
     */
    public String convert12(String time){
        try {
            String hh = "";

            // A string shorter than two characters throws here, and the outer catch returns it
            // unchanged.
            hh += String.valueOf((time.charAt(0) - '0') * 10 + (time.charAt(1) - '0'));

            // Finding out the Meridien of time
            // ie. AM or PM
            String Meridien;
            // Hours 12 and above read PM, so 12:40 gives 12:40 PM because 12 % 12 is 0 and is
            // shown as 12.
            if(Integer.parseInt(hh) < 12)
                Meridien = "AM";
            else
                Meridien = "PM";

            // Converting the first two digit of
            // the hour from 24-hours to 12-hours format
            int h = Integer.parseInt(hh) % 12;

            // If hour is 0(midnight) then convert
            // it to 12(for 12 A.M.)
            if (h == 0)
                hh = "12";
            else if(h < 10)
                hh = String.valueOf(h);
            else
                hh = String.valueOf(h);

            // concatenating the hour, minutes
            // and Meridien
            try {
                // Copies indexes 2 to 4, expected to hold the colon and minutes; anything after
                // them, such as seconds, is dropped, so 14:30:00 gives 2:30 PM.
                for (int i = 2; i < 5; i++)
                    hh += time.charAt(i);
            }catch(Exception e){
                // a too short input gives what was built so far
                return hh;
            }

            time = hh;

            time += " " + Meridien;
        }catch(Exception e){}

        return time;
    }

    /**
     * Returns the literal text of the flag, the same result as String.valueOf.
     */
    public String booleanString(boolean condition){
        if(condition) return "true";
        else return "false";
    }

}
