/*
 * The app's start: asks for the notification permission on API 33+, schedules the stored list
 * again (showing recently missed reminders), and lets the user edit and save the JSON list.
 */
package com.mivetix.lawyer;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    String list = getSharedPreferences("d", MODE_PRIVATE).getString("rem.list", "[]");
    Rem.setAll(this, list, true);
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    final EditText e = new EditText(this);
    e.setText(list);
    Button s = new Button(this);
    s.setText("حفظ");
    s.setOnClickListener(v -> {
      int n = Rem.setAll(this, e.getText().toString(), false);
      Toast.makeText(this, "تم ضبط " + n + " تذكير", Toast.LENGTH_SHORT).show();
    });
    l.addView(e);
    l.addView(s);
    setContentView(l);
  }
}
