/*
 * Performs a GET and returns the body as UTF-8 lines, closing the stream and disconnecting even
 * when reading fails.
 */
package com.gallania.viewer.excel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP calls.
 */
public final class HttpUtils {

  private HttpUtils() {
  }

  /**
   * @return the lines of the body that a GET of the url answers.
   */
  public static List<String> doHttpGet(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // The request is sent here; an error status makes getInputStream throw IOException before the
    // try block.
    InputStream in = conn.getInputStream();
    try {
      return IOUtils.readLines(in, "UTF-8");
    }
    finally {
      IOUtils.closeQuietly(in);
      conn.disconnect();
    }
  }
}
