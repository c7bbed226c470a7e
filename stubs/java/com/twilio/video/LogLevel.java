// Stand-in for the video SDK's log level enum (com.twilio.video.LogLevel): only the level the app sets.
package com.twilio.video;

public enum LogLevel {
    ALL
}
