/*
 * Lists the classes named in a string-array resource under readable titles and opens the one
 * tapped: an Activity subclass is started with an explicit Intent, and any other class is
 * instantiated and its runIntent(Context) invoked. The titles are filled in the same order as
 * classNames, so a tapped position indexes straight into classNames.
 */
package com.mivorio.dev391844.app447748;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the screens of R.array.activity_000_classes and opens the one tapped. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Keeps what follows the last dot, so a.b.Audio57491 gives Audio57491; a name without
            // a dot stays whole, since lastIndexOf returns -1.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int id = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            // getIdentifier returns 0 when no such string exists, so the bare class name is shown
            // instead.
            titles[i] = id != 0 ? getString(id) : simpleName;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = classNames[position];
        try {
            Class<?> target = Class.forName(name.contains(".") ? name : getPackageName() + "." + name);
            if (Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            } else {
                // The class needs an accessible no-argument constructor and a public
                // runIntent(Context), or reflection fails and the catch below rethrows.
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + name, e);
        }
    }
}
