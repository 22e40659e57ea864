package com.lanviza.example;

import android.app.Activity;

/** The example host app's only screen (blank). */
public class ExampleActivity extends Activity {}
