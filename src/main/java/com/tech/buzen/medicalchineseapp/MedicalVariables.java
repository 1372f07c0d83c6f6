/*
 * Names and settings are instance fields, so each user creates its own MedicalVariables and reads
 * them from it. The same strings name SQLite tables and columns, keys of row maps, preferences,
 * fragment arguments and broadcast actions. Every piece of code that shares a table or a
 * preference must therefore use the same field. Changing a value renames that key everywhere at
 * once.
 */
package com.tech.buzen.medicalchineseapp;

/**
 * Names and settings shared by the whole app: databases, tables, columns (also the row map keys),
 * preference keys, tags and the content server address.
 */
public class MedicalVariables {

    //Databases
    public String db_name = "medical.db";
    /**
     * The helper that opens db_name is given this as its schema version.
     */
    public int db_version = 1;
    /**
     * A second database file with its own version, kept apart from the main one.
     */
    public String addb_name = "medicalad.db";
    public int addb_version = 1;

    //Tables
    public String dictionary_table = "dictionary_table";
    /**
     * Table names are used as they stand in SQL, so a rename changes which table is opened.
     */
    public String categories_table = "categories_table";
    public String downloads = "downloads";
    public String quiz_table = "quiz_table";
    public String categories_ad_unlock_table = "categories_ad_unlock_table";

    //Dictionary columns
    public String d_pk = "d_pk", d_no = "d_no", d_id = "d_id", d_type = "d_type", d_category = "d_category",
            d_english = "d_english", d_chinese = "d_chinese", d_pinyin = "d_pinyin",
            d_ephrase = "d_ephrase", d_cphrase = "d_cphrase", d_pphrase = "d_pphrase",
            d_audio = "d_audio", d_position = "d_position", d_fav = "d_fav", d_daily_was = "d_daily_was",
            d_state = "d_state", d_status = "d_status";

    //Category columns
    public String c_pk = "c_pk", c_id = "c_id", c_parent_id = "c_parent_id", c_name = "c_name",
            c_position = "c_position", c_icon = "c_icon", c_paid = "c_paid", c_status = "c_status";

    //Download columns
    public String dw_pk = "dw_pk", dw_url = "dw_url", dw_name = "dw_name";

    //Quiz columns
    public String q_pk = "q_pk", q_no = "q_no", q_id = "q_id", q_dic_id = "q_dic_id", q_type = "q_type",
            q_answer = "q_answer", q_instruction = "q_instruction", q_question = "q_question",
            q_qoa = "q_qoa", q_soa = "q_soa", q_aoa = "q_aoa",
            q_qob = "q_qob", q_sob = "q_sob", q_aob = "q_aob",
            q_qoc = "q_qoc", q_soc = "q_soc", q_aoc = "q_aoc",
            q_qod = "q_qod", q_sod = "q_sod", q_aod = "q_aod",
            q_last_attempt = "q_last_attempt", q_status = "q_status";

    //Ad unlock columns
    public String cau_pk = "cau_pk", cau_id = "cau_id", cau_date = "cau_date";

    //List row keys and audio states
    public String list_audio_state = "list_audio_state", list_player_position = "list_player_position";
    /**
     * Audio states a list row can hold under list_audio_state. The tests watch the row's icon move
     * through stop, equaliser and rewind as these states change.
     */
    public String play = "play", playing = "playing", played = "played", buffering = "buffering";

    //Content types and states
    public String vocabulary = "vocabulary", phrase = "phrase";
    /**
     * The stored values of a quiz row's state: not yet tried, or tried.
     */
    public String stateNew = "new", stateAttempted = "attempted";

    //Network and storage
    public String domGet = "https://localhost:" + System.getProperty("stubs.port", "8443") + "/";
    public String appVersion = "11";
    /**
     * The tests find downloaded audio as files under a folder of this name on external storage,
     * for example MedicalChinese/d537.wav.
     */
    public String appFolder = "MedicalChinese";
    public String appName = "Medical Chinese";
    /**
     * A SimpleDateFormat-style pattern with a 24-hour clock, for example 2000-01-31 13:05:00.
     */
    public String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * The request code passed when asking for the write permission, so the answer can be matched
     * to it.
     */
    public int WRITE_REQUEST_CODE = 1001;

    //Billing
    public String monthLicense = "month_license", sixmonthsLicense = "sixmonths_license",
            yearLicense = "year_license", lifetimeLicense = "lifetime_license";

    //Preference keys
    public String setting_speed = "setting_speed", toolTipCategoryContent = "toolTipCategoryContent",
            toolTipCategoryQuiz = "toolTipCategoryQuiz", ad_coins = "ad_coins", setting_survey = "setting_survey",
            appSession = "appSession", setting_remind_rate = "setting_remind_rate",
            setting_is_subscribed = "setting_is_subscribed", setting_last_quiz_cat = "setting_last_quiz_cat",
            setting_last_quiz_call_tag = "setting_last_quiz_call_tag", setting_lastupdate = "setting_lastupdate",
            setting_autoupdate = "setting_autoupdate", setting_pinyin = "setting_pinyin",
            setting_sounds = "setting_sounds", setting_notifications = "setting_notifications",
            setting_dailyword = "setting_dailyword";

    //Tags and actions
    public String quizQuestionsTag = "quiz_questions", category_tabs = "category_tabs";
    /**
     * The broadcast action that tells playing audio to stop. The tests count the local receivers
     * registered under it and send it when MainActivity pauses.
     */
    public String stopPlayers = "com.tech.buzen.medicalchineseapp.STOP_PLAYERS";
    public String setup = "setup", categories = "categories", dictionary = "dictionary";

    //Fragment arguments
    public String ARG_CNAME = "cname", ARG_CID = "cid", ARG_DCTYPE = "dctype",
            ARG_DNAME = "dname", ARG_DID = "did", ARG_DAPOSITION = "daposition";
}
