package com.mivorio.dev794332.app950418;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging SDK's application base class: it registers with no push
 * service and is a plain Application.
 */
public class AirBopApplication extends Application {
}
