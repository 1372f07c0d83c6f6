/*
 * Sends a form-encoded POST over HTTPS and returns the reply body as one string, or null when the
 * call fails. The URL, query builder and connection live in instance fields that each call
 * overwrites, so they describe only the most recent request. Entries of a ContentValues map become
 * the request body. A 200 reply is read from the input stream and any other status from the error
 * stream, so callers receive server error text in the same way as data.
 */
package com.tech.buzen.medicalchineseapp;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MedicalConnection {
    /**
     * Reassigned on every call to GetHTTPData and read only inside it.
     */
    URL url;
    Uri.Builder builder;
    HttpsURLConnection conn;

    public String GetHTTPData(String urlString, ContentValues params){
        // Each call starts with no reply, so a failed call returns null, not an earlier reply.
        String response = null;
        try{

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed URL ends the call before any connection is opened.
                return null;
            }

            try {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Android OS");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setReadTimeout(50000);
                conn.setConnectTimeout(50000);
                // Output must be enabled before getOutputStream, or the request body cannot be
                // written.
                conn.setDoOutput(true);
                conn.setDoInput(true);

                builder = new Uri.Builder();

                for (Map.Entry<String, Object> entry : params.valueSet()) {

                    String keyValue = entry.getKey().toString();

                    String entryValue = "";

                    // A null value makes toString throw, and the empty catch keeps the default, so
                    // the key is still sent with an empty value.
                    try{
                        entryValue = entry.getValue().toString();
                    }catch (Exception e){
                    }

                    builder.appendQueryParameter (keyValue, entryValue);
                }

                // Pairs are percent-encoded and joined as key=value&key=value in the map's
                // iteration order; no=5 and key=heart pain give no=5 and key=heart%20pain joined
                // by &, in either order.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "utf8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try{
                // readLine drops line breaks, so a body of two lines a and b comes back as ab.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    InputStream responseStream = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    //returns the result
                    response = stringBuilder.toString();

                }else {

                    InputStream responseStream = conn.getErrorStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    //returns the result
                    response = stringBuilder.toString();
                }
            }catch (IOException e){
                e.printStackTrace();
            }finally {
                // Runs after either branch or a read failure, so the connection is released in
                // every case.
                conn.disconnect();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        //returns the result of this method
        return response;
    }

}
