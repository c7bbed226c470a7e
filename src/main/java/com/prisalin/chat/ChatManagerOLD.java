/*
 * Declares an empty class with no fields or methods.
 */
package com.prisalin.chat;

public class ChatManagerOLD {
}
