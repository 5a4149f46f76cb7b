/*
 * Builds a call to a JavaScript function from indexed parameters and runs it in a WebView by
 * loading a "javascript:" URL. Parameters sit in a map sorted by index, so they are joined in
 * index order. Each is stored already as JavaScript source text: a JSON value as written, or a
 * string escaped and single-quoted.
 */
package com.solrotix.web;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class JavascriptMethod {
  final String methodName;

  Map<Integer, MethodParameter> params;

  public JavascriptMethod(String methodName) {
    this.methodName = methodName;
    params = new TreeMap<Integer, MethodParameter>();
  }

  public String getMethodName() {
    return methodName;
  }

  public void addParam(MethodParameter param) {
    // Appends after the current count, so mixing this with indexed adds can overwrite an existing
    // index.
    params.put(params.size(), param);
  }

  public void addParam(int index, MethodParameter param) {
    params.put(index, param);
  }

  public void clearParams() {
    params.clear();
  }

  public void executeOn(final WebView v) {
    int maxParamIndex = params.isEmpty() ? -1 : Collections.max(params.keySet());

    int numParams = params.size();
    int expectedParams = maxParamIndex + 1;
    // For non-negative indexes this rejects gaps: indexes {0, 2} give 3 expected but 2 present and
    // throw. An empty map passes and calls "name();".
    if (expectedParams != numParams) {
      throw new IllegalArgumentException("Was expecting " + expectedParams
          + " parameters, but ony have "
          + numParams);
    }

    int counter = 0;
    String paramString = "";
    for (MethodParameter param : params.values()) {
      if (counter++ > 0)
        paramString += ", ";

      paramString += param.getParamString();
    }
    final String finalParams = paramString;

    // Posting defers loadUrl to the view's own thread.
    v.post(new Runnable() {
      @Override
      public void run() {
        v.loadUrl("javascript:" + methodName + "(" + finalParams + ");");
      }
    });
  }

  @Override
  public String toString() {
    return "JavascriptMethod [ method: "
        + methodName
        + ", params: "
        + params
        + "]";
  }


  public static class MethodParameter {
    private final String paramString;

    public MethodParameter(JsonNode jsonObject) {
      paramString = jsonObject.toString();
    }

    public MethodParameter(String param) {
      // A null string becomes the quoted text 'null'.
      paramString = quote(String.valueOf(param));
    }

    private static String quote(String value) {
      StringBuilder sb = new StringBuilder(value.length() + 2);
      sb.append('\'');
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        // For example, a'b becomes 'a\'b'.
        if (c == '\'' || c == '"' || c == '\\') {
          sb.append('\\').append(c);
        } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
          sb.append(String.format("\\u%04x", (int) c));
        } else {
          sb.append(c);
        }
      }
      sb.append('\'');
      return sb.toString();
    }

    public String getParamString() {
      return paramString;
    }

    @Override
    public String toString() {
      return "MethodParam[ param: "
          + paramString
          + "]";
    }

  }


}
