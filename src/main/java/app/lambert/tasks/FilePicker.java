/*
 * Builds a system open-document intent for a WebView file chooser. The picker is narrowed to audio
 * only when every accept token is audio, and multiple selection follows the chooser mode.
 */
package app.lambert.tasks;

import android.content.Intent;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.Locale;

final class FilePicker {
  static Intent create(String[] accepted, int mode) {
    boolean audio = false, other = false;
    if (accepted != null) for (String type : accepted) {
      if (type == null) continue;
      for (String item : type.toLowerCase(Locale.ROOT).split(",")) {
        String value = item.trim();
        if (value.isEmpty()) continue;
        if (value.startsWith("audio/") || value.matches("\\.(mp3|m4a|wav)")) audio = true; else other = true;
      }
    }
    String mime = audio && !other ? "audio/*" : "*/*";
    return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mime)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == FileChooserParams.MODE_OPEN_MULTIPLE);
  }
}
