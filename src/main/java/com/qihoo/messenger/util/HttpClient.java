/*
 * Performs a blocking HTTP GET and returns the response body as text, with a newline after each
 * line; on error it prints the stack trace and returns whatever was read so far, which is an empty
 * string if nothing was read.
 */
package com.qihoo.messenger.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient {
  
  public static String httpGet(String url) {  
      HttpURLConnection conn = null;  
      StringBuilder sb = new StringBuilder();
      try {  
          URL myURL= new URL(url);  
          conn = (HttpURLConnection) myURL.openConnection();  
          conn.setRequestMethod("GET");  
          BufferedReader reader = new BufferedReader(  
                  new InputStreamReader(conn.getInputStream()));  
          String line; 
          while ((line = reader.readLine()) != null) {  
              // readLine strips the original line endings, so a body with CRLF line endings comes
              // back with plain newlines.
              sb.append(line).append("\n");  
          }  
          reader.close();  
      } catch(Exception e) {  
          e.printStackTrace();  
      } finally {  
          if (conn != null) {  
              conn.disconnect();  
          }  
      }  
      return sb.toString();
  }
}
