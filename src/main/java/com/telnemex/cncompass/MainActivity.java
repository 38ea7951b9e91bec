package com.telnemex.cncompass;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen that SplashActivity opens with the extras support_compass (1 if the compass turned,
 * 0 if not), sensor1 and sensor2 (the sensor types it listened to, 0 for none).
 */
public class MainActivity extends AppCompatActivity {
}
