/*
 * Builds a single ListView in code that shows the home_titles array. A tap looks up the same
 * position in home_screens and starts that activity by class name.
 */
package com.brirenex.laguikon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by their titles and opens the one tapped. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ListView list = new ListView(this);
    list.setId(android.R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_titles)));
    list.setOnItemClickListener(this);
    setContentView(list);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // home_screens must be at least as long as home_titles and hold full class names in this app,
    // because the tapped position indexes it directly.
    startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screens)[position]));
  }
}
