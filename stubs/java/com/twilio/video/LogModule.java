// Stand-in for the video SDK's log module enum (com.twilio.video.LogModule): only the module the app names.
package com.twilio.video;

public enum LogModule {
    PLATFORM
}
