package com.telnemex.cncompass;

import androidx.appcompat.app.AppCompatActivity;

/** Main screen that SplashActivity opens with the answer of its compass check. */
public class MainActivity extends AppCompatActivity {
}
